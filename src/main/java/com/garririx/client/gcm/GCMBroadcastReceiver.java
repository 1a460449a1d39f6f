/*
 * Turns each incoming push broadcast into a wakeful start of GCMIntentService. It reports
 * RESULT_OK to the sender when the broadcast is ordered.
 */
package com.garririx.client.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and hands each one to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The push intent keeps its action and extras; only its target becomes the service.
        ComponentName service = new ComponentName(context, GCMIntentService.class);
        // setComponent changes the received intent in place and returns it, so the same object,
        // with its extras, goes to the service.
        startWakefulService(context, intent.setComponent(service));
        // Push messages come as ordered broadcasts; only those carry a result code.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
