package com.bravalia.robomaze;

/**
 * Events the game raises toward its host screen: sounds, run prompts and end-of-program results.
 */
public interface Callbacks {
    void playClickSound();
    void playPowerUpSound();
    void playHoHoHoSound();
    void playJingleBellSound();
    void playBatteryLowSound();
    void onTimeToClickRun();
    void robotRanOutOfPower();
    void warnUserProgramIsStalled();
    /**
     * Gives the round that was played together with a flag.
     */
    void programEndedWithSuccess(int roundPlayed, boolean flag);
    void onRobotHitWall();
    void onInstructionBoxClick();
    void onCompleteProgramEntered();
    void onShowPointyHand();

    void postToastMessage(String message, String detail);
}
