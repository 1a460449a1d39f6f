/*
 * Stand-in for the Google Analytics v3 client library (com.google.analytics.tracking.android),
 * which no registry here serves. Tracker keeps the fields set on it and, for each hit sent, the
 * hit merged with those fields, in memory only: nothing is sent anywhere.
 * Only the members the app calls are here.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    /** Fields set on the tracker; every later hit carries them, as in the library. */
    private final Map<String, String> fields = new HashMap<String, String>();

    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    /** Sets a field, such as Fields.SCREEN_NAME, for this and all later hits; null clears it. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    /** Records the hit (its own parameters over the tracker's fields). */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        sentHits.add(Collections.unmodifiableMap(hit));
        Log.d(TAG, "hit recorded (not sent): " + hit);
    }
}
