/*
 * Checks, against the test server, that tapping the car screen's big picture starts the photo
 * browser at the photo the big picture shows. The test creates a user, a car and two photos
 * through the server's API, opens the car screen for that car and waits until its profile list has
 * rows. It then clicks the picture and reads the photo ids and the start position from the next
 * started intent.
 */
package com.garririx.client;

import android.content.Intent;
import android.widget.ListView;

import com.garririx.client.activities.CarActivity;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.adapters.CarProfileInfoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.garririx.client.TestHost.api;
import static com.garririx.client.TestHost.photo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Mended joins (issue 14, ../shared/gaps/joins.md) that a job rests on. */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

    /** 4.9: the big picture shows the car's first 3/4 photo, and the photo browser opens at it, also when there are two. */
    @Test
    public void carBigPictureOpensBrowserAtTheMainOfTwoQuarterPhotos() throws Exception {
        String owner = "join49owner";
        TestHost.signIn(owner);
        long carId = api(owner, "POST", "/cars", "{\"car\":{\"make\":\"BMW\",\"model\":\"M3\",\"year\":2010,\"active\":true}}").getLong("id");
        // Posted first, so this is the photo expected to be shown.
        long main = photo(owner, "car_id", carId, "orientation", "3/4");
        // A second photo with the same orientation, so that the choice between two 3/4 photos is
        // what gets tested.
        photo(owner, "car_id", carId, "orientation", "3/4");

        // The car id travels as a string extra named cid.
        CarActivity activity = Robolectric.buildActivity(CarActivity.class, new Intent().putExtra("cid", String.valueOf(carId))).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        TestHost.waitFor("car profile", () -> list.getAdapter() instanceof CarProfileInfoAdapter && list.getChildCount() > 0);
        activity.findViewById(R.id.image_big_picture).performClick();

        Intent browse = shadowOf(activity).getNextStartedActivity();
        List<Integer> ids = browse.getIntegerArrayListExtra(CarPhotoActivity.KEY_CAR_PHOTO_IDS);
        // A missing start position gives -1, and get(-1) throws, which fails the test.
        assertEquals(main, (long) ids.get(browse.getIntExtra(CarPhotoActivity.KEY_CAR_PHOTO_STARTING_POSITION, -1)));
    }
}
