package com.bravalia.robomaze;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Thread to control the rendering of sprites
 */
public class GameThread extends Thread {
    private static final String TAG = GameThread.class.getSimpleName();

    /*
     * Stuff for the main game loop (see source of run for more info)
     */

    // Desired fps
    private final static int MAX_FPS = 50;
    // Maximum number of frames to be skipped
    private final static int MAX_FRAME_SKIPS = 5;
    // the frame period
    private final static int FRAME_PERIOD = 1000 / MAX_FPS;
    private volatile boolean running;
    private SurfaceHolder surfaceHolder;
    private RoboGrid gamePanel;

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean getRunning() {
        return this.running;
    }

    public GameThread(SurfaceHolder surfaceHolder, RoboGrid gamePanel) {
        this.surfaceHolder = surfaceHolder;
        this.gamePanel = gamePanel;
    }

    /**
     * The main game loop, called by {@code Thread.start}.
     */
    @Override
    public void run() {
        // This is our main game loop.  We will not come out of here until
        // we're done with the thread.
        //
        // All of the actual drawing gets done in RoboGrid.render(), which is
        // called from here while holding the surface holder's lock.

        long beginTime;     // the time when the cycle begun
        long timeDiff;      // the time it took for the cycle to execute
        int sleepTime;      // ms to sleep (<0 if we're behind)
        int framesSkipped;  // number of frames being skipped

        while (running) {
            Canvas c = null;

            try {
                // lockCanvas can return null when the surface is not ready; render must accept a
                // null canvas.
                c = surfaceHolder.lockCanvas();
                synchronized (surfaceHolder) {
                    // Timing starts after the lock is acquired, so any wait for the canvas is not
                    // counted in the frame budget.
                    beginTime = System.currentTimeMillis();
                    framesSkipped = 0;
                    gamePanel.render(c);
                    timeDiff = System.currentTimeMillis() - beginTime;
                    // calculate sleep time
                    sleepTime = (int) (FRAME_PERIOD - timeDiff);

                    // The sleep happens while the canvas is still locked and before it is posted,
                    // so each frame appears about 20 ms late.
                    if (sleepTime > 0) {
                        // if sleepTime > 0 we're OK
                        try {
                            // send the thread to sleep for a short period
                            // very useful for battery saving
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                        }
                    }

                    // This only adjusts local counters; no update or render is done for the
                    // skipped frames, so the loop never really catches up.
                    while (sleepTime < 0 && framesSkipped < MAX_FRAME_SKIPS) {
                        // we need to catch up
                        sleepTime += FRAME_PERIOD; // add frame period to check if in next frame
                        framesSkipped++;
                    }
                }
            } finally {
                // in case of an exception the surface is not left in
                // an inconsistent state
                if (c != null) {
                    surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }
}
