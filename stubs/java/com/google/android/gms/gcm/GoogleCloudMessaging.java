/*
 * Stand-in for Google Play services' push messaging client,
 * com.google.android.gms.gcm.GoogleCloudMessaging, which no registry here serves.
 * register() makes the registration id on this machine (nothing is contacted), and
 * getMessageType() reads a received push intent as the library does. Only the members the app
 * calls are here.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    /** Message type of an ordinary push message, the type of a push intent that names none. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** Action of the broadcast that delivers a push message. */
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Extra of a push intent that names its message type. */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    /**
     * The context is ignored here, unlike the library, whose instance keeps it to reach the push
     * service.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Registers the app for push messages from the given senders and returns its registration id,
     * made here from a random UUID. The library throws IOException when the service cannot be
     * reached; this stand-in reaches nothing, so it does not.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        return UUID.randomUUID().toString();
    }

    /**
     * The message type of a received push intent: its "message_type" extra, or
     * MESSAGE_TYPE_MESSAGE when it names none. null for an intent that is not a push message.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
