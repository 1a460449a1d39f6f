/*
 * Drives a car's screens as a second signed-in user and reports four things in turn: the car from
 * its menu, a comment from its long-press action, a photo from the photo browser's menu, and the
 * owner from the profile menu. The owner's car, photo and comment are made first through the
 * server's HTTP API, so every id a report must name is known before the viewer signs in. After
 * each report, reported waits for that report's toast and then checks the server's report log, so
 * the steps run strictly one after another.
 */
package com.garririx.client.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.CarActivity;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.data.CommentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.garririx.client.TestHost.api;
import static com.garririx.client.TestHost.photo;
import static com.garririx.client.TestHost.signIn;
import static com.garririx.client.fragments.CarJobsTest.car;
import static com.garririx.client.fragments.CarJobsTest.menuItemVisible;
import static com.garririx.client.fragments.CarJobsTest.open;
import static com.garririx.client.fragments.CarJobsTest.user;
import static com.garririx.client.fragments.CarJobsTest.withText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 31: report a car, a comment, a photo and a user; the server records each report and its message shows. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    @Test
    public void carCommentPhotoAndUserAreReported() throws Exception {
        // Everything is made as the owner; signIn is called only after the last owner API call, so
        // the screens below run as rep31viewer, the name the report lines must carry.
        String owner = user("rep31owner");
        long carId = car(owner, "Dodge", "Challenger", 2013);
        long photoId = photo(owner, "car_id", carId, "orientation", "3/4");
        long commentId = api(owner, "POST", "/comments/cars/" + carId, "{\"comment\":{\"comment\":\"Buy now, cheap\"}}").getLong("id");
        // The user report names the owner's numeric id, not the username, so the id is read from
        // /me as the owner.
        long ownerId = api(owner, "GET", "/me", null).getLong("id");
        signIn("rep31viewer");

        CarActivity activity = open(new Intent().putExtra("cid", String.valueOf(carId)));
        // The click is made only once the report item is visible, since the menu may not be ready
        // right after the screen opens.
        TestHost.waitFor("report item", () -> menuItemVisible(activity, R.id.car_fragment_menu_report_inappropriate));
        shadowOf(activity).clickMenuItem(R.id.car_fragment_menu_report_inappropriate);
        reported("car", "car " + carId + " as inappropriate");

        activity.findViewById(R.id.tab_right).performClick();
        ListView list = activity.findViewById(R.id.list_view);
        TestHost.waitFor("comment", () -> list.findViewById(R.id.tv_comment) != null);
        // The comment text view is found first, then its parents are walked up until one carries a
        // CommentData tag under R.id.iv_thumbnail; that view is the one given the long press.
        View cell = list.findViewById(R.id.tv_comment);
        while (!(cell.getTag(R.id.iv_thumbnail) instanceof CommentData)) cell = (View) cell.getParent();
        cell.performLongClick();
        // The action is looked up by its text anywhere under the window's decor view.
        TestHost.waitFor("report action", () -> withText(activity.getWindow().getDecorView(), "Report inappropriate") != null);
        withText(activity.getWindow().getDecorView(), "Report inappropriate").performClick();
        reported("comment", "comment " + commentId + " as inappropriate");

        activity.findViewById(R.id.tab_left).performClick();
        TestHost.waitFor("information", () -> activity.findViewById(R.id.frag_information_user) != null);
        activity.findViewById(R.id.image_big_picture).performClick();
        // The big picture starts the photo browser; that started intent is built into a real
        // CarPhotoActivity so its menu can be clicked.
        CarPhotoActivity browser = Robolectric.buildActivity(CarPhotoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TestHost.waitFor("spam item", () -> menuItemVisible(browser, R.id.menu_report_spam));
        shadowOf(browser).clickMenuItem(R.id.menu_report_spam);
        // Spam and user reports both pass through a confirming dialog, unlike the car and comment
        // ones, and its positive button is pressed before the report is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        reported("photo", "photo " + photoId + " as spam");

        activity.findViewById(R.id.frag_information_user).performClick();
        // Tapping the owner on the information tab starts the profile, built from the started
        // intent the same way as the photo browser.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TestHost.waitFor("report user item", () -> menuItemVisible(profile, R.id.menu_report_inappropriate));
        shadowOf(profile).clickMenuItem(R.id.menu_report_inappropriate);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        reported("user", "user " + ownerId + " as inappropriate");
    }

    /** The server's message shows, and the server holds the viewer's report. */
    private static void reported(String what, String report) {
        // For what "car" the expected toast is "Thank you. We will review this car."; waitFor
        // polls until the latest toast has exactly that text.
        TestHost.waitFor(what + " report message", () -> ("Thank you. We will review this " + what + ".").equals(ShadowToast.getTextOfLatestToast()));
        // For car id 7 a line must end with "rep31viewer reported car 7 as inappropriate";
        // anyMatch passes if any line in the log ends that way, older ones included.
        assertTrue(TestHost.server().reports().stream().anyMatch(line -> line.endsWith("rep31viewer reported " + report)));
    }
}
