/*
 * Abstraction over an achievements and sign-in service, covering lifecycle hooks, connection
 * state, forwarding of activity results, and unlocking achievements outright or with step
 * progress.
 */
package com.bravalia.robomaze;

import android.app.Activity;
import android.content.Intent;

public interface GameCircleModel {
    /**
     * Reports progress as stepsCompleted across totalSteps.
     */
    void unlockAchievement(String achievementId, int stepsCompleted, int totalSteps);

    void unlockAchievement(String achievementId);

    void paused();

    void initialize(Activity activity);

    void signIn();

    void startActivity();

    void killConnection();

    void exit();

    void activityResultChange(int requestCode, int resultCode, Intent data);

    void showAchievementOverlay();

    boolean isConnected();
}
