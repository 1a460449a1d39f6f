/*
 * Turns one server message JSON into an AlertDialog. The numeric icon code picks both the dialog's
 * icon and its title, and each entry of the required buttons array becomes a Button with its text
 * and an optional listener for its URL. The constructor rejects a message without text or buttons,
 * so makeAlertDialog can always use the first button; it shows at most three.
 */
package com.garririx.client.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.garririx.client.R;
import com.velosmobile.utils.Utils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogNotification extends JsonDataObject {
   private static final String TAG = "DialogNotification";
   private static final int ICON_CONFIRM = 1;
   private static final int ICON_ERROR = 2;
   private static final int ICON_INFO = 3;
   private LinkedList<Button> buttons;
   private String text;
   private int icon;

   public DialogNotification(JSONObject messageDialogJSON) throws JSONException {
      // A missing icon gives 0, which findIcon and findTitle treat like any code other than 1, 2
      // or 3: icon resource 0 and the app name as title.
      icon = messageDialogJSON.optInt("icon");
      text = messageDialogJSON.getString("text");
      parseButtons(messageDialogJSON);

      if (buttons == null || buttons.isEmpty()) {
         throw new JSONException("A message dialog was initialized that had no buttons!");
      }
   }

   /**
    * One malformed button entry throws and fails the whole dialog.
    */
   private void parseButtons(JSONObject messageDialogJSON) throws JSONException {
      JSONArray buttonsJSON = messageDialogJSON.getJSONArray("buttons");

      buttons = new LinkedList<Button>();

      for (int i = 0; i < buttonsJSON.length(); i++) {
         JSONObject buttonJSON = buttonsJSON.getJSONObject(i);
         Button button = new Button(buttonJSON);
         buttons.add(button);
      }
   }

   public LinkedList<Button> getButtons() {
      return buttons;
   }

   public int getIcon() {
      return icon;
   }

   public String getText() {
      return text;
   }

   private int findIcon() {
      int ic = 0;

      switch (icon) {
         case ICON_CONFIRM:
            ic = android.R.drawable.ic_menu_preferences;
            break;
         case ICON_ERROR:
            ic = android.R.drawable.stat_notify_error;
            break;
         case ICON_INFO:
            ic = android.R.drawable.ic_dialog_info;
            break;
      }

      return ic;
   }

   private int findTitle() {
      int t = R.string.app_name;

      switch (icon) {
         case ICON_CONFIRM:
            t = R.string.okay;
            break;
         case ICON_ERROR:
            t = R.string.error;
            break;
         case ICON_INFO:
            t = R.string.information;
            break;
      }

      return t;
   }

   /**
    * Buttons map by position: the first to positive, the second to neutral and the third to
    * negative, and any further ones are not shown. A button whose URL had no content passes a null
    * listener.
    */
   public AlertDialog makeAlertDialog(Context context) {
      AlertDialog.Builder builder =
         new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo))
              .setIcon(findIcon())
              .setMessage(text)
              .setPositiveButton(buttons.get(0).getText(), buttons.get(0).getOnClickListener())
              .setTitle(findTitle());

      if (buttons.size() >= 2) {
         builder.setNeutralButton(buttons.get(1).getText(), buttons.get(1).getOnClickListener());

         if (buttons.size() >= 3) {
            builder.setNegativeButton(buttons.get(2).getText(), buttons.get(2).getOnClickListener());
         }
      }

      return builder.create();
   }

   /**
    * Each button keeps its text and, only when its URL has content, a listener that logs that URL
    * on click.
    */
   final private class Button {
      private String text;
      private String url;
      private DialogInterface.OnClickListener onClickListener;

      private Button(final JSONObject buttonJSON) throws JSONException {
         this.text = buttonJSON.getString("text");
         // getString throws when "url" is absent, so the key is required even when its value
         // yields no listener.
         String buttonUrl = buttonJSON.getString("url");

         if (Utils.hasContent(buttonUrl)) {
            url = buttonUrl;
            onClickListener = new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialogInterface, int i) {
                  Log.d(TAG, "clicked a dialog button with url \"" + url + "\".");
               }
            };
         }
      }

      private DialogInterface.OnClickListener getOnClickListener() {
         return onClickListener;
      }

      private String getText() {
         return text;
      }

      private String getUrl() {
         return url;
      }
   }
}
