/*
 * Robolectric tests that play the round screen end to end: entering and running programs, power
 * draining, hints and their purchase, round arrows, level completion, station and tutorial
 * dialogs, music and sound switches, and saving and resuming. Each test seeds the shared
 * preferences and starts the activity through Play. Where the robot must move, the test renders
 * frames with Frames.runUntil, which also advances the main looper. Level numbers passed in count
 * from zero and show one higher on screen, so level 4 is titled Level 5.
 */
package com.bravalia.robomaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.bravalia.robomaze.activities.EnterCodeActivity;
import com.bravalia.robomaze.activities.MainActivity;
import com.bravalia.robomaze.frags.EndOfAlphaStationDlgFrag;
import com.bravalia.robomaze.frags.LevelOneRoundThreeStartDlgFrag;
import com.bravalia.robomaze.frags.NoMoreLevelsDlgFrag;
import com.bravalia.robomaze.model.Square;
import com.bravalia.robomaze.util.IabHelper;
import com.bravalia.robomaze.util.PrefKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The game's preferences, written before an activity starts to set hints, progress and
     * switches, and read afterwards to check what the screen saved.
     */
    private final SharedPreferences prefs = Play.prefs();

    @Before
    public void media() {
        Play.media();
    }

    private static ShadowSoundPool sounds() {
        // Reads SoundManager's private mSoundPool field through Play.get and clears its record, so
        // only sounds played after this call count.
        ShadowSoundPool sounds = shadowOf((SoundPool) Play.get(SoundManager.class, "mSoundPool"));
        sounds.clearPlayed();
        return sounds;
    }

    private static void ok(DialogFragment dialog) {
        dialog.getView().findViewById(R.id.okButton).performClick();
        // Idling lets the dismissal, and anything it posts, finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A board left its window: neither its animation heartbeat nor its redraw is still queued. */
    private static boolean ticksStopped(View board) {
        // hasMessages(0) finds only messages whose what is 0.
        for (String handler : new String[] {"animationHeartbeat", "mRedrawHandler"}) {
            if (((Handler) Play.get(board, handler)).hasMessages(0)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void playRound() throws Exception {
        MainActivity a = Play.start(Play.level(4));
        RoboGrid g = Play.grid(a);
        // speed bar at 4: bounce steps last long enough for a frame to draw them (and play their sound)
        a.onRobotSpeedChanged(4);
        ShadowSoundPool sounds = sounds();
        Play.enter(g, "DLU");
        assertEquals("DLU", Play.program(g));

        View run = a.findViewById(R.id.runProgramButton);
        run.performClick();
        // Waits until the robot reaches (1,0) mid-run; the second click then stops the program.
        assertTrue(Frames.runUntil(g, 5000, () -> Play.robot(g).equals(new Square(1, 0))));
        run.performClick();
        assertFalse(g.isProgramRunning());
        // Stopping puts the robot back on (2,0), the square round one starts from, as the restart
        // in powerDrainedRestartsTheLevel also shows.
        assertEquals(new Square(2, 0), Play.robot(g));

        run.performClick();
        // The third click runs DLU to the end, and the wait ends when the round counter shows
        // round two.
        assertTrue(Frames.runUntil(g, 20000, () -> Play.round(a) == 2));
        // round two's board, empty boxes; the bottom edge bounced the first D
        assertEquals(new Square(2, 2), Play.robot(g));
        assertEquals("---", Play.program(g));
        // The bounce is heard and felt as a 50 ms vibration, and it leaves no Robot Stuck toast.
        assertTrue(sounds.wasResourcePlayed(R.raw.wrong));
        assertEquals(50, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(ShadowToast.showedCustomToast("Robot Stuck", R.id.heading));
    }

    @Test
    public void powerDrainedRestartsTheLevel() throws Exception {
        MainActivity a = Play.start(Play.resume(4, 2));
        RoboGrid g = Play.grid(a);
        FragmentManager fm = a.getSupportFragmentManager();
        // With no program run, 125 seconds of main-looper time drain the power to 0 and bring up
        // the Game Over dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));

        DialogFragment drained = (DialogFragment) fm.findFragmentByTag("Game Over");
        assertEquals("Power Drained - Level 5", shadowOf(drained.getDialog()).getTitle().toString());
        assertEquals(0, g.getCurrentPower(), 0);

        // OK restarts the level at round one, with the robot on (2,0) and full power of 100.
        ok(drained);
        assertNull(fm.findFragmentByTag("Game Over"));
        assertEquals(1, Play.round(a));
        assertEquals(new Square(2, 0), Play.robot(g));
        assertEquals(100, g.getCurrentPower(), 0);
    }

    @Test
    public void hintsFillBoxesThenOfferTenMore() {
        // With two hints seeded, each press fills the next box and lowers the count shown and
        // saved. At zero the count reads +.
        prefs.edit().putInt("hintsRemaining", 2).commit();
        MainActivity a = Play.start(Play.level(4));
        RoboGrid g = Play.grid(a);
        View hint = a.findViewById(R.id.hintButton);
        TextView qty = a.findViewById(R.id.hintQty);

        hint.performClick();
        assertEquals("D--", Play.program(g));
        assertEquals("1", qty.getText().toString());
        assertEquals(1, prefs.getInt("hintsRemaining", -1));
        hint.performClick();
        assertEquals("DL-", Play.program(g));
        assertEquals("+", qty.getText().toString());
        assertEquals(0, prefs.getInt("hintsRemaining", -1));

        // With no hints left, the press starts the purchase flow for the ten-hint SKU instead of
        // filling a box, and the hint button is disabled.
        hint.performClick();
        Intent buy = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(IabHelper.BUY_ACTION, buy.getAction());
        assertEquals(a.getString(R.string.ten_hints_sku), buy.getStringExtra(IabHelper.EXTRA_SKU));
        assertEquals("DL-", Play.program(g));
        assertFalse(hint.isEnabled());
    }

    @Test
    public void arrowsSkipRounds() {
        // Seeds progress up to round 2 of level index 4, so the arrows move between rounds one and
        // two.
        Play.reached(4, 2);
        MainActivity a = Play.start(Play.level(4));
        RoboGrid g = Play.grid(a);

        a.findViewById(R.id.rightButton).performClick();
        assertEquals(2, Play.round(a));
        assertEquals(new Square(2, 2), Play.robot(g));
        // Power stays at 90 across both arrow moves, and each move puts the robot on that round's
        // start square.
        assertEquals(90, g.getCurrentPower(), 0);

        a.findViewById(R.id.leftButton).performClick();
        assertEquals(1, Play.round(a));
        assertEquals(new Square(2, 0), Play.robot(g));
        assertEquals(90, g.getCurrentPower(), 0);
    }

    @Test
    public void fifthRoundCompletesTheLevel() throws Exception {
        prefs.edit().putInt("hintsRemaining", 10).commit();
        MainActivity a = Play.start(Play.resume(4, 4));
        RoboGrid g = Play.grid(a);
        FragmentManager fm = a.getSupportFragmentManager();
        // Three hints fill the fifth round's program, taking the seeded 10 down to 7 before the
        // run.
        Play.hints(a, 3);
        a.findViewById(R.id.runProgramButton).performClick();
        assertTrue(Frames.runUntil(g, 20000, () -> fm.findFragmentByTag("Academy Complete") != null));

        assertEquals("Level 6", ((TextView) a.findViewById(R.id.levelTextView)).getText().toString());
        assertEquals(1, Play.round(a));
        // Finishing level index 4 moves the screen to Level 6, round 1. It saves highestLevel 6
        // and a highest round of 5 for the finished level.
        assertEquals(6, prefs.getInt("highestLevel", 0));
        // 10 - 3 + 1 = 8: the seeded ten, minus the three hints spent, plus the one earned on
        // completion, which is recorded under level index 5.
        assertEquals(10 - 3 + 1, prefs.getInt("hintsRemaining", 0));
        assertTrue(LevelInfoSerializer.edit(a, 5).getHintEarned());
        assertEquals(5, (int) LevelInfoSerializer.edit(a, 4).getHighestRound());

        ok((DialogFragment) fm.findFragmentByTag("Academy Complete"));
        assertNull(fm.findFragmentByTag("Academy Complete"));
    }

    @Test
    public void stationDialogsLeaveTheRoundOnceAndNotAfterItIsGone() {
        MainActivity a = Play.start(Play.level(9));
        // The dialog is shown directly under its tag, without playing level index 9 to its end.
        EndOfAlphaStationDlgFrag.newInstance().show(a.getSupportFragmentManager(), "Alpha Complete");
        shadowOf(Looper.getMainLooper()).idle();
        ok((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Alpha Complete"));
        assertEquals(EnterCodeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A second read finds nothing, so OK started EnterCodeActivity only once.
        assertNull(shadowOf(a).getNextStartedActivity());

        // the round closes under the last level's dialog: nothing is started, nothing fails
        ActivityController<MainActivity> last = Robolectric.buildActivity(MainActivity.class, Play.level(14)).setup();
        NoMoreLevelsDlgFrag.newInstance().show(last.get().getSupportFragmentManager(), "Game Complete");
        shadowOf(Looper.getMainLooper()).idle();
        // The round is paused, stopped and destroyed while the last level's dialog is still up.
        // The idle that follows must raise nothing and start no activity.
        last.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(last.get()).getNextStartedActivity());
    }

    @Test
    public void levelOneTutorialDialogs() throws Exception {
        MainActivity a = Play.start(Play.level(0));
        RoboGrid g = Play.grid(a);
        FragmentManager fm = a.getSupportFragmentManager();
        DialogFragment one = (DialogFragment) fm.findFragmentByTag("Round One");
        // The Round One dialog holds a TutorialRobo demo that is already running its program. OK
        // must leave both of its handlers empty.
        TutorialRobo demo = one.getView().findViewById(R.id.robotGridRoundOne);
        assertTrue(demo.isProgramRunning());
        ok(one);
        assertNull(fm.findFragmentByTag("Round One"));
        assertTrue(ticksStopped(demo));

        Play.enter(g, "UR");
        a.findViewById(R.id.runProgramButton).performClick();
        // Running UR on the first round brings up the Round Two dialog, whose own demo runs until
        // OK is pressed.
        assertTrue(Frames.runUntil(g, 30000, () -> fm.findFragmentByTag("Round Two") != null));
        DialogFragment two = (DialogFragment) fm.findFragmentByTag("Round Two");
        TutorialRoundTwo demoTwo = two.getView().findViewById(R.id.robotGridRoundTwo);
        assertTrue(demoTwo.isProgramRunning());
        ok(two);
        assertNull(fm.findFragmentByTag("Round Two"));
        assertTrue(ticksStopped(demoTwo));

        // Resuming level index 0 at round index 2 opens straight into the Round Three dialog.
        MainActivity b = Play.start(Play.resume(0, 2));
        assertTrue(b.getSupportFragmentManager().findFragmentByTag("Round Three") instanceof LevelOneRoundThreeStartDlgFrag);
    }

    @Test
    public void musicPerRobotAndSoundsFollowTheSwitches() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer created from here on. The round's music is taken
        // to be the last one created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<MainActivity> round = Robolectric.buildActivity(MainActivity.class, Play.level(4)).setup();
        ShadowMediaPlayer music = players.get(players.size() - 1);
        assertEquals(R.raw.stellardrone_eternity, music.getSourceResId());
        // With the default settings the track is started during setup, and pausing the round stops
        // it.
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        ShadowSoundPool sounds = sounds();
        Play.enter(Play.grid(round.get()), "D");
        assertTrue(sounds.wasResourcePlayed(R.raw.click));
        round.pause();
        assertEquals(ShadowMediaPlayer.State.STOPPED, music.getState());

        // With music and sound off and the blue robot chosen, the next round gets another track
        // and leaves it unstarted. Entering an instruction still fills a box but plays no click.
        prefs.edit().putBoolean(PrefKeys.isMusicEnabled.name(), false).putBoolean(PrefKeys.isSoundEnabled.name(), false)
                .putInt(PrefKeys.CurrentRobotType.name(), RobotType.toInt(RobotType.BLUE)).commit();
        MainActivity blue = Play.start(Play.level(4));
        music = players.get(players.size() - 1);
        assertEquals(R.raw.stellardrone_light_years, music.getSourceResId());
        assertNotEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        sounds = sounds();
        Play.enter(Play.grid(blue), "D");
        assertEquals("D--", Play.program(Play.grid(blue)));
        assertFalse(sounds.wasResourcePlayed(R.raw.click));
    }

    @Test
    public void leavingSavesProgressAndResumeReadsIt() {
        // Three hints and 5,000,000,000 of cumulative game time are seeded. Leaving must save 2
        // hints and a larger total.
        prefs.edit().putInt("hintsRemaining", 3).putLong("cumulativeGameTime", 5000000000L).commit();
        ActivityController<MainActivity> round = Robolectric.buildActivity(MainActivity.class, Play.resume(6, 2)).setup();
        MainActivity a = round.get();
        a.findViewById(R.id.hintButton).performClick();
        a.onBackPressed();

        // Back finishes the round. The saves are checked after pause, stop and destroy have run,
        // and those steps must also empty the board's handlers.
        assertTrue(a.isFinishing());
        RoboGrid g = Play.grid(a);
        round.pause().stop().destroy();
        assertTrue(ticksStopped(g));
        assertEquals(6, prefs.getInt("currentLevel", -1));
        assertEquals(2, prefs.getInt("currentRound", -1));
        assertEquals(2, prefs.getInt("hintsRemaining", -1));
        assertTrue(prefs.getLong("cumulativeGameTime", 0) > 5000000000L);
        assertTrue(prefs.getBoolean("isGameSaved", false));
        assertEquals(2, (int) LevelInfoSerializer.edit(a, 6).getHighestRound());

        // Resuming reads the save back: level index 6 shows as Level 7, the saved round 2 shows as
        // round 3, and the hint count shows as 2.
        MainActivity b = Play.start(new Intent(a, MainActivity.class).putExtra("com.bravalia.robomaze.activities.resumeGame", true));
        assertEquals("Level 7", ((TextView) b.findViewById(R.id.levelTextView)).getText().toString());
        assertEquals(3, Play.round(b));
        assertEquals("2", ((TextView) b.findViewById(R.id.hintQty)).getText().toString());
    }
}
