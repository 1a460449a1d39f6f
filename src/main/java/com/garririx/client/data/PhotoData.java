/*
 * Holds one image's URL, MIME type and pixel size, reading them from JSON and writing them back
 * with toJSON under the same keys. The url field is inherited from ImageDownloadManager rather
 * than declared here.
 */
package com.garririx.client.data;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoData extends ImageDownloadManager {

	private static final String tag = PhotoData.class.getSimpleName();

	public String mimeType;
	public int width, height;

	public PhotoData() {}

	public PhotoData(JSONObject jo) {
		if (jo != null) {
			url = jo.optString(JsonDataObject.KEY_URL);
			mimeType = jo.optString(JsonDataObject.KEY_MIME_TYPE);
			width = jo.optInt(JsonDataObject.KEY_WIDTH);
			height = jo.optInt(JsonDataObject.KEY_HEIGHT);
		} else {
			// With null input no field is assigned, so width and height stay 0.
			Log.e(tag, "JSONObject cannot be null");
		}
	}

	public String toJSON() {
		JSONObject jo = new JSONObject();
		try {
			jo.put(JsonDataObject.KEY_URL, url);
			jo.put(JsonDataObject.KEY_MIME_TYPE, mimeType);
			jo.put(JsonDataObject.KEY_WIDTH, width);
			jo.put(JsonDataObject.KEY_HEIGHT, height);
		} catch (JSONException jse) {
			Log.e(tag, "Could not serialize PhotoData", jse);
		}
		return jo.toString();
	}

	public String getURL() {
		return url;
	}
}
