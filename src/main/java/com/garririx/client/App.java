/*
 * Keeps the application context in a static field set in onCreate, so code without its own Context
 * can reach it, and sets up the image cache there; every static method that reads mContext relies
 * on onCreate having run first. It also hands out storage directories that prefer external
 * storage, caches the language code and a user agent string, and frees image and data caches on
 * low memory. The badge and popup methods all delegate to one Notifications object that is built
 * lazily and then shared.
 */
package com.garririx.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.garririx.client.data.BadgeNotifications;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.ImageDownloadManager;
import com.garririx.client.data.Networking;
import com.garririx.client.data.Notifications;
import com.garririx.client.data.PopupNotifications;
import com.garririx.client.data.UserData;
import com.velosmobile.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This class provides access to a context object for the app through the application class.
 **/
public class App extends Application {
    /**
     * Set once in onCreate and null until then, so getCacheDirectory and getFilesDirectory cannot
     * be used before it.
     */
    private static Context mContext = null;
    private static String languageCode;
    private static String userAgent;
    private static Notifications notifications;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        ImageDownloadManager.createCache();
    }

    public static Context getAppContext() {
        return mContext;
    }

    public static File getCacheDirectory()
    {
        // getExternalCacheDir returns null when external storage is unavailable, and then the
        // internal cache directory is used instead.
        File directory = mContext.getExternalCacheDir();

        if (directory == null)
        {
            directory = mContext.getCacheDir();
        }

        return directory;
    }

    public static File getFilesDirectory()
    {
        // This uses the same fallback as getCacheDirectory: the internal files directory is used
        // when external storage gives no directory.
        File directory = mContext.getExternalFilesDir(null);

        if (directory == null)
        {
            directory = mContext.getFilesDir();
        }

        return directory;
    }

    public static String getLanguageCode() {
        // Read once and kept, so a locale change after the first call is not picked up; only a
        // null or empty value is read again.
        if (languageCode == null || languageCode.isEmpty()) {
            languageCode = Locale.getDefault().getLanguage();
        }
        return languageCode;
    }

    /**
     * Built on first use; for example, version name 2.1 gives "GarriRix/2.1 Android".
     */
    public static String getUserAgent() {
        if (userAgent == null || userAgent.isEmpty()) {
            String versionName = Utils.getAppVersionName(App.getAppContext());
            userAgent = "GarriRix/" + versionName + " Android";
        }
        return userAgent;
    }

    @Override
    public void onLowMemory()
    {
        // Drops the in-memory caches for images, car photos and user data so the system can
        // reclaim memory.
        ImageDownloadManager.clearCache();
        CarPhotoData.clearCache();
        UserData.clearCache();
    }

    private static Notifications getNotifications() {
        // Created on first use by any of the methods below and then shared by all of them.
        if (notifications == null) {
            notifications = new Notifications();
        }
        return notifications;
    }

    // After adding all the notifications you want to show, you MUST call show() to process them!
    public static synchronized void addAndShowNotifications(JSONObject jsonSection) {
        // Synchronized on the class, so two callers cannot interleave their add and show calls on
        // the shared instance.
        Notifications notifications = getNotifications();
        notifications.add(jsonSection);
        notifications.show();
    }

    public static void clearFeedAndHomeBadges(WeakReference<Activity> activity) {
        getNotifications().clearFeedAndHomeBadges(activity);
    }

    public static void clearNewsTabBadges(BadgeNotifications.FinishedListener listener, Networking.NetworkListener networkListener, WeakReference<Activity> activity) {
        getNotifications().clearNewsTabBadges(listener, networkListener, activity);
    }

    public static void clearUsernameTabBadges(BadgeNotifications.FinishedListener listener, Networking.NetworkListener networkListener, WeakReference<Activity> activity) {
        getNotifications().clearUsernameTabBadges(listener, networkListener, activity);
    }

    public static void setFeedBadgeListener(BadgeNotifications.FeedNotificationListener listener) {
        getNotifications().setFeedBadgeListener(listener);
    }

    public static void setHomeBadgeListener(BadgeNotifications.HomeNotificationListener listener) {
        getNotifications().setHomeBadgeListener(listener);
    }

    public static void setTabBadgeListener(BadgeNotifications.TabNotificationListener listener) {
        getNotifications().setTabBadgeListener(listener);
    }

    public static void setPopupNotificationListener(PopupNotifications.PopupNotificationListener listener) {
        getNotifications().setPopupNotificationListener(listener);
    }
}
