package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play games services' Games entry point, achievements only. Unlocks and steps
 * are logged (tag "Games"), not sent. The achievements screen is an Intent with action
 * ACTION_VIEW_ACHIEVEMENTS that nothing here answers. As the real API does, each call needs a
 * connected client. (The real Games.Achievements is an object; here its methods are static.)
 */
public final class Games {
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private static final String TAG = "Games";

    private Games() {
    }

    public static final class Achievements {
        private Achievements() {
        }

        public static void unlock(GoogleApiClient apiClient, String id) {
            checkConnected(apiClient);
            Log.i(TAG, "unlock achievement " + id);
        }

        public static void setSteps(GoogleApiClient apiClient, String id, int numSteps) {
            checkConnected(apiClient);
            Log.i(TAG, "set steps of achievement " + id + " to " + numSteps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient apiClient) {
            checkConnected(apiClient);
            return new Intent(ACTION_VIEW_ACHIEVEMENTS);
        }
    }

    private static void checkConnected(GoogleApiClient apiClient) {
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
