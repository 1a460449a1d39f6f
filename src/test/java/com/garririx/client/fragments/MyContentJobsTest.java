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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyContentJobsTest {

    /** One call to the replacement server's API as the user; returns its "r". */
    private static Object api(String user, String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.server().apiUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret-" + user).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).opt("r");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** Puts a file into the server's photo bucket, as the app's upload does, and posts it as the user's photo of the car (0: none). */
    private static void photo(String user, String key, int car) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.server().baseUrl() + "/uploads").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b0\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + key + "\r\n"
                + "--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\n\r\nnot-a-real-jpeg\r\n--b0--\r\n").getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        assertEquals(204, c.getResponseCode());
        api(user, "POST", "/car_photos", "{\"car_photo\":{\"key\":\"" + key + "\",\"car_id\":" + car + "}}");
    }

    private static int id(Object r) {
        return ((JSONObject) r).optInt("id");
    }

    /** Selects every row of the list and taps the contextual remove. */
    private static void removeAll(BaseTabSelectableListFragment fragment) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            list.performItemClick(adapter.getView(i, null, list), i, i);
        }
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.menu_remove));
    }

    @Test
    public void job32_myCarsGaragedCarsPhotosAndVideosAreRemoved() throws Exception {
        String other = "content_other", me = "content_owner";
        TestHost.signedInUser(other);
        int othersCar = id(api(other, "POST", "/cars", "{\"car\":{\"make\":\"Fiat\",\"model\":\"500\",\"year\":1965,\"active\":true}}"));
        photo(other, "content-fiat.jpg", othersCar);
        UserData.removeMe();
        TestHost.signedInUser(me);
        int myCar = id(api(me, "POST", "/cars", "{\"car\":{\"make\":\"Mazda\",\"model\":\"MX-5\",\"year\":1990,\"active\":true}}"));
        photo(me, "content-mazda.jpg", myCar);
        api(me, "PUT", "/garages/" + othersCar, "{}");
        photo(me, "content-photo.jpg", 0);
        String video = ((JSONObject) api(me, "GET", "/car_photos/video_info?url=https%3A%2F%2Fvimeo.com%2F123456", null)).getString("video_guid");
        api(me, "POST", "/car_photos", "{\"car_photo\":{\"key\":\"" + video + "\",\"caption\":\"A video\"}}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.waitFor("signed in", () -> shadowOf(splash).peekNextStartedActivity() != null);

        // As my profile's edit button opens it.
        Intent intent = new Intent(App.getAppContext(), EditMyContentActivity.class).putExtra(EditMyContentActivity.KEY_OPENING_TAB, 0);
        EditMyContentActivity activity = Robolectric.buildActivity(EditMyContentActivity.class, intent).setup().get();
        int[] tabs = {R.id.tab_left, R.id.tab_center, R.id.tab_right};
        String[] tags = {"EditMyGarageFragment", "EditMyPhotosFragment", "EditMyVideosFragment"};
        int[] counts = {2, 1, 1}; // my car's photo goes with my car
        for (int tab = 0; tab < 3; tab++) {
            activity.findViewById(tabs[tab]).performClick();
            BaseTabSelectableListFragment fragment = (BaseTabSelectableListFragment) activity.getSupportFragmentManager().findFragmentByTag(tags[tab]);
            int count = counts[tab];
            TestHost.waitFor(tags[tab] + " rows", () -> fragment.getListView().getAdapter() != null && fragment.getListView().getAdapter().getCount() == count);
            removeAll(fragment);
            TestHost.waitFor(tags[tab] + " emptied", () -> fragment.getListView().getAdapter().getCount() == 0);
        }

        JSONObject user = (JSONObject) api(me, "GET", "/users/@" + me, null);
        assertEquals(0, user.getInt("vehicle_count"));
        assertEquals(0, user.getInt("photo_count"));
        assertEquals(1, ((JSONObject) api(other, "GET", "/users/@" + other, null)).getInt("vehicle_count"));
    }
}
