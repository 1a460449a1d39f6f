/*
 * Robolectric tests that popups queued on the fake server for a user arrive with a server reply
 * and are shown over the screen in front. `screen()` starts the app through the splash so that its
 * reply receives the queued popups, then opens the notification settings screen. The dialog test
 * reads the latest alert dialog. The floating test looks for a `TextView` directly under the
 * content frame and advances the clock past its auto-dismiss time.
 */
package com.garririx.client.data;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.client.TestHost;
import com.garririx.client.activities.NotificationSettingsActivity;
import com.garririx.client.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The dialog and floating popups a server reply's configuration carries show on the screen in front. */
@RunWith(RobolectricTestRunner.class)
public class PopupNotificationsTest {

    @Test
    public void dialogFromServerReplyShowsOnCurrentScreen() {
        TestHost.signedInUser("pop_dialog");
        // The popup is queued under the user's name with a type and a payload; the one button's
        // text becomes the dialog's positive button.
        TestHost.server().postPopup("pop_dialog", "message_dialog",
                Map.of("text", "Track day on Sunday", "icon", 3, "buttons", List.of(Map.of("text", "OK", "url", ""))));

        screen();
        TestHost.waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track day on Sunday", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void floatingPopupFromServerReplyShowsAndDismissesItself() {
        TestHost.signedInUser("pop_float");
        // The payload's autodismiss of 5 is matched by the five-second clock advance below.
        TestHost.server().postPopup("pop_float", "message_floating",
                Map.of("text", "New photos in your garage", "url", "", "autodismiss", 5));

        NotificationSettingsActivity screen = screen();
        TestHost.waitFor("floating popup", () -> popup(screen, "New photos in your garage") != null);

        // After the looper's clock is advanced five seconds, the popup must no longer be a child
        // of the content frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(popup(screen, "New photos in your garage"));
    }

    /** The app started as a user starts it (the splash's reply keeps the popups queued), then a screen that asks the server. */
    private static NotificationSettingsActivity screen() {
        UserData.removeMe();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starting its next screen marks that its server reply, and the popups it
        // carries, have been handled.
        TestHost.waitFor("signed in", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = new Intent(splash, NotificationSettingsActivity.class);
        return Robolectric.buildActivity(NotificationSettingsActivity.class, intent).setup().get();
    }

    /**
     * Only direct children of the content frame are searched, for a `TextView` with exactly the
     * given text. `contentEquals` compares the text as a `CharSequence`, so styled text matches
     * too. It returns null when there is no match, which is what the dismissal check relies on.
     */
    private static View popup(NotificationSettingsActivity screen, String text) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }
}
