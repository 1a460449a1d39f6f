/*
 * Set the selection, transform and zoom before setOriginalImage, because the worker thread reads
 * all three when it builds the blur and the brush. The worker publishes its result through the
 * volatile blurredSelection. Touch handling on the main thread paints only once that field is
 * non-null and the layer exists, which needs the view to have a size. Strokes go onto layerCanvas,
 * and onDraw only copies the layer to the screen. Painting never changes the original image;
 * combining them is left to whoever reads getBitmap and getTransformMatrix.
 */
package com.garririx.client.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Layer over the zoomed photo on which the user finger-paints blur, e.g. over a licence plate.
 * Given the selected area (in image pixels) and the image-to-view transform, it builds a blurred
 * copy of that area of the original image on a worker thread, showing the progress bar meanwhile.
 * Each stroke then paints the blurred pixels that lie under it into a view-sized layer, so the
 * layer holds blur only where the user drew. getBitmap returns that layer and getTransformMatrix
 * the transform, which the caller inverts to lay the layer back onto the original image.
 */
public class BlurView extends View {

    /** Brush width in dp at zoom 1; it grows with the zoom so it covers the same part of the image. */
    private static final float BRUSH_WIDTH_DP = 12f;
    /** The box blur radius is this fraction of the selection's longer side, at least 2 px. */
    private static final int BLUR_RADIUS_DIVISOR = 40;
    /** Box blur passes; three passes come close to a gaussian blur. */
    private static final int BLUR_PASSES = 3;

    private ProgressBarListener progressBarListener;
    private DrawnOnListener drawnOnListener;
    /**
     * Null until setSelection, in which case the whole image is blurred.
     */
    private Rect selection;
    /**
     * Identity until setTransform. It maps image pixels to view pixels for both the shader and the
     * brush area.
     */
    private Matrix transform = new Matrix();
    /**
     * Multiplies the brush width. It is read when the brush is built, so set it before
     * setOriginalImage.
     */
    private float zoomAmount = 1f;

    /** The blurred selection, set by the worker thread once it is ready; null until then. */
    private volatile Bitmap blurredSelection;
    /**
     * Recreated, empty, on each size change to a positive size.
     */
    private Bitmap layer;
    private Canvas layerCanvas;
    /**
     * Built on the worker thread in updateBrush. It is read only after blurredSelection is seen
     * non-null.
     */
    private Paint brush;
    /** Where the blurred area lies on screen; strokes are clipped to it. */
    private RectF brushArea = new RectF();
    /**
     * Makes the listener fire once for the life of the view, not once per stroke.
     */
    private boolean drawnOn;
    /**
     * The previous touch point, where the next line segment starts.
     */
    private float lastX;
    private float lastY;

    /**
     * showProgressBar is called on the thread that calls setOriginalImage, hideProgressBar on the
     * blur thread.
     */
    public interface ProgressBarListener {
        void showProgressBar();
        void hideProgressBar();
    }

    public interface DrawnOnListener {
        /** Called once, when the user first paints on the view. */
        void hasBeenDrawnOn();
    }

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setProgressBarListener(ProgressBarListener progressBarListener) {
        this.progressBarListener = progressBarListener;
    }

    public void setDrawnOnListener(DrawnOnListener drawnOnListener) {
        this.drawnOnListener = drawnOnListener;
    }

    /** The area of the original image, in its pixels, that the blur is made for. */
    public void setSelection(Rect selection) {
        // Copied, so the caller may reuse or change its Rect afterwards.
        this.selection = new Rect(selection);
    }

    /**
     * The image-to-view matrix at the time of the selection. A copy is kept, so later changes to
     * the given matrix do not move the painted layer.
     */
    public void setTransform(Matrix transform) {
        this.transform = new Matrix(transform);
    }

    public void setZoomAmount(float zoomAmount) {
        this.zoomAmount = zoomAmount;
    }

    /**
     * Starts blurring the selected area of the image on a worker thread. Painting is possible
     * once it is done, and the progress bar is hidden then.
     */
    public void setOriginalImage(final Bitmap originalImage) {
        // Cleared first, so touches stop painting with an older blur until the new one is ready.
        blurredSelection = null;

        if (progressBarListener != null) {
            progressBarListener.showProgressBar();
        }

        Thread blurThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect(0, 0, originalImage.getWidth(), originalImage.getHeight());

                // Clipped to the image; without a selection, or with one that misses the image,
                // the whole image is blurred.
                if (selection != null) {
                    area.intersect(selection);
                }

                // Done off the main thread because every pixel of the area is read several times.
                Bitmap blurred = boxBlur(originalImage, area);
                // The brush is made before the volatile field is set, so a touch that sees the
                // blur also sees the brush.
                updateBrush(blurred, area);
                blurredSelection = blurred;

                if (progressBarListener != null) {
                    progressBarListener.hideProgressBar();
                }
            }
        });
        blurThread.start();
    }

    /**
     * The painted layer, the size of this view and in its coordinates: blurred pixels where the
     * user drew, transparent elsewhere. Null if the view was never laid out.
     */
    public Bitmap getBitmap() {
        return layer;
    }

    public Matrix getTransformMatrix() {
        // The view's own Matrix object, the one the layer was painted with.
        return transform;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero size keeps the old layer. Any strokes on a layer that is replaced are lost.
        if (w > 0 && h > 0) {
            layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layer);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (layer != null) {
            // Drawn unscaled at 0,0, since the layer is already in view coordinates.
            canvas.drawBitmap(layer, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are taken but paint nothing until the blur is ready.
        if (blurredSelection == null || layerCanvas == null) {
            // Returning true keeps this view the target of the rest of the gesture.
            return true;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                layerCanvas.save();
                // The clip keeps round caps inside the blurred area. Outside it, the CLAMP shader
                // would smear the edge pixels outward.
                layerCanvas.clipRect(brushArea);
                // With the STROKE style and a round cap, a single point paints a dot as wide as
                // the brush.
                layerCanvas.drawPoint(x, y, brush);
                layerCanvas.restore();
                hasBeenDrawnOn();
                break;

            case MotionEvent.ACTION_MOVE:
                layerCanvas.save();
                layerCanvas.clipRect(brushArea);
                // The segment from the previous point continues the stroke, and the round joins
                // and caps keep it free of gaps.
                layerCanvas.drawLine(lastX, lastY, x, y, brush);
                layerCanvas.restore();
                break;

            default:
                // UP, CANCEL and other actions paint nothing and keep lastX and lastY.
                return true;
        }

        // Saved only after painting, as the start of the next segment.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private void hasBeenDrawnOn() {
        if (!drawnOn) {
            drawnOn = true;

            if (drawnOnListener != null) {
                drawnOnListener.hasBeenDrawnOn();
            }
        }
    }

    /**
     * The brush paints the blurred area where it lies on screen: the shader maps its pixels
     * through the transform, offset by the area's position in the image.
     */
    private void updateBrush(Bitmap blurred, Rect area) {
        // CLAMP repeats the edge pixels beyond the blurred bitmap, and the clip in onTouchEvent
        // hides that.
        BitmapShader shader = new BitmapShader(blurred, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shaderMatrix = new Matrix(transform);
        // Shader pixel (0,0) is the area's top-left corner in the image, so translating by
        // area.left and area.top before the transform puts each blurred pixel over the image pixel
        // it came from. For example, with the area at (100, 50) and a transform that scales by 2,
        // blurred (0,0) lands at view (200, 100).
        shaderMatrix.preTranslate(area.left, area.top);
        shader.setLocalMatrix(shaderMatrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // For example, 12 dp at density 2 and zoom 1.5 gives a 36 px stroke.
        paint.setStrokeWidth(BRUSH_WIDTH_DP * getResources().getDisplayMetrics().density * zoomAmount);

        RectF areaOnScreen = new RectF(area);
        // mapRect gives the bounding box of the mapped area, which the strokes are clipped to.
        transform.mapRect(areaOnScreen);

        // Both are set only after the shader is complete, before the worker publishes
        // blurredSelection.
        brushArea = areaOnScreen;
        brush = paint;
    }

    /**
     * Box-blurs the given area of the image, horizontally then vertically, BLUR_PASSES times, and
     * returns it as a new bitmap the size of the area.
     */
    private static Bitmap boxBlur(Bitmap image, Rect area) {
        int width = area.width();
        int height = area.height();
        // For example, a 400×120 area gives radius 400 / 40 = 10, a window of 21 pixels. Any area
        // whose longer side is under 120 px gets radius 2.
        int radius = Math.max(2, Math.max(width, height) / BLUR_RADIUS_DIVISOR);

        int[] pixels = new int[width * height];
        // Copies the area row by row into a dense array, with row stride width.
        image.getPixels(pixels, 0, width, area.left, area.top, width, height);

        int[] buffer = new int[width * height];

        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            // The first call blurs along rows from pixels into buffer, with neighbours 1 apart and
            // lines width apart. The second swaps these to blur along columns back into pixels, so
            // each pass ends with its result in pixels.
            blurLines(pixels, buffer, width, height, 1, width, radius);
            blurLines(buffer, pixels, height, width, width, 1, radius);
        }

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel with its neighbours up to radius away along one direction, with a
     * running sum per channel; pixels past the ends repeat the end pixel. step is the index
     * distance between neighbours along a line and lineStep between the starts of lines.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep,
                                  int radius) {
        // For example, radius 2 averages 5 pixels.
        int window = radius * 2 + 1;

        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;

            // Seeds the sum for position 0 with the window from -radius to radius. Clamping makes
            // the first pixel count radius + 1 times.
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[start + clamp(i, length) * step];
                // Alpha uses >>> so the top byte is not sign-extended, and the other channels are
                // masked to one byte.
                sumA += pixel >>> 24;
                sumR += (pixel >> 16) & 0xFF;
                sumG += (pixel >> 8) & 0xFF;
                sumB += pixel & 0xFF;
            }

            for (int i = 0; i < length; i++) {
                // Integer division truncates each average. Every average stays within 0..255, so
                // the packed channels never overlap.
                out[start + i * step] = ((sumA / window) << 24) | ((sumR / window) << 16)
                        | ((sumG / window) << 8) | (sumB / window);

                // Slides the window one step by dropping the pixel at i - radius and adding i +
                // radius + 1. Each output then costs the same whatever the radius.
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                sumA += (entering >>> 24) - (leaving >>> 24);
                sumR += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                sumG += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                sumB += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    /**
     * Keeps an index within 0..length-1, so positions past either end repeat the end pixel.
     */
    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }
}
