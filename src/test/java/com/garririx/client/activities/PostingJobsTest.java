/*
 * Walks the posting screens end to end under Robolectric. A generated camera-like JPEG is fed to
 * CameraActivity as a gallery pick, then goes through crop, filters, blur and caption to
 * ShareMediaActivity, and the outcome is checked on the profile screen or on the server.
 * Robolectric runs each activity alone, so every next screen is built from the intent its
 * predecessor started, and returnResult hands each result back in the order the app would see
 * them. Further tests cover the shared video address, the settings avatar upload, picture loading,
 * the blur zoom limit, and recreation of the confirm and share screens, where filters, caption and
 * a single upload must survive.
 */
package com.garririx.client.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.App;
import com.garririx.client.LoadImage;
import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.PhotoData;
import com.garririx.client.data.UserData;
import com.garririx.client.fragments.PhotoBrowserJobsTest;
import com.garririx.client.fragments.ProfileFragment;
import com.garririx.client.fragments.ResizeFragment;
import com.garririx.client.fragments.SettingsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipFile;

import static com.garririx.client.TestHost.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostingJobsTest {

    /** A JPEG made as a camera would: a 800x600 picture with a red and a blue half. */
    private static Uri jpeg() throws IOException {
        // 800x600 is already 4:3, so the crop must keep the whole picture. The two flat colour
        // halves keep the content simple.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 600; y++) {
                bitmap.setPixel(x, y, x < 400 ? Color.RED : Color.BLUE);
            }
        }
        File file = File.createTempFile("camera", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Picks the picture from the gallery on the camera screen; returns the screen it leads to. */
    private static Intent pickFromGallery(CameraActivity camera) throws IOException {
        // Browse starts a picker for a result. The test answers it itself with the JPEG's URI as
        // data, and that answer makes the camera screen start its next screen.
        camera.findViewById(R.id.preview_browse).performClick();
        Intent chooser = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(jpeg()));
        // The next screen is started plainly, not for a result, so it is read from the plain
        // started-activity queue.
        return shadowOf(camera).getNextStartedActivity();
    }

    /** Waits until the activity finishes and hands its result back to the one that started it. */
    private static void returnResult(Activity from, Activity to, Intent started) {
        // The wait ends once finish has been called. The shadow then holds the code and intent
        // last passed to setResult.
        TestHost.waitFor(from.getClass().getSimpleName() + " result", from::isFinishing);
        ShadowActivity shadow = shadowOf(from);
        // receiveResult looks up the request code the started intent was sent with and calls the
        // receiver's onActivityResult, as the platform would.
        shadowOf(to).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Waits until the server's photo filters have been downloaded whole. */
    private static void waitForFilters() {
        // The filter archive is downloaded into the app's files directory after sign-in.
        File filters = new File(App.getFilesDirectory(), "filters.zip");
        TestHost.waitFor("filters.zip", () -> {
            // A missing or half-written archive fails to open as a zip, because its central
            // directory sits at the end. A successful open therefore means the download is
            // complete.
            try (ZipFile zip = new ZipFile(filters)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A one-pointer event at (x, y) with equal down and event times, dispatched straight to
        // the view so that its own touch handling runs.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void job24_photoFromTheCameraScreenIsFilteredBlurredCaptionedAndPosted() throws IOException {
        signIn("posting_photo");
        // Waited for first, since the confirm screen below is expected to offer more than one
        // filter button.
        waitForFilters();

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent(App.getAppContext(), CameraActivity.class)).setup().get();
        Intent toResize = pickFromGallery(camera);
        assertEquals(ResizeActivity.class.getName(), toResize.getComponent().getClassName());

        // The 4:3 crop.
        ResizeActivity resize = Robolectric.buildActivity(ResizeActivity.class, toResize).setup().get();
        ResizeFragment resizeFragment = (ResizeFragment) resize.getSupportFragmentManager().findFragmentById(R.id.container);
        // The picture is decoded off the main thread, so Next is pressed only once the original
        // image is there.
        TestHost.waitFor("photo to crop", () -> resizeFragment.getOriginalImage() != null);
        resize.findViewById(R.id.resize_ios_action_bar_button_next).performClick();
        // The crop's result goes back to the camera screen, which then starts photo confirm.
        returnResult(resize, camera, toResize);

        // Filters from the server's zip, then the blur, then a caption.
        Intent toConfirm = shadowOf(camera).getNextStartedActivity();
        assertEquals(PhotoConfirmActivity.class.getName(), toConfirm.getComponent().getClassName());
        PhotoConfirmActivity confirm = Robolectric.buildActivity(PhotoConfirmActivity.class, toConfirm).setup().get();
        LinearLayout filterButtons = confirm.findViewById(R.id.photoConfirm_filters_linearlayout);
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.photoConfirm_filters).getVisibility());
        // Index 0 is the normal filter, as the rotation test below shows, so child 1 is a real
        // filter.
        assertTrue(filterButtons.getChildCount() > 1);
        filterButtons.getChildAt(1).performClick();

        confirm.findViewById(R.id.photoConfirm_blur_plate).performClick();
        // The blur plate button opens ResizeActivity again, for a result, so its outcome comes
        // back to the confirm screen.
        Intent toBlur = shadowOf(confirm).getNextStartedActivityForResult().intent;
        ResizeActivity blur = Robolectric.buildActivity(ResizeActivity.class, toBlur).setup().get();
        ResizeFragment blurFragment = (ResizeFragment) blur.getSupportFragmentManager().findFragmentById(R.id.container);
        TestHost.waitFor("photo to blur", () -> blurFragment.getOriginalImage() != null);
        // Idling the main looper lets the image view lay out and fit the picture before its crop
        // area is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the 4:3 window holds the whole picture", new Rect(0, 0, 800, 600), blurFragment.getImageView().getCropArea(new Rect()));
        View next = blur.findViewById(R.id.resize_ios_action_bar_button_next);
        // The first Next leaves the framing step. After it, Next stays disabled until a brush
        // stroke is made.
        next.performClick();
        View blurView = blur.findViewById(R.id.blur);
        // Touch-down is repeated until Next turns enabled, because the blurred brush becomes ready
        // in the background and an earlier touch leaves Next disabled.
        TestHost.waitFor("blurred brush", () -> {
            touch(blurView, MotionEvent.ACTION_DOWN, 100, 100);
            return next.isEnabled();
        });
        // Moving from (100,100) to (200,150) strokes within x < 400, over the red half.
        touch(blurView, MotionEvent.ACTION_MOVE, 200, 150);
        next.performClick();
        returnResult(blur, confirm, toBlur);

        confirm.findViewById(R.id.photoConfirm_caption_add).performClick();
        ((EditText) confirm.findViewById(R.id.photoConfirm_caption_text)).setText("  Red and blue  ");
        // The text was set with spaces around it, and the share screen below must show it trimmed
        // to "Red and blue".
        confirm.findViewById(R.id.photoConfirm_caption_done).performClick();
        confirm.findViewById(R.id.photo_confirm_ios_action_bar_button_next).performClick();
        returnResult(confirm, camera, toConfirm);

        // Posting.
        Intent toShare = shadowOf(camera).getNextStartedActivity();
        // Confirm's result made the camera screen start the share screen.
        assertEquals(ShareMediaActivity.class.getName(), toShare.getComponent().getClassName());
        ShareMediaActivity share = Robolectric.buildActivity(ShareMediaActivity.class, toShare).setup().get();
        assertEquals("Red and blue", ((EditText) share.findViewById(R.id.sharePhoto_caption)).getText().toString());
        share.findViewById(R.id.share_photo_ios_action_bar_button_post).performClick();
        // Posting runs in the background. Each round idles the main looper for 100 ms so that the
        // callbacks on the main thread can finish the screen.
        TestHost.waitFor("posted", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return share.isFinishing();
        });
        // The share screen's result code 2 is passed on unchanged by the camera screen, as checked
        // just below.
        assertEquals(2, shadowOf(share).getResultCode());
        returnResult(share, camera, toShare);
        assertEquals(2, shadowOf(camera).getResultCode());

        // My profile counts it (home drops my cached user on result 2, as here).
        UserData.invalidateMyUserData();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ProfileFragment profileFragment = (ProfileFragment) profile.getSupportFragmentManager().findFragmentById(R.id.container);
        // "(1)" on the centre tab: one photo on my profile.
        TestHost.waitFor("photo on my profile", () -> "(1)".equals(profileFragment.getCenterTabNumber()));
    }

    @Test
    public void job26_videoUrlSharedFromAnotherAppIsCheckedAndPosted() {
        signIn("posting_video");
        // The shared text wraps the address in other words, and only the address may reach the
        // video screen.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this: https://www.youtube.com/watch?v=abcdef12345 !");
        // An ACTION_SEND intent to the splash screen takes the sharing path straight to the video
        // address screen, skipping home.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, send).setup().get();
        TestHost.waitFor("ShareVideoUrlActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent toVideoUrl = shadowOf(splash).getNextStartedActivity();
        assertEquals(ShareVideoUrlActivity.class.getName(), toVideoUrl.getComponent().getClassName());

        ShareVideoUrlActivity videoUrl = Robolectric.buildActivity(ShareVideoUrlActivity.class, toVideoUrl).setup().get();
        View next = videoUrl.findViewById(R.id.next_button);
        // Next is enabled only once the address has been checked, which happens off the main
        // thread.
        TestHost.waitFor("checked video URL", next::isEnabled);
        // Only the address is left, without the words and the " !" around it.
        assertEquals("https://www.youtube.com/watch?v=abcdef12345", ((TextView) videoUrl.findViewById(R.id.tv_video_url)).getText().toString());

        next.performClick();
        // Started for a result, unlike the photo path's share screen, so the share result comes
        // back to the video screen.
        Intent toShare = shadowOf(videoUrl).getNextStartedActivityForResult().intent;
        ShareMediaActivity share = Robolectric.buildActivity(ShareMediaActivity.class, toShare).setup().get();
        // The caption is filled in from the checked video and carries the video id taken from the
        // address.
        assertEquals("YouTube video abcdef12345", ((EditText) share.findViewById(R.id.sharePhoto_caption)).getText().toString());
        share.findViewById(R.id.share_photo_ios_action_bar_button_post).performClick();
        TestHost.waitFor("posted", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return share.isFinishing();
        });
        returnResult(share, videoUrl, toShare);
        assertEquals(2, shadowOf(videoUrl).getResultCode());

        UserData.invalidateMyUserData();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ProfileFragment profileFragment = (ProfileFragment) profile.getSupportFragmentManager().findFragmentById(R.id.container);
        // The video is counted on the right tab, not on the photo count of the centre tab.
        TestHost.waitFor("video on my profile", () -> "(1)".equals(profileFragment.getRightTabNumber()));
    }

    @Test
    public void job26_pastedTextWithoutAnAddressIsAnInvalidUrl() {
        signIn("posting_badurl");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The share-address button on the camera screen opens the video address screen for a
        // result.
        camera.findViewById(R.id.preview_shareVideoUrl).performClick();
        Intent toVideoUrl = shadowOf(camera).getNextStartedActivityForResult().intent;
        ShareVideoUrlActivity videoUrl = Robolectric.buildActivity(ShareVideoUrlActivity.class, toVideoUrl).setup().get();

        ((ClipboardManager) videoUrl.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "my car video"));
        // The clip holds plain text with no address in it.
        videoUrl.findViewById(R.id.paste_button).performClick();

        // The toast is the invalid-URL string, a space, then the pasted text.
        assertEquals(videoUrl.getString(R.string.invalid_url) + " my car video", ShadowToast.getTextOfLatestToast());
        // Next stays disabled, so nothing can be posted.
        assertFalse(videoUrl.findViewById(R.id.next_button).isEnabled());
    }

    @Test
    public void job26_pastedLinkHeldAsAnAddressNotTextIsChecked() {
        signIn("posting_urilink");
        ShareVideoUrlActivity videoUrl = Robolectric.buildActivity(ShareVideoUrlActivity.class).setup().get();
        ((ClipboardManager) videoUrl.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("", Uri.parse("https://www.youtube.com/watch?v=abcdef12345")));
        // The clip holds a raw URI rather than text. Pasting must still read it as the address and
        // check it.
        videoUrl.findViewById(R.id.paste_button).performClick();
        TestHost.waitFor("checked video URL", videoUrl.findViewById(R.id.next_button)::isEnabled);
    }

    @Test
    public void job34_profilePictureTakenInSettingsIsUploaded() throws IOException {
        signIn("posting_avatar");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickRow(settings, R.string.edit_my_profile);
        // Idling lets the edit-profile list replace the main settings list before its row is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(settings, R.string.change_profile_picture);
        Intent toCamera = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The camera screen is opened for a profile picture, which the UserPhoto extra marks.
        assertTrue(toCamera.getBooleanExtra("UserPhoto", false));

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        Intent toResize = pickFromGallery(camera);
        ResizeActivity resize = Robolectric.buildActivity(ResizeActivity.class, toResize).setup().get();
        ResizeFragment resizeFragment = (ResizeFragment) resize.getSupportFragmentManager().findFragmentById(R.id.container);
        TestHost.waitFor("photo to crop", () -> resizeFragment.getOriginalImage() != null);
        resize.findViewById(R.id.resize_ios_action_bar_button_next).performClick();
        returnResult(resize, camera, toResize);
        // Two hops back: crop to camera, then camera to settings, whose result handling leads to
        // the upload checked below.
        returnResult(camera, settings, toCamera);

        // The server now hands out the uploaded picture (a JPEG) in place of its drawn PNG placeholder.
        String avatar = TestHost.server().baseUrl() + "/avatars/posting_avatar";
        TestHost.waitFor("uploaded avatar", () -> {
            try (InputStream in = new URL(avatar).openStream()) {
                // FF D8 is the start-of-image marker that opens every JPEG file, so the first two
                // bytes tell the upload apart from the PNG placeholder.
                return in.read() == 0xFF && in.read() == 0xD8;
            } catch (IOException e) {
                // Any failure to read counts as "not yet", so the wait keeps retrying.
                return false;
            }
        });
    }

    @Test
    public void galleryPictureWhoseProviderGivesNoOrientationIsShown() throws IOException {
        // A bare Activity is enough, because only a context and its content resolver are needed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] picture = Files.readAllBytes(new File(jpeg().getPath()).toPath());
        Uri gallery = Uri.parse("content://org.example.gallery/images/1");
        // Only a byte stream is registered for this content URI, so the provider answers no
        // question about orientation. The picture must load anyway.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(gallery, () -> new ByteArrayInputStream(picture));
        ImageView view = new ImageView(activity);
        LoadImage.run(activity, view, gallery);
        TestHost.waitFor("picture", () -> view.getDrawable() != null);
    }

    @Test
    public void job24_pictureOnTheBlurScreenZoomsInTwelvefold() throws IOException {
        signIn("posting_zoom");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent(App.getAppContext(), CameraActivity.class)).setup().get();
        // The resize intent from the gallery pick is copied and switched to plate-blur-zoom mode,
        // opening the blur screen directly without the crop and confirm steps.
        Intent toBlur = new Intent(pickFromGallery(camera)).putExtra(ResizeActivity.EXTRA_MODE, ResizeActivity.MODE_PLATE_BLUR_ZOOM);
        ResizeActivity blur = Robolectric.buildActivity(ResizeActivity.class, toBlur).setup().get();
        ResizeFragment fragment = (ResizeFragment) blur.getSupportFragmentManager().findFragmentById(R.id.container);
        TestHost.waitFor("photo to blur", () -> fragment.getOriginalImage() != null);
        shadowOf(Looper.getMainLooper()).idle();
        View image = fragment.getImageView();

        // two fingers spreading far apart: the picture, fitted at 0.4, zooms in to 12 times that
        long t = SystemClock.uptimeMillis();
        // Both fingers start 20 px either side of the image's centre, a spread of 40 px.
        float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f;
        image.dispatchTouchEvent(PhotoBrowserJobsTest.event(t, MotionEvent.ACTION_DOWN, cx - 20, cy, cx - 20, cy, 1));
        for (int step = 0; step <= 40; step++) {
            // Step 0 puts the second finger down at 20 px. Each later step moves both fingers 40
            // px further out, reaching 20 + 40 * 40 = 1620 px each side at step 40, a spread of
            // 3240 px.
            float d = 20 + step * 40;
            // POINTER_DOWN with pointer index 1 shifted into the action marks the second finger
            // going down.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            image.dispatchTouchEvent(PhotoBrowserJobsTest.event(t + step * 20, action, cx - d, cy, cx + d, cy, 2));
        }
        // The spread grows 81-fold (3240 / 40), far past 12, yet the zoom ends at 12, so 12 is the
        // upper limit.
        assertEquals(12f, fragment.getImageView().getZoomAmount(), 0.01f);
    }

    @Test
    public void rotatedPhotoConfirmOffersItsFiltersAgain() throws IOException {
        signIn("posting_rotate");
        waitForFilters();
        ActivityController<PhotoConfirmActivity> controller = Robolectric.buildActivity(
                PhotoConfirmActivity.class, confirmIntent(null).putExtra(PhotoConfirmActivity.EXTRA_SHOW_FILTERS, true)).setup();
        TestHost.waitFor("photo", () -> ((ImageView) controller.get().findViewById(R.id.photoConfirm_photograph)).getDrawable() != null);

        // recreate rebuilds the screen from its saved state, as a rotation does.
        controller.recreate();
        TestHost.waitFor("photo after rotation", () -> ((ImageView) controller.get().findViewById(R.id.photoConfirm_photograph)).getDrawable() != null);
        // Looked up on the new activity, because the old views belong to the destroyed one.
        LinearLayout filterButtons = controller.get().findViewById(R.id.photoConfirm_filters_linearlayout);
        assertTrue(filterButtons.getChildCount() > 1);
        // After rotation the selection is back on the first, normal filter.
        assertTrue("normal filter selected", filterButtons.getChildAt(0).isSelected());
    }

    @Test
    public void photoConfirmWithoutCaptionEditingKeepsThePhotosCaption() throws Exception {
        signIn("posting_keepcaption");
        PhotoConfirmActivity confirm = Robolectric.buildActivity(PhotoConfirmActivity.class,
                confirmIntent("Fresh wax").putExtra(PhotoConfirmActivity.EXTRA_SHOW_CAPTION, false)).setup().get();
        TestHost.waitFor("photo", () -> ((ImageView) confirm.findViewById(R.id.photoConfirm_photograph)).getDrawable() != null);

        confirm.findViewById(R.id.photo_confirm_ios_action_bar_button_next).performClick();
        // The confirmed photo comes back as JSON in the result intent's data string.
        String result = shadowOf(confirm).getResultIntent().getData().toString();
        assertEquals("Fresh wax", new JSONObject(result).getString("caption"));
    }

    @Test
    public void photoPostedWithoutTheEditorIsUploadedOnceUnderOneDialog() throws Exception {
        int me = signIn("posting_once");
        CarPhotoData photo = new CarPhotoData();
        photo.original = new PhotoData();
        photo.original.setURL(jpeg().toString());
        // The photo goes straight to the share screen in share mode, with no crop or confirm step
        // before it.
        Intent intent = new Intent(App.getAppContext(), ShareMediaActivity.class).putExtra("Share", false)
                .putExtra(ShareMediaActivity.EXTRA_CAR_PHOTO, photo.toJSON()).putExtra(ShareMediaActivity.EXTRA_MODE, ShareMediaActivity.MODE_SHARE);
        ActivityController<ShareMediaActivity> controller =
                Robolectric.buildActivity(ShareMediaActivity.class, intent).setup();
        // Setup shows exactly one dialog while the upload runs.
        assertEquals(1, showingDialogs());

        controller.pause().stop().start().resume(); // back from the background
        // Coming back to the foreground must not add a second dialog or, as the count at the end
        // shows, a second upload.
        assertEquals(1, showingDialogs());
        controller.recreate();
        // The new activity after recreate shows only one dialog, so the upload begun before is not
        // begun again.
        assertEquals(1, showingDialogs());
        TestHost.waitFor("posted", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return controller.get().isFinishing();
        });
        // Three more seconds give any second upload time to reach the server before the media are
        // counted.
        TestHost.idleFor(Duration.ofSeconds(3));
        // One item on the first page of my media, asked for 24 per page, means the photo was
        // uploaded exactly once.
        assertEquals(1, TestHost.api("posting_once", "GET", "/users/" + me + "/media/1?page=1&per_page=24", null).getJSONArray("list").length());
    }

    private static long showingDialogs() {
        // getShownDialogs also keeps dialogs that have since been dismissed, so only those still
        // showing are counted.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    /** The photo confirm screen's intent for a camera picture with the caption. */
    private static Intent confirmIntent(String caption) throws IOException {
        CarPhotoData photo = new CarPhotoData();
        photo.original = new PhotoData();
        photo.original.setURL(jpeg().toString());
        photo.caption = caption;
        // The photo travels to the confirm screen as JSON in the extra.
        return new Intent(App.getAppContext(), PhotoConfirmActivity.class).putExtra(PhotoConfirmActivity.EXTRA_CAR_PHOTO, photo.toJSON());
    }

    /** Taps the row of the settings list showing the text. */
    private static void clickRow(SettingsActivity settings, int text) {
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = fragment.getView().findViewById(R.id.list_view);
        // Rows are built through the adapter and matched by their text, so the row's position in
        // the list does not matter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_text)).getText().toString().equals(settings.getString(text))) {
                row.performClick();
                return;
            }
        }
        // Fails the test when no row shows that text.
        throw new AssertionError("no row " + settings.getString(text));
    }
}
