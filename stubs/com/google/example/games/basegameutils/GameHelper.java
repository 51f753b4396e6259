package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for GameHelper of Google Play games services' BaseGameUtils sample library, which
 * signs the player in to Google Play games services. No account and no network:
 * - onStart signs in as the device's local player. The listener hears onSignInSucceeded on the
 *   main thread after onStart returns (posted, as the real connection callback comes later).
 * - onStop disconnects (and drops a sign-in not yet reported); the next onStart signs in again.
 * - beginUserInitiatedSignIn reports success at once when signed in, else signs in as onStart.
 * - signOut disconnects. Sign-in never fails here, so onSignInFailed is never called.
 * - onActivityResult has nothing to handle: no sign-in resolution screen is ever started.
 */
public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    public static final int CLIENT_GAMES = 0x01;

    private static final String TAG = "GameHelper";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GameHelperListener mListener;
    private GoogleApiClient mGoogleApiClient;

    /**
     * The activity and client flags are ignored here.
     */
    public GameHelper(Activity activity, int clientsToUse) {
    }

    /**
     * A second call replaces the listener and client; the real helper throws instead.
     */
    public void setup(GameHelperListener listener) {
        mListener = listener;
        mGoogleApiClient = new GoogleApiClient();
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public void onStart(Activity act) {
        connect();
    }

    public void onStop() {
        mHandler.removeCallbacksAndMessages(null);
        mGoogleApiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    public boolean isSignedIn() {
        return mGoogleApiClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        if (isSignedIn()) {
            mListener.onSignInSucceeded();
        } else {
            connect();
        }
    }

    public void signOut() {
        Log.d(TAG, "signOut");
        mHandler.removeCallbacksAndMessages(null);
        mGoogleApiClient.disconnect();
    }

    private void connect() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mGoogleApiClient.connect();
                Log.d(TAG, "signed in as the local player");
                mListener.onSignInSucceeded();
            }
        });
    }
}
