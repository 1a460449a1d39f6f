/*
 * Builds a photo filter from a JSON description and the zip file holding its images. The
 * constructor reads the title, description, thumbnail path and layers, all of them required, and
 * decodes the thumbnail right away. Layer bitmaps are decoded only when load is given the zip, and
 * unload releases them. Callers therefore construct the filter once, call load before drawing with
 * its layers, and call unload when done.
 */
package com.garririx.client.data;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFilter
{
    private String title, description;
    private Drawable thumb;
    private List<PhotoFilterLayer> layers = new LinkedList<>();

    public PhotoFilter(
            JSONObject filterJSON,
            ZipFile filtersZip,
            Resources resources) throws IOException, JSONException
    {
        title = filterJSON.getString(JSON_KEYS.TITLE);
        description = filterJSON.getString(JSON_KEYS.DESCRIPTION);
        String thumbPath = filterJSON.getString(JSON_KEYS.THUMB);
        JSONArray layersArray = filterJSON.getJSONArray(JSON_KEYS.LAYERS);

        JSONObject currentLayerJSON;
        PhotoFilterLayer currentLayer;
        for (int i = 0; i < layersArray.length(); i++) {
            currentLayerJSON = layersArray.getJSONObject(i);
            // A layer that fails its own checks throws JSONException here, so one bad layer
            // rejects the whole filter.
            currentLayer = new PhotoFilterLayer(currentLayerJSON);
            layers.add(currentLayer);
        }

        // Grab the I/O stream from the filters zip file.
        ZipEntry thumbnailFile = filtersZip.getEntry(thumbPath);
        InputStream thumbnailStream = filtersZip.getInputStream(thumbnailFile);

        thumb = Drawable.createFromResourceStream(resources, null, thumbnailStream, thumbPath);

        // Close the thumbnail file.
        thumbnailStream.close();
    }

    public String getDescription()
    {
        return description;
    }

    public List<PhotoFilterLayer> getLayers()
    {
        return layers;
    }

    public Drawable getThumb()
    {
        return thumb;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Layers load in list order; an IOException from one stops the loop, leaving earlier layers
     * loaded and later ones not.
     */
    public void load(ZipFile filtersZip) throws IOException
    {
        for (PhotoFilterLayer layer : layers) {
            layer.load(filtersZip);
        }
    }

    /**
     * Only layer bitmaps are dropped; the thumbnail, title and layer definitions remain, so load
     * can be called again.
     */
    public void unload()
    {
        for (PhotoFilterLayer layer : layers) {
            layer.unload();
        }
    }

    private static final class JSON_KEYS
    {
        private static final String
                LAYERS = "layers",
                DESCRIPTION = "description",
                THUMB = "thumb",
                TITLE = "title";
    }
}
