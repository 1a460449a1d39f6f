/*
 * Shows a car photo in a pannable image view, either for zooming (standard mode) or for blurring,
 * with two shade views sized to leave a 4:3 window whenever the image view is laid out.
 * onCreateView picks the layout and action bar title from the "Mode" argument, parses the
 * "PhotoURI" argument as JSON photo data and loads the original image asynchronously, keeping the
 * bitmap in originalImage. The host activity must implement Listener; onAttach stores it before
 * onCreateView uses it. In blur mode, showBlurView hands the current zoom and the original bitmap
 * to the blur view. applyBlur then draws the blurred layer onto a copy of the original on a worker
 * thread, saves it as a JPEG in the cache and returns its file URI as the activity result.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garririx.client.App;
import com.garririx.client.LoadImage;
import com.garririx.client.R;
import com.garririx.client.activities.ResizeActivity;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.Configuration;
import com.garririx.client.views.BlurView;
import com.garririx.client.views.TouchImageView;
import com.velosmobile.utils.Utils;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ResizeFragment extends Fragment {

    private static final String TAG = "ResizeFragment";
    private TouchImageView imageView;
    private ProgressBar progressBar;
    private BlurView blurView;
    /**
     * Null until the image load callback runs; showBlurView, applyBlur and getOriginalImage all
     * read it.
     */
    private Bitmap originalImage;
    private Listener listener;
    /**
     * Set from the "Mode" argument; only MODE_STANDARD gets the zoom layout, and any other value
     * gets the blur layout.
     */
    private int mode;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // A missing "Mode" reads as 0, and the choice below depends on whether 0 equals
        // MODE_STANDARD.
        mode = arguments.getInt("Mode", 0);

        // inflate the layout for this fragment
        View v;
        if (mode == ResizeActivity.MODE_STANDARD) {
            v = inflater.inflate(R.layout.zoom, container, false);
            // listener is already set here because Android calls onAttach before onCreateView.
            listener.setActionBarTitle(R.string.zoom);
        } else {
            v = inflater.inflate(R.layout.blur, container, false);
            listener.setActionBarTitle(R.string.blur);
        }
        imageView = (TouchImageView) v.findViewById(R.id.zoom_image);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // May be null when the inflated layout has no blur view, so the listener below is only
        // installed when it is present.
        blurView = (BlurView) v.findViewById(R.id.blur);

        if (blurView != null)
            blurView.setProgressBarListener(new BlurView.ProgressBarListener() {
                public void showProgressBar() {
                    // Both callbacks go through runProgressBarRunnable, so the visibility change
                    // happens on the UI thread and only while the fragment is attached.
                    ResizeFragment.this.showProgressBar();
                }

                public void hideProgressBar() {
                    ResizeFragment.this.hideProgressBar();
                }
            });

        //this will pick up a change when the view layout is changed, when the user rotates the device
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int orientation = ResizeFragment.this.getResources().getConfiguration().orientation;
                // These are the image view's own bounds relative to its parent, not screen
                // coordinates.
                int width = right - left, height = bottom - top;

                // Both branches need right and bottom above 0, so a zero-size first layout pass
                // changes nothing.
                if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT && right > 0 && bottom > 0) {

                    // The parent is passed because the shade views are looked up there, next to
                    // the image view.
                    ResizeFragment.this.lowerShades((View) v.getParent(), width, height, true);

                    // The 4:3 window fills the width and is centred vertically: width 1080 and
                    // height 1920 give innerHeight 810 and a top offset of (1920 - 810) / 2 = 555.
                    int innerHeight = width * 3 / 4;
                    ResizeFragment.this.imageView.setInnerBounds(width, innerHeight, left, (height - innerHeight) / 2);

                } else if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE && right > 0 && bottom > 0) {

                    ResizeFragment.this.lowerShades((View) v.getParent(), width, height, false);

                    // The 4:3 window fills the height and is centred horizontally: height 1080
                    // gives innerWidth 1440, and width 1920 gives a left offset of (1920 - 1440) /
                    // 2 = 240.
                    int innerWidth = height * 4 / 3;
                    ResizeFragment.this.imageView.setInnerBounds(innerWidth, height, (width - innerWidth) / 2, top);
                }
            }
        });

        CarPhotoData photo;
        try {
            // The "PhotoURI" argument holds JSON, not a URI. If parsing fails, the error is
            // logged, no image is loaded and originalImage stays null, but the view and overlay
            // are still returned.
            photo = new CarPhotoData(new JSONObject(getArguments().getString("PhotoURI")));
            Uri uri = Uri.parse(photo.original.getURL());

            LoadImage.run(getActivity(), uri, new LoadImage.GetImageBitmapListener() {
                public void getImageBitmap(Bitmap bitmap) {
                    // The load can finish after the fragment is detached; isAdded keeps
                    // getResources and the view updates from running then.
                    if (isAdded()) {
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        imageView.setDrawable(drawable, 0);

                        if (mode == ResizeActivity.MODE_STANDARD) {
                            // Only standard mode gives the image view the configured maximum photo
                            // width as its minimum intrinsic width; blur mode leaves it unset.
                            int minWidth = Configuration.getMaxPhotoWidth();
                            imageView.setMinimumIntrinsicSize(minWidth, 0);
                        }

                        originalImage = bitmap;
                        // Asks for a new layout pass now that the drawable has changed.
                        imageView.requestLayout();
                    }
                }
            });


        } catch (JSONException e) {
            Log.e(TAG, "Could not parse car photo data", e);
        }

        // An overlay resource id of 0 or less means no overlay is shown.
        int overlayResID = arguments.getInt("Overlay", 0);

        if (overlayResID > 0) {
            ImageView overlay = (ImageView) v.findViewById(R.id.zoom_overlay);
            // Only layouts that contain the overlay view show it; other layouts skip it.
            if (overlay != null) {
                overlay.setImageResource(overlayResID);
                overlay.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Listener.
        listener = (Listener) activity;
    }

    /**
     * Sizes the two shades to cover what lies outside the 4:3 window. In portrait they become
     * full-width bars at the top and bottom; in landscape "topShade" becomes the left bar and
     * "bottomShade" the right bar. Each call sets every alignment rule again and clears the one
     * that only the other orientation uses, so after a rotation no rule is left over to stretch a
     * shade across the whole parent.
     */
    private void lowerShades(View v, int width, int height, boolean portrait) {

        if (width > 0 && height > 0) {

            View topShade = v.findViewById(R.id.zoom_topShade);
            View bottomShade = v.findViewById(R.id.zoom_bottomShade);

            if (topShade != null && bottomShade != null) {
                RelativeLayout.LayoutParams lpTop = (RelativeLayout.LayoutParams) topShade.getLayoutParams();
                RelativeLayout.LayoutParams lpBottom = (RelativeLayout.LayoutParams) bottomShade.getLayoutParams();

                if (portrait) {

                    // For 1080 x 1920 this gives 1920 - 810 = 1110, halved to 555 px for each bar.
                    int shadeHeight = height - (width * 3 / 4);
                    shadeHeight /= 2;
                    lpTop.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    lpTop.height = shadeHeight;
                    lpTop.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lpTop.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lpTop.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // Removes the bottom alignment that landscape sets; with it still there the
                    // top shade would span the full height.
                    lpTop.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

                    lpBottom.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    lpBottom.height = shadeHeight;
                    lpBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpBottom.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lpBottom.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lpBottom.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

                } else {

                    // For 1920 x 1080 this gives 1920 - 1440 = 480, halved to 240 px for each side
                    // bar.
                    int shadeWidth = width - (height * 4 / 3);
                    shadeWidth /= 2;
                    lpTop.width = shadeWidth;
                    lpTop.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    lpTop.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTop.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lpTop.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // Removes the right alignment that portrait sets, so the left bar keeps its
                    // computed width.
                    lpTop.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

                    lpBottom.width = shadeWidth;
                    lpBottom.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    lpBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpBottom.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lpBottom.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lpBottom.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                }
            }
        }
    }

    public TouchImageView getImageView() {
        return imageView;
    }

    /**
     * Forwards to blurView, which is only present in the blur layout.
     */
    public void setSelection(Rect selection) {
        blurView.setSelection(selection);
    }

    public void setTransform(Matrix transform) { blurView.setTransform(transform); }

    /**
     * Returns null until the image has loaded.
     */
    public Bitmap getOriginalImage() {
        return originalImage;
    }

    public void applyBlur() {
        // The activity is taken on the calling thread, so the worker thread never calls
        // getActivity itself.
        final Activity activity = getActivity();

        Runnable combineImages = new Runnable() {
            @Override
            public void run() {
                Bitmap blur = blurView.getBitmap();
                // The copy is mutable because a Canvas can only draw into a mutable bitmap; the
                // original is not changed.
                Bitmap updated = originalImage.copy(originalImage.getConfig(), true);
                Canvas composer = new Canvas(updated);
                Matrix m = blurView.getTransformMatrix();
                Matrix inverted = new Matrix();
                // If the matrix cannot be inverted, invert returns false and leaves inverted as
                // the identity, so the blur bitmap is drawn untransformed.
                m.invert(inverted);
                composer.drawBitmap(blur, inverted, null);

                File cacheDir = App.getCacheDirectory();
                // A random UUID gives each applied blur its own file, so an earlier result is
                // never overwritten.
                File cacheFile = new File(cacheDir, "blurred_" + UUID.randomUUID() + ".jpg");

                Utils.saveToPath(updated, cacheFile);

                Intent result = new Intent();
                // The caller receives the saved JPEG as a file URI in the result intent's data,
                // and finish then closes the activity.
                result.setData(Uri.fromFile(cacheFile));
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        };

        Thread combineThread = new Thread(combineImages);
        combineThread.start();
    }

    /**
     * Shows the progress bar first; the ProgressBarListener set in onCreateView is how the blur
     * view can hide it again.
     */
    public void showBlurView() {
        showProgressBar();
        blurView.setZoomAmount(imageView.getZoomAmount());
        // Passes the zoom amount and the loaded bitmap, so originalImage must not be null when
        // this is called.
        blurView.setOriginalImage(originalImage);
        blurView.setVisibility(View.VISIBLE);
        blurView.setDrawnOnListener(new BlurView.DrawnOnListener() {
            public void hasBeenDrawnOn() {
                // The host's apply button is only enabled once the blur view reports that it has
                // been drawn on.
                listener.enableApplyButton();
            }
        });
    }

    private void hideProgressBar() {
        // Each runnable is built on first use and then reused for later calls.
        if (hideProgressBarRunnable == null) {
            hideProgressBarRunnable = new Runnable() {
                public void run() {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
            };
        }

        runProgressBarRunnable(hideProgressBarRunnable);
    }

    private Runnable showProgressBarRunnable;
    private Runnable hideProgressBarRunnable;

    private void showProgressBar() {
        if (showProgressBarRunnable == null) {
            showProgressBarRunnable = new Runnable() {
                public void run() {
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }
            };
        }

        runProgressBarRunnable(showProgressBarRunnable);
    }

    /**
     * Does nothing while detached; otherwise runOnUiThread runs the runnable at once on the UI
     * thread or posts it there from any other thread.
     */
    private void runProgressBarRunnable(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Implemented by the host activity; onAttach casts the activity to this type.
     */
    public interface Listener {
        void setActionBarTitle(int resID);
        void enableApplyButton();
    }

}
