/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult, which no
 * registry here serves. Holds the result code the app compares with; only that constant is here.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    /** The services are available and up to date. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
