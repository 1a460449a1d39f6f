/*
 * Shows an image served by an ImageDownloadManager, with an optional placeholder drawable. The XML
 * background and src are applied once at inflation. After that, the image and background setters
 * put the manager's current image in place of their argument; the background setters stop doing so
 * if the layout gave a background. syncWith must be called for each instance: it stores the
 * placeholder and corner settings, shows the placeholder through clearImage, then hands the view
 * to the manager. Anything set through setImageResource is recorded so getImageResource can report
 * it; every other image path resets that record to 0.
 */
package com.garririx.client.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garririx.client.R;
import com.garririx.client.data.ImageDownloadManager;

import java.lang.ref.WeakReference;

public class GridImageView extends ImageView {
    private ImageDownloadManager mImageDownloadManager;
    /**
     * Set only when the layout gives a background; from then on both background setters pass their
     * argument through instead of swapping in the manager's image.
     */
    private boolean overrideBackground;
    /**
     * Holds the resource id last given to setImageResource; the other image setters and clearImage
     * reset it to 0, so 0 means no resource image is showing.
     */
    private int imageResource;
    /**
     * Zero means no placeholder, and clearImage then shows nothing.
     */
    private int defaultImage = 0;
    private boolean roundedCorners;

    public GridImageView(Context context) {
        super(context);
    }

    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Styled attributes are not read in the layout editor preview.
        if (!isInEditMode()) {
            parseAttributeSet(context, attrs);
        }
    }

    public GridImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            parseAttributeSet(context, attrs);
        }
    }

    private void parseAttributeSet(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();

        TypedArray attributes = theme.obtainStyledAttributes(
                attrs, R.styleable.GridImageView, 0, 0
        );

        // The framework constructor has already applied the XML background and src through this
        // class's overrides, which, with no manager set yet, installed null. They are read again
        // here and applied through super so the XML values take effect.
        Drawable defaultBackground;
        Drawable defaultSrc;

        try {
            defaultBackground = attributes.getDrawable(
                    R.styleable.GridImageView_android_background
            );
            defaultSrc = attributes.getDrawable(
                    R.styleable.GridImageView_android_src
            );
        } finally {
            attributes.recycle();
        }

        if (defaultBackground != null) {
            overrideBackground = true;

            // setBackground exists only from API 16; older devices use the deprecated setter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                super.setBackground(defaultBackground);
            } else {
                super.setBackgroundDrawable(defaultBackground);
            }
        }

        if (defaultSrc != null) {
            super.setImageDrawable(defaultSrc);
        }
    }

    /** Sync / call this method for every new instance of this class! */
    public void syncWith(ImageDownloadManager idm,
                         WeakReference<Activity> activity) {
        syncWith(idm, activity, false);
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
                         boolean roundedCorners) {
        syncWith(idm, activity, 0, roundedCorners);
    }

    /** Sync / call this method for every new instance of this class! */
    public void syncWith(ImageDownloadManager idm,
                         WeakReference<Activity> activity, int defaultImageId,
                         boolean roundedCorners) {
        // Stored before clearImage, which reads both fields to build the placeholder.
        this.defaultImage = defaultImageId;
        this.roundedCorners = roundedCorners;

        clearImage();

        // With a null manager only the placeholder shows, and a manager kept from an earlier call
        // stays stored.
        if (idm != null) {
            mImageDownloadManager = idm;
            mImageDownloadManager.setImageOrRegisterListener(activity, this, roundedCorners);
        }
    }

    @Override
    public void setBackground(Drawable drawable) {
        Drawable background;

        // Without an XML background, the argument is ignored and the manager's image, or null
        // before syncWith, becomes the background.
        if (overrideBackground) {
            background = drawable;
        } else {
            background = getImageFromImageDownloadManager();
        }

        super.setBackground(background);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable drawable) {
        Drawable background;

        if (overrideBackground) {
            background = drawable;
        } else {
            background = getImageFromImageDownloadManager();
        }

        super.setBackgroundDrawable(background);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Building the drawable with the view's resources keeps the bitmap at the screen density.
        // Going through super skips the manager substitution in this class's setImageDrawable.
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        super.setImageDrawable(drawable);
        imageResource = 0;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The argument is ignored: after syncWith, setImageDrawable(x) shows whatever the manager
        // returns, and before it the image is cleared to null.
        super.setImageDrawable(getImageFromImageDownloadManager());
        imageResource = 0;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        imageResource = resId;
    }

    private Drawable getImageFromImageDownloadManager() {
        return (mImageDownloadManager != null) ? mImageDownloadManager.getImage() : null;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void clearImage() {
        Drawable image;

        if (defaultImage == 0) {
            image = null;
        } else if (roundedCorners) {
            image = ImageDownloadManager.getRoundedCorners(
                    getContext().getResources().getDrawable(defaultImage));
        } else {
            image = getContext().getResources().getDrawable(defaultImage);
        }

        // super is used so the override does not replace the placeholder with the manager's image.
        super.setImageDrawable(image);
        imageResource = 0;
    }
}
