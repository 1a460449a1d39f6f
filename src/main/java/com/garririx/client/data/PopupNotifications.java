/*
 * Base class for notifications that arrive as timestamped pairs in a JSON array. Subclasses choose
 * the shared-preferences key and turn each JSON object into an N through construct. Newer
 * notifications are queued until show hands a copy of the queue to the listener and clears it. The
 * highest timestamp seen is stored, so a notification is not queued again after a restart.
 */
package com.garririx.client.data;

import android.util.Log;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PopupNotifications<N>
{
	public interface PopupNotificationListener
	{
		public void show(LinkedList notifications);
	}
	
	private static final String SPNAME = "PopupNotifications_Preferences";
	private static final String TAG = "PopupNotifications";
	
	/**
	 * Loaded in the constructor; it is -1 when nothing is stored, so the first time any timestamp
	 * of 0 or more is accepted.
	 */
	private long lastLargestTimestamp;
	private PopupNotificationListener listener;
	private LinkedList<N> notifications;
	
	protected abstract String getLastTimestampReceivedPreferenceKey();
	
	protected PopupNotifications()
	{
		this.lastLargestTimestamp = Storage.readLongFromSharedPrefs(SPNAME, this.getLastTimestampReceivedPreferenceKey(), -1L);
	}
	
	protected void addNotifications(JSONObject job, String arrayKey) throws JSONException
	{
		if (this.notifications == null)
		{
			this.notifications = new LinkedList<N>();
		}
		
		JSONArray notificationsJSON = job.getJSONArray(arrayKey);
		// The array holds pairs: a timestamp followed by its notification object
		for (int i = 0; i < notificationsJSON.length(); i += 2)
		{
			try
			{
				long timestamp = notificationsJSON.getLong(i);
				// With a stored value of 100 and pairs (150, a), (120, b), (200, c), a and c are
				// queued and b is dropped, because each accepted timestamp raises the bar for the
				// pairs after it. The bar is raised before the object is parsed, so a timestamp
				// still counts if its object fails to parse.
				if (this.lastLargestTimestamp < timestamp)
				{
					this.lastLargestTimestamp = timestamp;
					JSONObject notificationJSON = notificationsJSON.getJSONObject(i + 1);
					N notification = this.construct(notificationJSON);
					this.notifications.add(notification);
				}
				else
				{
					Log.i(TAG, "Received a popup notification that is older than a previously received notification. Discarding it.");
				}
			}
			catch (JSONException e)
			{
				Log.e(TAG, "JSONException when parsing a popup notification from job JSON!", e);
			}
		}
		// Written once, after the whole array, so the stored value is the largest timestamp
		// accepted so far.
		Storage.writeLongToSharedPrefs(SPNAME, this.getLastTimestampReceivedPreferenceKey(), this.lastLargestTimestamp);
    }
	
	protected abstract void addNotifications(JSONObject job);
	
	public abstract N construct(JSONObject notificationJSON) throws JSONException;
	
	public void clearListener()
	{
		this.listener = null;
	}
	
	public void setListener(PopupNotificationListener listener)
	{
		this.listener = listener;
	}
	
	protected void show()
	{
		if ((this.listener != null)
			&& (this.notifications != null)
			&& (!this.notifications.isEmpty()))
		{
			// The listener gets a copy, and the queue is dropped so the same notifications are not
			// shown twice; with no listener set they wait for a later call.
			this.listener.show(new LinkedList<N>(this.notifications));
			this.notifications = null;
		}
	}
}
