/*
 * A caller registers listeners, passes each notification JSON to add, and then calls show. Badge
 * work goes only to the badge handler, while the popup listener is shared by the dialog and
 * floating handlers.
 */
package com.garririx.client.data;

import android.app.Activity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * A thin facade over one BadgeNotifications, DialogNotifications and FloatNotifications instance
 * created for each Notifications object. Every method passes its arguments straight through to them.
 */
public class Notifications {
	private BadgeNotifications badgeNotifications;
	private DialogNotifications dialogNotifications;
	private FloatNotifications floatNotifications;

	public Notifications() {
		this.badgeNotifications = new BadgeNotifications();
		this.dialogNotifications = new DialogNotifications();
		this.floatNotifications = new FloatNotifications();
	}

    /**
     * The same JSONObject reaches all three handlers, badge first, then dialog, then floating.
     */
    public void add(JSONObject jo) {
        badgeNotifications.addNotifications(jo);
        dialogNotifications.addNotifications(jo);
        floatNotifications.addNotifications(jo);
    }

    /**
     * Feed and home badges are cleared together in one call with no completion callback, unlike
     * the news and username tab variants below, which take a finished listener and a network
     * listener.
     */
    public void clearFeedAndHomeBadges(WeakReference<Activity> mActivity) {
        badgeNotifications.clearFeedAndHomeBadges(mActivity);
    }

	public void clearNewsTabBadges(
            BadgeNotifications.FinishedListener finishedListener,
            Networking.NetworkListener networkListener,
            WeakReference<Activity> mActivity) {
		badgeNotifications.clearNewsTabBadges(finishedListener, networkListener, mActivity);
	}

	public void clearUsernameTabBadges(
            BadgeNotifications.FinishedListener finishedListener,
            Networking.NetworkListener networkListener,
            WeakReference<Activity> mActivity) {
		badgeNotifications.clearUsernameTabBadges(finishedListener, networkListener, mActivity);
	}

    public void setFeedBadgeListener(BadgeNotifications.FeedNotificationListener feedListener) {
        badgeNotifications.setFeedListener(feedListener);
    }

    public void setHomeBadgeListener(BadgeNotifications.HomeNotificationListener homeListener) {
        badgeNotifications.setHomeListener(homeListener);
    }

	public void setTabBadgeListener(BadgeNotifications.TabNotificationListener tabListener) {
		badgeNotifications.setTabListener(tabListener);
	}

	/**
	 * One listener is registered on both popup handlers, so it is handed to both the dialog and
	 * the floating side.
	 */
	public void setPopupNotificationListener(PopupNotifications.PopupNotificationListener popupListener) {
		dialogNotifications.setListener(popupListener);
		floatNotifications.setListener(popupListener);
	}

	/**
	 * Display runs in a fixed order: badges, then dialogs, then floating messages.
	 */
	public void show() {
		badgeNotifications.show();
		dialogNotifications.show();
		floatNotifications.show();
	}
}
