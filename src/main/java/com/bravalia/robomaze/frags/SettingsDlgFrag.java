/*
 * Shows the game's settings dialog: it loads stored preferences into its controls, writes each
 * change back to the app's shared preferences and reports it to the host activity through
 * SettingsCallbacks. The same dialog also sells and selects robots. refreshButtons reads the
 * purchased flags and wires each robot either to start a purchase through the PurchasingEngine or
 * to select it. setCurrentlySelectedRobot updates the toggles, underbars, stored robot type and
 * activity. The engine made in onCreate reports back through the PurchasingActivityCallbacks
 * methods, which record ownership and redraw the robot buttons; onStart and onDestroy use that
 * engine with no null check, so they rely on onCreate having run.
 */
package com.bravalia.robomaze.frags;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bravalia.robomaze.PurchasingActivityCallbacks;
import com.bravalia.robomaze.PurchasingEngine;
import com.bravalia.robomaze.R;
import com.bravalia.robomaze.RobotType;
import com.bravalia.robomaze.SettingsCallbacks;
import com.bravalia.robomaze.analytics.AnalyticsManager;
import com.bravalia.robomaze.analytics.AnalyticsReceiver;
import com.bravalia.robomaze.util.PrefKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback target for its own PurchasingEngine, so purchase results arrive in the
 * onPurchaseSuccess, onAlreadyOwned and onInventorySuccess methods below.
 */
public class SettingsDlgFrag extends DialogFragment implements PurchasingActivityCallbacks {
    public static final String LOG_TAG = "SettingsDlgFrag";
    /**
     * Background given to the underbar of whichever robot is selected, whatever that robot's
     * colour; the other underbars are set transparent.
     */
    private static final int BLUE_SELECTED = Color.rgb(91, 210, 218);
    /**
     * Root of the inflated layout, set in onCreateView; every robot-related findViewById goes
     * through it, so those methods need onCreateView to have run first.
     */
    private View v;
    private int lastRobotSpeedValue = 5;
    /**
     * Resource ids of the four robot toggles, filled by refreshButtons, so that a selection can
     * first uncheck them all.
     */
    private List<Integer> robotButtons = new ArrayList<Integer>();
    /**
     * The fragment is not attached when fields are initialised, so getActivity() yields null here;
     * onCreate and onResume fill this in when it is still null.
     */
    private SettingsCallbacks mainActivity = (SettingsCallbacks) getActivity();
    private PurchasingEngine purchasingEngine;
    private RobotType currentRobotType;

    public SettingsDlgFrag() {
    }

    /**
     * A settings checkbox clicked.. save the results in shared prefs
     */
    public void onShowAtStartupClick(View v) {
        // The checked state is stored as is, so a ticked box writes true under
        // isDontShowChangeLogQWAgain; commit writes synchronously before returning.
        boolean isChecked = ((CheckBox) v).isChecked();
        SharedPreferences prefs = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(PrefKeys.isDontShowChangeLogQWAgain.name(), isChecked);
        prefEditor.commit();
    }


    /**
     * Maps the tapped toggle, or the layout around it, to that robot's SKU string and asks the
     * engine to buy it; the red ids map to the Santa SKU, and an id matching none of the four does
     * nothing.
     */
    private void purchaseCurrentlySelectedRobot(int buttonId) {
        if (buttonId == R.id.blueRobotToggle || buttonId == R.id.blueRelativeLayout) {
            purchasingEngine.buyProduct(getResources().getString(R.string.blue_robot_sku));
        } else if (buttonId == R.id.pinkRobotToggle || buttonId == R.id.pinkRelativeLayout) {
            purchasingEngine.buyProduct(getResources().getString(R.string.pink_robot_sku));
        } else if (buttonId == R.id.orangeRobotToggle || buttonId == R.id.orangeRelativeLayout) {
            purchasingEngine.buyProduct(getResources().getString(R.string.orange_robot_sku));
        } else if (buttonId == R.id.redRobotToggle || buttonId == R.id.redRelativeLayout) {
            purchasingEngine.buyProduct(getResources().getString(R.string.santa_robot_sku));
        }
    }

    /**
     * Translates a stored robot type into its toggle id. A type other than these four leaves the
     * view and the stored type unchanged.
     */
    private void setCurrentlySelectedRobot(RobotType t) {
        if (t == RobotType.BLUE) {
            setCurrentlySelectedRobot(R.id.blueRobotToggle);
        } else if (t == RobotType.PINK) {
            setCurrentlySelectedRobot(R.id.pinkRobotToggle);
        } else if (t == RobotType.ORANGE) {
            setCurrentlySelectedRobot(R.id.orangeRobotToggle);
        } else if (t == RobotType.SANTA) {
            setCurrentlySelectedRobot(R.id.redRobotToggle);
        }
    }

    /**
     * Unchecks every toggle in robotButtons, checks the chosen one, then highlights its underbar,
     * tells the activity and persists the type. When onCreateView calls this before
     * refreshButtons, the list is still empty, so only the chosen toggle is touched.
     */
    private void setCurrentlySelectedRobot(int id) {
        for (Integer buttonId : robotButtons) {
            ToggleButton button = (ToggleButton) v.findViewById(buttonId);
            button.setChecked(false);
        }
        ((ToggleButton) v.findViewById(id)).setChecked(true);
        // Each branch sets all four underbars, so any earlier highlight is cleared whichever robot
        // was selected before.
        if (id == R.id.blueRobotToggle) {
            v.findViewById(R.id.redRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            v.findViewById(R.id.blueRobotUnderbar).setBackgroundColor(BLUE_SELECTED);
            v.findViewById(R.id.pinkRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            v.findViewById(R.id.orangeRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            mainActivity.onUseBlueRobot();
            updateRobotType(RobotType.BLUE);
        } else if (id == R.id.pinkRobotToggle) {
            v.findViewById(R.id.redRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            v.findViewById(R.id.blueRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            v.findViewById(R.id.pinkRobotUnderbar).setBackgroundColor(BLUE_SELECTED);
            v.findViewById(R.id.orangeRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            mainActivity.onUsePinkRobot();
            updateRobotType(RobotType.PINK);
        } else if (id == R.id.orangeRobotToggle) {
            v.findViewById(R.id.redRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            v.findViewById(R.id.blueRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            v.findViewById(R.id.pinkRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            v.findViewById(R.id.orangeRobotUnderbar).setBackgroundColor(BLUE_SELECTED);
            mainActivity.onUseOrangeRobot();
            updateRobotType(RobotType.ORANGE);
        } else if (id == R.id.redRobotToggle) {
            v.findViewById(R.id.redRobotUnderbar).setBackgroundColor(BLUE_SELECTED);
            v.findViewById(R.id.blueRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            v.findViewById(R.id.pinkRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            v.findViewById(R.id.orangeRobotUnderbar).setBackgroundColor(Color.TRANSPARENT);
            mainActivity.onUseSantaRobot();
            updateRobotType(RobotType.SANTA);
        }
    }

    /**
     * Writes one boolean under the given key in the RoboMaze preferences file; commit blocks until
     * the write finishes, so a later read in the same flow sees the new value.
     */
    protected void updateSharedPrefs(String name, boolean val) {
        SharedPreferences prefs = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(name, val);
        prefEditor.commit();
    }

    /**
     * Integer twin of the boolean overload, used for the robot speed.
     */
    protected void updateSharedPrefs(String name, int val) {
        SharedPreferences prefs = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(name, val);
        prefEditor.commit();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Stores the robot type as the integer from RobotType.toInt, the same form onCreateView reads
     * back with RobotType.fromInt.
     */
    protected void updateRobotType(RobotType t) {
        SharedPreferences prefs = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(PrefKeys.CurrentRobotType.name(), RobotType.toInt(t));
        prefEditor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills mainActivity here because the field initialiser ran before the fragment was
        // attached.
        if (mainActivity == null) {
            mainActivity = (SettingsCallbacks) getActivity();
        }
        // The engine gets this fragment as its callbacks and the activity as context; the activity
        // also receives it, which lets the activity pass results on to this dialog's engine.
        purchasingEngine = new PurchasingEngine(this, getActivity());
        mainActivity.setDialogPurchasingEngine(this.purchasingEngine);

        setStyle(DialogFragment.STYLE_NORMAL, getTheme());
    }

    @Override
    public void onResume() {
        // Repeats the setup from onCreate in case the fields are null on resume, creating the
        // engine only when missing and otherwise forwarding the resume to it.
        if (mainActivity == null) {
            mainActivity = (SettingsCallbacks) getActivity();
        }
        if (purchasingEngine == null) {
            purchasingEngine = new PurchasingEngine(this, getActivity());
            mainActivity.setDialogPurchasingEngine(this.purchasingEngine);
        } else {
            purchasingEngine.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Tells the activity the dialog is closing before the base class handles the dismissal;
        // this also runs when the OK button dismisses the dialog.
        mainActivity.onSettingsDlgDismissed();
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        // Lets the engine release its resources along with the fragment.
        purchasingEngine.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Starts the engine before the base onStart, so the engine is running by the time the
        // dialog becomes visible.
        purchasingEngine.onStart();
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_dialog, container, false);
        this.v = v;
        SharedPreferences prefs = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
        SeekBar roboSpeed = (SeekBar) v.findViewById(R.id.robotSpeedSeekBar);
        // lastRobotSpeedValue starts out as the stored speed, so a touch that does not move the
        // thumb saves that speed again.
        int roboSpeedValue = prefs.getInt(PrefKeys.robotSpeed.name(), 5);
        lastRobotSpeedValue = roboSpeedValue;
        roboSpeed.setProgress(roboSpeedValue);
        // The listener is attached after setProgress, so loading the stored value does not count
        // as a user change that gets saved.
        roboSpeed.setOnSeekBarChangeListener(new RobotSpeedChangedListener());

        ToggleButton soundToggle = (ToggleButton) v.findViewById(R.id.soundsToggle);
        // Each toggle is set from its stored value, which defaults to true, before its listener is
        // attached, so loading it does not write preferences or call the activity.
        soundToggle.setChecked(prefs.getBoolean(PrefKeys.isSoundEnabled.name(), true));
        soundToggle.setOnCheckedChangeListener(new SoundsCheckedListener());

        ToggleButton musicToggle = (ToggleButton) v.findViewById(R.id.musicToggle);
        musicToggle.setChecked(prefs.getBoolean(PrefKeys.isMusicEnabled.name(), true));
        musicToggle.setOnCheckedChangeListener(new MusicCheckedListener());

        ToggleButton vibrationToggle = (ToggleButton) v.findViewById(R.id.vibrationToggle);
        vibrationToggle.setChecked(prefs.getBoolean(PrefKeys.isVibrationEnabled.name(), true));
        vibrationToggle.setOnCheckedChangeListener(new VibrationCheckedListener());

        ToggleButton screenTimeoutToggle = (ToggleButton) v.findViewById(R.id.screenTimeoutToggle);
        // A checked toggle means the screen timeout is disabled, and the default of true keeps the
        // screen on until the user changes it.
        screenTimeoutToggle.setChecked(prefs.getBoolean(PrefKeys.isScreenTimeoutDisabled.name(), true));
        screenTimeoutToggle.setOnCheckedChangeListener(new ScreenTimeoutToggledListener());

        // Reads the saved robot and selects it, which also calls the matching onUse method on the
        // activity and writes the type back, so opening the dialog re-applies the current robot.
        currentRobotType = RobotType.fromInt(prefs.getInt(PrefKeys.CurrentRobotType.name(), RobotType.toInt(RobotType.DEFAULT)));
        setCurrentlySelectedRobot(currentRobotType);
        // Runs after the selection above, so robotButtons is only filled once the first selection
        // is done.
        refreshButtons();

        Button okButton = (Button) v.findViewById(R.id.okButton);
        okButton.setOnClickListener(new OkButtonListener());

        // Set the dialog title
        getDialog().setTitle("Settings");

        return v;
    }

    /**
     * Clears robotButtons first because this runs again after every purchase event; without the
     * clear, each toggle id would be added once more on each refresh. Each robot's purchased flag
     * is read, defaulting to false, and that robot is wired for selection or for purchase.
     */
    public void refreshButtons() {
        // Set the robot purchase/selection interface

        robotButtons.clear();
        SharedPreferences prefs = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
        boolean isBluePurchased = prefs.getBoolean(PrefKeys.isBlueRobotPurchased.name(), false);

        ToggleButton blueRobotToggle = (ToggleButton) v.findViewById(R.id.blueRobotToggle);
        View blueRelativeLayout = v.findViewById(R.id.blueRelativeLayout);
        View blueUnderbar = v.findViewById(R.id.blueRobotUnderbar);
        View blueLock = v.findViewById(R.id.blueRobotLock);
        TextView blueBuyNow = (TextView) v.findViewById(R.id.buyNowTextViewBlue);

        blueRobotToggle.setEnabled(true);
        // Every toggle is enabled and registered whether it is owned or not; ownership only
        // changes its listener and which markers are shown.
        robotButtons.add(R.id.blueRobotToggle);

        if (isBluePurchased) {
            setRobotPurchased(blueRobotToggle, blueRelativeLayout, blueUnderbar, blueLock, blueBuyNow);
        } else {
            setRobotPurchasable(blueRobotToggle, blueRelativeLayout, blueUnderbar, blueLock, blueBuyNow);
        }
        /////////////////////// PINK //////////////////////////////////////
        ToggleButton pinkRobotToggle = (ToggleButton) v.findViewById(R.id.pinkRobotToggle);
        View pinkRelativeLayout = v.findViewById(R.id.pinkRelativeLayout);
        View pinkUnderbar = v.findViewById(R.id.pinkRobotUnderbar);
        View pinkLock = v.findViewById(R.id.pinkRobotLock);
        TextView pinkBuyNow = (TextView) v.findViewById(R.id.buyNowTextViewPink);

        boolean isPinkPurchased = prefs.getBoolean(PrefKeys.isPinkRobotPurchased.name(), false);
        pinkRobotToggle.setEnabled(true);
        robotButtons.add(R.id.pinkRobotToggle);

        if (isPinkPurchased) {
            setRobotPurchased(pinkRobotToggle, pinkRelativeLayout, pinkUnderbar, pinkLock, pinkBuyNow);
        } else {
            setRobotPurchasable(pinkRobotToggle, pinkRelativeLayout, pinkUnderbar, pinkLock, pinkBuyNow);
        }
        /////////////////////// ORANGE //////////////////////////////////////
        ToggleButton orangeRobotToggle = (ToggleButton) v.findViewById(R.id.orangeRobotToggle);
        View orangeRelativeLayout = v.findViewById(R.id.orangeRelativeLayout);
        View orangeUnderbar = v.findViewById(R.id.orangeRobotUnderbar);
        View orangeLock = v.findViewById(R.id.orangeRobotLock);
        TextView orangeBuyNow = (TextView) v.findViewById(R.id.buyNowTextViewOrange);

        boolean isOrangePurchased = prefs.getBoolean(PrefKeys.isOrangeRobotPurchased.name(), false);
        orangeRobotToggle.setEnabled(true);
        robotButtons.add(R.id.orangeRobotToggle);

        if (isOrangePurchased) {
            setRobotPurchased(orangeRobotToggle, orangeRelativeLayout, orangeUnderbar, orangeLock, orangeBuyNow);
        } else {
            setRobotPurchasable(orangeRobotToggle, orangeRelativeLayout, orangeUnderbar, orangeLock, orangeBuyNow);
        }

        ////////////////////// SANTA //////////////////////////////////////////
        ToggleButton santaRobotToggle = (ToggleButton) v.findViewById(R.id.redRobotToggle);
        View santaRelativeLayout = v.findViewById(R.id.redRelativeLayout);
        View santaUnderbar = v.findViewById(R.id.redRobotUnderbar);
        View santaLock = v.findViewById(R.id.redRobotLock);
        TextView santaBuyNow = (TextView) v.findViewById(R.id.buyNowTextViewRed);

        // The Santa robot uses the red view ids throughout.
        boolean isSantaPurchased = prefs.getBoolean(PrefKeys.isSantaRobotPurchased.name(), false);
        santaRobotToggle.setEnabled(true);
        robotButtons.add(R.id.redRobotToggle);

        if (isSantaPurchased) {
            setRobotPurchased(santaRobotToggle, santaRelativeLayout, santaUnderbar, santaLock, santaBuyNow);
        } else {
            setRobotPurchasable(santaRobotToggle, santaRelativeLayout, santaUnderbar, santaLock, santaBuyNow);
        }

    }

    /**
     * An unowned robot's toggle and its surrounding layout both start a purchase on tap, and the
     * lock and buy-now label are shown instead of the underbar.
     */
    private void setRobotPurchasable(ToggleButton robotToggle, View relativeLayout, View underbar, View lock, TextView buyNowTextView) {
        robotToggle.setOnClickListener(new RobotPurchaseListener());
        relativeLayout.setClickable(true);
        relativeLayout.setOnClickListener(new RobotPurchaseListener());
        underbar.setVisibility(View.GONE);
        buyNowTextView.setVisibility(View.VISIBLE);
        lock.setVisibility(View.VISIBLE);
    }

    /**
     * An owned robot's toggle selects it, and its layout stops taking clicks, so taps reach the
     * toggle; the lock and buy-now label are hidden and the underbar returns.
     */
    private void setRobotPurchased(ToggleButton robotToggle, View relativeLayout, View underbar, View lock, TextView buyNowTextView) {
        robotToggle.setOnClickListener(new RobotClickListener());
        relativeLayout.setClickable(false);
        buyNowTextView.setVisibility(View.GONE);
        lock.setVisibility(View.GONE);
        underbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPurchaseUpdate() {

    }

    @Override
    public void onPurchaseSuccess(String itemPurchased) {

        // Every successful purchase is reported to analytics before the SKU is matched, including
        // a SKU matching no robot.
        AnalyticsReceiver am = AnalyticsManager.getInstance(getActivity().getApplicationContext(), getActivity().getApplication());
        am.onPurchaseEvent(itemPurchased);

        // For a known SKU, stores the purchased flag and the new current type in a single commit,
        // then selects that robot, which informs the activity and writes the type again.
        if (itemPurchased.equals(getResources().getString(R.string.blue_robot_sku))) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putBoolean(PrefKeys.isBlueRobotPurchased.name(), true);
            prefEditor.putInt(PrefKeys.CurrentRobotType.name(), RobotType.toInt(RobotType.BLUE));
            prefEditor.commit();
            // The selection runs while the toggle still has its purchase listener; refreshButtons
            // at the end rewires it to select on tap.
            setCurrentlySelectedRobot(R.id.blueRobotToggle);
            Toast.makeText(getActivity(), "Thank you for your purchase!", Toast.LENGTH_SHORT).show();
        } else if (itemPurchased.equals(getResources().getString(R.string.pink_robot_sku))) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putBoolean(PrefKeys.isPinkRobotPurchased.name(), true);
            prefEditor.putInt(PrefKeys.CurrentRobotType.name(), RobotType.toInt(RobotType.PINK));
            prefEditor.commit();
            setCurrentlySelectedRobot(R.id.pinkRobotToggle);
            Toast.makeText(getActivity(), "Thank you for your purchase!", Toast.LENGTH_SHORT).show();
        } else if (itemPurchased.equals(getResources().getString(R.string.orange_robot_sku))) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putBoolean(PrefKeys.isOrangeRobotPurchased.name(), true);
            prefEditor.putInt(PrefKeys.CurrentRobotType.name(), RobotType.toInt(RobotType.ORANGE));
            prefEditor.commit();
            setCurrentlySelectedRobot(R.id.orangeRobotToggle);
            Toast.makeText(getActivity(), "Thank you for your purchase!", Toast.LENGTH_SHORT).show();
        } else if (itemPurchased.equals(getResources().getString(R.string.santa_robot_sku))) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putBoolean(PrefKeys.isSantaRobotPurchased.name(), true);
            prefEditor.putInt(PrefKeys.CurrentRobotType.name(), RobotType.toInt(RobotType.SANTA));
            prefEditor.commit();
            setCurrentlySelectedRobot(R.id.redRobotToggle);
            Toast.makeText(getActivity(), "Thank you for your purchase!", Toast.LENGTH_SHORT).show();
        }

        // Runs for any SKU, so the lock and buy-now views reflect the stored flags even when
        // nothing matched.
        refreshButtons();

    }

    @Override
    public void onAlreadyOwned(String itemPurchased) {
        // Records ownership reported by the store without changing the selected robot or notifying
        // the activity.
        if (itemPurchased.equals(getResources().getString(R.string.blue_robot_sku))) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putBoolean(PrefKeys.isBlueRobotPurchased.name(), true);
            prefEditor.commit();
        } else if (itemPurchased.equals(getResources().getString(R.string.pink_robot_sku))) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putBoolean(PrefKeys.isPinkRobotPurchased.name(), true);
            prefEditor.commit();
        } else if (itemPurchased.equals(getResources().getString(R.string.orange_robot_sku))) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putBoolean(PrefKeys.isOrangeRobotPurchased.name(), true);
            prefEditor.commit();
        } else if (itemPurchased.equals(getResources().getString(R.string.santa_robot_sku))) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putBoolean(PrefKeys.isSantaRobotPurchased.name(), true);
            // Owning the Santa SKU marks all four robots as purchased, so every robot becomes
            // selectable.
            prefEditor.putBoolean(PrefKeys.isOrangeRobotPurchased.name(), true);
            prefEditor.putBoolean(PrefKeys.isPinkRobotPurchased.name(), true);
            prefEditor.putBoolean(PrefKeys.isBlueRobotPurchased.name(), true);
            prefEditor.commit();
        }
        // Redraws after each item, so an inventory of three items refreshes the buttons three
        // times.
        refreshButtons();
    }

    @Override
    public void onInventorySuccess(ArrayList<String> inventory) {
        // Each owned SKU goes through onAlreadyOwned; an empty inventory changes nothing and skips
        // the refresh.
        for (String itemPurchased : inventory) {
            onAlreadyOwned(itemPurchased);
        }
    }

    /**
     * Its v parameter is the tapped view, not the fragment's root field, so the tapped view's id
     * selects the SKU.
     */
    private final class RobotPurchaseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            purchaseCurrentlySelectedRobot(v.getId());
        }
    }

    /**
     * Uses the tapped toggle's id to select that robot; it is attached only to toggles of owned
     * robots.
     */
    private final class RobotClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setCurrentlySelectedRobot(v.getId());
        }
    }

    /**
     * Saves the state, then calls the activity's method for the new state: checked disables the
     * timeout and unchecked enables it.
     */
    private final class ScreenTimeoutToggledListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateSharedPrefs(PrefKeys.isScreenTimeoutDisabled.name(), isChecked);
            if (isChecked) {
                mainActivity.onScreenTimeoutDisabled();
            } else {
                mainActivity.onScreenTimeoutEnabled();
            }
        }
    }

    private final class VibrationCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateSharedPrefs(PrefKeys.isVibrationEnabled.name(), isChecked);
            if (isChecked) {
                mainActivity.onVibrationEnabled();
            } else {
                mainActivity.onVibrationDisabled();
            }
        }
    }

    private final class MusicCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateSharedPrefs(PrefKeys.isMusicEnabled.name(), isChecked);
            if (isChecked) {
                mainActivity.onMusicEnabled();
            } else {
                mainActivity.onMusicDisabled();
            }
        }
    }

    private final class SoundsCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateSharedPrefs(PrefKeys.isSoundEnabled.name(), isChecked);
            if (isChecked) {
                mainActivity.onSoundsEnabled();
            } else {
                mainActivity.onSoundsDisabled();
            }
        }
    }

    private final class RobotSpeedChangedListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Records every move, whether from the user or from code, but does not save; saving
            // waits for the touch to end.
            lastRobotSpeedValue = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saves and reports only once the thumb is released: dragging from 5 to 8 goes through
            // 6, 7 and 8, but only 8 is written and sent to the activity.
            updateSharedPrefs(PrefKeys.robotSpeed.name(), lastRobotSpeedValue);
            mainActivity.onRobotSpeedChanged(lastRobotSpeedValue);
        }
    }

    private final class OkButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // dismiss() triggers onDismiss, which calls onSettingsDlgDismissed.
            getDialog().dismiss();
        }
    }
}
