/*
 * Thin static helpers over EasyTracker: they report a screen view by name or by string resource,
 * and stop activity tracking.
 */
package com.garririx.client.utils;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class GoogleAnalyticsWrapper
{
	public static void reportScreenView(Activity parentActivity, int trackingStringIdentifier)
	{
		String trackingString = parentActivity.getString(trackingStringIdentifier);
		reportScreenView(parentActivity, trackingString);
	}

	/**
	 * Sets the screen name on the shared tracker before sending, so later hits from that tracker
	 * carry the same name.
	 */
	public static void reportScreenView(Activity parentActivity, String trackingString)
	{
		final EasyTracker tracker = EasyTracker.getInstance(parentActivity);
		tracker.set(Fields.SCREEN_NAME, trackingString);
		tracker.send(MapBuilder.createAppView().build());
	}

	public static void stopTracking(Activity parentActivity)
	{
		EasyTracker easyTracker = EasyTracker.getInstance(parentActivity);
		easyTracker.activityStop(parentActivity);
	}
}
