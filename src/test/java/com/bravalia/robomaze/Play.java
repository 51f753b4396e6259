package com.bravalia.robomaze;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bravalia.robomaze.activities.MainActivity;
import com.bravalia.robomaze.model.Square;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the round tests do as a player: start a round, tap boxes and the directional menu, read the grid. */
final class Play {
    private Play() {
    }

    /** The host's media: an hour-long track, as a looping 1 s one doubles the player's queued events each second. */
    static void media() {
        // MediaInfo takes the duration in ms and a preparation delay: 3600000 ms is one hour, and
        // 0 means no delay before it is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static RoboGrid grid(MainActivity a) {
        return a.findViewById(R.id.roboGrid1);
    }

    /** The view showing that text, e.g. a menu button. */
    static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first matching view. If nothing shows that text, this throws
        // IndexOutOfBoundsException rather than returning null.
        return found.get(0);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RoboMaze", 0);
    }

    /** From the chooser: level index given, round one. */
    static Intent level(int level) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("currentLevel", level);
    }

    /** A saved game at level/round indices. */
    static Intent resume(int level, int round) {
        // commit() writes at once, so the saved game is in place before the activity built from
        // this intent reads it.
        prefs().edit().putInt("currentLevel", level).putInt("currentRound", round).commit();
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.bravalia.robomaze.activities.resumeGame", true);
    }

    /** Progress from earlier play: the highest round (index) reached in a level. */
    static void reached(int level, int highestRound) {
        LevelInfo li = LevelInfoSerializer.edit(RuntimeEnvironment.getApplication(), level);
        li.setHighestRound(highestRound);
        LevelInfoSerializer.commit(RuntimeEnvironment.getApplication(), li);
    }

    static void hints(MainActivity a, int taps) {
        for (int i = 0; i < taps; i++) {
            a.findViewById(R.id.hintButton).performClick();
        }
    }

    static Square robot(RoboGrid grid) {
        return (Square) get(grid, "robotTargetPosition");
    }

    /** The instruction boxes as letters, "-" for an empty box. */
    static String program(RoboGrid grid) {
        StringBuilder s = new StringBuilder();
        Object[] boxes = (Object[]) get(grid, "instructionInputBoxes");
        // Only the first numberOfInstructions boxes are read. The array's own length is not used
        // as the bound.
        for (int i = 0; i < (Integer) get(grid, "numberOfInstructions"); i++) {
            String d = get(boxes[i], "moveDirection").toString();
            s.append(d.equals("NONE") ? "-" : d);
        }
        return s.toString();
    }

    /** Taps the first (active) box, then the menu's buttons, one letter of program each. */
    static void enter(RoboGrid grid, String program) throws InterruptedException {
        // The condition is never true, so this just lets the grid run the full 60 before the first
        // box is tapped.
        Frames.runUntil(grid, 60, () -> false);
        tap(grid, ((Object[]) get(grid, "instructionInputBoxes"))[0]);
        for (char c : program.toCharArray()) {
            // Before each letter, wait until the menu is showing and no box move is pending (-1).
            // A tap made earlier could land on a stale layout.
            Frames.runUntil(grid, 2000, () -> !((List<?>) get(grid, "moveDirectionButtons")).isEmpty()
                    && (Integer) get(grid, "moveInstructionBoxOnThirdTick") == -1);
            for (Object button : (List<?>) get(grid, "moveDirectionButtons")) {
                // Letters are matched against each direction's string form. A letter that matches
                // no button taps nothing and is skipped.
                if (get(button, "moveDirection").toString().equals(String.valueOf(c))) {
                    tap(grid, button);
                }
            }
        }
        // Waits for the last box move to finish, so callers read the final program.
        Frames.runUntil(grid, 2000, () -> (Integer) get(grid, "moveInstructionBoxOnThirdTick") == -1);
    }

    /** Taps the middle of one of the grid's rectangles (a box or a menu button). */
    static void tap(RoboGrid grid, Object rectangle) {
        float x = ((Float) get(rectangle, "x1") + (Float) get(rectangle, "x2")) / 2;
        float y = ((Float) get(rectangle, "y1") + (Float) get(rectangle, "y2")) / 2;
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; no UP follows, so the grid has to act on the down alone.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** The round shown: green segments the progress bar draws. */
    static int round(MainActivity a) {
        // A one-element array, so the anonymous Canvas can increment the count.
        int[] green = {0};
        a.findViewById(R.id.progressBar1).draw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                // Only filled rectangles in opaque pure green count. Other colours, strokes or
                // other draw calls are ignored.
                if (paint.getStyle() == Paint.Style.FILL && paint.getColor() == 0xff00ff00) {
                    green[0]++;
                }
            }
        });
        return green[0];
    }

    /** Reads a private field (static when owner is a Class): the grid's state has no public getter. */
    static Object get(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // A null receiver reads a static field. getDeclaredField sees only fields declared on
            // the class itself, not inherited ones.
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
