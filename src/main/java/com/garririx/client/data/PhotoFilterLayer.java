/*
 * Describes one filter layer: an optional color matrix that must come with a mask path, and an
 * optional overlay path. The constructor rejects a layer that has neither. load decodes the mask
 * and overlay from the filters zip into bitmaps, and unload drops them. hasMask and hasOverlay can
 * be true only after load and before unload, while hasColorMatrix is fixed at construction.
 */
package com.garririx.client.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;

import com.velosmobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFilterLayer
{
    private Bitmap mask, overlay;
    private ColorMatrix colorMatrix;
    private String overlayPath, maskPath;

    public PhotoFilterLayer(JSONObject layerJSON) throws JSONException
    {
        JSONArray colorMatrixJSONArray = layerJSON.optJSONArray(JSON_KEYS.COLOR_MATRIX);
        // An empty array counts as no color matrix, leaving colorMatrix and maskPath null.
        if (colorMatrixJSONArray != null && colorMatrixJSONArray.length() >= 1) {

            float colorMatrixData[] = new float[colorMatrixJSONArray.length()];
            double currentValue;
            // Entries are copied in order; getDouble accepts numbers and numeric strings and
            // throws JSONException on anything else, which rejects the layer.
            for (int i = 0; i < colorMatrixJSONArray.length(); i++) {

                // JSON only offers doubles here.
                currentValue = colorMatrixJSONArray.getDouble(i);

                // ColorMatrix takes floats.
                colorMatrixData[i] = (float) currentValue;
            }

            // Construct and save ColorMatrix object.
            colorMatrix = new ColorMatrix(colorMatrixData);

            // A color matrix requires a mask.
            maskPath = layerJSON.getString(JSON_KEYS.MASK);
        }

        // Grab the path of the overlay.
        overlayPath = layerJSON.optString(JSON_KEYS.OVERLAY);

        // A layer needs a color matrix (with its mask) or an overlay.
        boolean validCheck = true;

        // maskPath is set only together with colorMatrix, so without a matrix the layer passes
        // only when Utils.hasContent(overlayPath) is true; a matrix with its mask passes with or
        // without an overlay.
        if (colorMatrix == null && !Utils.hasContent(overlayPath) && !Utils.hasContent(maskPath)) {
            validCheck = false;
        } else if (colorMatrix == null && Utils.hasContent(maskPath)) {
            validCheck = false;
        }

        if (!validCheck) throw new JSONException("Invalid filter layer detected!");
    }

    public ColorMatrix getColorMatrix()
    {
        return colorMatrix;
    }

    public Bitmap getMask()
    {
        return mask;
    }

    public Bitmap getOverlay()
    {
        return overlay;
    }

    public boolean hasColorMatrix()
    {
        return colorMatrix != null;
    }

    public boolean hasMask()
    {
        return mask != null;
    }

    public boolean hasOverlay()
    {
        return overlay != null;
    }

    /**
     * Each call decodes afresh and replaces the previous bitmaps; a path without content leaves
     * that bitmap as it was.
     */
    public void load(ZipFile filtersZip) throws IOException
    {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // ARGB_8888 keeps a full 8-bit alpha channel in both the mask and the overlay.
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Mask and overlay are each optional.
        if (Utils.hasContent(maskPath)) {
            ZipEntry maskFile = filtersZip.getEntry(maskPath);
            InputStream maskStream = filtersZip.getInputStream(maskFile);
            // decodeStream returns null for data it cannot decode, in which case hasMask stays
            // false after load.
            mask = BitmapFactory.decodeStream(maskStream, null, bitmapOptions);
            maskStream.close();
        }

        if (Utils.hasContent(overlayPath)) {
            ZipEntry overlayFile = filtersZip.getEntry(overlayPath);
            InputStream overlayStream = filtersZip.getInputStream(overlayFile);
            overlay = BitmapFactory.decodeStream(overlayStream, null, bitmapOptions);
            overlayStream.close();
        }
    }

    public void unload()
    {
        // Only the bitmap references are cleared; the paths and color matrix stay, so a later load
        // rebuilds both bitmaps.
        mask = null;
        overlay = null;
    }

    private static final class JSON_KEYS
    {
        private static final String
                COLOR_MATRIX = "colormatrix",
                MASK = "mask",
                OVERLAY = "overlay";
    }
}
