package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' GoogleApiClient: only a connected flag, set by GameHelper's
 * stand-in. Nothing is connected to.
 */
public class GoogleApiClient {
    private boolean connected;

    public void connect() {
        // Connecting is instant here; the real connect is asynchronous.
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
