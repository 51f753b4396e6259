/*
 * Robolectric tests that drive purchases end to end. Each test opens an activity, triggers a buy,
 * and catches the started intent (or goes through PurchasingManager on an Amazon device). It then
 * feeds back a result and checks the "RoboMaze" preferences, the toast, the robot type and the
 * analytics log. Every step that posts work is followed by idle(), so the main looper has run it
 * before anything is asserted.
 */
package com.bravalia.robomaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.bravalia.robomaze.activities.MainActivity;
import com.bravalia.robomaze.activities.SelectionActivity;
import com.bravalia.robomaze.analytics.AnalyticsManager;
import com.bravalia.robomaze.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PurchasingTest {

    @Before
    public void setUp() {
        // Every MediaPlayer the activities create reports a 1000 ms track. Robolectric's
        // ShadowMediaPlayer refuses a data source it has no media info for.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IabHelper.clearStore();
    }

    @Test
    public void santaRobotBoughtFromTheMenuUnlocksEveryRobot() {
        // The menu is taken through create, start and resume, and then idled, so its posted setup
        // has run before the button is clicked.
        SelectionActivity menu = Robolectric.buildActivity(SelectionActivity.class).setup().get();
        idle();
        Play.button(menu, "Santa Robot").performClick();
        // The buy is expected to start an activity for a result rather than finish at once. The
        // intent is kept so the same request can be answered below.
        Intent buy = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(IabHelper.BUY_ACTION, buy.getAction());
        assertEquals(menu.getString(R.string.santa_robot_sku), buy.getStringExtra(IabHelper.EXTRA_SKU));
        idle();
        // Nothing is marked purchased while the request is still open; the flag changes only when
        // the result comes back.
        assertFalse(Play.prefs().getBoolean("isSantaRobotPurchased", false));

        // RESULT_OK with no data is enough to count as a successful purchase.
        shadowOf(menu).receiveResult(buy, Activity.RESULT_OK, null);
        idle();
        // One Santa purchase sets all four flags, whose keys are built as "is" + name +
        // "RobotPurchased", e.g. isOrangeRobotPurchased.
        for (String robot : new String[] {"Santa", "Orange", "Pink", "Blue"}) {
            assertTrue(robot, Play.prefs().getBoolean("is" + robot + "RobotPurchased", false));
        }
        assertEquals(RobotType.toInt(RobotType.SANTA), Play.prefs().getInt("CurrentRobotType", 0));
        assertEquals("Thank you for your purchase!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tenHintsBoughtInARoundAreAddedAndReported() {
        // With zero hints left, tapping the hint button is expected to start the buy flow instead
        // of spending a hint.
        Play.prefs().edit().putInt("hintsRemaining", 0).commit();
        MainActivity round = round();
        round.findViewById(R.id.hintButton).performClick();
        Intent buy = shadowOf(round).getNextStartedActivityForResult().intent;
        String sku = round.getString(R.string.ten_hints_sku);
        assertEquals(sku, buy.getStringExtra(IabHelper.EXTRA_SKU));

        shadowOf(round).receiveResult(buy, Activity.RESULT_OK, null);
        idle();
        // The pack adds ten to the zero stored above.
        assertEquals(10, Play.prefs().getInt("hintsRemaining", 0));
        // the hit reaches the tracker of the Application that AnalyticsManager was first given; the stand-in logs each hit
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
                .anyMatch(hit -> hit.msg.contains("&ea=Purchase Success") && hit.msg.contains("&el=" + sku)));

        // With fatal set to true, the exception hit must carry its description in &exd and 1 in
        // &exf.
        AnalyticsManager.getInstance(round, round.getApplication()).onException("crash", true);
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
                .anyMatch(hit -> hit.msg.contains("&exd=crash") && hit.msg.contains("&exf=1")));
    }

    @Test
    public void robotBoughtOnAmazonOnlyOncePaid() {
        // With this manufacturer, the test expects robots to be bought through PurchasingManager
        // instead of an IabHelper intent.
        ShadowBuild.setManufacturer("Amazon");
        MainActivity round = round();
        round.findViewById(R.id.settingsButton).performClick();
        idle();
        View orange = round.getSupportFragmentManager().findFragmentByTag("Settings").getView().findViewById(R.id.orangeRobotToggle);
        // A tap before the SKU is paid leaves the robot unbought.
        orange.performClick();
        idle();
        assertFalse(Play.prefs().getBoolean("isOrangeRobotPurchased", false));

        // After the SKU is marked paid, the same toggle both buys the orange robot and puts it on
        // the grid.
        PurchasingManager.setPaid(round.getString(R.string.orange_robot_sku));
        orange.performClick();
        idle();
        assertTrue(Play.prefs().getBoolean("isOrangeRobotPurchased", false));
        assertEquals(RobotType.ORANGE, ((RoboGrid) round.findViewById(R.id.roboGrid1)).getRobotType());
    }

    /**
     * Level index 5 from its first round, fully set up and idled; both round tests start here.
     */
    private static MainActivity round() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("currentLevel", 5);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs every task already due on the main looper, without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
