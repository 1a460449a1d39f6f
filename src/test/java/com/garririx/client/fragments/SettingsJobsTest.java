/*
 * Runs the settings screens as a signed-in user against the test server: finding friends, editing
 * the bio, notification choices, and the about, legal and mail rows. Each test reaches
 * SettingsActivity the way a user does, through HomeActivity's settings menu item, then finds rows
 * by their string resource and follows started intents with next. Server state is read back
 * through the HTTP API in bio and messageSubs, and one test reaches into the server's HttpServer
 * to make a single path drop its connection, removing that context in a finally block so later
 * tests see the normal server.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.EditBioActivity;
import com.garririx.client.activities.HomeActivity;
import com.garririx.client.activities.NotificationSettingsActivity;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.activities.SearchDeepActivity;
import com.garririx.client.activities.SettingsActivity;
import com.garririx.client.activities.WebViewActivity;
import com.garririx.client.data.Networking;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import stubs.server.Server;

import static com.garririx.client.TestHost.api;
import static com.garririx.client.fragments.ProfileJobsTest.account;
import static com.garririx.client.fragments.ProfileJobsTest.launch;
import static com.garririx.client.fragments.ProfileJobsTest.loaded;
import static com.garririx.client.fragments.ProfileJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 29, 33, 35, 36: find friends, edit bio, notification settings, about and legal pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void job29_findFriendsListsMatchingUsersFromServer() throws Exception {
        // Three accounts are made, two sharing the set29_wheel prefix; set29_driver must not
        // match, so exactly 2 results are expected.
        TestHost.signedInUser("set29_me");
        account("set29_wheelie");
        account("set29_wheelman");
        account("set29_driver");
        SettingsActivity settings = settings();

        row(settings, R.string.find_friends).performClick();
        // Find friends opens a SearchDeepActivity with a search box; submitting there starts a
        // second SearchDeepActivity that holds the results.
        SearchDeepActivity search = Robolectric.buildActivity(SearchDeepActivity.class, next(settings)).setup().get();
        EditText box = search.findViewById(R.id.search_layout_search);
        box.setText("set29_wheel");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        SearchDeepActivity results = Robolectric.buildActivity(SearchDeepActivity.class, next(search)).setup().get();
        TestHost.waitFor("users", () -> {
            AbsListView list = results.findViewById(android.R.id.list);
            // The count must reach exactly 2; the rows are then checked in order, wheelie before
            // wheelman.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
        AbsListView list = results.findViewById(android.R.id.list);
        assertEquals("set29_wheelie", text(list.getAdapter().getView(0, null, list), R.id.tv_username));
        assertEquals("set29_wheelman", text(list.getAdapter().getView(1, null, list), R.id.tv_username));
    }

    @Test
    public void job33_editBioSavesToServerAndProfileShowsIt() throws Exception {
        TestHost.signedInUser("set33_me");
        SettingsActivity settings = settings();

        // Edit my profile changes the list within the same settings screen; idling the looper lets
        // that change land before the edit bio row is looked up.
        row(settings, R.string.edit_my_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(settings, R.string.edit_bio).performClick();
        EditBioActivity edit = Robolectric.buildActivity(EditBioActivity.class, next(settings)).setup().get();
        ((EditText) edit.findViewById(R.id.et_bio)).setText("Weekend drifter");
        // The update button sends the bio, and the test polls the server until /me returns the new
        // text.
        edit.findViewById(R.id.edit_bio_ios_action_bar_button_update).performClick();

        TestHost.waitFor("bio stored", () -> bio().equals("Weekend drifter"));
        // Two seconds of idle time pass after the save before the editor is expected to be
        // finishing.
        TestHost.idleFor(Duration.ofSeconds(2));
        assertTrue(edit.isFinishing());

        // The profile is opened directly for set33_me, and its first row must show the new bio.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(settings, ProfileActivity.class).putExtra("u", "set33_me")).setup().get();
        ListView list = loaded((ProfileFragment) profile.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals("Weekend drifter", text(list.getAdapter().getView(0, null, list), R.id.tv_bio));
    }

    @Test
    public void job33_failedBioUpdateLeavesNoDialogAfterRotation() throws Exception {
        TestHost.signedInUser("set33f_me");
        SettingsActivity settings = settings();

        row(settings, R.string.edit_my_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(settings, R.string.edit_bio).performClick();
        ActivityController<EditBioActivity> edit = Robolectric.buildActivity(EditBioActivity.class, next(settings)).setup();
        // A handler for the update path that closes the exchange without any response replaces the
        // server's own, so the bio request fails.
        HttpServer http = http();
        http.createContext("/v1/me/update", HttpExchange::close); // the connection drops unanswered
        try {
            edit.get().findViewById(R.id.edit_bio_ios_action_bar_button_update).performClick();
            // The failure is taken as seen once the latest dialog, the progress one, is no longer
            // showing.
            TestHost.waitFor("failure", () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            http.removeContext("/v1/me/update");
        }

        // Recreating the editor acts out a rotation; afterwards no dialog may show, since no
        // request is under way.
        edit.recreate();
        assertFalse("no progress dialog without a request", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void job36_aboutRowOpensItsListAfterRotation() {
        TestHost.signedInUser("set36r_me");
        ActivityController<SettingsActivity> controller = settingsController();
        // The settings screen is recreated before any tap, so the about rows are checked on a
        // rebuilt screen.
        controller.recreate();
        SettingsActivity settings = controller.get();

        row(settings, R.string.about_car_fiend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // row throws an AssertionError when no row has the text, so finding the terms row is the
        // whole check.
        row(settings, R.string.terms_of_service);
    }

    @Test
    public void job35_notificationSettingsFromServerMenusAreStoredOnChange() throws Exception {
        TestHost.signedInUser("set35_me");
        SettingsActivity settings = settings();

        row(settings, R.string.notifications).performClick();
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class, next(settings)).setup().get();
        // Row 0 is the likes setting; its option buttons are read by index, with index 2 the Off
        // one.
        ListView list = notificationRows(screen);
        View likes = list.getAdapter().getView(0, null, list);
        assertEquals("Likes on my photos", text(likes, R.id.settings_listview_item_header));
        View off = option(likes, 2);
        assertEquals("Off", ((TextView) off).getText().toString());
        // The first option starts selected, and the selected option must draw in a different text
        // color than Off.
        assertTrue(option(likes, 0).isSelected());
        assertNotEquals("the chosen option looks apart", ((TextView) option(likes, 0)).getCurrentTextColor(), ((TextView) off).getCurrentTextColor());

        off.performClick();
        // Choosing Off is expected to leave the server's message_subs at 2.
        TestHost.waitFor("stored", () -> messageSubs() == 2);

        // Opened again, the stored choice shows.
        row(settings, R.string.notifications).performClick();
        // Opened anew, the screen shows the stored choice: Off selected, the first option not.
        NotificationSettingsActivity again = Robolectric.buildActivity(NotificationSettingsActivity.class, next(settings)).setup().get();
        ListView rows = notificationRows(again);
        View likesAgain = rows.getAdapter().getView(0, null, rows);
        assertTrue(option(likesAgain, 2).isSelected());
        assertFalse(option(likesAgain, 0).isSelected());
    }

    @Test
    public void job36_aboutPagesOpenInWebViewAndMailRowsStartMail() throws Exception {
        TestHost.signedInUser("set36_me");
        SettingsActivity settings = settings();

        row(settings, R.string.about_car_fiend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(settings, R.string.terms_of_service).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next(settings)).setup().get();
        // The web page must load exactly the terms URL held in Networking.
        assertEquals(Networking.URL_TERMS_OF_SERVICE, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        row(settings, R.string.send_feedback).performClick();
        // Feedback is an ACTION_SENDTO intent to a mailto URI, with the feedback string resource
        // as its subject.
        Intent feedback = next(settings);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());
        assertEquals("feedback@appmaker.example", feedback.getData().getSchemeSpecificPart());
        assertEquals(settings.getString(R.string.feedback), feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        row(settings, R.string.delete_my_account).performClick();
        // Delete my account also starts a mailto intent, to a different address.
        assertEquals("delete@appmaker.example", next(settings).getData().getSchemeSpecificPart());
    }

    // ---- the app's own ways in

    /** HomeActivity's settings menu item, as the signed-in user. */
    private static SettingsActivity settings() {
        return settingsController().get();
    }

    private static ActivityController<SettingsActivity> settingsController() {
        // launch() supplies HomeActivity's intent; selecting the settings item starts
        // SettingsActivity, whose intent next takes.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch()).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        return Robolectric.buildActivity(SettingsActivity.class, next(home)).setup();
    }

    /** The settings row with that text, as the list shows it. */
    private static View row(SettingsActivity settings, int text) {
        // Rows are looked up in the list of the fragment now in the container, so after a change
        // within settings the current list is searched.
        ListView list = settings.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh by getView with no convertView, so the returned view is not
            // the one on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (settings.getString(text).equals(text(row, R.id.tv_text))) {
                return row;
            }
        }
        throw new AssertionError("no row " + settings.getString(text));
    }

    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A null intent means the last action started nothing; the test fails here with that
        // message rather than on a null later.
        assertTrue("nothing started", intent != null);
        return intent;
    }

    /** The replacement server's HTTP server, to make one of its paths fail. */
    private static HttpServer http() throws Exception {
        // The server keeps its HttpServer in a private field named http, so it is read by
        // reflection with access forced.
        Field http = Server.class.getDeclaredField("http");
        http.setAccessible(true);
        return (HttpServer) http.get(TestHost.server());
    }

    private static ListView notificationRows(NotificationSettingsActivity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        // The list counts as ready only once it has an adapter and is visible.
        TestHost.waitFor("notification settings", () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static View option(View row, int index) {
        // Options are the children of the buttons group in order, so index 0 is the first choice.
        return ((ViewGroup) row.findViewById(R.id.settings_listview_item_buttons)).getChildAt(index);
    }

    private static String bio() {
        try {
            // Any failure reading /me becomes an AssertionError, so callers, the waitFor lambda
            // included, need no throws clause.
            return api("set33_me", "GET", "/me", null).getString("bio");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int messageSubs() {
        try {
            // Reads message_subs as set35_me; as in bio, any error fails the test.
            return api("set35_me", "GET", "/me", null).getInt("message_subs");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
