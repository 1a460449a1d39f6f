/*
 * Shows toasts from anywhere in the app. Each post queues a Runnable on one Handler bound to the
 * main looper, and that Runnable builds and shows a long toast with the application context.
 * showNetworkError picks its message from the device's current connection state before posting.
 */
package com.velosmobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garririx.client.App;
import com.garririx.client.R;

/**
 * Short messages to the user as toasts. They may be posted from any thread; the toast is always
 * shown on the main thread, with the application context, so no caller needs a Context.
 */
public final class Message {
    /**
     * Created when the class loads; binding it to the main looper, not the caller's, is what lets
     * a background thread post.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Message() {
    }

    public static void post(final String text) {
        // Only the text is captured; the toast is built later, when the main thread runs the
        // Runnable, so the call returns at once.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getAppContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void post(final int resId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getAppContext(), resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Tells the user that a request failed: no_network_connection when the device has no
     * connection, network_error otherwise.
     */
    public static void showNetworkError() {
        ConnectivityManager connectivity = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        // No active network (null) counts as not connected, so the user is told about the missing
        // connection rather than given the general error.
        boolean connected = activeNetwork != null && activeNetwork.isConnected();
        post(connected ? R.string.network_error : R.string.no_network_connection);
    }
}
