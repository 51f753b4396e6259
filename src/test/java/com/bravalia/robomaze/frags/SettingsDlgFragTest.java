/*
 * Tests the in-round settings dialog on MainActivity at level 5. Each test opens it from the
 * settings button, clicks its toggles and robot buttons, and checks the "RoboMaze" preferences,
 * toasts, window flags, RoboGrid's private fields and intents started for result. Purchases go
 * through IabHelper, whose static inventory is emptied before each test, or through
 * PurchasingManager when the manufacturer is set to Amazon. A Google purchase completes only when
 * a test feeds RESULT_OK back with receiveResult, and idle() then runs the answers posted to the
 * main looper.
 */
package com.bravalia.robomaze.frags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.bravalia.robomaze.R;
import com.bravalia.robomaze.RoboGrid;
import com.bravalia.robomaze.RobotType;
import com.bravalia.robomaze.activities.MainActivity;
import com.bravalia.robomaze.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsDlgFragTest {
    /**
     * Every MediaPlayer the app creates is recorded here in creation order, so the last entry is
     * the most recent one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Any data source reports a 1000 ms duration and prepares with no delay, so the app's
        // players can prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // IabHelper's inventory is a static field that outlives a test, so it is emptied to start
        // each test as an account with no purchases.
        IabHelper.clearStore();
    }

    @Test
    public void settingsInARound() throws Exception {
        // Blue is already owned, so clicking its toggle later picks it without a buy screen.
        prefs().edit().putBoolean("isBlueRobotPurchased", true).commit();
        MainActivity activity = round();
        RoboGrid grid = activity.findViewById(R.id.roboGrid1);
        // By default the round keeps the screen on; the timeout toggle below clears this flag.
        assertTrue(keepsScreenOn(activity));
        // Opening settings pauses the grid's timer, which is read through reflection.
        View v = openSettings(activity).getView();
        assertTrue(paused(grid));

        // Each toggle flips a setting that defaults to true and shows a custom toast whose heading
        // names the new state.
        click(v, R.id.soundsToggle);
        assertEquals("Sound Effects Disabled", toastHeading());
        click(v, R.id.musicToggle);
        assertEquals("Music Disabled", toastHeading());
        click(v, R.id.vibrationToggle);
        assertEquals("Vibration Disabled", toastHeading());
        click(v, R.id.screenTimeoutToggle);
        assertEquals("Screen Timeout Enabled", toastHeading());
        assertFalse(keepsScreenOn(activity));
        // With defaults of true, a false reading proves each key was saved as false.
        for (String key : new String[] {"isSoundEnabled", "isMusicEnabled", "isVibrationEnabled", "isScreenTimeoutDisabled"}) {
            assertFalse(key, prefs().getBoolean(key, true));
        }

        SeekBar speed = v.findViewById(R.id.robotSpeedSeekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(speed).getOnSeekBarChangeListener();
        // The speed is saved on stop tracking, with progress 8 set in between as a drag would set
        // it.
        drag.onStartTrackingTouch(speed);
        speed.setProgress(8);
        drag.onStopTrackingTouch(speed);
        assertEquals(8, prefs().getInt("robotSpeed", 5));
        assertEquals("Robot Speed", toastHeading());

        click(v, R.id.blueRobotToggle);
        assertEquals(RobotType.BLUE, grid.getRobotType());
        assertEquals(RobotType.toInt(RobotType.BLUE), prefs().getInt("CurrentRobotType", 0));

        // Pink is not owned, so a buy screen is started for result; with no result fed back,
        // nothing is bought.
        click(v, R.id.pinkRobotToggle);
        Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IabHelper.BUY_ACTION, buy.getAction());
        assertEquals(activity.getString(R.string.pink_robot_sku), buy.getStringExtra(IabHelper.EXTRA_SKU));
        idle();
        assertFalse(prefs().getBoolean("isPinkRobotPurchased", false));

        // OK removes the fragment and resumes the timer. The latest player is the music track,
        // which stays stopped because music was disabled.
        click(v, R.id.okButton);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Settings"));
        assertFalse(paused(grid));
        ShadowMediaPlayer music = players.get(players.size() - 1);
        assertEquals(R.raw.stellardrone_light_years, music.getSourceResId());
        assertFalse(music.getState() == ShadowMediaPlayer.State.STARTED);

        MainActivity nextRound = round();
        RoboGrid next = nextRound.findViewById(R.id.roboGrid1);
        // The new round reads the saved speed of 8: 12·e^(−0.4·9) = 12·e^(−3.6) ≈ 0.328 in
        // roboAnimSpeed.
        assertEquals(12 * Math.exp(-0.4 * 9), (Float) field(next, "roboAnimSpeed"), 0.001);
        // a touch that leaves the thumb where it is keeps the saved speed
        speed = openSettings(nextRound).getView().findViewById(R.id.robotSpeedSeekBar);
        // A start and stop with no progress change must leave robotSpeed at 8 rather than
        // resetting it.
        shadowOf(speed).getOnSeekBarChangeListener().onStartTrackingTouch(speed);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(8, prefs().getInt("robotSpeed", 5));
    }

    @Test
    public void robotBoughtInSettingsIsUnlockedAndPicked() {
        MainActivity activity = round();
        View v = openSettings(activity).getView();

        click(v, R.id.orangeRobotToggle);
        // receiveResult matches the buy intent to its request code; a cancelled result leaves
        // orange unowned and locked.
        shadowOf(activity).receiveResult(buyIntent(activity), Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(prefs().getBoolean("isOrangeRobotPurchased", false));
        assertEquals(View.VISIBLE, v.findViewById(R.id.orangeRobotLock).getVisibility());

        click(v, R.id.orangeRobotToggle);
        // RESULT_OK records the purchase in IabHelper's inventory. The app then saves the flag,
        // picks orange, thanks with a plain toast and hides the lock and the buy-now label.
        shadowOf(activity).receiveResult(buyIntent(activity), Activity.RESULT_OK, null);
        idle();
        assertTrue(prefs().getBoolean("isOrangeRobotPurchased", false));
        assertEquals(RobotType.toInt(RobotType.ORANGE), prefs().getInt("CurrentRobotType", 0));
        assertEquals(RobotType.ORANGE, ((RoboGrid) activity.findViewById(R.id.roboGrid1)).getRobotType());
        assertEquals("Thank you for your purchase!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, v.findViewById(R.id.orangeRobotLock).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.buyNowTextViewOrange).getVisibility());

        // Once owned, orange is picked without another buy screen.
        click(v, R.id.orangeRobotToggle);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void ownedRobotsRestoredFromAmazonPurchaseUpdates() {
        ShadowBuild.setManufacturer("Amazon");
        MainActivity activity = round();
        // PurchasingManager reads its paid set when a request is made. Pink is therefore marked
        // owned only because the purchase-updates request comes between setPaid and the checks
        // below, during openSettings.
        PurchasingManager.setPaid(activity.getString(R.string.pink_robot_sku));
        View v = openSettings(activity).getView();
        assertTrue(prefs().getBoolean("isPinkRobotPurchased", false));
        assertFalse(prefs().getBoolean("isBlueRobotPurchased", false));
        assertEquals(View.GONE, v.findViewById(R.id.pinkRobotLock).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.blueRobotLock).getVisibility());

        click(v, R.id.pinkRobotToggle);
        idle();
        assertEquals(RobotType.PINK, ((RoboGrid) activity.findViewById(R.id.roboGrid1)).getRobotType());
    }

    @Test
    public void robotsBoughtOnGoogleComeBackAfterANewInstall() {
        MainActivity activity = round();
        View v = openSettings(activity).getView();
        // Both OK results put blue and red in the static inventory, which survives the clearing of
        // preferences below.
        click(v, R.id.blueRobotToggle);
        shadowOf(activity).receiveResult(buyIntent(activity), Activity.RESULT_OK, null);
        click(v, R.id.redRobotToggle);
        shadowOf(activity).receiveResult(buyIntent(activity), Activity.RESULT_OK, null);
        idle();
        // a new install: the flags are gone, the store still holds both robots
        prefs().edit().clear().commit();

        // The new round restores blue's flag from the inventory, while pink, never bought, stays
        // locked.
        activity = round();
        v = openSettings(activity).getView();
        assertTrue(prefs().getBoolean("isBlueRobotPurchased", false));
        assertFalse(prefs().getBoolean("isPinkRobotPurchased", false));
        assertEquals(View.GONE, v.findViewById(R.id.blueRobotLock).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.pinkRobotLock).getVisibility());

        // Red is already owned, so no buy screen opens. Afterwards the santa, orange and pink
        // flags are all set and no current robot type has been saved.
        click(v, R.id.redRobotToggle);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        for (String key : new String[] {"isSantaRobotPurchased", "isOrangeRobotPurchased", "isPinkRobotPurchased"}) {
            assertTrue(key, prefs().getBoolean(key, false));
        }
        assertEquals(-1, prefs().getInt("CurrentRobotType", -1));
    }

    private static MainActivity round() {
        // Starts MainActivity at level 5 and drains the looper so work posted during setup has
        // run.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("currentLevel", 5);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static SettingsDlgFrag openSettings(MainActivity activity) {
        // The button shows the dialog fragment under the tag Settings; idle lets the transaction
        // commit, since the lookup would otherwise return null.
        activity.findViewById(R.id.settingsButton).performClick();
        idle();
        return (SettingsDlgFrag) activity.getSupportFragmentManager().findFragmentByTag("Settings");
    }

    private static Intent buyIntent(Activity activity) {
        // Takes the next for-result start off the queue, so call it exactly once per buy flow.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
    }

    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static String toastHeading() {
        // Reads the heading TextView of the latest custom toast; a toast without that view throws
        // NullPointerException.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.heading)).getText().toString();
    }

    private static boolean paused(RoboGrid grid) throws Exception {
        return (Boolean) field(grid, "isTimerPaused");
    }

    private static Object field(RoboGrid grid, String name) throws Exception {
        // The name must match a field declared on RoboGrid itself, or getDeclaredField throws
        // NoSuchFieldException; setAccessible opens private fields.
        Field f = RoboGrid.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(grid);
    }

    private static SharedPreferences prefs() {
        // This is the preferences file the game saves its settings and purchase flags to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("RoboMaze", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs all main-looper tasks, which is where the purchasing classes deliver their posted
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
