/*
 * Hosts a single WebViewFragment configured entirely by intent extras. The static startActivity
 * packs the URL, the override flag and the badge flag under short keys. onCreate hands the whole
 * extras bundle on as the fragment's arguments. Back presses go to the fragment first. The home
 * button either finishes the screen or, when badges are shown, defers to the base class.
 */
package com.garririx.client.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.garririx.client.fragments.WebViewFragment;

public class WebViewActivity extends BaseFragActivity {
    public static final String KEY_URL = "u";
    public static final String KEY_OVERRIDE_URL_LOADING = "oul";
    public static final String KEY_SHOW_NOTIFICATION_BADGES = "snf";
    private boolean showNotificationBadges;
    private WebViewFragment webViewFragment;

    public static void startActivity(Context c, boolean overrideUrlLoading, boolean showNotificationBadges, String url) {
        // The three keys are the ones onCreate and the fragment read back from the same bundle.
        Intent intent = new Intent(c, WebViewActivity.class).putExtra(KEY_OVERRIDE_URL_LOADING, overrideUrlLoading).putExtra(KEY_SHOW_NOTIFICATION_BADGES, showNotificationBadges).putExtra(KEY_URL, url);
        c.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle b = getIntent().getExtras();
        // Read before super.onCreate, so the field is already set if the base class calls
        // showNotificationBadgesOnHomeLogoButton during its own onCreate. A missing key defaults
        // to false.
        showNotificationBadges = b.getBoolean(KEY_SHOW_NOTIFICATION_BADGES, false);
        super.onCreate(savedInstanceState);
        webViewFragment = new WebViewFragment();
        // The fragment receives the same bundle, including KEY_URL and KEY_OVERRIDE_URL_LOADING.
        webViewFragment.setArguments(b);
        showFragment(webViewFragment, false);
    }

    @Override
    public void onBackPressed() {
        // The activity's default back behaviour runs only when the fragment reports that it did
        // not handle the press.
        if (webViewFragment != null && !webViewFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // if we're showing the notification badges we can't do the back arrow and this button will actually be the logo icon
            if (showNotificationBadges) {
                result = super.onOptionsItemSelected(item);
            }  else {
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected boolean showNotificationBadgesOnHomeLogoButton() {
        return showNotificationBadges;
    }

    @Override
    protected boolean showHomeArrowButton() {
        // Always requests the home arrow, but onOptionsItemSelected only finishes on it when
        // badges are off.
        return true;
    }
}
