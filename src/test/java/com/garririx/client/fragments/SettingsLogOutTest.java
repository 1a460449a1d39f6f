/*
 * Signs in, goes from the splash screen to home and on to settings, taps log out, and checks that
 * the stored login is emptied and the user ends on the sign-in screen. The back stack is acted out
 * by hand: clearTop decides, from home's launch mode and the intent's flags, whether home is
 * rebuilt or handed the intent, and that home must then start LoginActivity and finish.
 */
package com.garririx.client.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.HomeActivity;
import com.garririx.client.activities.LoginActivity;
import com.garririx.client.activities.SettingsActivity;
import com.garririx.client.activities.SplashActivity;
import com.garririx.client.data.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 37: Settings' log-out row clears the stored login and returns to the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLogOutTest {

    @Test
    public void logOutClearsTheLoginAndReturnsToSignIn() throws Exception {
        TestHost.signedInUser("logout-user");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity checks for the started intent without taking it, so
        // getNextStartedActivity can still take it on the next line.
        TestHost.waitFor("HomeActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        shadowOf(home.get()).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        // Home is paused and stopped as it would be under settings, so clearTop later acts on a
        // stopped activity.
        home.pause().stop();

        row((ListView) settings.findViewById(R.id.list_view), settings.getString(R.string.log_out)).performClick();

        // After log out both the stored username and password must be empty strings.
        assertEquals("", Login.getUsername());
        assertEquals("", Login.getPassword());
        assertTrue(settings.isFinishing());
        // The intent settings started is handed to clearTop, which stands in for the system
        // bringing home back to the top.
        HomeActivity homeAgain = clearTop(home, shadowOf(settings).getNextStartedActivity());
        Intent signIn = shadowOf(homeAgain).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(homeAgain.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.editxt_username).getVisibility());
    }

    /**
     * What the system does with a CLEAR_TOP intent for the activity below the top one: one of the
     * default launch mode (without FLAG_ACTIVITY_SINGLE_TOP) is finished and made anew, any other
     * gets the intent in onNewIntent.
     */
    private static HomeActivity clearTop(ActivityController<HomeActivity> below, Intent intent) throws Exception {
        // The launch mode is read through the package manager for the intent's component, so it
        // follows what the manifest declares.
        ActivityInfo info = below.get().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // A default-mode home with no SINGLE_TOP flag is destroyed and a new HomeActivity is built
        // from the intent; in every other case the existing one gets onNewIntent and is restarted
        // and resumed.
        if (info.launchMode == ActivityInfo.LAUNCH_MULTIPLE && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
            below.destroy();
            return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        }
        return below.newIntent(intent).restart().resume().get();
    }

    private static View row(ListView list, String text) {
        // Only rows already laid out as children are searched, unlike SettingsJobsTest's row,
        // which builds views from the adapter; a log-out row off screen would not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowText = list.getChildAt(i).findViewById(R.id.tv_text);
            if (text.contentEquals(rowText.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }
}
