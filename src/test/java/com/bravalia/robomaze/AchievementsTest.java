/*
 * Robolectric checks of achievements. One test plays the first round of level 5 with three hints
 * and a run, then checks the unlocks logged under the tag Games, the saved award flags, the
 * badge's text and colour, and that the badge opens the achievements screen. The other checks that
 * the menu's Achievements button opens the same screen. setUp gives every MediaPlayer a fake media
 * length so that created players are not null.
 */
package com.bravalia.robomaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.bravalia.robomaze.activities.MainActivity;
import com.bravalia.robomaze.activities.SelectionActivity;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void toolkitAndFirstHintUnlockedInARound() throws Exception {
        Play.prefs().edit().putInt("hintsRemaining", 3).commit();
        // currentLevel counts from zero, so 4 is the level shown as level 5.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("currentLevel", 4);
        MainActivity round = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the tasks queued on the main looper during setup before any button is pressed.
        idle();
        // Each press spends one of the three seeded hints and fills one instruction box.
        for (int i = 0; i < 3; i++) {
            round.findViewById(R.id.hintButton).performClick();
        }
        round.findViewById(R.id.runProgramButton).performClick();
        // level 5, round 1: the stored solution passes the toolkit square on its way to the battery
        assertTrue(Frames.runUntil(round.findViewById(R.id.roboGrid1), 15000,
                () -> Play.prefs().getBoolean("isAwardedAchievementIconLevelFive", false)));

        // Collects the messages logged under the tag Games during the round. The assertions print
        // the list when an unlock is missing.
        List<String> sent = ShadowLog.getLogsForTag("Games").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(sent.toString(), sent.contains("unlock achievement toolkit_1_acquired"));
        assertTrue(sent.toString(), sent.contains("unlock achievement used_first_hint"));
        assertTrue(Play.prefs().getBoolean("isUsedFirstHintAchievementAlreadyAwarded", false));
        // Robolectric plays the badge's grow and shrink animation through at once: the red "+1" is left
        TextView badge = round.findViewById(R.id.achieveQty);
        assertEquals("+1", badge.getText().toString());
        assertEquals(Color.RED, badge.getCurrentTextColor());

        round.findViewById(R.id.achieveBadge).performClick();
        // The badge starts the achievements intent for a result, which the shadow records.
        assertEquals(Games.ACTION_VIEW_ACHIEVEMENTS, shadowOf(round).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void menuAchievementsOpenOnceSignedIn() {
        SelectionActivity menu = Robolectric.buildActivity(SelectionActivity.class).setup().get();
        idle();
        Play.button(menu, "Achievements").performClick();
        assertEquals(Games.ACTION_VIEW_ACHIEVEMENTS, shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
