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
     * Gives the number of bombs used and whether the achievement square was reached.
     */
    void programEndedWithSuccess(int numberOfBombsUsed, boolean gotAchievementSquare);
    void onRobotHitWall();
    void onInstructionBoxClick();
    void onCompleteProgramEntered();
    void onShowPointyHand();

    void postToastMessage(String message, String detail);
}
