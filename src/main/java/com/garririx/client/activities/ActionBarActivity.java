package com.garririx.client.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garririx.client.App;
import com.garririx.client.R;
import com.garririx.client.data.BadgeNotifications;
import com.garririx.client.data.DialogNotification;
import com.garririx.client.data.FloatNotification;
import com.garririx.client.data.Networking;
import com.garririx.client.data.PopupNotifications;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Provides some convenience methods for setting up an ActionBar. Subclasses override the
 * protected hooks to hide, style or replace the bar, or to show notification badges on it.
 *
 * The Action Bar can be extended with a custom XML layout:
 *  - res/layout/action_bar_with_badge.xml - for use with notification badges shown on a home logo.
 */
public class ActionBarActivity extends FragmentActivity implements Networking.NetworkListener {
    private static final String TAG = "ActionBarActivity";
    private static final long TIME_UNTIL_RESET = 60 * 60 * 1000;  // 60 minutes
    protected ActionBar mActionBar;
    private boolean stillListening;
    private long onStopBeganAt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stillListening = true;

        // requestWindowFeature only works before any content is added, so subclasses must set
        // their content view after calling this onCreate.
        if (hideActionBar()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        if (showActionBarAsOverlay()) {
            // Floats the ActionBar on top of the content instead of making it a part of the content
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }

        if (hideStatusBar()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Can be null, for example when the title feature was removed above; every later use
        // checks for null.
        mActionBar = getActionBar();

        if (mActionBar != null) {
            prepareActionBar();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before the activity goes away, so badge callbacks still held elsewhere can see
        // it has stopped listening.
        stillListening = false;
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The dialog and floating popups of the server's configuration show on the screen in front.
        // Splash and login (no reset timer) hand on to home right after their reply, so there the
        // popups stay queued for the next screen.
        if (!disableResetTimer()) {
            App.setPopupNotificationListener(popupNotificationListener);
        }

        // Let's see if we need to set a listener on the notification badges
        if (showNotificationBadgesOnHomeLogoButton()) {
            // A fresh listener is registered each time the activity resumes; it reports not
            // listening once onDestroy has run.
            final HomeNotificationRunnable homeNotificationRunnable = new HomeNotificationRunnable();

            // Set listener for button on Home Action Bar
            App.setHomeBadgeListener(new BadgeNotifications.HomeNotificationListener() {
                @Override
                public boolean isStillListening() {
                    return ActionBarActivity.this.isStillListening();
                }

                @Override
                public void showHomeBadgeNotification(int alertsHome) {
                    homeNotificationRunnable.execute(alertsHome);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkIfResetIsNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks when the activity left the screen; onStart compares against this to decide on a
        // reset.
        onStopBeganAt = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.setPopupNotificationListener(null);
        GoogleAnalyticsWrapper.stopTracking(this);
    }

    /** This Runnable handles setting the number of alerts in the Home Button ActionBarActivity Icon. */
    private final class HomeNotificationRunnable implements Runnable {
        private int alertsHome;
        private WeakReference<Activity> mActivity;

        /**
         * Can be called from any thread; the badge itself is updated only on the UI thread.
         * Synchronized with run, so a new count is not reset by an update already running.
         */
        private synchronized void execute(int alertsHome) {
            this.alertsHome = alertsHome;

            if (mActivity == null || (mActivity.get() == null)) {
                mActivity = new WeakReference<Activity>(ActionBarActivity.this);
            }

            ActionBarActivity.this.runOnUiThread(this);
        }

        @Override
        public synchronized void run() {
            // A count of zero or less leaves the badge as it is; it is never hidden here.
            if (alertsHome >= 1) {
                // R.id.badge comes from action_bar_with_badge, which prepareActionBar installs
                // when badges are enabled.
                String alerts = Utils.makeSuperSimplifiedNumberString(alertsHome);
                TextView textView = (TextView) ActionBarActivity.this.findViewById(R.id.badge);
                textView.setText(alerts);
                textView.setVisibility(View.VISIBLE);

                // Reset the alertsHome so if we have some other going off, we don't signal it again
                alertsHome = 0;
            }
        }
    }

    /** Called on the configuration's thread; the popups are shown on the UI thread. */
    private final PopupNotifications.PopupNotificationListener popupNotificationListener = new PopupNotifications.PopupNotificationListener() {
        @Override
        public void show(final LinkedList notifications) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Object notification : notifications) {
                        if (notification instanceof DialogNotification) {
                            ((DialogNotification) notification).makeAlertDialog(ActionBarActivity.this).show();
                        } else {
                            showFloatNotification((FloatNotification) notification);
                        }
                    }
                }
            });
        }
    };

    /** Lies over the top of the screen until tapped or, when autodismiss is above 0, for that many seconds. */
    private void showFloatNotification(FloatNotification notification) {
        final ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        final TextView view = new TextView(this);
        view.setText(notification.getText());
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xE0303030);
        view.setPadding(24, 24, 24, 24);
        final Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                content.removeView(view);
            }
        };
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss.run();
            }
        });
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (notification.getAutodismiss() > 0) {
            view.postDelayed(dismiss, notification.getAutodismiss() * 1000L);
        }
    }

    @Override
    public boolean isStillListening() {
        return stillListening;
    }

    private void checkIfResetIsNeeded() {
        // Zero means there has been no stop since the last check, as on first start.
        if (disableResetTimer() || onStopBeganAt <= 0) {
            // Ignore the reset
            return;
        }

        long now = System.currentTimeMillis();
        long timeSinceOnStop = now - onStopBeganAt;

        // TIME_UNTIL_RESET is 3,600,000 ms; for example, a 61-minute absence (3,660,000 ms) sends
        // the user home.
        if (timeSinceOnStop >= TIME_UNTIL_RESET) {
            // The user was gone for too long, redirect to home
            Log.d(TAG, "Time since onStop() ran is " + timeSinceOnStop + "ms, resetting back to home...");
            goHome();
        }
        else {
            Log.d(TAG, "Time since onStop() ran is " + timeSinceOnStop + "ms, continuing as normal.");
        }

        // Cleared so that a later onStart without a new onStop does not compare against a stale
        // time.
        onStopBeganAt = 0l;
    }

    protected void goHome() {
        Intent upIntent = new Intent(this, HomeActivity.class).putExtra(HomeActivity.KEY_GOING_HOME, true).putExtra(HomeActivity.KEY_STARTING_TAB, HomeActivity.TAB_FEED).putExtra(HomeActivity.FORCE_FEED_TAB_NEWS, true);
        // Brings an existing HomeActivity forward instead of stacking a new one, and finish()
        // removes this screen.
        upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(upIntent);
        finish();
    }

    private void prepareActionBar() {
        // Applies to both branches; the non-custom branch below also skips setting its gradient in
        // this case.
        if (hideActionBarBackground()) {
            mActionBar.setBackgroundDrawable(null);
        }

        if (hasCustomActionBarView()) {
            // Chooses a fancy XML view to replace the whole actionbar
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            setupCustomActionBarView(mActionBar);
        }
        else {
            // Generic properties for all fragment types
            if (!hideActionBarBackground()) {
                Drawable background = getResources().getDrawable(R.drawable.bg_action_bar_gradient);

                if (isActionBarTransparent()) {
                    // 0xC0 is 192 of 255, about 75% opaque.
                    background.setAlpha(0xC0);  // Transparent
                }
                else {
                    background.setAlpha(0xFF);  // Opaque
                }
                mActionBar.setBackgroundDrawable(background);
            }

            // Setup for notification badge view
            if (showNotificationBadgesOnHomeLogoButton()) {
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
                mActionBar.setCustomView(R.layout.action_bar_with_badge);

                // Looked up in the badge layout just set; if the view is absent, the title styling
                // is skipped.
                TextView textView = (TextView) findViewById(R.id.action_bar_title_text);
                if (textView != null) {
                    // Ellipsize the title when it is too long, unless it should scroll
                    if (!enableActionBarTitleMarquee()) {
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    if (isActionBarTitleLeftJustified()) {
                        textView.setGravity(Gravity.LEFT);
                        textView.setPadding(0,0,0,0);
                    }
                }
            }

            if (showHomeArrowButton()) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Set the action bar title
        updateActionBarTitle();
    }

    private boolean isOrientation(int orientation) {
        return getResources().getConfiguration().orientation == orientation;
    }

    protected boolean isOrientationLandscape() {
        return isOrientation(Configuration.ORIENTATION_LANDSCAPE);
    }

    protected boolean isOrientationPortrait() {
        return isOrientation(Configuration.ORIENTATION_PORTRAIT);
    }

    protected boolean enableActionBarTitleMarquee() {
        // Enabled ACTION BAR TITLE MARQUEE SCROLLING
        return false;
    }

    protected boolean showActionBarAsOverlay() {
        // Floats the ActionBar on top of the content instead of making it a part of the content
        return false;
    }

    protected boolean showNotificationBadgesOnHomeLogoButton() {
        // Compatible with "action_bar_with_badge"
        return false;
    }

    protected boolean hideActionBar() {
        return false;
    }

    protected boolean hideActionBarBackground() {
        return false;
    }

    protected boolean hideStatusBar() {
        // Disables the Status bar on the top of the screen
        return false;
    }

    protected boolean isActionBarTransparent() {
        return false;
    }

    protected boolean showHomeArrowButton() {
        return false;
    }

    /** Replaces the whole ActionBar with a custom view. */
    protected boolean hasCustomActionBarView() {
        return false;
    }

    /** Override to customize a predefined Custom Action Bar XML layout. */
    protected void setupCustomActionBarView(ActionBar actionBar) {

    }

    protected CharSequence getActionBarTitle() {
        return null;
    }

    protected boolean isActionBarTitleLeftJustified() {
        // Aligns the title to the left and removes its padding
        return false;
    }

    protected boolean disableResetTimer() {
        return false;
    }

    protected void updateActionBarTitle() {
        updateActionBarTitle(getActionBarTitle());
    }

    protected void updateActionBarTitle(int titleResId) {
        updateActionBarTitle(getString(titleResId));
    }

    /**
     * Writes to the custom title TextView when the current layout has one, otherwise to the
     * standard title; null becomes empty.
     */
    protected void updateActionBarTitle(CharSequence title) {
        // Retries getActionBar in case it was null when onCreate ran.
        if (mActionBar == null) {
            mActionBar = getActionBar();
        }

        if (mActionBar != null) {
            TextView textView = (TextView) findViewById(R.id.action_bar_title_text);

            if (title == null) {
                title = "";
            }

            if (textView == null) {
                mActionBar.setTitle(title);
            }
            else {
                textView.setText(title);
            }
        }
    }
}
