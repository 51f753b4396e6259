/*
 * Receives each settings choice as its own call: on/off pairs for music, sounds, screen timeout
 * and vibration, one call per robot choice, speed changes, dismissal, continuing play and the
 * PurchasingEngine hand-off.
 */
package com.bravalia.robomaze;

public interface SettingsCallbacks {
    void onMusicEnabled();
    void onMusicDisabled();
    void onSoundsEnabled();
    void onSoundsDisabled();
    void onScreenTimeoutEnabled();
    void onScreenTimeoutDisabled();
    void onUseBlueRobot();
    void onUseOrangeRobot();
    void onUsePinkRobot();
    void onUseRedRobot();
    void onUseSantaRobot();
    void onRobotSpeedChanged(int newSpeed);
    void onVibrationEnabled();
    void onVibrationDisabled();

    void onSettingsDlgDismissed();

    void continuePlaying();

    void setDialogPurchasingEngine(PurchasingEngine purchasingEngine);
}
