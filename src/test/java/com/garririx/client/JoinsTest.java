package com.garririx.client;

import android.content.Intent;
import android.widget.ListView;

import com.garririx.client.activities.CarActivity;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.activities.SplashActivity;
import com.garririx.client.adapters.CarProfileInfoAdapter;
import com.garririx.client.data.UserData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Mended joins (issue 14, ../shared/gaps/joins.md) that a job rests on. */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

    /** 4.9: the big picture shows the car's first 3/4 photo, and the photo browser opens at it, also when there are two. */
    @Test
    public void carBigPictureOpensBrowserAtTheMainOfTwoQuarterPhotos() throws Exception {
        String owner = "join49owner";
        TestHost.signedInUser(owner);
        UserData.removeMe();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.waitFor("me", () -> shadowOf(splash).peekNextStartedActivity() != null);
        long carId = api(owner, "POST", "/cars", "{\"car\":{\"make\":\"BMW\",\"model\":\"M3\",\"year\":2010,\"active\":true}}").getLong("id");
        long main = photo(owner, carId, "3/4");
        photo(owner, carId, "3/4");

        CarActivity activity = Robolectric.buildActivity(CarActivity.class, new Intent().putExtra("cid", String.valueOf(carId))).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        TestHost.waitFor("car profile", () -> list.getAdapter() instanceof CarProfileInfoAdapter && list.getChildCount() > 0);
        activity.findViewById(R.id.image_big_picture).performClick();

        Intent browse = shadowOf(activity).getNextStartedActivity();
        List<Integer> ids = browse.getIntegerArrayListExtra(CarPhotoActivity.KEY_CAR_PHOTO_IDS);
        assertEquals(main, (long) ids.get(browse.getIntExtra(CarPhotoActivity.KEY_CAR_PHOTO_STARTING_POSITION, -1)));
    }

    /** An image uploaded to the bucket, then posted as a photo of the car, as the app's upload does. */
    private static long photo(String owner, long carId, String orientation) throws Exception {
        String key = owner + "-" + System.nanoTime() + ".jpg", boundary = "joins" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + key + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", body);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.server().baseUrl() + "/uploads").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) { out.write(body.toByteArray()); }
        assertEquals(204, c.getResponseCode());
        return api(owner, "POST", "/car_photos", "{\"car_photo\":{\"key\":\"" + key + "\",\"car_id\":" + carId
                + ",\"orientation\":\"" + orientation + "\"}}").getLong("id");
    }

    /** One call of the server's API as the user; returns r. */
    private static JSONObject api(String user, String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.server().apiUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret-" + user).getBytes(StandardCharsets.UTF_8)));
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("r");
        }
    }
}
