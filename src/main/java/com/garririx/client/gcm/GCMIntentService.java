/*
 * Turns incoming GCM pushes into a single system notification. onHandleIntent runs on the
 * IntentService worker thread and keeps only plain message intents that have extras. It hands
 * those extras to the inner GCMNotification, whose constructor parses the JSON under "data" into a
 * text and a view link, and whose show posts them. Any failure is logged and dropped, and the
 * wakeful intent is completed on every path.
 */
package com.garririx.client.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.garririx.client.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public final class GCMIntentService extends IntentService
{
	private static final String tag = "GCMIntentService";

	public GCMIntentService()
	{
		super("GCMIntentService");
	}


	@Override
	protected void onHandleIntent(@NonNull final Intent intent)
	{
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		final Bundle data = intent.getExtras();
		if(data != null && !data.isEmpty())
		{
			final String messageType = gcm.getMessageType(intent);
			// Send errors, deleted-message notices and any other type are only logged, and a null
			// type also falls to the else branch.
			if(messageType != null && messageType.equalsIgnoreCase(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE))
			{
				Log.i(tag, "Received GCM that is a message.");
				// Catching Exception covers the constructor's own throw for a missing "data"
				// string and the JSONException from bad JSON or a missing "t" or "l" key.
				try
				{
					final GCMNotification notification = new GCMNotification(data);
					notification.show();
				}
				catch(Exception e)
				{
					Log.e(tag, "Attempted to build and show a notification but encountered an Exception!", e);
				}
			}
			else
			{
				Log.i(tag, "Received GCM that is a type that is not a message. This means that we don't care about it.\nHere is the messageType: \"" + messageType + "\".");
			}
		}
		else
		{
			Log.i(tag, "Received GCM that is devoid of data.");
		}
		// Reached on every branch, including the logged failure, so the intent handed over by the
		// receiver is always completed.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}


	private final class GCMNotification
	{
		private static final String KEY_DATA = "data";

		/**
		 * A fixed ID means each new message replaces the notification still showing rather than
		 * adding a second one.
		 */
		private static final int GCM_NOTIFICATION_ID = 0;
		private static final int GCM_SMALL_ICON = R.drawable.icon_notification;
		private static final int GCM_TITLE = R.string.app_name;

		private String text;

		private PendingIntent pendingIntent;


		private GCMNotification(@NonNull final Bundle data) throws Exception
		{
			final String dataString = data.getString(KEY_DATA);
			if(dataString != null && !dataString.isEmpty())
			{
				final JSONObject dataJSON = new JSONObject(dataString);
				text = dataJSON.getString("t");
				final String link = dataJSON.getString("l");
				final Uri uri = Uri.parse(link);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each newer
				// message overwrites the link it opens.
				pendingIntent = TaskStackBuilder.create(GCMIntentService.this).addNextIntentWithParentStack(intent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			else
			{
				throw new Exception("Attempted to build GCMNotification from an empty Bundle!");
			}
		}


		private void show()
		{
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(GCMIntentService.this).setAutoCancel(true).setContentIntent(pendingIntent).setContentText(text).setContentTitle(getString(GCM_TITLE)).setSmallIcon(GCM_SMALL_ICON).setTicker(text);
			final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify(GCM_NOTIFICATION_ID, builder.build());
		}
	}
}
