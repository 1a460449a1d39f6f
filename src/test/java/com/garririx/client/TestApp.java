/*
 * Prepares a clean app for every Robolectric test. The static block starts the test server once
 * per loaded class. onCreate moves the test clock to the host's time and clears the static state
 * the previous test left. onTerminate lets the network threads finish before the app goes.
 */
package com.garririx.client;

import android.os.SystemClock;

import com.garririx.client.data.UserData;

/**
 * Robolectric uses this in place of App in every test (its "Test" + application class name rule).
 * Loading it starts the replacement server of stubs/ before any app class reads Networking's
 * address setting. Each test's app starts at today's date, not at Robolectric's 1970 clock, as the
 * year checks of the car screens read it.
 * <p>
 * Robolectric makes a new application for each test but keeps the app's classes, and so their
 * static fields, for all the tests of a sandbox; nor does it end the activities and threads a test
 * started. So each test's app starts with the static state of a fresh process (no signed-in user,
 * empty caches, no screen listening for popups and badges), and at its end waits for the network
 * threads it started: a reply arriving in a later test would run a finished test's screens there.
 */
public class TestApp extends App {
    static {
        // Runs when the class is first loaded, before any onCreate.
        TestHost.server();
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate, so the app's own start-up already reads the current time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        super.onCreate();
        onLowMemory(); // empties the image, car photo and user caches
        // Clears the signed-in user, so no test starts as the previous test's user.
        UserData.removeMe();
        App.setPopupNotificationListener(null);
        App.setHomeBadgeListener(null);
        App.setFeedBadgeListener(null);
        App.setTabBadgeListener(null);
    }

    @Override
    public void onTerminate() {
        // Waits first, while the test's screens still exist.
        TestHost.awaitBackgroundThreads();
        super.onTerminate();
    }
}
