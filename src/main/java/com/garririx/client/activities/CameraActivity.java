/*
 * Runs a chain of child activities, each started under its own request code. onActivityResult
 * reads that code and either starts the next step with the returned URI or JSON, or ends this
 * activity with a result. The only state carried between steps is captureUri, the gallery entry of
 * a running capture. It is saved across recreation and deleted whenever a capture is abandoned.
 * The flags from the launching intent are read once in onCreate and decide where the chain
 * branches. A step that is cancelled or returns no data leaves this screen open for another try.
 */
package com.garririx.client.activities;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garririx.client.R;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.PhotoData;

/**
 * The app's camera screen. A photo is taken with the device's camera app, through
 * MediaStore.ACTION_IMAGE_CAPTURE into a new gallery entry, or picked from the gallery. It then
 * goes through ResizeActivity (the 4:3 crop, with the "Overlay" outline) and PhotoConfirmActivity
 * (filters, blur, caption), whose CarPhotoData JSON result is returned with RESULT_OK. With "Share"
 * (true when absent) the confirmed photo goes on to ShareMediaActivity for posting, and that
 * screen's result is returned as it is. With "UserPhoto" the cropped photo's file URI is returned
 * as the data instead, for a profile picture or background. The video button opens
 * ShareVideoUrlActivity, whose result is also returned as it is. Backing out of any later screen
 * comes back here to take another photo.
 */
public class CameraActivity extends ActionBarActivity {

    private static final String TAG = "CameraActivity";

    /**
     * Intent extras read in onCreate. Share is also forwarded to ShareVideoUrlActivity under the
     * same key.
     */
    private static final String EXTRA_SHARE = "Share";
    private static final String EXTRA_DISABLE_VIDEO_SHARE = "DISABLE_VIDEO_SHARE";
    private static final String EXTRA_USER_PHOTO = "UserPhoto";
    private static final String EXTRA_USER_ID = "UserID";

    /**
     * Request codes for the steps of the chain. onActivityResult chooses the next step by them, so
     * each must stay distinct.
     */
    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_BROWSE = 2;
    private static final int REQUEST_RESIZE = 3;
    private static final int REQUEST_CONFIRM = 4;
    private static final int REQUEST_SHARE = 5;
    private static final int REQUEST_SHARE_VIDEO_URL = 6;

    /**
     * Bundle key under which captureUri outlives a recreation while the camera app runs.
     */
    private static final String KEY_CAPTURE_URI = "CaptureURI";

    /**
     * Set once in onCreate from the launching intent and read as each result comes back.
     */
    private boolean share;
    private boolean userPhoto;
    /**
     * May be null. newCarPhoto then leaves accountId as a new CarPhotoData has it.
     */
    private String userId;

    /** The gallery entry the camera app writes the picture into; null when no capture is running. */
    private Uri captureUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preview);

        Intent intent = getIntent();
        // An absent Share counts as true, so by default a confirmed photo is posted.
        share = intent.getBooleanExtra(EXTRA_SHARE, true);
        userPhoto = intent.getBooleanExtra(EXTRA_USER_PHOTO, false);
        userId = intent.getStringExtra(EXTRA_USER_ID);

        // The camera app may run long enough for this activity to be recreated.
        if (savedInstanceState != null) {
            // Without this, the capture result would arrive with captureUri null. It would then be
            // taken as a failure, and the entry the camera filled would stay in the gallery.
            captureUri = savedInstanceState.getParcelable(KEY_CAPTURE_URI);
        }

        // Each portrait button and its landscape twin share one listener.
        View.OnClickListener capture = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        };
        View.OnClickListener browse = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browseGallery();
            }
        };
        View.OnClickListener shareVideoUrl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVideoUrl();
            }
        };

        setOnClickListener(R.id.preview_capture, capture);
        setOnClickListener(R.id.preview_captureLandscape, capture);
        setOnClickListener(R.id.preview_browse, browse);
        setOnClickListener(R.id.preview_browseLandscape, browse);
        setOnClickListener(R.id.preview_shareVideoUrl, shareVideoUrl);
        setOnClickListener(R.id.preview_shareVideoUrlLandscape, shareVideoUrl);
        setOnClickListener(R.id.preview_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The bar along the bottom in portrait and along the side in landscape.
        boolean portrait = isOrientationPortrait();
        setVisibility(R.id.preview_bottomBar_portrait, portrait ? View.VISIBLE : View.GONE);
        setVisibility(R.id.preview_bottomBar_landscape, portrait ? View.GONE : View.VISIBLE);

        // A video cannot fill a fixed photo slot of a car, nor be a profile picture.
        if (intent.getBooleanExtra(EXTRA_DISABLE_VIDEO_SHARE, false) || userPhoto) {
            setVisibility(R.id.preview_shareVideoUrl, View.GONE);
            setVisibility(R.id.preview_shareVideoUrlLandscape, View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored even when null, so a restored activity also knows that no capture is running.
        outState.putParcelable(KEY_CAPTURE_URI, captureUri);
    }

    @Override
    protected boolean hideActionBar() {
        // A full-screen camera screen with neither action bar nor status bar.
        return true;
    }

    @Override
    protected boolean hideStatusBar() {
        return true;
    }

    /**
     * Does nothing when the current layout lacks the id, so either bar's buttons may be missing.
     */
    private void setOnClickListener(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    private void setVisibility(int id, int visibility) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Makes a new gallery entry, titled and described with the store_picture strings, and asks the
     * camera app to take the picture into it.
     */
    private void takePicture() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.store_picture_title));
        values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.store_picture_message));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        try {
            // insert returns the content URI of a new, empty image row, or null when the provider
            // refuses. Both that null and a thrown exception end in the check below.
            captureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            // E.g. no shared storage, or no permission to write to it.
            Log.e(TAG, "Could not make a gallery entry for the picture", e);
            captureUri = null;
        }

        // With no entry to write into, the error is shown and the screen stays as it is.
        if (captureUri == null) {
            Toast.makeText(this, R.string.error_takePicture, Toast.LENGTH_LONG).show();
            return;
        }

        // EXTRA_OUTPUT makes the camera app write the full picture into captureUri instead of
        // returning a thumbnail. The grant flags let it open that URI for reading and writing.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // The camera app's answer arrives in onActivityResult under REQUEST_CAPTURE.
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No camera app to take the picture", e);
            // The entry made above would otherwise stay in the gallery, empty.
            deleteCaptureEntry();
            showNoCamera();
        }
    }

    /** Taking pictures is impossible here: only the gallery (and video) buttons remain. */
    private void showNoCamera() {
        setVisibility(R.id.preview_capture, View.GONE);
        setVisibility(R.id.preview_captureLandscape, View.GONE);

        // no_camera_textview is optional in the layout, and the message shows only if it exists.
        TextView noCamera = (TextView) findViewById(R.id.no_camera_textview);
        if (noCamera != null) {
            noCamera.setText(R.string.no_camera_message);
            noCamera.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the gallery entry made for a capture, if there is one. A failed delete is only
     * logged, so a RuntimeException from the provider does not reach the caller.
     */
    private void deleteCaptureEntry() {
        if (captureUri != null) {
            try {
                getContentResolver().delete(captureUri, null, null);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not delete the unused gallery entry " + captureUri, e);
            }
            // Cleared whether or not the delete worked, so a second call does nothing.
            captureUri = null;
        }
    }

    private void browseGallery() {
        // ACTION_PICK over the external images table. The chosen image's content URI comes back as
        // the result data.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Wrapped in a chooser titled with photo_picker_photos, so the user picks the gallery app
        // each time.
        startActivityForResult(Intent.createChooser(pick, getString(R.string.photo_picker_photos)), REQUEST_BROWSE);
    }

    private void shareVideoUrl() {
        // Passes this screen's Share flag on. The video screen's result comes back under
        // REQUEST_SHARE_VIDEO_URL.
        Intent intent = new Intent(this, ShareVideoUrlActivity.class)
                .putExtra(EXTRA_SHARE, share);
        startActivityForResult(intent, REQUEST_SHARE_VIDEO_URL);
    }

    /** A photo whose original is the given image, for the screens that follow. */
    private CarPhotoData newCarPhoto(Uri image) {
        // A fresh CarPhotoData on every call, whose original's URL is the image URI as a string.
        CarPhotoData photo = new CarPhotoData();
        photo.original = new PhotoData();
        photo.original.setURL(image.toString());

        // The profile whose photos the camera was opened from owns the posted photo.
        if (userId != null) {
            photo.accountId = userId;
        }

        return photo;
    }

    private void resize(Uri image) {
        // The photo travels as JSON in the intent, built from the captured or picked image.
        Intent intent = new Intent(this, ResizeActivity.class)
                .putExtra(ResizeActivity.EXTRA_MODE, ResizeActivity.MODE_STANDARD)
                .putExtra(ResizeActivity.EXTRA_PHOTO_URI, newCarPhoto(image).toJSON());

        // The overlay comes from this activity's own intent and is passed on only when positive.
        // With 0 or no extra, ResizeActivity finds the extra absent rather than 0.
        int overlay = getIntent().getIntExtra(ResizeActivity.EXTRA_OVERLAY, 0);
        if (overlay > 0) {
            intent.putExtra(ResizeActivity.EXTRA_OVERLAY, overlay);
        }

        startActivityForResult(intent, REQUEST_RESIZE);
    }

    private void confirm(Uri croppedImage) {
        // The cropped file URI becomes the original of a new CarPhotoData, and filters are always
        // offered.
        Intent intent = new Intent(this, PhotoConfirmActivity.class)
                .putExtra(PhotoConfirmActivity.EXTRA_CAR_PHOTO, newCarPhoto(croppedImage).toJSON())
                .putExtra(PhotoConfirmActivity.EXTRA_SHOW_FILTERS, true);
        startActivityForResult(intent, REQUEST_CONFIRM);
    }

    private void post(String carPhotoJSON) {
        // The confirmed JSON is handed on unchanged, in share mode.
        Intent intent = new Intent(this, ShareMediaActivity.class)
                .putExtra(ShareMediaActivity.EXTRA_CAR_PHOTO, carPhotoJSON)
                .putExtra(ShareMediaActivity.EXTRA_MODE, ShareMediaActivity.MODE_SHARE);
        startActivityForResult(intent, REQUEST_SHARE);
    }

    /**
     * Every end of the chain returns to this activity's caller through here.
     */
    private void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CAPTURE:
                // captureUri is cleared before resize, so a later deleteCaptureEntry cannot remove
                // the picture that is now in use.
                if (resultCode == RESULT_OK && captureUri != null) {
                    Uri picture = captureUri;
                    captureUri = null;
                    resize(picture);
                } else {
                    // Nothing was taken, so the empty gallery entry goes.
                    if (resultCode != RESULT_CANCELED) {
                        // RESULT_CANCELED means the user backed out and needs no message. Any
                        // other code is treated as a failed capture.
                        Toast.makeText(this, R.string.error_takePicture, Toast.LENGTH_LONG).show();
                    }
                    deleteCaptureEntry();
                }
                break;

            case REQUEST_BROWSE:
                // A cancelled pick, or one with no URI, leaves this screen open to try again.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    resize(data.getData());
                }
                break;

            case REQUEST_RESIZE:
                // The data is the file URI of the cropped photo in the cache directory.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    // A profile photo skips confirmation, and only the cropped file URI goes back,
                    // in a new intent.
                    if (userPhoto) {
                        finishWithResult(RESULT_OK, new Intent().setData(data.getData()));
                    } else {
                        confirm(data.getData());
                    }
                }
                break;

            case REQUEST_CONFIRM:
                // The data string is the confirmed photo's CarPhotoData JSON.
                if (resultCode == RESULT_OK && data != null) {
                    // With Share true the JSON goes on to be posted. With false, the
                    // PhotoConfirmActivity intent itself is returned, data string and all.
                    if (share) {
                        post(data.getDataString());
                    } else {
                        finishWithResult(RESULT_OK, data);
                    }
                }
                break;

            case REQUEST_SHARE:
            case REQUEST_SHARE_VIDEO_URL:
                // Posted (result 2), or saved for the caller when not sharing: passed on as it is.
                if (resultCode != RESULT_CANCELED) {
                    finishWithResult(resultCode, data);
                }
                break;
        }
    }
}
