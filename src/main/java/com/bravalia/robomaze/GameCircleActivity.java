package com.bravalia.robomaze;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.google.example.games.basegameutils.GameHelper;

/**
 * Base of the screens that use the game service. Creates the game-service model in onCreate, with
 * the activity as its sign-in listener, and drives it from the activity's lifecycle.
 */
public abstract class GameCircleActivity extends ActionBarActivity
        implements GameHelper.GameHelperListener {

    /**
     * Set in onCreate; every method below uses it, so none may run before a subclass's
     * super.onCreate.
     */
    private GameCircleModel gameCircleModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the sign-in listener and the activity the helper works with.
        gameCircleModel = new GoogleGameCircleModel(this);
        gameCircleModel.initialize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        gameCircleModel.startActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameCircleModel.paused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The connection is dropped only on stop. A pause keeps it, because paused() does nothing.
        gameCircleModel.exit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed on so the helper sees the results of the screens it started.
        gameCircleModel.activityResultChange(requestCode, resultCode, data);
    }

    public void unlockAchievement(String achievementId) {
        gameCircleModel.unlockAchievement(achievementId);
    }

    /**
     * Sets the achievement to stepsCompleted of its totalSteps steps.
     */
    public void unlockAchievement(String achievementId, int stepsCompleted, int totalSteps) {
        gameCircleModel.unlockAchievement(achievementId, stepsCompleted, totalSteps);
    }

    public void signIn() {
        gameCircleModel.signIn();
    }

    public void showAchievementOverlay() {
        gameCircleModel.showAchievementOverlay();
    }

    public void killConnection() {
        gameCircleModel.killConnection();
    }
}
