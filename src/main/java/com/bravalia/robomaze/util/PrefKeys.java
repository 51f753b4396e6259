/*
 * Lists the names used as preference keys: unlock flags for robot skins, sound and display
 * settings, achievement-awarded flags, and counters and timings.
 */
package com.bravalia.robomaze.util;

/**
 * Enumeration of all preference key names.
 */
public enum PrefKeys {
    RoboMaze,
    isPinkRobotPurchased,
    isBlueRobotPurchased,
    isOrangeRobotPurchased,
    isSantaRobotPurchased,
    isSoundEnabled,
    isMusicEnabled,
    CurrentRobotType,
    /**
     * One-hour achievement flags step by tens, Ten through Sixty, while the five-hour ones run One
     * through Five.
     */
    isOneHourAchieveAwardedIncrementTen,
    isOneHourAchieveAwardedIncrementTwenty,
    isOneHourAchieveAwardedIncrementThirty,
    isOneHourAchieveAwardedIncrementForty,
    isOneHourAchieveAwardedIncrementFifty,
    isOneHourAchieveAwardedIncrementSixty,
    isFiveHourAchieveAwardedIncrementOne,
    isFiveHourAchieveAwardedIncrementTwo,
    isFiveHourAchieveAwardedIncrementThree,
    isFiveHourAchieveAwardedIncrementFour,
    isFiveHourAchieveAwardedIncrementFive,
    isFirstMazeAchievementAlreadyAwarded,
    isFirstLevelAchievementAlreadyAwarded,
    isTrainingStationAchievementAlreadyAwarded,
    isAlphaStationAchievementAlreadyAwarded,
    isGammaStationAchievementAlreadyAwarded,
    isUsedFirstHintAchievementAlreadyAwarded,
    isAwardedAchievementIconLevelFive,
    isAwardedAchievementIconLevelSix,
    isAwardedAchievementIconLevelTen,
    isGoogleDialogAlreadyDisplayed,
    isGammaStationUnlocked,
    isAwardedAchievementIconLevelTwelve,
    isAwardedAchievementIconLevelFifteen,
    preMainActivityLoadTime,
    isDontShowChangeLogQWAgain,
    isVibrationEnabled,
    isScreenTimeoutDisabled,
    robotSpeed,
    /**
     * The semicolon ends the list; appending new keys here keeps the ordinal of every existing
     * constant unchanged.
     */
    AppLaunchCounter;
}
