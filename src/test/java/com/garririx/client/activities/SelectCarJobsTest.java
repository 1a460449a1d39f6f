/*
 * Robolectric tests that link a photo being posted to a car from the select-car screen. Each test
 * builds the posting screen from an intent carrying a photo's JSON and taps its link row. It then
 * builds the select screen that was started for a result, acts on one of its tabs, and hands the
 * result back through the shared helpers. Finally it checks what the posting screen shows or what
 * the server stored. The helpers `next` and `answer` must be used in pairs, because the first only
 * peeks at the started request and the second consumes it.
 */
package com.garririx.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.PhotoData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;

import static com.garririx.client.TestHost.api;
import static com.garririx.client.fragments.AddCarJobsTest.answer;
import static com.garririx.client.fragments.AddCarJobsTest.carWithPhoto;
import static com.garririx.client.fragments.AddCarJobsTest.find;
import static com.garririx.client.fragments.AddCarJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: link a photo being posted to one of my cars, a garaged car, or a licence plate. */
@RunWith(RobolectricTestRunner.class)
public class SelectCarJobsTest {

    /**
     * Two server users are set up here: select25b owns the Nissan, and select25 owns the Audi and
     * garages the Nissan, so each tab of the select screen has a car only it should list.
     */
    @Test
    public void linkToMyCarOrAGaragedCar() throws Exception {
        api(null, "POST", "/users", "{\"user\":{\"email\":\"select25b@example.com\",\"username\":\"select25b\",\"password\":\"secret-select25b\"}}");
        long theirs = carWithPhoto("select25b", "Nissan", "GT-R", 2012);
        TestHost.signIn("select25");
        carWithPhoto("select25", "Audi", "A4", 2011);
        // A PUT with no body on the car's garage path adds the other user's car to select25's
        // garage.
        api("select25", "PUT", "/garages/" + theirs, null);

        ShareMediaActivity share = sharePhoto();
        SelectCarActivity select = openSelectCar(share);
        ListView mine = select.findViewById(android.R.id.list);
        // The list is filled asynchronously, so the test polls until it reports two entries before
        // checking which car titles are present.
        TestHost.waitFor("my cars", () -> mine.getCount() == 2);
        assertNotNull(find(mine, "2011 Audi A4"));
        assertNull(find(mine, "2012 Nissan GT-R"));

        select.findViewById(R.id.tab_center).performClick();
        // Idling the main looper lets the work posted by the tab switch run before the list is
        // read again.
        shadowOf(Looper.getMainLooper()).idle();
        ListView garage = select.findViewById(android.R.id.list);
        assertNotNull(find(garage, "2012 Nissan GT-R"));
        // Position 0 is clicked, so the garaged car is expected to be the first row.
        garage.performItemClick(garage.getChildAt(0), 0, 0);
        answer(share, select);

        // The chosen car shows up both as the link title (year, make, model) and as the make field
        // alone.
        assertEquals("2012 Nissan GT-R", ((TextView) share.findViewById(R.id.sharePhoto_carLinkTitleMiddle)).getText().toString());
        assertEquals("Nissan", ((TextView) share.findViewById(R.id.sharePhoto_make_text)).getText().toString());
    }

    @Test
    public void linkToAPlateTakesLettersAndDigitsOnly() throws Exception {
        TestHost.signIn("select25plate");
        ShareMediaActivity share = sharePhoto();
        SelectCarActivity select = openSelectCar(share);

        // The expected text is "ab12", so the hyphen, the space and the digit after the space are
        // all absent from what the posting screen shows.
        enterPlate(select, "ab-12 3");
        answer(share, select);

        assertEquals("ab12", ((TextView) share.findViewById(R.id.sharePhoto_licenseContent)).getText().toString());
    }

    /**
     * The caption and the plate are set on the first posting-screen instance, and the post is made
     * from the recreated one, so both values must survive the recreation to reach the server.
     */
    @Test
    public void plateAndCaptionChosenBeforeARotationArePosted() throws Exception {
        int me = TestHost.signIn("select60");
        // A real 64x48 JPEG is written here, unlike `sharePhoto`'s missing file, because this test
        // actually uploads the photo.
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ActivityController<ShareMediaActivity> controller =
                Robolectric.buildActivity(ShareMediaActivity.class, shareIntent(Uri.fromFile(file).toString())).setup();
        ShareMediaActivity share = controller.get();
        ((EditText) share.findViewById(R.id.sharePhoto_caption)).setText("Track day");
        SelectCarActivity select = openSelectCar(share);
        enterPlate(select, "ab12");
        answer(share, select);

        // Recreating through the controller stands in for a rotation; `controller.get()` returns
        // the new instance afterwards.
        controller.recreate();
        controller.get().findViewById(R.id.share_photo_ios_action_bar_button_post).performClick();
        TestHost.waitFor("posted", () -> {
            // Each poll moves the main looper's clock on by 100 ms so delayed posts run; the post
            // counts as done once the screen is finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return controller.get().isFinishing();
        });
        // The first entry on the user's first media page is taken to be the photo just posted.
        JSONObject posted = api("select60", "GET", "/users/" + me + "/media/1?page=1&per_page=24", null).getJSONArray("list").getJSONObject(0);
        assertEquals("ab12", posted.getString("license_plate"));
        assertEquals("Track day", posted.getString("caption"));
    }

    /** The posting screen as the camera screen opens it for a new photo. */
    private static ShareMediaActivity sharePhoto() {
        return Robolectric.buildActivity(ShareMediaActivity.class, shareIntent("file:///nonexistent/photo.jpg")).setup().get();
    }

    /**
     * The photo carries only its original URL and is passed as JSON, together with the share mode,
     * as the camera screen would pass it.
     */
    private static Intent shareIntent(String photoUrl) {
        CarPhotoData photo = new CarPhotoData();
        photo.original = new PhotoData();
        photo.original.setURL(photoUrl);
        return new Intent().putExtra(ShareMediaActivity.EXTRA_CAR_PHOTO, photo.toJSON())
                .putExtra(ShareMediaActivity.EXTRA_MODE, ShareMediaActivity.MODE_SHARE);
    }

    /** Types a plate on the select screen's plate tab and confirms it with Enter. */
    private static void enterPlate(SelectCarActivity select, String text) {
        select.findViewById(R.id.tab_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText plate = select.findViewById(R.id.selectByPlate_license);
        plate.setText(text);
        // Only a key-down Enter is dispatched, and that alone confirms the plate and finishes the
        // select screen for `answer`.
        plate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * The select screen is built from the request the link row started for a result; the caller
     * must later call `answer` to consume that request.
     */
    private static SelectCarActivity openSelectCar(Activity share) {
        share.findViewById(R.id.sharePhoto_linkToCar).performClick();
        return next(share, SelectCarActivity.class);
    }
}
