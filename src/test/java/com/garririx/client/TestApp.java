package com.garririx.client;

import android.os.SystemClock;

/**
 * Robolectric uses this in place of App in every test (its "Test" + application class name rule).
 * Loading it starts the replacement server of stubs/ before any app class reads Networking's
 * address setting. Each test's app starts at today's date, not at Robolectric's 1970 clock, as the
 * year checks of the car screens read it.
 */
public class TestApp extends App {
    static {
        TestHost.server();
    }

    @Override
    public void onCreate() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        super.onCreate();
    }
}
