/*
 * Stand-in for the Google Analytics v3 client library (com.google.analytics.tracking.android),
 * which no registry here serves. Fields names hit parameters, as the library does. Only the
 * constants the app uses are here.
 */
package com.google.analytics.tracking.android;

public class Fields {
    /** The screen name parameter; the app also sets it as the literal "&cd" (TrackedFragment). */
    public static final String SCREEN_NAME = "&cd";

    private Fields() {
    }
}
