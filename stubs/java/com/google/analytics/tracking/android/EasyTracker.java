/*
 * Stand-in for the Google Analytics v3 client library (com.google.analytics.tracking.android),
 * which no registry here serves. EasyTracker is the app-wide Tracker: hits are recorded in memory
 * (see Tracker) and sent nowhere. Only the members the app calls are here.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    private EasyTracker() {
    }

    /** The one tracker of the app; the context is not kept. */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /**
     * The library dispatches queued hits when an activity stops. Here hits are never queued for
     * sending, so there is nothing to dispatch.
     */
    public void activityStop(Activity activity) {
    }
}
