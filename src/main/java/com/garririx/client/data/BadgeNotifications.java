/*
 * Keeps unread counts for four badges and pushes them to up to three registered listeners.
 * addNotifications stores counts from a reply's "message_badges" object but notifies no one.
 * show() does that, and each setter calls it, so a newly registered listener gets the current
 * counts at once. A listener is called only while its isStillListening returns true. The clear
 * methods send one request per badge group and report completion through an optional
 * FinishedListener, leaving the stored counts unchanged.
 */
package com.garririx.client.data;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeNotifications {

	private static final String TAG = "BadgeNotifications";
	private FeedNotificationListener feedListener;
	private HomeNotificationListener homeListener;
	private TabNotificationListener tabListener;
	/**
	 * Counts start at 0, so show() before any addNotifications reports no alerts.
	 */
	private int alertsFeed = 0;
	private int alertsHome = 0;
	private int alertsNews = 0;
	private int alertsUsername = 0;
	
	public void addNotifications(JSONObject job) {
		try {
			// Keys are read in order and getInt throws on a missing one. So if "tab_news" is
			// absent, feed and home take new values while news and username keep their old ones.
			final JSONObject notifications = job.getJSONObject("message_badges");
				alertsFeed = notifications.getInt("button_feed");
				alertsHome = notifications.getInt("tab_home");
				alertsNews = notifications.getInt("tab_news");
				alertsUsername = notifications.getInt("tab_username");
		} catch (JSONException e) {
			Log.e(TAG, "JSONException when trying to parse badge notifications!", e);
		}
	}
	
	public static interface FinishedListener {

		void finished();
	}

	/**
	 * number replaces the "##NUMBER##" marker in the URL template. A null networkListener is
	 * swapped for Networking.alwaysListening.
	 */
	private void clearBadges(final FinishedListener finishedListener, Networking.NetworkListener networkListener, WeakReference<Activity> mActivity, String number) {

		String url = Networking.URL_CLEAR_BADGES.replace("##NUMBER##", number);
		
		if (networkListener == null) {
			networkListener = Networking.alwaysListening;
		}
		
		Networking.doGet(url, mActivity, false, new Networking.JSONCallback(networkListener) {
			
			@Override
			public void handleJSONObject(JSONObject job) {
				if (finishedListener != null) {
					finishedListener.finished();
				}
			}
			
			@Override
			public void handleMajorFail() {
				if (finishedListener != null) {
					finishedListener.finished();
				}
			}
		});
	}
	
	/**
	 * No FinishedListener is passed, so the caller is not told when clearing ends.
	 */
	public void clearFeedAndHomeBadges(WeakReference<Activity> mActivity) {
		clearBadges(null, null, mActivity, Networking.CLEAR_BADGES_FEED_AND_HOME);
	}
	
	public void clearNewsTabBadges(final FinishedListener finishedListener, Networking.NetworkListener networkListener, WeakReference<Activity> mActivity) {
		clearBadges(finishedListener, networkListener, mActivity, Networking.CLEAR_BADGES_NEWS);
	}
	
	public void clearUsernameTabBadges(final FinishedListener finishedListener, Networking.NetworkListener networkListener, WeakReference<Activity> mActivity) {
		clearBadges(finishedListener, networkListener, mActivity, Networking.CLEAR_BADGES_USERNAME);
	}
	
	public static interface HomeNotificationListener {
		void showHomeBadgeNotification(int homeAlerts);
		boolean isStillListening();
	}
	
	public void setHomeListener(HomeNotificationListener homeListener) {
		this.homeListener = homeListener;
		show();
	}
	
	public static interface FeedNotificationListener {
		void showFeedNotification(int feedAlerts);
		boolean isStillListening();
	}
	
	public void setFeedListener(FeedNotificationListener feedListener) {
		this.feedListener = feedListener;
		show();
	}
	
	public static interface TabNotificationListener {
		/**
		 * Either can be 0. If 0, it means nothing was found for that tab.
		 */
		public void showTabNotifications(int newsAlerts, int usernameAlerts);
		
		public boolean isStillListening();
	}
	
	public void setTabListener(TabNotificationListener listener) {
		tabListener = listener;
		show();
	}
	
	public void show() {
		if (feedListener != null && feedListener.isStillListening()) {
			feedListener.showFeedNotification(alertsFeed);
		}
		
		if (homeListener != null && homeListener.isStillListening()) {
			homeListener.showHomeBadgeNotification(alertsHome);
		}
		
		if (tabListener != null && tabListener.isStillListening()) {
			tabListener.showTabNotifications(alertsNews, alertsUsername);
		}
	}
}
