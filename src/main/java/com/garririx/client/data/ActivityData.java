/*
 * Turns a server's JSON activity entries into display-ready objects. Each ActivityData reads one
 * entry: a relative time string, a title block, a list of images, and a text whose character
 * ranges become clickable URL spans. The nested types parse their own pieces. Their static list
 * builders log and skip any element that cannot be read, so one bad element never discards its
 * siblings.
 */
package com.garririx.client.data;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityData extends JsonDataObject {

	private static final String tag = "ActivityData";
	
	public String createdAtAgo;
	public ActivityTitle activityTitle;
	public List<ActivityImage> activityImages;
	public SpannableString activityText;
	
	
	/**
	 * An inner class, so each title is bound to the ActivityData that built it.
	 */
	public class ActivityTitle extends ImageDownloadManager {
		public String link;
		public String title;
		
		public ActivityTitle(JSONObject job) {
			url = job.optString("avatar_image").replace("\\", "");
			link = job.optString("link").replace("\\", "");
			title =job.optString("title");
		}
	} // ActivityTitle
	
	public static class ActivityImage extends ImageDownloadManager {
		public String link;
		public double width;
		
		public ActivityImage(JSONObject job) {
			url = job.optString("url").replace("\\", "");
			link = job.optString("link").replace("\\", "");
			// optDouble yields NaN when "width" is missing or not a number.
			width = job.optDouble("width");
		}
		
		/**
		 * A null array gives an empty list. Elements that are not objects are logged and skipped,
		 * so the result can be shorter than the input.
		 */
		public static List<ActivityImage> getActivityImagesFrom(JSONArray jar) {
			List<ActivityImage> list = new ArrayList<ActivityImage>();
			if (jar == null) {
				return list;
			}
			for(int c = 0; c < jar.length();c++) {
				try {
					JSONObject json = jar.getJSONObject(c);
					ActivityImage image = new ActivityImage(json);
					
					list.add(image);
					
				}
				catch(JSONException e){
					Log.e(tag, "JSONException when creating an ActivityImage on index " + c + ".", e);
				}
			}
			return list;
		}
	} // ActivityImage
	
	/**
	 * Maps a link to a character range of the activity text.
	 */
	public static class ActivityStringLinks {
		public int start;
		public int end;
		public String link;
		
		public ActivityStringLinks(JSONArray jar) {
			try {
				start = (Integer) jar.get(0);
				end = (Integer) jar.get(1);
				link = (String) jar.get(2);
			}
			catch(JSONException e) {
				Log.e(tag, "error while trying to build ActivityStringLinks object", e);
			}
		}
		
		public static List<ActivityStringLinks> getActivityStringLinks(JSONArray jar) {
			List<ActivityStringLinks> list = new ArrayList<ActivityStringLinks>();
			if (jar == null) {
				return list;
			}
			
			for(int c = 0; c < jar.length(); c++) {
				try {
					JSONArray json = jar.getJSONArray(c);
					ActivityStringLinks stringLinks = new ActivityStringLinks(json);
					list.add(stringLinks);
				}
				catch(JSONException e) {
					Log.e(tag, "JSONException when creating a List of ActivityStringLinks on index " + c + ".", e);
				}
			}
			
			return list;
		}
	}
	
	public ActivityData(JSONObject job) throws JSONException {
		createdAtAgo = job.optString("created_at_ago");
		String activityString = job.optString("activity_string");
		List<ActivityStringLinks> activityStringLinks = ActivityStringLinks.getActivityStringLinks(job.optJSONArray("activity_string_links"));
		// getJSONObject makes "activity_title" mandatory: without it the JSONException leaves this
		// constructor, and getActivityDataList drops the entry.
		activityTitle = new ActivityTitle(job.getJSONObject("activity_title"));
		activityImages = ActivityImage.getActivityImagesFrom(job.optJSONArray("activity_images"));
		
		activityText = new SpannableString(activityString);
		
		// Each range must lie within activityString. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted
		// at either edge outside the link.
		for(ActivityStringLinks activityStringLink : activityStringLinks) {
			activityText.setSpan(new URLSpan(activityStringLink.link), activityStringLink.start, activityStringLink.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * Unlike the nested builders, this needs a non-null array. Entries whose constructor throws
	 * JSONException are logged and left out.
	 */
	public static ArrayList<ActivityData> getActivityDataList(JSONArray jar) {
		ArrayList<ActivityData> list = new ArrayList<ActivityData>();
		
		for(int c = 0; c < jar.length(); c++) {
			try {
				JSONObject json = jar.getJSONObject(c);
				ActivityData data = new ActivityData(json);
				
				list.add(data);
			}
			catch(JSONException e) {
				Log.e(tag, "JSONException when creating a List of ActivityData on index " + c + ".", e);
			}
		}
		
		return list;
	}
}
