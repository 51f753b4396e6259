package com.bravalia.robomaze;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for a RoboGrid: its GameThread draws into a surface that Robolectric never creates, so
 * the tests render the frames themselves, about fifty a second as that thread would, and run the main looper
 * between them.
 */
final class Frames {
    private Frames() {
    }

    /** Renders frames until done says so (true) or maxMillis of real time pass (false). */
    static boolean runUntil(RoboGrid grid, long maxMillis, BooleanSupplier done) throws InterruptedException {
        // Math.max(1, ...) because a grid not yet laid out is 0 by 0 and createBitmap throws on
        // zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, grid.getWidth()), Math.max(1, grid.getHeight()),
                Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + maxMillis;
        // The limit is real time. Each pass also moves the looper 20 ms and sleeps 20 ms, so 15000
        // ms allows at most about 750 passes.
        while (System.currentTimeMillis() < end) {
            grid.render(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after the looper has run, so work posted by the frame counts.
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
