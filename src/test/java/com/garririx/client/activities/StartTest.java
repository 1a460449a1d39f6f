/*
 * Robolectric tests of the splash screen's two outcomes: a saved user who exists on the server is
 * sent on to the home screen, and with no saved user the sign-in choices are shown.
 */
package com.garririx.client.activities;

import android.content.Intent;
import android.view.View;

import com.garririx.client.R;
import com.garririx.client.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void savedUserWhoExistsGoesOnToHome() {
        // The saved user is created here, and the splash must check it with the server before
        // starting anything, so the test waits for a started activity rather than checking at
        // once.
        TestHost.signedInUser("starter");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        TestHost.waitFor("HomeActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutSavedUserTheSignInChoiceShows() {
        // No user is saved here, so the sign-in option panel should become visible; the test polls
        // because that can follow asynchronous work.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();

        View options = splash.findViewById(R.id.ll_login_options);
        TestHost.waitFor("sign-in choice", () -> options.getVisibility() == View.VISIBLE);
    }
}
