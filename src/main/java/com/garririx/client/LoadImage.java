/*
 * Loads an image from a content, file or network URI into a Bitmap on a newly started background
 * thread. It then hands the Bitmap to an ImageView, a listener or both on the UI thread. Network
 * images are looked up in and added to the ImageDownloadManager cache, keyed by their URL string.
 * Content URIs are rotated to the orientation recorded in the MediaStore. The CarPhotoData
 * overloads first pick which of the photo's URLs to load and then follow the same path.
 */
package com.garririx.client;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.ImageDownloadManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class LoadImage {
    private static final String TAG = "LoadImage";

    public interface GetImageBitmapListener {
        void getImageBitmap(Bitmap image);
    }

    public static void run(final Activity activity, final ImageView view, CarPhotoData photoData) {
        run(activity, view, photoData, false);
    }

    public static void run(final Activity activity, final ImageView view, CarPhotoData photoData, boolean useOriginalSize) {
        String uriString;

        // Prefers the small version; the original is used when it is asked for, or when the small
        // version or its URL is missing.
        if (!useOriginalSize && photoData.small != null && photoData.small.url != null) {
            uriString = photoData.small.url;
        }
        else {
            uriString = photoData.original.url;
        }

        Uri uri = Uri.parse(uriString);
        run(activity, view, uri, null);
    }

    public static void run(Activity activity, final ImageView view, Uri uri) {
        run(activity, view, uri, null);
    }

    public static void run(final Activity activity, final Uri uri, final GetImageBitmapListener bitmapListener) {
        run(activity, null, uri, bitmapListener);
    }

    /** Loads the supplied ImageView with a Bitmap using the URI */
    public static void run(final Activity activity, final ImageView view, final Uri uri, final GetImageBitmapListener bitmapListener) {
        // Decoding and network reads block, so the whole load runs on a separate thread, and only
        // the view update and the callback go back to the UI thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String scheme = uri.getScheme();
                Bitmap bitmap = null;
                try {
                    if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                        bitmap = getCorrectlyOrientedImage(activity, uri);
                    }
                    else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                        String file = uri.getPath();
                        bitmap = BitmapFactory.decodeFile(file);
                    }
                    else {
                        // Every other scheme, such as http or https, is treated as a network URL;
                        // a malformed one throws MalformedURLException, which the IOException
                        // handler below catches.
                        URL url = new URL(uri.toString());
                        String key = url.toString();
                        // Cache entries come from the addDrawable call below, which stores
                        // BitmapDrawable objects, so the cast matches what was put in.
                        BitmapDrawable bitmapDrawable = (BitmapDrawable)ImageDownloadManager.getDrawableFor(key);

                        // We didn't get the drawable from ImageDownloadManager, so it wasn't cached. We'll cache it now.
                        if (bitmapDrawable == null) {
                            try (InputStream input = url.openStream()) {
                                bitmap = BitmapFactory.decodeStream(input);
                            }
                            Drawable drawableToCache = new BitmapDrawable(bitmap);
                            ImageDownloadManager.addDrawable(key, drawableToCache);
                        }
                        else {
                            // Get the bitmap from the cached drawable
                            bitmap = bitmapDrawable.getBitmap();
                        }
                    }
                }
                catch (FileNotFoundException e) {
                    // FileNotFoundException is caught before IOException because it is a subclass;
                    // in either case the error is logged and bitmap stays null.
                    Log.e(TAG, "FileNotFoundException when trying to get bitmap", e);
                }
                catch (IOException e) {
                    Log.e(TAG, "IOException when trying to get bitmap", e);
                }

                // Copied into a final local so the anonymous Runnables below can capture it.
                final Bitmap bitmapToShow = bitmap;

                // OK, we got the image, let's load to View
                if (view != null) {
                    // When a load fails, the view keeps whatever it showed before.
                    if (bitmapToShow == null) {
                        Log.w(TAG, "Attempted to post a Bitmap to an ImageView but the Bitmap was null!");
                    } else {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmapToShow);
                            }
                        };
                        // Views may only be changed on the UI thread, so the update is sent back
                        // there.
                        activity.runOnUiThread(runnable);
                    }
                }

                // We can also pass the Bitmap back to the Listener if specified
                if (bitmapListener != null && bitmapToShow != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            bitmapListener.getImageBitmap(bitmapToShow);
                        }
                    };
                    activity.runOnUiThread(runnable);
                }
            }
        };
        // Each call starts its own thread, so loading many images at once creates as many threads.
        Thread thread = new Thread(runnable);
        thread.start();
    }


    // Reads the orientation of the image at the given Uri, or -1 if it can't be determined
    public static int getOrientation(Activity activity, Uri photoUri) {
        // Projects only the orientation column, which is why that column is read at index 0 below.
        Cursor cursor = activity.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        int orientation;

        // No cursor, no orientation column, zero rows and several rows all count as undetermined.
        if (cursor == null || cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION) < 0 || cursor.getCount() != 1) {
            orientation = -1;
        }
        else {
            cursor.moveToFirst();
            orientation = cursor.getInt(0);
        }
        // Closed on both paths, including when the query matched nothing.
        if (cursor != null) {
            cursor.close();
        }

        return orientation;
    }

    /** Returns a correctly oriented Bitmap object given a content Uri */
    public static Bitmap getCorrectlyOrientedImage(Activity activity, Uri photoUri) throws IOException {
        InputStream is = activity.getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, dbo);
        is.close();

        int orientation = getOrientation(activity, photoUri);

        is = activity.getContentResolver().openInputStream(photoUri);
        Bitmap srcBitmap = BitmapFactory.decodeStream(is);
        is.close();

        // Only a positive angle rotates; -1 from getOrientation or 0 keeps the bitmap as decoded.
        // For example, 90 on a 400 by 300 image gives a 300 by 400 bitmap turned a quarter turn,
        // with filtering to smooth the resampled pixels.
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
        }

        return srcBitmap;
    }
}
