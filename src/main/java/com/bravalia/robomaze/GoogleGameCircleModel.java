package com.bravalia.robomaze;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

/**
 * GameCircleModel for Google Play games services, through GameHelper. Achievements are sent only
 * while signed in.
 */
public class GoogleGameCircleModel implements GameCircleModel {
    // (arbitrary) request code for the achievements screen, whose result is not used
    static final int RC_UNUSED = 5001;

    private final GameHelper.GameHelperListener listener;

    // The helper object
    private GameHelper mHelper;

    /**
     * Set in initialize. startActivity and showAchievementOverlay use it, so initialize must run
     * first.
     */
    private Activity baseActivity;

    public GoogleGameCircleModel(GameHelper.GameHelperListener listener) {
        this.listener = listener;
    }

    @Override
    public void initialize(Activity activity) {
        baseActivity = activity;
        // Every other method uses mHelper, which stays null until this runs.
        mHelper = new GameHelper(activity, GameHelper.CLIENT_GAMES);
        mHelper.setup(listener);
    }

    /**
     * The callers pass the steps reached so far of the achievement's totalSteps (3 of 6 is half
     * way), so that count is what the achievement's steps are set to.
     */
    @Override
    public void unlockAchievement(String achievementId, int stepsCompleted, int totalSteps) {
        // While signed out the progress is dropped, not queued; this class never sends it again
        // later.
        if (isConnected()) {
            // setSteps takes an absolute count, not an increment. totalSteps is not sent; the game
            // service holds the total.
            Games.Achievements.setSteps(mHelper.getApiClient(), achievementId, stepsCompleted);
        }
    }

    @Override
    public void unlockAchievement(String achievementId) {
        if (isConnected()) {
            Games.Achievements.unlock(mHelper.getApiClient(), achievementId);
        }
    }

    /**
     * Nothing to do: GameHelper keeps its connection over a pause and drops it in exit.
     */
    @Override
    public void paused() {
    }

    @Override
    public void signIn() {
        mHelper.beginUserInitiatedSignIn();
    }

    @Override
    public void startActivity() {
        mHelper.onStart(baseActivity);
    }

    @Override
    public void killConnection() {
        mHelper.signOut();
    }

    @Override
    public void exit() {
        mHelper.onStop();
    }

    @Override
    public void activityResultChange(int requestCode, int resultCode, Intent data) {
        mHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the achievements screen, or starts sign-in when not signed in.
     */
    @Override
    public void showAchievementOverlay() {
        // When signed out, a tap starts sign-in; the screen opens only on a later tap once signed
        // in.
        if (isConnected()) {
            baseActivity.startActivityForResult(
                    Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), RC_UNUSED);
        } else {
            signIn();
        }
    }

    @Override
    public boolean isConnected() {
        return mHelper.isSignedIn();
    }
}
