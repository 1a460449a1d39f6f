/*
 * Wraps one search result read from JSON, which may be a general item or a user account. Each
 * field missing from the object is filled from the account's username or from a fixed default.
 * When there is an image URL, a download manager is made for it. getSearchListItemArray builds a
 * list of these items and skips the elements that fail.
 */
package com.garririx.client.data;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListItem extends JsonDataObject
{
	private static final String tag = "SearchListItem";
	
	private String caption;
	private String id;
	private String link;
	private String thumbURL;
	private String type;
	
	private ImageDownloadManager imageDownloadManager;

	public SearchListItem(JSONObject job) throws JSONException
	{
		// username is read only when a fallback is needed; if it is missing too, getString throws
		// a JSONException and the item is not built.
		if (job.has("caption"))
			this.caption = job.getString("caption");
		else
			this.caption = job.getString("username");
		
		if (job.has("id"))
			this.id = job.getString("id");
		else
			this.id = job.getString("username");
		
		if (job.has("link"))
			this.link = job.getString("link");
		else
			this.link = "cf://profile/owned/@" + job.getString("username") + "/0";
		
		// Both URLs are read with optString, so an item without a picture gets "" instead of
		// throwing.
		if (job.has("thumb_url"))
			this.thumbURL = job.optString("thumb_url");
		else
			this.thumbURL = job.optString("avatar_url");
		
		if (job.has("type"))
			this.type = job.getString("type");
		else
			this.type = "Account";
		
		// Only a non-empty URL gets a manager; hasImageDownloadManager tells callers which case
		// applies.
		if ((this.thumbURL != null) && (!this.thumbURL.isEmpty()))
		{
			this.imageDownloadManager = new ImageDownloadManager();
			this.imageDownloadManager.url = thumbURL;
		}
	}

	public String getCaption()
	{
		return caption;
	}

	public String getId()
	{
		return id;
	}

	public ImageDownloadManager getImageDownloadManager()
	{
		return imageDownloadManager;
	}

	public String getLink()
	{
		return link;
	}

	public String getThumbURL()
	{
		return thumbURL;
	}

	public String getType()
	{
		return type;
	}
	
	public boolean hasImageDownloadManager()
	{
		if (this.imageDownloadManager != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean isProfileLink()
	{
		if ((this.link != null)
			&& (!this.link.isEmpty())
			&& (this.link.startsWith("cf://profile/")))
		{
			return true;
		}
		return false;
	}
	
	public static ArrayList<SearchListItem> getSearchListItemArray(JSONArray jar)
	{
		ArrayList<SearchListItem> list = new ArrayList<SearchListItem>();
		
		// A null or empty array gives an empty list instead of an exception.
		if ((jar != null)
			&& (jar.length() >= 1))
		{
			for (int c = 0; c < jar.length(); c++)
			{
				try
				{
					JSONObject job = jar.getJSONObject(c);
					SearchListItem listItem = new SearchListItem(job);
					list.add(listItem);
				}
				catch (JSONException e)
				{
					Log.e(tag, "failed to create SearchListItem object in JSONArray at index " + c + ".", e);
				}
			}
		}
		
		return list;
	}
}
