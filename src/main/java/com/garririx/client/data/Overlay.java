/*
 * Describes an image overlay read from JSON, with thumbnail and full-size images, their positions
 * and an HTML page URL. getOverlays rebuilds the whole list from the JSON array string that
 * Configuration stores.
 */
package com.garririx.client.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Overlay extends JsonDataObject {

	private static final String tag = Overlay.class.getSimpleName();

	public String name;
	public int bit;
	public String thumbImage, fullOnclickUrl, fullImage, overlayHtmlUrl;
	public int overlayHtmlInteraction, fullPos[], thumbPos[];

	/**
	 * Missing string fields become empty and missing numbers become 0. Position entries that are
	 * not numbers become 0 in fullPos and thumbPos; a missing position array leaves it empty.
	 */
	public Overlay(JSONObject jo) {
		name = jo.optString(KEY_OVERLAY_NAME);
		bit = jo.optInt(KEY_OVERLAY_BIT);
		thumbImage = jo.optString(KEY_OVERLAY_THUMB_IMAGE);
		overlayHtmlInteraction = jo.optInt(KEY_OVERLAY_HTML_INTERACTION);
		fullOnclickUrl = jo.optString(KEY_OVERLAY_FULL_ONCLICK_URL);
		fullImage = jo.optString(KEY_OVERLAY_FULL_IMAGE);
		overlayHtmlUrl = jo.optString(KEY_OVERLAY_HTML_URL);
		JSONArray jar = jo.optJSONArray(KEY_OVERLAY_FULL_POS);
		// Positions are never null, since a missing array gives length 0. optInt also converts
		// numeric strings, so [10, "20", "x"] becomes {10, 20, 0}.
		if (jar == null) jar = new JSONArray();
		fullPos = new int[jar.length()];
		for (int c = 0; c < jar.length(); c++) fullPos[c] = jar.optInt(c);
		jar = jo.optJSONArray(KEY_OVERLAY_THUMB_POS);
		if (jar == null) jar = new JSONArray();
		thumbPos = new int[jar.length()];
		for (int c = 0; c < jar.length(); c++) thumbPos[c] = jar.optInt(c);
	}

	public static List<Overlay> getOverlays() {
		List<Overlay> overlays = new ArrayList<>();
		try {
			JSONArray jar = new JSONArray(Configuration.getOverlaysJSONString());
			for (int c = 0; c < jar.length(); c++) {
				overlays.add(new Overlay(jar.getJSONObject(c)));
			}
		} catch (JSONException jse) {
			Log.e(tag, "failed create list of overlays from shared prefs", jse);
		}
		return overlays;
	}
}
