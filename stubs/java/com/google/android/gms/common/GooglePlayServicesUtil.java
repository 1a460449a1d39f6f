/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, which
 * no registry here serves. The push messaging it guards is the local stand-in GoogleCloudMessaging,
 * which is always there, so the services always count as available. Only the members the app
 * calls are here.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** Always ConnectionResult.SUCCESS: the stand-in services need nothing installed. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Whether the user could fix the error (install, update or enable the services). The only
     * code this stand-in reports is SUCCESS, which is no error, so the answer is false.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        // The code is ignored and every value gives false, unlike the library, which answers true
        // for codes such as SERVICE_MISSING.
        return false;
    }

    /**
     * The dialog that leads the user to fix a recoverable error. As in the library, null when the
     * error is not user-recoverable, which with this stand-in is always the case.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
