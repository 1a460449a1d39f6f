/*
 * Adapts PopupNotifications to dialog messages: it names its own preference key for the last
 * received timestamp, reads entries under "message_dialog" and builds each as a
 * DialogNotification. A JSONException from adding is logged and dropped.
 */
package com.garririx.client.data;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class DialogNotifications extends PopupNotifications<DialogNotification> {
   private static final String TAG = "DialogNotifications";
   private static final String LAST_TIMESTAMP_RECEIVED_KEY = "DIALOG_NOTIFICATIONS_LAST_TIMESTAMP_RECEIVED_KEY";

   protected String getLastTimestampReceivedPreferenceKey() {
      return LAST_TIMESTAMP_RECEIVED_KEY;
   }

   protected void addNotifications(JSONObject configResponseJSON) {
      try {
         addNotifications(configResponseJSON, "message_dialog");
      } catch (JSONException e) {
         Log.e(TAG, "JSONException when adding more dialog notifications!", e);
      }
   }

   @Override
   public DialogNotification construct(JSONObject notificationJSON) throws JSONException {
      return new DialogNotification(notificationJSON);
   }
}
