package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics v4's Tracker: send logs each hit (tag "Tracker") with the tracker's
 * own parameters (tracking id "&tid", screen name "&cd") and keeps it; nothing is sent anywhere.
 */
public class Tracker {
    private static final String TAG = "Tracker";

    private final Map<String, String> params = new HashMap<String, String>();
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(params);
        sent.putAll(hit);
        Log.i(TAG, "send " + sent);
        sentHits.add(sent);
    }

    /** For tests: the hits sent so far, oldest first. */
    public List<Map<String, String>> getSentHits() {
        // This exists only in this stub and returns the live list.
        return sentHits;
    }
}
