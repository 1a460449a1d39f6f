/*
 * Holds one floating message read from JSON; autodismiss, text and url are all required, so any
 * missing key makes the constructor throw JSONException.
 */
package com.garririx.client.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatNotification extends JsonDataObject {
   private String text;
   private String url;
   private int autodismiss;

   public FloatNotification(JSONObject messageFloatingJSON) throws JSONException {
      autodismiss = messageFloatingJSON.getInt("autodismiss");
      text = messageFloatingJSON.getString("text");
      url = messageFloatingJSON.getString("url");
   }

   public int getAutodismiss() {
      return autodismiss;
   }

   public String getText() {
      return text;
   }

   public String getUrl() {
      return url;
   }
}
