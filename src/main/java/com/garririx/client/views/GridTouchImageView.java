/*
 * Variant of the grid image view built on TouchImageView. Every syncWith overload passes its
 * missing arguments to the four-argument version as 0 and false. That version stores the
 * placeholder id, shows the placeholder or nothing through setDrawable with no overlay, and then
 * hands the view to the manager.
 */
package com.garririx.client.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garririx.client.App;
import com.garririx.client.data.ImageDownloadManager;

import java.lang.ref.WeakReference;

public class GridTouchImageView extends TouchImageView {
    private ImageDownloadManager mImageDownloadManager;
    /**
     * Zero means no placeholder.
     */
    private int defaultImage;

    public GridTouchImageView(Context context) {
        super(context);
    }

    public GridTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Sync / call this method for every new instance of this class! */
    public void syncWith(ImageDownloadManager idm,
                         WeakReference<Activity> activity) {
        syncWith(idm, activity, 0, false);
    }

    /** Sync / call this method for every new instance of this class! */
    public void syncWith(ImageDownloadManager idm,
                         WeakReference<Activity> activity,
                         boolean roundedCorners) {
        syncWith(idm, activity, 0, roundedCorners);
    }

    /** Sync / call this method for every new instance of this class! */
    public void syncWith(ImageDownloadManager idm,
                         WeakReference<Activity> activity,
                         int defaultImageId) {
        syncWith(idm, activity, defaultImageId, false);
    }

    /** Sync / call this method for every new instance of this class! */
    public void syncWith(ImageDownloadManager idm,
                         WeakReference<Activity> activity,
                         int defaultImageId, boolean roundedCorners) {
        // Stored first because clearImage reads it.
        this.defaultImage = defaultImageId;

        clearImage();

        mImageDownloadManager = idm;
        // idm is dereferenced with no null check, so callers must pass a manager; a null one
        // throws here.
        mImageDownloadManager.setImageOrRegisterListener(activity, this, null,
                roundedCorners, false);
    }

    private Drawable getPhotoFromImageDownloadManager() {
        return (mImageDownloadManager != null) ? mImageDownloadManager.getImage() : null;
    }

    private void clearImage() {
        if (defaultImage == 0) {
            super.setDrawable(null, OVERLAY_NONE);
        } else {
            // The placeholder always goes through getRoundedCorners, whatever roundedCorners is,
            // and it is loaded through the application context, not the view's.
            super.setDrawable(
                    ImageDownloadManager.getRoundedCorners(App.getAppContext().getResources().
                            getDrawable(defaultImage)), OVERLAY_NONE);
        }
    }
}
