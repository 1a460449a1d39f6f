/*
 * Extends the grid's touch image view with two things the photo browser's pager needs: a callback
 * after every touch event, and a test of whether the image already reaches a horizontal side of
 * the view. setDrawable keeps the drawable's unscaled width, and isAtHorizontalEdge multiplies it
 * by the current scale to find the image's right edge from its left one.
 */
package com.garririx.client.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The zoomable photo of the photo browser's pages. After each touch event it tells a listener,
 * which then reads isZoomed, isAtHorizontalEdge and wasSimpleTouch to decide whether the pager may
 * swipe and whether a tap toggles the screen's controls.
 */
public class PhotoBrowserImageView extends GridTouchImageView {

    /**
     * Allowance in pixels for the image edge meeting the view edge, since the translation is a
     * float.
     */
    private static final float EDGE_TOLERANCE = 1f;

    /** Width in pixels of the drawable last set, unscaled. */
    private int imageWidth;
    private OnPostTouchListener onPostTouchListener;

    public interface OnPostTouchListener {
        /** Runs after the view has handled a touch event, so its zoom and touch state are current. */
        void onPostTouch(PhotoBrowserImageView view);
    }

    public PhotoBrowserImageView(Context context) {
        super(context);
    }

    public PhotoBrowserImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoBrowserImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPostTouchListener(OnPostTouchListener onPostTouchListener) {
        this.onPostTouchListener = onPostTouchListener;
    }

    @Override
    public void setDrawable(BitmapDrawable drawable, int overlayMode) {
        // A null drawable counts as width 0, so the image's right edge then equals its left edge.
        imageWidth = (drawable != null) ? drawable.getIntrinsicWidth() : 0;
        super.setDrawable(drawable, overlayMode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The parent's handling runs first, so the zoom and position the listener reads already
        // include this event.
        boolean handled = super.onTouchEvent(ev);

        // The listener hears about every event, whether or not the parent handled it.
        if (onPostTouchListener != null) {
            onPostTouchListener.onPostTouch(this);
        }

        return handled;
    }

    /**
     * Returns the image to its fitted, unzoomed scale. The next measure pass refits it, since the
     * view is not locked.
     */
    public void resetImageScale() {
        requestLayout();
        invalidate();
    }

    /**
     * True when the image's left edge is at the view's left side or its right edge is at the
     * view's right side, so a further drag that way could only turn the page.
     */
    public boolean isAtHorizontalEdge() {
        float left = getXPos();
        float right = left + imageWidth * getScaleFactor();

        // With a 1080 px view and a 2000 px image at scale 1, an x position of -920 puts the right
        // edge at 1080, so this is true; at -500 both edges lie outside the view and it is false.
        // An image narrower than the view is always at an edge.
        return left >= -EDGE_TOLERANCE || right <= getWidth() + EDGE_TOLERANCE;
    }
}
