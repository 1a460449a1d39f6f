/*
 * Seeds two users' content through the HTTP API: a car with a photo for the other user, and for
 * the signed-in user a car with a photo, a garaged copy of the other's car, a loose photo and a
 * video. It then opens EditMyContentActivity and empties each of its three tabs through the list's
 * contextual remove. Finally it checks the server's counts. The other user's vehicle count must
 * stay at 1, which shows that removing a garaged car only takes it out of the garage.
 */
package com.garririx.client.fragments;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garririx.client.App;
import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.EditMyContentActivity;
import com.garririx.client.activities.SplashActivity;
import com.garririx.client.data.UserData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static com.garririx.client.TestHost.api;
import static com.garririx.client.TestHost.photo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyContentJobsTest {

    /** Selects every row of the list and taps the contextual remove. */
    private static void removeAll(BaseTabSelectableListFragment fragment) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        // Each item click selects that row, passing the position as both position and id, so every
        // row ends up marked for removal.
        for (int i = 0; i < adapter.getCount(); i++) {
            list.performItemClick(adapter.getView(i, null, list), i, i);
        }
        // The remove handler is called directly, with a null ActionMode and a menu item that
        // carries only the remove id.
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.menu_remove));
    }

    @Test
    public void job32_myCarsGaragedCarsPhotosAndVideosAreRemoved() throws Exception {
        String other = "content_other", me = "content_owner";
        // The other user signs in first so their car and photo are created with their own
        // credentials.
        TestHost.signedInUser(other);
        int othersCar = api(other, "POST", "/cars", "{\"car\":{\"make\":\"Fiat\",\"model\":\"500\",\"year\":1965,\"active\":true}}").getInt("id");
        photo(other, "car_id", othersCar);
        // The signed-in user is cleared before switching to the second account.
        UserData.removeMe();
        TestHost.signedInUser(me);
        int myCar = api(me, "POST", "/cars", "{\"car\":{\"make\":\"Mazda\",\"model\":\"MX-5\",\"year\":1990,\"active\":true}}").getInt("id");
        photo(me, "car_id", myCar);
        // Garaging the other user's car is what puts a second car in the garage tab.
        api(me, "PUT", "/garages/" + othersCar, "{}");
        // car_id 0 ties this photo to no car, making it the one entry in the photos tab.
        photo(me, "car_id", 0);
        // The video's guid is looked up from its URL first, then posted as a photo whose key is
        // that guid.
        String video = api(me, "GET", "/car_photos/video_info?url=https%3A%2F%2Fvimeo.com%2F123456", null).getString("video_guid");
        api(me, "POST", "/car_photos", "{\"car_photo\":{\"key\":\"" + video + "\",\"caption\":\"A video\"}}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starting another activity shows it has finished signing in.
        TestHost.waitFor("signed in", () -> shadowOf(splash).peekNextStartedActivity() != null);

        // As my profile's edit button opens it.
        Intent intent = new Intent(App.getAppContext(), EditMyContentActivity.class).putExtra(EditMyContentActivity.KEY_OPENING_TAB, 0);
        EditMyContentActivity activity = Robolectric.buildActivity(EditMyContentActivity.class, intent).setup().get();
        int[] tabs = {R.id.tab_left, R.id.tab_center, R.id.tab_right};
        String[] tags = {"EditMyGarageFragment", "EditMyPhotosFragment", "EditMyVideosFragment"};
        int[] counts = {2, 1, 1}; // my car's photo goes with my car
        for (int tab = 0; tab < 3; tab++) {
            activity.findViewById(tabs[tab]).performClick();
            // Each tab's fragment is looked up by tag after its tab is clicked, and must keep its
            // list adapter.
            BaseTabSelectableListFragment fragment = (BaseTabSelectableListFragment) activity.getSupportFragmentManager().findFragmentByTag(tags[tab]);
            // Copied into a local so the lambda below captures a fixed value.
            int count = counts[tab];
            // The rows load after the tab opens, so the adapter is polled until it exists and
            // holds the expected count.
            TestHost.waitFor(tags[tab] + " rows", () -> fragment.getListView().getAdapter() != null && fragment.getListView().getAdapter().getCount() == count);
            removeAll(fragment);
            // The list shrinks to zero only once the server has taken the removal.
            TestHost.waitFor(tags[tab] + " emptied", () -> fragment.getListView().getAdapter().getCount() == 0);
        }

        JSONObject user = api(me, "GET", "/users/@" + me, null);
        // Both counts back to 0 show that my car, its photo and the loose photo are all gone on
        // the server.
        assertEquals(0, user.getInt("vehicle_count"));
        assertEquals(0, user.getInt("photo_count"));
        assertEquals(1, api(other, "GET", "/users/@" + other, null).getInt("vehicle_count"));
    }
}
