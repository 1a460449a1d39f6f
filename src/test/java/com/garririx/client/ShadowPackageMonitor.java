/*
 * Turns the platform's hidden PackageMonitor registration into no-ops, so code that builds a
 * monitor during a test runs without the platform's callback registration.
 */
package com.garririx.client;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow: on SDK 34+ the platform's PackageMonitor registers through
 * IPackageManager.registerPackageMonitorCallback, which Robolectric 4.18.1 does not implement
 * ("sorry, not supporting ... yet"). ShareActionProvider.setShareIntent builds an
 * ActivityChooserModel, which registers one, so every share menu item failed in tests. No
 * package is installed or removed while a test runs, so there is nothing to listen for.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    /**
     * Registers nothing, so the monitor never receives a package event.
     */
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    /**
     * Does nothing either, matching register, which never registered anything to undo.
     */
    @Implementation
    protected void unregister() {
    }
}
