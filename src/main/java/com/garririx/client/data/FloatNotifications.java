/*
 * Adapts PopupNotifications to floating messages: its own preference key for the last received
 * timestamp, entries read under "message_floating" and each built as a FloatNotification. Its
 * public addNotifications logs and drops any JSONException.
 */
package com.garririx.client.data;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class FloatNotifications extends PopupNotifications<FloatNotification> {
   private static final String TAG = "FloatNotifications";
   private static final String LAST_TIMESTAMP_RECEIVED_KEY = "FLOAT_NOTIFICATIONS_LAST_TIMESTAMP_RECEIVED_KEY";

   protected String getLastTimestampReceivedPreferenceKey() {
      return LAST_TIMESTAMP_RECEIVED_KEY;
   }

   public void addNotifications(JSONObject configResponseJSON) {
      try {
         addNotifications(configResponseJSON, "message_floating");
      } catch (JSONException e) {
         Log.e(TAG, "JSONException when adding more float notifications!", e);
      }
   }

   @Override
   public FloatNotification construct(JSONObject notificationJSON) throws JSONException {
      return new FloatNotification(notificationJSON);
   }
}
