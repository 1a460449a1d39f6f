package com.garririx.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.activities.ColorActivity;
import com.garririx.client.activities.PhotoConfirmActivity;
import com.garririx.client.activities.ShareMediaActivity;
import com.garririx.client.activities.SplashActivity;
import com.garririx.client.adapters.CommentAdapter;
import com.garririx.client.data.Networking;
import com.garririx.client.data.URLQuery;
import com.garririx.client.data.UserData;
import com.garririx.client.views.PhotoBrowserImageView;
import com.garririx.client.views.ToggleableViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-20: the photo browser (paging, zoom, videos), likes, photo comments, captions and deleting a photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowserJobsTest {

    @Test
    public void browserPagesInMorePhotosFromTheServerZoomsAndPlaysVideos() throws Exception {
        int me = signIn("pb_pager");
        int first = postPhoto("pb_pager", "first", 0), second = postPhoto("pb_pager", "second", 0), third = postPhoto("pb_pager", "third", 0);
        // As the profile grid sends it: the ids of its first page (two per page here) and the query of the next page.
        URLQuery nextPage = new URLQuery(Networking.URL_USER_PHOTOS.replace("##USERID##", String.valueOf(me))
                .replace("##PAGENUMBER##", "1")).setPerPage(2).setPage(2);
        CarPhotoActivity browser = openBrowser(nextPage, third, second);
        ToggleableViewPager pager = browser.findViewById(R.id.car_photo_pager_fragment_pager);
        TestHost.waitFor("first page", () -> caption(browser).equals("third"));

        pager.setCurrentItem(1);
        TestHost.waitFor("next page of ids", () -> pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(2);
        TestHost.waitFor("paged-in photo", () -> caption(browser).equals("first"));

        PhotoBrowserImageView photo = currentPage(pager).getView().findViewById(R.id.car_photo_fragment_photo);
        // Its matrix stays the identity (scale 1) until the downloaded photo is set and fitted to the view.
        TestHost.waitFor("photo shown", () -> photo.getScaleFactor() != 1);
        pinchOut(photo);
        assertTrue(photo.isZoomed());
        assertFalse("a zoomed photo pans instead of turning the page", pager.isEnabled());

        JSONObject clip = (JSONObject) api("pb_pager", "GET", "/car_photos/video_info?url=https://youtu.be/pbclip42", null);
        int video = ((JSONObject) api("pb_pager", "POST", "/car_photos", "{\"car_photo\":{\"key\":\"" + clip.getString("video_guid") + "\"}}")).getInt("id");
        CarPhotoActivity player = openBrowser(null, video);
        TestHost.waitFor("video page", () -> player.findViewById(R.id.progress).getVisibility() == View.GONE);
        View poster = player.findViewById(R.id.car_photo_fragment_photo);
        long t = SystemClock.uptimeMillis();
        poster.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        poster.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        Intent play = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://www.youtube.com/watch?v=pbclip42", play.getDataString());
    }

    @Test
    public void unlikeAndLikeChangeTheCountAndTheLikersList() throws Exception {
        TestHost.signedInUser("pb_poster");
        int photo = postPhoto("pb_poster", "to like", 0);
        signIn("pb_liker");
        api("pb_liker", "PUT", "/likes/" + photo, "{}"); // liked on an earlier visit
        CarPhotoActivity browser = openBrowser(null, photo);
        TextView likes = browser.findViewById(R.id.tv_likes);
        TestHost.waitFor("photo", () -> likes.getText().toString().equals("1 likes"));

        browser.findViewById(R.id.btn_like).performClick();
        TestHost.waitFor("unliked", () -> likes.getText().length() == 0);
        assertEquals(0, ((JSONObject) api("pb_liker", "GET", "/car_photos/" + photo, null)).getInt("likes_count"));

        browser.findViewById(R.id.btn_like).performClick();
        TestHost.waitFor("liked", () -> likes.getText().toString().equals("1 likes"));
        assertEquals(1, ((JSONObject) api("pb_liker", "GET", "/car_photos/" + photo, null)).getInt("likes_count"));
        likes.performClick();
        ListView overlay = browser.findViewById(R.id.lv_overlay);
        TestHost.waitFor("likers", () -> overlay.getAdapter() != null && overlay.getAdapter().getCount() == 1);
        View row = overlay.getAdapter().getView(0, null, overlay);
        assertEquals("pb_liker", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
    }

    @Test
    public void commentIsPostedAndRemovedInTheOverlay() throws Exception {
        TestHost.signedInUser("pb_talker");
        int photo = postPhoto("pb_talker", "talk", 0);
        signIn("pb_talker");
        CarPhotoActivity browser = openBrowser(null, photo);
        TestHost.waitFor("photo", () -> caption(browser).equals("talk"));
        TextView comments = browser.findViewById(R.id.tv_comments);

        browser.findViewById(R.id.btn_comment).performClick();
        EditText text = browser.findViewById(R.id.et_comment);
        TestHost.waitFor("new comment row", () -> browser.findViewById(R.id.ll_new_comment).getVisibility() == View.VISIBLE);
        text.setText("   ");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("blank text is not sent", "   ", text.getText().toString());
        text.setText("Nice shot");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestHost.waitFor("comment count", () -> comments.getText().toString().equals("1 comments"));
        JSONArray stored = (JSONArray) api("pb_talker", "GET", "/comments/car_photos/" + photo, null);
        assertEquals("Nice shot", stored.getJSONObject(0).getString("comment"));

        ListView overlay = browser.findViewById(R.id.lv_overlay);
        TestHost.waitFor("comment row", () -> overlay.getChildCount() == 1);
        overlay.getChildAt(0).performLongClick();
        ActionMode mode = (ActionMode) field(overlay.getAdapter(), CommentAdapter.class, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_remove, 0);
        TestHost.waitFor("comment removed", () -> comments.getText().length() == 0);
        assertEquals(0, ((JSONArray) api("pb_talker", "GET", "/comments/car_photos/" + photo, null)).length());
    }

    @Test
    public void captionAndInfoOfMyPhotoAreEditedThroughShareMedia() throws Exception {
        TestHost.signedInUser("pb_captioner");
        int photo = postPhoto("pb_captioner", "old words", 0);
        signIn("pb_captioner");
        CarPhotoActivity browser = openBrowser(null, photo);
        TestHost.waitFor("menu", () -> menuItemVisible(browser, R.id.menu_edit_caption_and_info));

        shadowOf(browser).clickMenuItem(R.id.menu_edit_caption_and_info);
        ShadowActivity.IntentForResult edit = shadowOf(browser).getNextStartedActivityForResult();
        ShareMediaActivity editor = Robolectric.buildActivity(ShareMediaActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.sharePhoto_caption)).setText("  new words  ");
        editor.findViewById(R.id.sharePhoto_color).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        ColorActivity colors = Robolectric.buildActivity(ColorActivity.class, pick.intent).setup().get();
        EditText colour = colors.findViewById(R.id.selections_edit);
        colour.setText("Midnight blue");
        colour.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(editor).receiveResult(pick.intent, shadowOf(colors).getResultCode(), shadowOf(colors).getResultIntent());
        editor.findViewById(R.id.share_photo_ios_action_bar_button_post).performClick();
        TestHost.waitFor("saved", () -> "new words".equals(storedCaption("pb_captioner", photo)));
        assertEquals("Midnight blue", ((JSONObject) api("pb_captioner", "GET", "/car_photos/" + photo, null)).getString("color"));
        TestHost.idleFor(Duration.ofSeconds(2));
        assertTrue(editor.isFinishing());

        shadowOf(browser).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestHost.waitFor("browser shows the new caption", () -> caption(browser).equals("new words"));
    }

    @Test
    public void captionOfMyCarsPhotoIsEditedThroughPhotoConfirm() throws Exception {
        TestHost.signedInUser("pb_carowner");
        JSONObject car = (JSONObject) api("pb_carowner", "POST", "/cars",
                "{\"car\":{\"make\":\"Toyota\",\"model\":\"Supra\",\"year\":1994,\"active\":true}}");
        int photo = postPhoto("pb_carowner", "at the track", car.getInt("id"));
        signIn("pb_carowner");
        CarPhotoActivity browser = openBrowser(null, photo);
        TestHost.waitFor("menu", () -> menuItemVisible(browser, R.id.menu_edit_caption));

        shadowOf(browser).clickMenuItem(R.id.menu_edit_caption);
        ShadowActivity.IntentForResult edit = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(PhotoConfirmActivity.class.getName(), edit.intent.getComponent().getClassName());
        PhotoConfirmActivity editor = Robolectric.buildActivity(PhotoConfirmActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.photoConfirm_caption_text)).setText("on the road");
        editor.findViewById(R.id.photoConfirm_caption_done).performClick();
        TestHost.waitFor("saved", () -> "on the road".equals(storedCaption("pb_carowner", photo)));
        TestHost.idleFor(Duration.ofSeconds(2));
        assertEquals(2, shadowOf(editor).getResultCode());

        shadowOf(browser).receiveResult(edit.intent, 2, null);
        TestHost.waitFor("browser shows the new caption", () -> caption(browser).equals("on the road"));
    }

    @Test
    public void deletedPhotoLeavesTheServerAndTheBrowser() throws Exception {
        TestHost.signedInUser("pb_deleter");
        int kept = postPhoto("pb_deleter", "keep me", 0), doomed = postPhoto("pb_deleter", "delete me", 0);
        signIn("pb_deleter");
        CarPhotoActivity browser = openBrowser(null, doomed, kept);
        TestHost.waitFor("menu", () -> menuItemVisible(browser, R.id.menu_delete_photo));

        shadowOf(browser).clickMenuItem(R.id.menu_delete_photo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("next photo shown", () -> caption(browser).equals("keep me"));
        ToggleableViewPager pager = browser.findViewById(R.id.car_photo_pager_fragment_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, ((JSONObject) api("pb_deleter", "GET", "/car_photos/" + doomed, null)).length());
        assertEquals(CarPhotoActivity.RESULT_REFRESH_NEEDED, shadowOf(browser).getResultCode());
    }

    // ---------------------------------------------------------------- what the tests share

    /** Signs the user in as the app does at start (SplashActivity loads "me"); returns the user's id. */
    public static int signIn(String username) {
        TestHost.signedInUser(username); // creates the account unless it exists, and stores the login
        UserData.removeMe();
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestHost.waitFor("me", () -> UserData.getMe() != null && username.equals(UserData.getMe().username));
        return UserData.getMe().getId();
    }

    /** Opens the photo browser on the ids as the app's photo grids do. */
    public static CarPhotoActivity openBrowser(URLQuery nextPage, Integer... ids) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarPhotoActivity.class)
                .putIntegerArrayListExtra(CarPhotoActivity.KEY_CAR_PHOTO_IDS, new ArrayList<>(Arrays.asList(ids)))
                .putExtra(CarPhotoActivity.KEY_CAR_PHOTO_STARTING_POSITION, 0)
                .putExtra(CarPhotoActivity.KEY_URL_QUERY, nextPage);
        return Robolectric.buildActivity(CarPhotoActivity.class, intent).setup().get();
    }

    public static String caption(Activity browser) {
        TextView caption = browser.findViewById(R.id.tv_caption);
        return caption.getVisibility() == View.VISIBLE ? caption.getText().toString() : "";
    }

    /** Uploads a photo to the bucket and posts it as the user does (with a car id, or 0 for none); returns its id. */
    public static int postPhoto(String username, String caption, int carId) throws Exception {
        String key = UUID.randomUUID() + ".jpg", boundary = "pb" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + key + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", body);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection upload = (HttpURLConnection) new URL(TestHost.server().baseUrl() + "/uploads").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(body.toByteArray());
        }
        assertEquals(204, upload.getResponseCode());
        JSONObject photo = new JSONObject().put("key", key).put("caption", caption);
        if (carId != 0) photo.put("car_id", carId);
        return ((JSONObject) api(username, "POST", "/car_photos", new JSONObject().put("car_photo", photo).toString())).getInt("id");
    }

    /** One call to the server's API as the user (Basic authentication); returns the reply's r. */
    public static Object api(String username, String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.server().apiUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((username + ":secret-" + username).getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get("r");
        }
    }

    private static String storedCaption(String username, int photo) {
        try {
            return ((JSONObject) api(username, "GET", "/car_photos/" + photo, null)).getString("caption");
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean menuItemVisible(Activity activity, int id) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = shadowOf(activity).getOptionsMenu() == null ? null : shadowOf(activity).getOptionsMenu().findItem(id);
        return item != null && item.isVisible();
    }

    private static android.support.v4.app.Fragment currentPage(ToggleableViewPager pager) {
        return (android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** Two fingers moving apart over the photo. */
    private static void pinchOut(View view) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, cx - 60, cy, cx - 60, cy, 1));
        for (int step = 0; step <= 10; step++) {
            float d = 60 + step * 30;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(event(t + step * 20, action, cx - d, cy, cx + d, cy, 2));
        }
        view.dispatchTouchEvent(event(t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 360, cy, cx + 360, cy, 2));
        view.dispatchTouchEvent(event(t + 260, MotionEvent.ACTION_UP, cx - 360, cy, cx - 360, cy, 1));
    }

    private static MotionEvent event(long time, int action, float x0, float y0, float x1, float y1, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = i == 0 ? y0 : y1;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
