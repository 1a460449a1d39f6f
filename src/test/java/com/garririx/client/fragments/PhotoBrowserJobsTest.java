/*
 * Drives the photo browser, CarPhotoActivity, against the server: paging in more ids, zooming,
 * tapping a video, likes, comments, editing captions through two editors, deleting photos and
 * surviving a rotation. Each test seeds photos through api and photo, signs in, and opens the
 * browser with openBrowser, which packs the ids, a starting position of 0 and an optional
 * next-page query into the intent. Screens the browser starts are built by hand from their
 * recorded intents, and their results are handed back with receiveResult, because Robolectric only
 * records activity starts. State is read through caption, which treats a hidden caption as empty,
 * and through the server records, with storedCaption used inside polls. The last test checks on
 * its own that ToggleableViewPager keeps its page while swiping is off.
 */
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
import android.view.ViewGroup;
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
import com.garririx.client.adapters.CommentAdapter;
import com.garririx.client.data.Networking;
import com.garririx.client.data.URLQuery;
import com.garririx.client.views.PhotoBrowserImageView;
import com.garririx.client.views.ToggleableViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static com.garririx.client.TestHost.api;
import static com.garririx.client.TestHost.photo;
import static com.garririx.client.TestHost.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-20: the photo browser (paging, zoom, videos), likes, photo comments, captions and deleting a photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowserJobsTest {

    @Test
    public void browserPagesInMorePhotosFromTheServerZoomsAndPlaysVideos() throws Exception {
        // signIn returns the new user's id, which the user-photos URL needs.
        int me = signIn("pb_pager");
        // The photos are created in order, so first is the oldest.
        int first = photo("pb_pager", "caption", "first"), second = photo("pb_pager", "caption", "second"), third = photo("pb_pager", "caption", "third");
        // As the profile grid sends it: the ids of its first page (two per page here) and the query of the next page.
        URLQuery nextPage = new URLQuery(Networking.URL_USER_PHOTOS.replace("##USERID##", String.valueOf(me))
                .replace("##PAGENUMBER##", "1")).setPerPage(2).setPage(2);
        // The ids are given newest first, third then second, as the first page the grid would
        // send.
        CarPhotoActivity browser = openBrowser(nextPage, third, second);
        ToggleableViewPager pager = browser.findViewById(R.id.car_photo_pager_fragment_pager);
        TestHost.waitFor("first page", () -> caption(browser).equals("third"));

        // Moving to the last id already loaded makes the browser fetch the next page, which grows
        // the adapter from 2 to 3.
        pager.setCurrentItem(1);
        TestHost.waitFor("next page of ids", () -> pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(2);
        TestHost.waitFor("paged-in photo", () -> caption(browser).equals("first"));

        PhotoBrowserImageView photo = currentPage(pager).getView().findViewById(R.id.car_photo_fragment_photo);
        // Its matrix stays the identity (scale 1) until the downloaded photo is set and fitted to the view.
        TestHost.waitFor("photo shown", () -> photo.getScaleFactor() != 1);
        pinchOut(photo);
        assertTrue(photo.isZoomed());
        // The pager is disabled while zoomed, so drags move the photo instead of turning the page.
        assertFalse("a zoomed photo pans instead of turning the page", pager.isEnabled());

        // The video-info call turns the clip's URL into a guid, which is then posted as the key of
        // a new photo.
        JSONObject clip = api("pb_pager", "GET", "/car_photos/video_info?url=https://youtu.be/pbclip42", null);
        int video = api("pb_pager", "POST", "/car_photos", "{\"car_photo\":{\"key\":\"" + clip.getString("video_guid") + "\"}}").getInt("id");
        CarPhotoActivity player = openBrowser(null, video);
        // The page is ready once its progress view is gone.
        TestHost.waitFor("video page", () -> player.findViewById(R.id.progress).getVisibility() == View.GONE);
        View poster = player.findViewById(R.id.car_photo_fragment_photo);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap on the poster, which starts
        // the player.
        poster.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        poster.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        Intent play = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The view intent's URL is rebuilt from the clip id.
        assertEquals("https://www.youtube.com/watch?v=pbclip42", play.getDataString());
    }

    @Test
    public void unlikeAndLikeChangeTheCountAndTheLikersList() throws Exception {
        // The poster account is made first, so the photo belongs to someone other than the liker
        // who signs in next.
        TestHost.signedInUser("pb_poster");
        int photo = photo("pb_poster", "caption", "to like");
        signIn("pb_liker");
        api("pb_liker", "PUT", "/likes/" + photo, "{}"); // liked on an earlier visit
        CarPhotoActivity browser = openBrowser(null, photo);
        TextView likes = browser.findViewById(R.id.tv_likes);
        // The count reads "1 likes" with no singular form.
        TestHost.waitFor("photo", () -> likes.getText().toString().equals("1 likes"));

        browser.findViewById(R.id.btn_like).performClick();
        // With no likes the text is empty rather than "0 likes".
        TestHost.waitFor("unliked", () -> likes.getText().length() == 0);
        assertEquals(0, api("pb_liker", "GET", "/car_photos/" + photo, null).getInt("likes_count"));

        browser.findViewById(R.id.btn_like).performClick();
        TestHost.waitFor("liked", () -> likes.getText().toString().equals("1 likes"));
        assertEquals(1, api("pb_liker", "GET", "/car_photos/" + photo, null).getInt("likes_count"));
        // Tapping the count fills the overlay list with the likers.
        likes.performClick();
        ListView overlay = browser.findViewById(R.id.lv_overlay);
        TestHost.waitFor("likers", () -> overlay.getAdapter() != null && overlay.getAdapter().getCount() == 1);
        View row = overlay.getAdapter().getView(0, null, overlay);
        assertEquals("pb_liker", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
    }

    @Test
    public void commentIsPostedAndRemovedInTheOverlay() throws Exception {
        TestHost.signedInUser("pb_talker");
        int photo = photo("pb_talker", "caption", "talk");
        signIn("pb_talker");
        CarPhotoActivity browser = openBrowser(null, photo);
        TestHost.waitFor("photo", () -> caption(browser).equals("talk"));
        assertEquals("no car, no title line", View.GONE, browser.findViewById(R.id.tv_car_title).getVisibility());
        TextView comments = browser.findViewById(R.id.tv_comments);

        browser.findViewById(R.id.btn_comment).performClick();
        EditText text = browser.findViewById(R.id.et_comment);
        TestHost.waitFor("new comment row", () -> browser.findViewById(R.id.ll_new_comment).getVisibility() == View.VISIBLE);
        // A text of only spaces is rejected: the field keeps it, so nothing was sent or cleared.
        text.setText("   ");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("blank text is not sent", "   ", text.getText().toString());
        text.setText("Nice shot");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The count text changes only after the server confirms the post.
        TestHost.waitFor("comment count", () -> comments.getText().toString().equals("1 comments"));
        JSONArray stored = api("pb_talker", "GET", "/comments/car_photos/" + photo, null).getJSONArray("list");
        assertEquals("Nice shot", stored.getJSONObject(0).getString("comment"));

        ListView overlay = browser.findViewById(R.id.lv_overlay);
        // The comment appears as the overlay's single laid-out row.
        TestHost.waitFor("comment row", () -> overlay.getChildCount() == 1);
        overlay.getChildAt(0).performLongClick();
        // The long-press starts an action mode held in CommentAdapter's private mActionMode field,
        // which is read by reflection so its remove item can be pressed.
        ActionMode mode = (ActionMode) field(overlay.getAdapter(), CommentAdapter.class, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_remove, 0);
        // With no comments left the count text is empty.
        TestHost.waitFor("comment removed", () -> comments.getText().length() == 0);
        assertEquals(0, api("pb_talker", "GET", "/comments/car_photos/" + photo, null).getJSONArray("list").length());
    }

    @Test
    public void captionAndInfoOfMyPhotoAreEditedThroughShareMedia() throws Exception {
        TestHost.signedInUser("pb_captioner");
        int photo = photo("pb_captioner", "caption", "old words");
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
        // The colour screen's result is handed back to the editor by hand, as Robolectric does not
        // deliver it.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(colors).getResultCode(), shadowOf(colors).getResultIntent());
        editor.findViewById(R.id.share_photo_ios_action_bar_button_post).performClick();
        // storedCaption is polled because the save request answers after the post button returns.
        TestHost.waitFor("saved", () -> "new words".equals(storedCaption("pb_captioner", photo)));
        assertEquals("Midnight blue", api("pb_captioner", "GET", "/car_photos/" + photo, null).getString("color"));
        // The editor finishes only after a delay, so the clock is moved on before checking.
        TestHost.idleFor(Duration.ofSeconds(2));
        assertTrue(editor.isFinishing());

        // Passing the editor's result to the browser makes it show the edited photo again.
        shadowOf(browser).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestHost.waitFor("browser shows the new caption", () -> caption(browser).equals("new words"));
    }

    @Test
    public void captionOfMyCarsPhotoIsEditedThroughPhotoConfirm() throws Exception {
        TestHost.signedInUser("pb_carowner");
        JSONObject car = api("pb_carowner", "POST", "/cars",
                "{\"car\":{\"make\":\"Toyota\",\"model\":\"Supra\",\"year\":1994,\"active\":true}}");
        int photo = photo("pb_carowner", "caption", "at the track", "car_id", car.getInt("id"));
        signIn("pb_carowner");
        CarPhotoActivity browser = openBrowser(null, photo);
        TestHost.waitFor("menu", () -> menuItemVisible(browser, R.id.menu_edit_caption));

        shadowOf(browser).clickMenuItem(R.id.menu_edit_caption);
        ShadowActivity.IntentForResult edit = shadowOf(browser).getNextStartedActivityForResult();
        // A photo tied to a car is edited in PhotoConfirmActivity rather than in
        // ShareMediaActivity.
        assertEquals(PhotoConfirmActivity.class.getName(), edit.intent.getComponent().getClassName());
        PhotoConfirmActivity editor = Robolectric.buildActivity(PhotoConfirmActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.photoConfirm_caption_text)).setText("on the road");
        editor.findViewById(R.id.photoConfirm_caption_done).performClick();
        TestHost.waitFor("saved", () -> "on the road".equals(storedCaption("pb_carowner", photo)));
        TestHost.idleFor(Duration.ofSeconds(2));
        // The editor's result code is the same 2 that the browser is handed below.
        assertEquals(2, shadowOf(editor).getResultCode());

        shadowOf(browser).receiveResult(edit.intent, 2, null);
        TestHost.waitFor("browser shows the new caption", () -> caption(browser).equals("on the road"));
    }

    @Test
    public void deletedPhotoLeavesTheServerAndTheBrowser() throws Exception {
        TestHost.signedInUser("pb_deleter");
        int kept = photo("pb_deleter", "caption", "keep me"), doomed = photo("pb_deleter", "caption", "delete me");
        signIn("pb_deleter");
        // doomed is at position 0, so the browser opens on the photo about to be deleted.
        CarPhotoActivity browser = openBrowser(null, doomed, kept);
        TestHost.waitFor("menu", () -> menuItemVisible(browser, R.id.menu_delete_photo));

        shadowOf(browser).clickMenuItem(R.id.menu_delete_photo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("next photo shown", () -> caption(browser).equals("keep me"));
        ToggleableViewPager pager = browser.findViewById(R.id.car_photo_pager_fragment_pager);
        assertEquals(1, pager.getAdapter().getCount());
        // The server answers a deleted photo with an empty object.
        assertEquals(0, api("pb_deleter", "GET", "/car_photos/" + doomed, null).length());
        // The browser marks its result so the screen that opened it knows to reload.
        assertEquals(CarPhotoActivity.RESULT_REFRESH_NEEDED, shadowOf(browser).getResultCode());

        shadowOf(browser).clickMenuItem(R.id.menu_delete_photo); // the last one closes the browser
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("browser closed", browser::isFinishing);
        // Lets work posted after finishing run before the test ends.
        TestHost.idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void rotatedBrowserRefreshesThePhotoShownAfterAnEdit() throws Exception {
        TestHost.signedInUser("pb_rotator");
        int photo = photo("pb_rotator", "caption", "before");
        signIn("pb_rotator");
        // This intent has no starting position and no next-page query, so the browser must cope
        // with their absence.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarPhotoActivity.class)
                .putIntegerArrayListExtra(CarPhotoActivity.KEY_CAR_PHOTO_IDS, new ArrayList<>(Arrays.asList(photo)));
        ActivityController<CarPhotoActivity> controller =
                Robolectric.buildActivity(CarPhotoActivity.class, intent).setup();
        TestHost.waitFor("photo", () -> caption(controller.get()).equals("before"));

        // recreate stands for a rotation: the activity and its fragments are rebuilt from saved
        // state.
        controller.recreate();
        TestHost.waitFor("photo after rotation", () -> caption(controller.get()).equals("before"));
        // The caption is changed on the server directly, so only a fresh fetch can show "after".
        api("pb_rotator", "PUT", "/car_photos/" + photo, "{\"car_photo\":{\"caption\":\"after\"}}");
        // The edit result is delivered to the recreated fragment, proving it still knows which
        // photo to refresh.
        controller.get().getSupportFragmentManager().findFragmentById(R.id.car_photo_activity_fragment)
                .onActivityResult(CarPhotoFragment.REQUEST_EDIT_CAPTION, 2, null);
        TestHost.waitFor("refreshed caption", () -> caption(controller.get()).equals("after"));
    }

    // ---------------------------------------------------------------- what the tests share

    @Test
    public void pagerWithSwipingOffStaysOnItsPageWhenDraggedWhereNoPageTakesTheTouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The pager has two blank pages that take no touches, so only the pager itself could
        // respond to the drag.
        ToggleableViewPager pager = new ToggleableViewPager(activity, Robolectric.buildAttributeSet().build());
        pager.setAdapter(new android.support.v4.view.PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }
        });
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        // Swiping is turned off after the first layout, once both pages exist.
        pager.disablePageSwiping();

        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        // The drag moves from x 300 to 0 in 20 px steps, with timestamps from t+20 at x 280 to
        // t+300 at x 0, and lifts at t+320.
        for (int x = 280; x >= 0; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_UP, 0, 100, 0));
        // Neither scrolled nor moved to page 1, so the disabled pager ignored the whole drag.
        assertEquals(0, pager.getScrollX());
        assertEquals(0, pager.getCurrentItem());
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
        // A hidden caption reads as "", so a caption left over from an earlier photo never counts.
        return caption.getVisibility() == View.VISIBLE ? caption.getText().toString() : "";
    }

    private static String storedCaption(String username, int photo) {
        try {
            return api(username, "GET", "/car_photos/" + photo, null).getString("caption");
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean menuItemVisible(Activity activity, int id) {
        // Invalidating and running the main looper rebuilds the menu from the current state before
        // it is read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = shadowOf(activity).getOptionsMenu() == null ? null : shadowOf(activity).getOptionsMenu().findItem(id);
        return item != null && item.isVisible();
    }

    private static android.support.v4.app.Fragment currentPage(ToggleableViewPager pager) {
        // The cast assumes the adapter's pages are support fragments; the current item is asked
        // for again to get its fragment.
        return (android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** Two fingers moving apart over the photo. */
    private static void pinchOut(View view) {
        long t = SystemClock.uptimeMillis();
        // Both fingers start 60 px either side of the centre.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, cx - 60, cy, cx - 60, cy, 1));
        for (int step = 0; step <= 10; step++) {
            float d = 60 + step * 30;
            // Step 0 adds the second finger: pointer-down with index 1 shifted into the
            // pointer-index bits; later steps are moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // The gap grows by 30 px a step, so d runs from 60 at step 0 to 360 at step 10, timed
            // 20 ms apart.
            view.dispatchTouchEvent(event(t + step * 20, action, cx - d, cy, cx + d, cy, 2));
        }
        // The second finger, index 1, lifts at the full spread, then the first finger lifts.
        view.dispatchTouchEvent(event(t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 360, cy, cx + 360, cy, 2));
        view.dispatchTouchEvent(event(t + 260, MotionEvent.ACTION_UP, cx - 360, cy, cx - 360, cy, 1));
    }

    public static MotionEvent event(long time, int action, float x0, float y0, float x1, float y1, int pointers) {
        // Pointer ids run 0 to pointers - 1, all fingers; x1 and y1 are used only when there are
        // two pointers.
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
        // Both precisions are 1, and meta state, button state, device, edge flags, source and
        // flags are all 0.
        return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on type itself, so the field's declaring
        // class must be passed, not a subclass.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
