package com.garririx.client;

/**
 * Robolectric uses this in place of App in every test (its "Test" + application class name rule).
 * Loading it starts the replacement server of stubs/ before any app class reads Networking's
 * address setting.
 */
public class TestApp extends App {
    static {
        TestHost.server();
    }
}
