/*
 * Shows a bitmap that the user can pan with one finger and pinch-zoom. It darkens the bitmap
 * outside a circular or rectangular crop window and draws the matching part of the source bitmap,
 * undimmed, inside that window. All placement lives in one Matrix: touch moves post translations,
 * the ScaleListener posts scales, and fixBounds clamps the translation so the image keeps covering
 * the window given by leftBound, topBound, rightBound and bottomBound. Measuring sets the window
 * and the fit scale through setInitialScale and resetZoom; while the intrinsic size is zero,
 * onMeasure returns before that reset. A pinch that ends below the fill scale starts an animator
 * set that springs the image back. Touch is ignored until that set ends, and then resetZoom runs
 * again.
 */
package com.garririx.client.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.garririx.client.R;

import java.util.LinkedList;

/**
 * The scale animator of each spring-back reports its frames and its end to this view through the
 * two listener interfaces.
 */
public class TouchImageView extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    /**
     * Overlay modes passed to setDrawable; with OVERLAY_NONE nothing is darkened and the clip path
     * stays empty.
     */
    public static final int OVERLAY_NONE = 0;
    public static final int OVERLAY_CIRCLE = 1;
    public static final int OVERLAY_RECT = 2;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * An up after at most this many consecutive moves still counts as a simple touch in
     * wasSimpleTouch.
     */
    private static final int SIMPLE_TOUCH_MAX_MOVES = 3;
    private static String TAG = "TouchImageView";
    private float lastTouchX;
    private float lastTouchY;
    private int height;
    private int width;
    private int intrinsicWidth;
    private int intrinsicHeight;
    private float minScaleFactor;
    private float maxScaleFactor;
    private boolean disallowDrag;
    private boolean smallerMaxScale;
    /**
     * Counts ACTION_MOVE events in the current drag; ACTION_UP compares it with
     * SIMPLE_TOUCH_MAX_MOVES.
     */
    private int numberOfMoves;
    /**
     * Target scale from setInitialScale: the fill scale when locked, else the smaller of the fill
     * scale and the scale that covers the whole view.
     */
    private float scaleFactor;
    /**
     * Zoom relative to the fit set by resetZoom; 1 means unzoomed, and onScale clamps it to
     * maxScaleFactor.
     */
    private float saveScale;
    /**
     * Crop window in view pixels; fixBounds keeps the image covering it and getCropArea maps it
     * into bitmap pixels.
     */
    private int topBound;
    private int rightBound;
    private int leftBound;
    private int bottomBound;
    /**
     * Non-null while the spring-back runs; touch events and pinch steps are ignored during that
     * time.
     */
    private Animator springBackAnim;
    /**
     * Crop window size in view pixels, taken from the first measure or set by lockSize and
     * setInnerBounds.
     */
    private int minimumWidth;
    private int minimumHeight;
    private BitmapDrawable image;
    /**
     * Bitmap size that limits zoom in setInitialScale; 0 means no limit was given, and only the
     * width is read.
     */
    private int minimumIntrinsicWidth;
    private int minimumIntrinsicHeight;
    /**
     * Top-left of the crop window in every mode except the circle, which centers itself instead.
     */
    private float rectOffsetX;
    private float rectOffsetY;
    private int overlayMode;
    /**
     * Image size on screen at saveScale 1; onScale uses it to choose the zoom pivot.
     */
    private float origWidth;
    private float origHeight;
    /**
     * Half of the space left over when the image is fitted, which is the offset that centers it.
     */
    private float redundantXSpace;
    private float redundantYSpace;
    private ScaleGestureDetector scaleDetector;
    private Context context;
    /**
     * Set on ACTION_UP when the gesture was a tap or a short drag; every other action clears it.
     */
    private boolean simpleTouch;
    /**
     * Set by lockSize; it blocks all touch input and stops onMeasure from resetting the zoom.
     */
    private boolean locked;
    private Paint paint;
    private Path drawPath;
    private Matrix matrix;
    private Rect bounds;
    private Rect cropArea;
    /**
     * Scratch array for Matrix.getValues and setValues, shared by all the matrix accessors below,
     * each of which overwrites it.
     */
    private float[] m = new float[9];

    /**
     * Last touch action seen, used to tell taps from drags.
     */
    private int lastTouch;
    /**
     * Reused list of animators for the spring-back set.
     */
    private LinkedList<Animator> anims = new LinkedList<Animator>();
    private Interpolator interpolator = new AccelerateInterpolator();
    /**
     * Pointer whose movement pans the image; INVALID_POINTER_ID when no gesture is in progress.
     */
    private int activePointerID = INVALID_POINTER_ID;

    public TouchImageView(Context context) {

        this(context, null, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    /**
     * Reads disallow_drag and smaller_max_scale from XML; in the layout editor it skips all setup,
     * so paint, path, matrix and crop rect stay null there.
     */
    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        if (!isInEditMode()) {

            this.context = context;

            if (attrs != null) {

                TypedArray attributes = context.getTheme()
                        .obtainStyledAttributes(attrs, R.styleable.TouchImageView, 0, 0);
                try {
                    disallowDrag = attributes.getBoolean(R.styleable.TouchImageView_disallow_drag, false);
                    smallerMaxScale = attributes.getBoolean(R.styleable.TouchImageView_smaller_max_scale, false);
                }
                finally {
                    attributes.recycle();
                }

            }

            // onDraw clips with a Path; the software layer keeps that clip working where hardware
            // acceleration does not support it.
            setLayerType(LAYER_TYPE_SOFTWARE, null);

            paint = new Paint();
            drawPath = new Path();

            cropArea = new Rect();
            matrix = new Matrix();
        }

    }

    /**
     * Gives the view a drawable resource, which will then, using the passed overlay mode, be drawn
     * to the screen.
     *
     * @param drawable The drawable the ImageView should render.
     */
    public void setDrawable(BitmapDrawable drawable, int overlayMode) {

        // Only stores state; the layout pass that requestLayout triggers does the fitting. A null
        // drawable keeps the old intrinsic size and scale detector.
        this.overlayMode = overlayMode;
        image = drawable;

        if (image != null) {

            intrinsicWidth = drawable.getIntrinsicWidth();

            intrinsicHeight = drawable.getIntrinsicHeight();
            image.setBounds(0, 0, intrinsicWidth, intrinsicHeight);

            // Each image gets a new detector; setInitialScale may later null it to turn off pinch
            // and pan.
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        }

        // The next onMeasure calls resetZoom with the new intrinsic size.
        requestLayout();

    }

    /**
     * Read by setInitialScale on the next reset, so it must be set before the measure that should
     * honour it.
     */
    public void setMinimumIntrinsicSize(int minimumIntrinsicWidth, int minimumIntrinsicHeight) {

        this.minimumIntrinsicWidth = minimumIntrinsicWidth;
        this.minimumIntrinsicHeight = minimumIntrinsicHeight;

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // A locked view, a disabled view or a running spring-back refuses the event, and none of
        // the drag state below is updated for it.
        if (locked) {
            return false;
        }

        if (!isEnabled()) {
            return false;
        }

        if (springBackAnim != null) {
            return false;
        }

        boolean handled = false;

        // Let the scale detector inspect the event first
        if (scaleDetector != null) {
            // The detector sees every event, including ones this view does not claim, so it can
            // track pinches across pointer changes.
            handled = scaleDetector.onTouchEvent(ev);
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {

                simpleTouch = false;
                lastTouch = MotionEvent.ACTION_DOWN;

                final float x = ev.getX();
                final float y = ev.getY();
                lastTouchX = x;
                lastTouchY = y;
                // The first pointer becomes the one that drives panning.
                activePointerID = ev.getPointerId(0);

                handled = true;
                break;
            }

            case MotionEvent.ACTION_UP: {
                activePointerID = INVALID_POINTER_ID;

                // A tap is an up straight after a down, or after at most SIMPLE_TOUCH_MAX_MOVES
                // moves. For example, down, move, move, up leaves numberOfMoves at 2, so it counts
                // as simple.
                if (lastTouch == MotionEvent.ACTION_DOWN || (lastTouch
                        == MotionEvent.ACTION_MOVE && numberOfMoves <= SIMPLE_TOUCH_MAX_MOVES)) {
                    simpleTouch = true;
                    numberOfMoves = 0;
                }
                else {
                    simpleTouch = false;
                }

                lastTouch = MotionEvent.ACTION_UP;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                lastTouch = MotionEvent.ACTION_POINTER_UP;
                // Unpacks the index of the lifted pointer from the action value.
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >>
                        MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);

                simpleTouch = false;

                if (pointerId == activePointerID) {

                    // When the panning pointer lifts, the other of the first two pointers takes
                    // over, and its position becomes the new reference, so the image does not
                    // jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    activePointerID = ev.getPointerId(newPointerIndex);
                    handled = true;
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                simpleTouch = false;

                if (lastTouch == MotionEvent.ACTION_MOVE) {
                    numberOfMoves++;
                }
                else if (lastTouch == MotionEvent.ACTION_POINTER_UP) {
                    // After a pointer lift, the counter is set to the limit and lastTouch stays
                    // ACTION_POINTER_UP, so the up that follows is not a simple touch.
                    numberOfMoves = SIMPLE_TOUCH_MAX_MOVES;
                }
                else {
                    lastTouch = MotionEvent.ACTION_MOVE;
                    numberOfMoves = 1;
                }

                // Position comes from the active pointer, so other fingers do not pan the image.
                final int pointerIndex = ev.findPointerIndex(activePointerID);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // Only move if scaling is enabled and the ScaleGestureDetector isn't processing a gesture.
                if (scaleDetector != null && !scaleDetector.isInProgress()) {

                    // Delta from the previous event, so successive moves add up in the matrix
                    // translation.
                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;

                    // Move!
                    matrix.postTranslate(dx, dy);

                    // Don't over-pan beyond the image bounds
                    fixBounds();

                    invalidate();

                    handled = true;

                }

                // The reference point also moves during a pinch, so panning resumes from the
                // current finger position without a jump.
                lastTouchX = x;
                lastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_CANCEL: {

                simpleTouch = false;
                lastTouch = MotionEvent.ACTION_CANCEL;
                activePointerID = INVALID_POINTER_ID;

                break;
            }

        }

        // The base View also gets the event, and the result is true if either side handled it.
        handled |= super.onTouchEvent(ev);

        return handled;
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (image != null) {

            // The image and its dark layer are drawn in matrix space; restore drops that transform
            // before the clip below.
            canvas.save();

            // setMatrix replaces the canvas transform outright instead of concatenating with it.
            canvas.setMatrix(matrix);
            image.draw(canvas);

            // Darken the whole image; the crop area is redrawn on top below
            if (overlayMode != OVERLAY_NONE) {
                // An alpha of 204 out of 255 dims the image to about a fifth of its brightness.
                canvas.drawARGB(204, 0, 0, 0);
            }

            canvas.restore();

            // The second pass draws only inside the window path, over the dimmed copy.
            canvas.clipPath(drawPath);

            // cropArea is the window mapped back into bitmap pixels, so drawing it into bounds
            // lines it up with the image below.
            getCropArea(cropArea);

            canvas.drawBitmap(image.getBitmap(), cropArea, bounds, paint);

        }

    }

    /**
     * Reset image zoom to match minimum bounds
     */
    private void resetZoom() {

        // Caches the view size that setInitialScale and fixBounds read.
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        float oldScaleFactor = scaleFactor;
        // setInitialScale also recomputes the window bounds and maxScaleFactor.
        setInitialScale();

        if (oldScaleFactor != scaleFactor) {
            invalidate();
        }

        // The fit scale keeps the whole image inside the view but never drops below the fill
        // scale. For example, a 1000x500 bitmap in a 500x500 view with a 300x300 window gives
        // min(0.5, 1.0) = 0.5, which is raised to the fill scale 0.6.
        float scaleX = (float) width / (float) intrinsicWidth;
        float scaleY = (float) height / (float) intrinsicHeight;
        float scale = Math.max(minScaleFactor, Math.min(scaleX, scaleY));

        matrix.setScale(scale, scale);
        // The fit becomes the baseline for the pinch limits.
        saveScale = 1f;

        // Center the image
        redundantYSpace = (float) height - (scale * (float) intrinsicHeight);
        // In the example above, Y gets (500 - 300) / 2 = 100 and X gets (500 - 600) / 2 = -50.
        redundantXSpace = (float) width - (scale * (float) intrinsicWidth);
        redundantYSpace /= 2;
        redundantXSpace /= 2;

        matrix.postTranslate(redundantXSpace, redundantYSpace);

        // Subtracting both offsets from the view size gives the on-screen image size at this
        // scale.
        origWidth = width - 2 * redundantXSpace;
        origHeight = height - 2 * redundantYSpace;

        // The clamp keeps the centered image covering the crop window.
        fixBounds();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Bounds and path are rebuilt from the current fields before the size check, so they exist
        // even before an image size is known.
        updateMinimumBounds();
        updateDrawingPath();

        // No scale can be computed without an image size, since getScaleFactor divides by it.
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            return;
        }

        // Don't set min width and height after lockSize
        if (!locked && (minimumWidth == 0 || minimumHeight == 0)) {
            // The window defaults to the whole measured view; later measures keep it once both
            // sizes are set.
            minimumWidth = getMeasuredWidth();
            minimumHeight = getMeasuredHeight();
        }

        // Each unlocked measure resets zoom and drops any pan or pinch the user made.
        if (!locked) {
            resetZoom();
            // The path follows the bounds and minimum size that resetZoom has just set.
            updateDrawingPath();
        }

    }

    /**
     * Locks image zoom level to fill the selected size while preserving the aspect ratio. Disables
     * image movement and scaling to prevent unintended damage to the existing image setup.
     *
     * @param width         The width of the inner bounds
     * @param height        The height of the inner bounds
     * @param innerOffsetX  How far rect inner bounds X is from width bounds
     * @param innerOffsetY  How far rect inner bounds Y is from height bounds
     */
    public void lockSize(int width, int height, float innerOffsetX, float innerOffsetY) {

        // Unlike setInnerBounds, the image is pinned to the window corner at exactly the fill
        // scale, without resetZoom's centering or clamping.
        minimumWidth = width;
        minimumHeight = height;
        rectOffsetX = innerOffsetX;
        rectOffsetY = innerOffsetY;

        // locked must be set before setInitialScale, so that it picks the fill scale and leaves
        // maxScaleFactor as it was.
        locked = true;
        setInitialScale();
        updateDrawingPath();

        // The image's top-left corner goes to the window's top-left corner.
        m[Matrix.MTRANS_X] = leftBound;
        m[Matrix.MTRANS_Y] = topBound;
        m[Matrix.MSCALE_X] = scaleFactor;
        m[Matrix.MSCALE_Y] = scaleFactor;
        matrix.setValues(m);
        invalidate();

    }

    /**
     * Unlike lockSize, this leaves zoom and drag enabled; the values apply at once to a set image,
     * else at the next measure.
     */
    public void setInnerBounds(int width, int height, float innerOffsetX, float innerOffsetY) {

        // Same fields as lockSize, but the image is refitted and centered by resetZoom instead of
        // being pinned.
        minimumWidth = width;
        minimumHeight = height;
        rectOffsetX = innerOffsetX;
        rectOffsetY = innerOffsetY;

        // relayout the view
        requestLayout();

        // A request made during a layout pass (a layout-change listener's) is dropped, so an image
        // that is already set gets the new bounds now.
        if (!locked && intrinsicWidth > 0 && intrinsicHeight > 0) {
            resetZoom();
            updateDrawingPath();
        }

    }

    /**
     * Updates the display area where image can be drawn using the overlay mode
     */
    private void updateDrawingPath() {
        // Skipped in the layout editor, where drawPath is never created.
        if (!isInEditMode()) {

            drawPath.reset();

            if (overlayMode == OVERLAY_CIRCLE) {
                // The circle is centered in the view with a diameter of minimumWidth;
                // minimumHeight is not used.
                drawPath.addCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2,
                        minimumWidth / 2, Path.Direction.CW);
            }

            else if (overlayMode == OVERLAY_RECT) {
                // The rectangle is the crop window itself.
                drawPath.addRect(leftBound, topBound, rightBound, bottomBound, Path.Direction.CW);
            }

        }
    }

    /**
     * Set initial image zoom to completely fill the minimum area size
     */
    private void setInitialScale() {

        // Fill scale is the smallest scale at which the image covers the window on both axes; a
        // 1000x500 bitmap and a 300x300 window give max(0.3, 0.6) = 0.6.
        minScaleFactor = getScaleFactor(minimumWidth, minimumHeight);

        if (overlayMode == OVERLAY_CIRCLE) {
            // width and height are the values resetZoom last cached.
            topBound = (height - minimumHeight) / 2;
            leftBound = (width - minimumWidth) / 2;
        }

        else {
            leftBound = (int) rectOffsetX;
            topBound = (int) rectOffsetY;
        }

        rightBound = leftBound + minimumWidth;
        bottomBound = topBound + minimumHeight;
        // Rebuilds bounds so onDraw and getCropArea see the new window.
        updateMinimumBounds();

        if (locked) {
            // A locked view keeps its maxScaleFactor and scale detector as they are.
            scaleFactor = minScaleFactor;
        }

        else {

            // Allow smaller scale factors until longest image edge expands out of bounds
            float maxScaleFactor = this.getScaleFactor(width, height);
            // The lower value wins, so scaleFactor never exceeds the fill scale.
            scaleFactor = Math.min(maxScaleFactor, minScaleFactor);

            // Prevent image from being zoomed past certain bounds
            // Limit factor to 112.5% of fit to screen scale
            if (smallerMaxScale) {
                this.maxScaleFactor = 1.125f;
            }

            // Limit scale factor to actual image dimensions
            else if (minimumIntrinsicWidth != 0 && minimumIntrinsicWidth < intrinsicWidth) {
                // For example, 4000 px intrinsic over a 1000 px minimum gives 4, which onScale
                // compares against saveScale.
                this.maxScaleFactor = 1f * intrinsicWidth / minimumIntrinsicWidth;
            }

            // Image is no larger than the minimum intrinsic size, so scaling is disabled
            else if (minimumIntrinsicWidth != 0) {
                // A limit of -1 clamps every pinch. Nulling the detector also stops one-finger
                // panning, since the ACTION_MOVE branch needs a detector.
                this.maxScaleFactor = -1f;
                scaleDetector = null;
            }

            // Allow up to a 12x scale expansion by default
            else {
                this.maxScaleFactor = 12;
            }

        }

        // With dragging disallowed the window spans the whole view, so fixBounds clamps against
        // the view edges.
        if (disallowDrag) {
            leftBound = 0;
            rightBound = width;
            topBound = 0;
            bottomBound = height;
        }

    }

    /**
     * Recreate bounds of drawing area
     */
    private void updateMinimumBounds() {
        // A new Rect each time, so a reference kept from an earlier call is not updated.
        bounds = new Rect(leftBound, topBound, rightBound, bottomBound);
    }

    /**
     * Determine correct scale factor using available area
     */
    private float getScaleFactor(int width, int height) {

        // The larger ratio makes the scaled image cover both dimensions; a zero intrinsic size
        // would make the float ratios infinite or NaN.
        float scaleX = (width * 1f) / intrinsicWidth;
        float scaleY = (height * 1f) / intrinsicHeight;

        return Math.max(scaleX, scaleY);

    }

    /**
     * Create a spring-back zoom animation that snaps image zoom back to fill minimum display area.
     */
    private void createAnimation() {

        // ObjectAnimator drives the scaleFactor property through setScaleFactor to the fill scale
        // over 500 ms.
        ObjectAnimator scaleGrower = ObjectAnimator.ofFloat(this, "scaleFactor", minScaleFactor)
                .setDuration(500);
        scaleGrower.setInterpolator(interpolator);
        // Only this animator reports frames and its end; the position animators run alongside it
        // in the same set.
        scaleGrower.addUpdateListener(this);
        scaleGrower.addListener(this);
        // Clearing the shared list keeps animators from an earlier spring-back out of the new set.
        anims.clear();
        anims.add(scaleGrower);

        ObjectAnimator xMover;

        // x animates only when the image's left edge has slid right of the window; otherwise it
        // stays put until resetZoom runs at the end.
        if (getXPos() > leftBound) {

            // Center the image when dragging is disallowed
            if (disallowDrag && rightBound > bottomBound) {
                // With disallowDrag, rightBound equals the view width here, so diff is half the
                // gap between view width and window width.
                float diff = (rightBound - minimumWidth) / 2;
                xMover = ObjectAnimator.ofFloat(this, "xPos", diff).setDuration(500);
            }
            else {
                xMover = ObjectAnimator.ofFloat(this, "xPos", leftBound).setDuration(500);
            }

            xMover.setInterpolator(interpolator);
            anims.add(xMover);

        }

        ObjectAnimator yMover;

        if (getYPos() > topBound) {

            // Center the image when dragging is disallowed
            if (disallowDrag && bottomBound > rightBound) {
                float diff = (bottomBound - minimumHeight) / 2;
                yMover = ObjectAnimator.ofFloat(this, "yPos", diff).setDuration(500);
            }
            else {
                yMover = ObjectAnimator.ofFloat(this, "yPos", topBound).setDuration(500);
            }

            yMover.setInterpolator(interpolator);
            anims.add(yMover);

        }

        // playTogether runs scale and position animators in parallel; onScaleEnd starts the set.
        springBackAnim = new AnimatorSet();
        ((AnimatorSet) springBackAnim).playTogether(anims);

    }

    /**
     * Sets both scale entries to one value and leaves the translation as is, so the image's
     * top-left corner stays fixed.
     */
    public void setScaleFactor(float scaleFactor) {

        matrix.getValues(m);

        // Set X scale to equal Y
        m[Matrix.MSCALE_X] = scaleFactor;
        m[Matrix.MSCALE_Y] = scaleFactor;

        matrix.setValues(m);

    }

    /**
     * Reports the X scale only; the scale setters in this view keep X and Y equal.
     */
    public float getScaleFactor() {

        matrix.getValues(m);
        return m[Matrix.MSCALE_X];

    }

    /**
     * Pinch zoom relative to the last fit; it is 1 right after resetZoom.
     */
    public float getZoomAmount() {
        return saveScale;
    }

    public boolean isZoomed() {
        return saveScale > 1.0f;
    }

    /**
     * Property setter for the spring-back animator; it writes the translation without clamping.
     */
    public void setXPos(float x) {

        matrix.getValues(m);
        m[Matrix.MTRANS_X] = x;

        matrix.setValues(m);

    }

    public float getXPos() {

        matrix.getValues(m);
        return m[Matrix.MTRANS_X];

    }

    public void setYPos(float y) {

        matrix.getValues(m);
        m[Matrix.MTRANS_Y] = y;

        matrix.setValues(m);

    }

    public float getYPos() {

        matrix.getValues(m);
        return m[Matrix.MTRANS_Y];

    }

    /**
     * Redraws on each frame, since the property setters change only the matrix.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        invalidate();

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

        // Clearing springBackAnim lets touch in again, and resetZoom then refits and centers the
        // image.
        springBackAnim = null;
        resetZoom();

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Maps the window into bitmap pixels by undoing the translation, then the scale, and fills the
     * caller's Rect. For example, scale 2, translation (-100, -40) and a 300x200 window at (50,
     * 60) give left 75, top 50, right 225, bottom 150.
     */
    public Rect getCropArea(Rect cropArea) {

        matrix.getValues(m);
        float currentX = m[Matrix.MTRANS_X];
        float currentY = m[Matrix.MTRANS_Y];
        float scale = m[Matrix.MSCALE_X];

        float leftClip = leftBound - currentX;
        float topClip = topBound - currentY;

        cropArea.left = (int) (leftClip / scale);
        cropArea.top = (int) (topClip / scale);
        cropArea.right = cropArea.left + (int) (minimumWidth / scale);
        cropArea.bottom = cropArea.top + (int) (minimumHeight / scale);

        return cropArea;

    }

    /**
     * Returns the live matrix, so the caller sees every later pan and zoom, and any change it
     * makes moves the image.
     */
    public Matrix getTransformMatrix() {

        return matrix;

    }

    /**
     * Lock the image within the display area
     */
    private void fixBounds() {

        // Reads the matrix once; every check below tests these values, not values already adjusted
        // by an earlier check.
        matrix.getValues(m);
        float currentX = m[Matrix.MTRANS_X];
        float currentY = m[Matrix.MTRANS_Y];
        float scale = m[Matrix.MSCALE_X];

        if (springBackAnim == null) {

            // If the right edge of the scaled image falls short of rightBound, the image shifts so
            // the two meet. For example, width 1000 at scale 0.6 with translation -400 ends at
            // 200; with rightBound 400 the translation becomes 400 - 600 = -200.
            if (intrinsicWidth * scale + currentX < rightBound) {
                m[Matrix.MTRANS_X] = rightBound - intrinsicWidth * scale;
            }

            if (intrinsicHeight * scale + currentY < bottomBound) {
                m[Matrix.MTRANS_Y] = bottomBound - intrinsicHeight * scale;
            }

        }

        // Left edge must not move past the left bound
        if (currentX > leftBound) {
            m[Matrix.MTRANS_X] = leftBound;
        }

        // Top edge must not move past the top bound
        if (currentY > topBound) {
            m[Matrix.MTRANS_Y] = topBound;
        }

        if (disallowDrag) {

            // With dragging disallowed, an image smaller than the view is centered on that axis,
            // overriding the clamps above; a view 500 wide and a scaled width of 300 give a
            // translation of 100.
            int scaledWidth = (int) (intrinsicWidth * scale);

            if (scaledWidth < width) {
                m[Matrix.MTRANS_X] = (width - scaledWidth) / 2;
            }

            int scaledHeight = (int) (intrinsicHeight * scale);

            if (scaledHeight < height) {
                m[Matrix.MTRANS_Y] = (height - scaledHeight) / 2;
            }

        }

        // All adjustments are written back in one setValues.
        matrix.setValues(m);

    }

    /**
     * Result of the last finished gesture; the next action that arrives clears it.
     */
    public boolean wasSimpleTouch() {

        return simpleTouch;

    }

    /**
     * Applies each pinch step to the matrix as it happens, and starts the spring-back when the
     * pinch ends too small.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // The step is consumed without being applied, so the detector measures the next step
            // from here.
            if (springBackAnim != null) {
                return true;
            }

            float scaleStep = detector.getScaleFactor();
            float origScale = saveScale;
            // For example, saveScale 11 with a limit of 12 and a step of 1.2 gives 13.2; that is
            // clamped to 12, and the step applied becomes 12 / 11.
            saveScale *= scaleStep;
            if (saveScale > maxScaleFactor) {
                saveScale = maxScaleFactor;
                scaleStep = maxScaleFactor / origScale;
            }

            // While the zoomed image still fits the view on either axis it scales about the view
            // center; once it overflows both axes it follows the pinch focus.
            if (origWidth * saveScale <= width || origHeight * saveScale <= height) {
                matrix.postScale(scaleStep, scaleStep, width / 2, height / 2);
            }
            else {
                matrix.postScale(scaleStep, scaleStep, detector.getFocusX(),
                        detector.getFocusY());
            }

            invalidate();

            return true;

        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            matrix.getValues(m);

            // Only a pinch that ends below the fill scale animates back; one that ends above it
            // keeps its scale and position.
            if (m[Matrix.MSCALE_X] < minScaleFactor) {
                createAnimation();
                springBackAnim.start();
            }

        }
    }
}
