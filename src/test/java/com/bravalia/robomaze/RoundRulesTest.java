/*
 * Robolectric tests that play rounds the way a player does. Each one opens a level through Play,
 * may swap in its own board, taps a program into the instruction boxes and presses run. While the
 * program runs, run() records each new square the robot reaches, frame by frame through
 * Frames.runUntil, until a stop condition holds. The tests cover walls and edges, repeated passes,
 * power drain, hints and their count in preferences, the limits on skipping rounds, and the
 * end-of-level dialogs, which are found by fragment tag.
 */
package com.bravalia.robomaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.bravalia.robomaze.activities.MainActivity;
import com.bravalia.robomaze.activities.SelectionActivity;
import com.bravalia.robomaze.model.Barrier;
import com.bravalia.robomaze.model.Board;
import com.bravalia.robomaze.model.Square;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RoundRulesTest {
    /**
     * The same "RoboMaze" preferences the activities read; values written here before start() are
     * what the round sees.
     */
    private final SharedPreferences prefs = Play.prefs();

    @Before
    public void media() {
        Play.media();
    }

    /**
     * Reads the arguments as x, y pairs; for example, squares(0, 0, 0, 1) gives [(0,0), (0,1)]. An
     * odd count throws at xy[i + 1].
     */
    private static List<Square> squares(int... xy) {
        List<Square> squares = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            squares.add(new Square(xy[i], xy[i + 1]));
        }
        return squares;
    }

    /** Runs the entered program until done, returning the squares the robot stood on, in order. */
    private static List<Square> run(MainActivity a, BooleanSupplier done) throws InterruptedException {
        RoboGrid g = Play.grid(a);
        // The trail starts with the robot's square before the run. A square is added only when it
        // differs from the last entry, so a move that bounces and leaves the robot in place adds
        // nothing.
        List<Square> trail = new ArrayList<>(Arrays.asList(Play.robot(g)));
        // The run button toggles: a second press stops the program, which is how the tests below
        // halt a program that keeps repeating.
        a.findViewById(R.id.runProgramButton).performClick();
        // The check runs on each frame, so a square the robot only passes between two frames would
        // be missed. The assert fails if done never holds within the 20000 passed to runUntil.
        assertTrue(Frames.runUntil(g, 20000, () -> {
            if (!Play.robot(g).equals(trail.get(trail.size() - 1))) {
                trail.add(Play.robot(g));
            }
            return done.getAsBoolean();
        }));
        return trail;
    }

    /**
     * True once a custom toast has shown "Robot Stuck" in its heading view.
     */
    private static boolean stuckToast() {
        return ShadowToast.showedCustomToast("Robot Stuck", R.id.heading);
    }

    @Test
    public void barriersBlockBothWaysAndEdgesBounce() throws Exception {
        MainActivity a = Play.start(Play.level(4));
        RoboGrid g = Play.grid(a);
        // 3x3, battery at (2,1), a wall between (0,1) and (1,1)
        Board board = new Board(4, 1, 3, new Square(0, 0), new Square(2, 1));
        // The barrier is added to the board's own list before initBoard, so the grid gets the wall
        // with the board.
        board.getBarriers().add(new Barrier(new Square(0, 1), new Square(1, 1)));

        // The grid takes this board in place of the level's own before a program is entered.
        g.initBoard(board, 100);
        Play.enter(g, "URRR");
        // R from (0,1) hits the wall; the right edge, then the top edge stop it until it is stuck
        assertEquals(squares(0, 0, 0, 1, 0, 2, 1, 2, 2, 2), run(a, RoundRulesTest::stuckToast));
        // Stops the run that is still repeating, so the next initBoard starts from a halted grid.
        a.findViewById(R.id.runProgramButton).performClick();

        g.initBoard(board, 100);
        // Loading the same board again puts the robot back on (0,0).
        Play.enter(g, "LRDU");
        // left and bottom edges, then L from (1,1) hits the wall from the other side
        assertEquals(squares(0, 0, 1, 0, 1, 1, 2, 1), run(a, () -> Play.robot(g).equals(new Square(2, 1))));
    }

    @Test
    public void programRepeatsAndAPassBackToItsStartWarns() throws Exception {
        MainActivity a = Play.start(Play.level(4));
        RoboGrid g = Play.grid(a);
        // Level 4 opens with the robot on (2,0).
        Play.enter(g, "DUD");
        // D bounces at the bottom edge, so each pass ends on (2,0) where it began
        assertEquals(squares(2, 0, 2, 1, 2, 0), run(a, RoundRulesTest::stuckToast));
        // The warning does not halt the program; it keeps running until run is pressed again.
        assertTrue(g.isProgramRunning());

        a.findViewById(R.id.runProgramButton).performClick();
        assertFalse(g.isProgramRunning());
        assertEquals(new Square(2, 0), Play.robot(g));
    }

    @Test
    public void powerDrainsAndRunningDryHaltsTheRobot() throws Exception {
        // Level index 4, round index 1, loaded as a saved game; the program DRR takes the robot to
        // (3,0), which ends the round.
        MainActivity a = Play.start(Play.resume(4, 1));
        RoboGrid g = Play.grid(a);
        FragmentManager fm = a.getSupportFragmentManager();
        Play.enter(g, "DRR");
        run(a, () -> Play.robot(g).equals(new Square(3, 0)));
        assertTrue(g.getCurrentPower() < 100);
        // The progress bar reaching three green segments shows the next round loaded, and power is
        // refilled to 100 within 0.5.
        assertTrue(Frames.runUntil(g, 10000, () -> Play.round(a) == 3));
        assertEquals(100, g.getCurrentPower(), 0.5);

        // idle, the robot keeps using power
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(118));
        assertTrue(g.getCurrentPower() > 0 && g.getCurrentPower() < 3);
        assertNull(fm.findFragmentByTag("Game Over"));
        Play.enter(g, "DUD");
        // The run ends on the Game Over dialog, with the program halted, the robot on (1,3) and
        // power at exactly 0.
        run(a, () -> fm.findFragmentByTag("Game Over") != null);
        assertFalse(g.isProgramRunning());
        assertEquals(new Square(1, 3), Play.robot(g));
        assertEquals(0, g.getCurrentPower(), 0);
    }

    @Test
    public void hintsAreLockedCountedAndSaved() throws Exception {
        // Five hints are stored before the round starts, since the count is read from preferences.
        prefs.edit().putInt("hintsRemaining", 5).commit();
        MainActivity a = Play.start(Play.level(4));
        RoboGrid g = Play.grid(a);
        View hint = a.findViewById(R.id.hintButton);
        Play.enter(g, "UUU");

        // a hint replaces the player's first box and locks it
        hint.performClick();
        // The hint wrote D over the player's U in box 0 and spent one hint.
        assertEquals("DUU", Play.program(g));
        assertEquals(4, prefs.getInt("hintsRemaining", -1));
        Object[] boxes = (Object[]) Play.get(g, "instructionInputBoxes");
        // Box 0 is tapped twice and the first menu button then chosen; the program is still DUU,
        // so a hinted box takes no new direction.
        Play.tap(g, boxes[0]);
        Play.tap(g, boxes[0]);
        Frames.runUntil(g, 100, () -> false);
        Play.tap(g, ((List<?>) Play.get(g, "moveDirectionButtons")).get(0));
        Frames.runUntil(g, 100, () -> false);
        assertEquals("DUU", Play.program(g));

        hint.performClick();
        hint.performClick();
        // The third hint is spent on box 2 even though the player's U already matched it.
        assertEquals("DLU", Play.program(g));
        // every box hinted: nothing more to spend
        hint.performClick();
        // Five minus the three spent leaves two; the fourth click did nothing, and the label shows
        // the same count.
        assertEquals(2, prefs.getInt("hintsRemaining", -1));
        assertEquals("2", ((TextView) a.findViewById(R.id.hintQty)).getText().toString());
        assertTrue(ShadowToast.showedCustomToast("Program Complete", R.id.heading));

        // The fully hinted program wins round one; the new round starts with empty boxes, and its
        // first hint fills box 0.
        run(a, () -> Play.round(a) == 2);
        assertEquals("---", Play.program(g));
        hint.performClick();
        assertEquals("D--", Play.program(g));
        assertEquals(1, prefs.getInt("hintsRemaining", -1));
    }

    @Test
    public void skippingStopsAtTheFirstRoundTheLastRoundAndTheHighestReached() throws Exception {
        // Records level index 4 as played up to round index 5.
        Play.reached(4, 5);
        MainActivity a = Play.start(Play.level(4));
        RoboGrid g = Play.grid(a);
        View left = a.findViewById(R.id.leftButton);
        View right = a.findViewById(R.id.rightButton);

        // On the first round, left is disabled, and clicking it still leaves round one shown.
        assertFalse(left.isEnabled());
        left.performClick();
        assertEquals(1, Play.round(a));
        for (int i = 0; i < 5; i++) {
            right.performClick();
        }
        // The five clicks stop at round five, where right turns off.
        assertEquals(5, Play.round(a));
        assertEquals(60, g.getCurrentPower(), 0);
        assertFalse(right.isEnabled());
        for (int i = 0; i < 5; i++) {
            left.performClick();
        }
        assertEquals(1, Play.round(a));
        assertEquals(60, g.getCurrentPower(), 0);

        // buttons are off while a program runs, back on when it stops
        Play.enter(g, "DUD");
        a.findViewById(R.id.runProgramButton).performClick();
        assertFalse(right.isEnabled());
        a.findViewById(R.id.runProgramButton).performClick();
        assertTrue(right.isEnabled());

        // Here the limit is the reached round: index 2 stops the three clicks at round three.
        Play.reached(5, 2);
        MainActivity b = Play.start(Play.level(5));
        for (int i = 0; i < 3; i++) {
            b.findViewById(R.id.rightButton).performClick();
        }
        assertEquals(3, Play.round(b));
        assertEquals(80, Play.grid(b).getCurrentPower(), 0);
    }

    @Test
    public void levelEndsOnceAHintAndTheLastLevelGoesToTheMenu() throws Exception {
        // With the academy already finished, the "Academy Complete" dialog must not appear.
        prefs.edit().putInt("hintsRemaining", 10).putBoolean("hasFinishedAcademy", true).commit();
        LevelInfo earned = LevelInfoSerializer.edit(RuntimeEnvironment.getApplication(), 5);
        // Level 5's saved info already has its hint earned.
        earned.setHintEarned(true);
        LevelInfoSerializer.commit(RuntimeEnvironment.getApplication(), earned);
        MainActivity a = Play.start(Play.resume(4, 4));
        FragmentManager fm = a.getSupportFragmentManager();
        // Three hints fill a winning program for this last round of level index 4.
        Play.hints(a, 3);
        run(a, () -> fm.findFragmentByTag("Next Base") != null);
        assertNull(fm.findFragmentByTag("Academy Complete"));
        // Ten minus the three spent: the finished level added no hint.
        assertEquals(7, prefs.getInt("hintsRemaining", 0));
        assertEquals(6, prefs.getInt("highestLevel", 0));

        // Level index 14, round index 4: five hints win the last round of the game.
        MainActivity last = Play.start(Play.resume(14, 4));
        FragmentManager lastFm = last.getSupportFragmentManager();
        Play.hints(last, 5);
        run(last, () -> lastFm.findFragmentByTag("Game Complete") != null);
        ((DialogFragment) lastFm.findFragmentByTag("Game Complete")).getView().findViewById(R.id.okButton).performClick();
        // Lets the OK click's posted work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent menu = shadowOf(last).getNextStartedActivity();
        assertEquals(SelectionActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("is_back_button", false));
        // Finishing the last level leaves highestLevel at the 6 set above.
        assertEquals(6, prefs.getInt("highestLevel", 0));
    }
}
