/*
 * Builds a list of notification menus, each with option buttons, and saves the user's choice for
 * each menu to the server as one integer. The menu definitions come from a copy in
 * SharedPreferences when it is at most one day old and parses; otherwise they come from the
 * server, which also refreshes that copy. Only after the menus are parsed does a second request
 * fetch the user's profile for its current "message_subs" value. The adapter unpacks that value
 * into a 32-entry bit array, marks the option whose index sits in each menu's three-bit slot as
 * selected, and on a tap rewrites that slot and posts the whole value back. onActivityCreated must
 * set the views and preferences before the first load, since both loading paths use them.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.data.Networking;
import com.garririx.client.data.SettingItem;
import com.garririx.client.data.UserData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A fragment that builds the notification settings list for the user.
 *  The menus are taken from a cached copy if it is recent enough, otherwise from the server.
 *  The selected option of each menu item is stored in the bits of "message_subs",
 *  three bits per menu item, starting at position 0 and going LSB to MSB.
 */
public class NotificationSettingsFragment extends ListFragment implements Networking.NetworkListener {
    private static final String tag = "NotificationSettingsFragment";

    private static final String PREFERENCES_NAME = tag + "_Preferences";
    private static final String KEY_NOTIFICATION_SETTINGS = "KEY_NOTIFICATION_SETTINGS";
    private static final String KEY_NOTIFICATION_SETTINGS_TIME = "KEY_NOTIFICATION_SETTINGS_TIME";

    /**
     * In seconds, matching the timestamps stored by saveNotificationSettings; one day is 86400.
     */
    private static final long NOTIFICATION_SETTINGS_CACHE_TIME = 24 * 60 * 60;

    private SharedPreferences preferences;

    private ListView list;
    private ProgressBar progress;
    private TextView error;
    /**
     * Held weakly and handed to each Networking call, so this reference does not keep a destroyed
     * activity from being collected.
     */
    private WeakReference<Activity> mActivity;
    /**
     * True from onCreateView until onDestroyView; reported through isStillListening.
     */
    private boolean stillListening;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView and getListView only return the views once onCreateView has returned, so the
        // lookups happen here.
        View view = getView();
        list = getListView();
        progress = (ProgressBar) view.findViewById(R.id.progress);
        error = (TextView) view.findViewById(R.id.error);
        preferences = getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        grabNotificationSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stillListening = true;
        return inflater.inflate(R.layout.notification_settings, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onDestroyView() {
        stillListening = false;
        super.onDestroyView();
    }

    @Override
    public boolean isStillListening() {
        return stillListening;
    }

    private void grabNotificationSettings() {
        String notificationSettings = preferences.getString(KEY_NOTIFICATION_SETTINGS, null);

        // A missing or empty cached copy goes straight to the server.
        if (notificationSettings == null || notificationSettings.isEmpty()) {
            grabNotificationSettingsFromServer();
        } else {
            // Check if the cached settings are obsolete
            long currentTime = System.currentTimeMillis() / 1000;
            long settingsTime = preferences.getLong(KEY_NOTIFICATION_SETTINGS_TIME, 0);
            // Example: menus saved at 1000 are still used at 87400 (a difference of 86400) and
            // refetched at 87401. A missing timestamp reads as 0, so the copy counts as old.
            if ((currentTime - settingsTime) <= NOTIFICATION_SETTINGS_CACHE_TIME) {
                try {
                    JSONArray jar = new JSONArray(notificationSettings);
                    handleNotificationSettingsJar(jar);
                } catch (JSONException e) {
                    grabNotificationSettingsFromServer();
                }
            } else
                grabNotificationSettingsFromServer();
        }
    }

    private void grabNotificationSettingsFromServer() {
        // The cached copy is dropped before the request, so if the request fails, the next visit
        // asks the server again instead of using old menus.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_NOTIFICATION_SETTINGS);
        editor.remove(KEY_NOTIFICATION_SETTINGS_TIME);
        editor.apply();

        Networking.doGet(Networking.URL_ME_MENUS, mActivity, false, new Networking.JSONCallback(this) {
            @Override
            public void handleJSONObject(JSONObject job) {
                try {
                    // A missing "push_topics" key lands in the catch below and shows the same
                    // error view as an empty array.
                    JSONArray jar = job.getJSONArray("push_topics");
                    if (jar == null || jar.length() == 0) {
                        progress.setVisibility(View.GONE);
                        error.setVisibility(View.VISIBLE);
                    } else {
                        // Saved before the profile request, so the menus stay cached even if that
                        // second request or the menu parsing fails.
                        saveNotificationSettings(jar);
                        handleNotificationSettingsJar(jar);
                    }
                } catch (JSONException e) {
                    Log.e(tag, "JSONException when building notification settings list!", e);
                    progress.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void handleMajorFail() {
                progress.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Parses the menus, then asks for the current user's profile; the list is built only once both
     * are in hand, since the adapter needs the menus and the subscription bits together. Parse
     * errors go to the caller: the cache path falls back to the server, and the server path shows
     * the error view.
     */
    private void handleNotificationSettingsJar(JSONArray jar) throws JSONException {
        final ArrayList<SettingItem> settings = SettingItem.getSettingItemArray(jar);

        String url = Networking.URL_USER_PROFILE;
        // The profile URL carries a placeholder, which is replaced with the current user's
        // username.
        url = url.replace("##USERNAME##", UserData.getMe().username);
        Networking.doGet(url, mActivity, false, new Networking.JSONCallback(this) {
            @Override
            public void handleJSONObject(JSONObject job) {
                try {
                    // A missing "message_subs" value hides the list and shows the error view
                    // instead.
                    int messageSubs = job.getInt("message_subs");
                    NotificationSettingsAdapter adapter = new NotificationSettingsAdapter(settings, messageSubs);
                    list.setAdapter(adapter);
                    list.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    Log.e(tag, "JSONException when building notification settings list!", e);
                    list.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                }
                // Runs after both a built list and a parse failure.
                progress.setVisibility(View.GONE);
            }
            @Override
            public void handleMajorFail() {
                progress.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    private void saveNotificationSettings(JSONArray jar) {
        // Stored as JSON text, which grabNotificationSettings reads back through new JSONArray.
        String settings = jar.toString();
        long settingsTime = System.currentTimeMillis() / 1000;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_NOTIFICATION_SETTINGS, settings);
        editor.putLong(KEY_NOTIFICATION_SETTINGS_TIME, settingsTime);
        editor.apply();
    }

    /** Notification settings adapter class.
     */
    private final class NotificationSettingsAdapter extends BaseAdapter {
        /**
         * Three bits give each menu a stored option index from 0 to 7. With 32 bits, menus 0 to 9
         * get full slots, menu 10 only bits 30 and 31, and later menus none.
         */
        private static final int BITS_PER_SETTING = 3;

        private LayoutInflater inflater;
        private ArrayList<SettingItem> settings;
        /**
         * One flag per bit of message_subs, with index 0 as the lowest bit; getView reads it and
         * clicks change it in place.
         */
        private boolean[] bits;
        private LinearLayout.LayoutParams buttonLayoutParams;

        private NotificationSettingsAdapter(ArrayList<SettingItem> settings, int messageSubs) {
            this.settings = settings;
            this.inflater = getActivity().getLayoutInflater();
            bits = createBits(messageSubs);
        }

        /**
         * Unpacks number into 32 flags, lowest bit first. At i = 31 the doubled mask has
         * overflowed to Integer.MIN_VALUE, which is exactly the sign bit, so a negative number
         * sets flag 31.
         */
        private boolean[] createBits(int number) {
            boolean[] bits = new boolean[32];
            for (int i = 0, bit = 1; i < bits.length; i++, bit *= 2)
                if ((number & bit) != 0)
                    bits[i] = true;
                else
                    bits[i] = false;
            return bits;
        }

        @Override
        public int getCount() {
            return settings.size();
        }
        @Override
        public Object getItem(int position) {
            return settings.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.settings_listview_item, null);
                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            // Grab objects
            final SettingItem setting = (SettingItem) getItem(position);
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // Set the header to the item's menu string
            viewHolder.header.setText(setting.getMenu());
            // A recycled row still holds the buttons of the row it showed before, so they are
            // removed before this row's buttons are added.
            viewHolder.buttons.removeAllViewsInLayout();

            // Display each option as a button
            final ArrayList<String> options = setting.getOptions();
            // Holds only this row's buttons, so a click can clear the selection of its siblings.
            final ArrayList<Button> buttons = new ArrayList<>(options.size());

            // Find which button is selected
            int whichButtonIsSelected = readNumberFromBits(bits, position * BITS_PER_SETTING, (position + 1) * BITS_PER_SETTING);
            setButtonLayoutParams((LinearLayout.LayoutParams) viewHolder.buttons.getLayoutParams());

            for (int i = 0; i < options.size(); i++) {
                final Button button = (Button) inflater.inflate(R.layout.settings_listview_item_button, null);
                String option = options.get(i);
                button.setText(option);

                // If the button was selected, mark it so
                if (i == whichButtonIsSelected)
                    button.setSelected(true);
                else
                    button.setSelected(false);
                final int number = i;

                // Set an onClickListener for the button
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the option that is already selected changes nothing and sends no
                        // request.
                        if (!button.isSelected()) {
                            for (Button otherButton : buttons)
                                otherButton.setSelected(false);

                            // Mark this button as selected and change the bits
                            button.setSelected(true);
                            // position and number are captured as finals, so the click writes this
                            // option's index into this row's slot.
                            writeNumberToBits(bits, position * BITS_PER_SETTING, number);

                            // Send an update to the server
                            sendSettingsChangesToServer();
                        }
                    }
                });

                buttons.add(button);
                viewHolder.buttons.addView(button, buttonLayoutParams);
            }
            return convertView;
        }

        /**
         * On the first call only, copies the container's margins into one LayoutParams that all
         * buttons share, then sets the container's own margins to zero with a 1-pixel bottom
         * margin. The copy must come before the overwrite, and later calls reuse the first row's
         * margins.
         */
        private void setButtonLayoutParams(LinearLayout.LayoutParams layoutParams) {
            if (buttonLayoutParams == null) {
                buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonLayoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            }
            layoutParams.setMargins(0, 0, 0, 1);
        }

        /**
         * Packs the flags from start up to but not including stop, with flag start as the lowest
         * bit, and stops at the array end. Reading all 32 makes flag 31 add Integer.MIN_VALUE, so
         * the value round-trips with createBits, negative numbers included.
         */
        private int readNumberFromBits(boolean[] bits, int start, int stop) {
            int number = 0;
            for (int i = start, bit = 1; i < stop && i < bits.length; i++, bit*=2) {
                if (bits[i])
                    number += bit;
            }
            return number;
        }

        /**
         * Only the lowest three bits of number are written, so an index of 8 or more wraps (9 is
         * stored as 1). Slot bits beyond index 31 are cut off.
         */
        private void writeNumberToBits(boolean[] bits, int position, int number) {
            boolean[] newBits = createBits(number);
            for (int i = 0; i < BITS_PER_SETTING && position + i < bits.length; i++) {
                bits[position + i] = newBits[i];
            }
        }

        private void sendSettingsChangesToServer() {
            try {
                // The full 32-bit value is sent each time, carrying every menu's choice, not only
                // the one that changed.
                int number = readNumberFromBits(bits, 0, bits.length);
                JSONObject messageSubs = new JSONObject();
                messageSubs.put("message_subs", number);

                // The callback is built on Networking.alwaysListening rather than on this fragment
                // and adds no handling of the reply.
                Networking.doPost(messageSubs, Networking.URL_ME_UPDATE, mActivity, false,
                        new Networking.JSONCallback(Networking.alwaysListening) {});
            } catch (JSONException e) {
                Log.e(tag, "JSONException in sendSettingsChangesToServer()!", e);
            }
        }

        /**
         * Holds a row's header and button container, which are looked up once per inflated row.
         */
        private final class ViewHolder {
            private LinearLayout buttons;
            private TextView header;

            private ViewHolder(View view) {
                buttons = (LinearLayout) view.findViewById(R.id.settings_listview_item_buttons);
                header = (TextView) view.findViewById(R.id.settings_listview_item_header);
            }
        }
    }
}
