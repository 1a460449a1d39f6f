/*
 * Parses a settings entry (a topic id, a menu string and a non-empty list of option strings) from
 * JSON, and provides a factory that builds a list of entries from an array.
 */
package com.garririx.client.data;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingItem extends JsonDataObject
{
	private static final String tag = "SettingItem";
	
	private int topicId;
	private String menu;
	private ArrayList<String> options;

	public SettingItem(JSONObject job) throws JSONException
	{
		// topic_id, menu and options are required, and any missing key throws a JSONException that
		// leaves the constructor.
		this.topicId = job.getInt("topic_id");
		this.menu = job.getString("menu");
		this.options = new ArrayList<String>();
		JSONArray jar = job.getJSONArray("options");
		for (int i = 0; i < jar.length(); i++)
		{
			String option = jar.getString(i);
			this.options.add(option);
		}
		
		// An empty options array is rejected as well, so every item that gets built has at least
		// one option.
		if (this.options.isEmpty())
			throw new JSONException("Attempted to created SettingItem with no options!");
	}
	
	public ArrayList<String> getOptions()
	{
		return this.options;
	}
	
	public int getTopicId()
	{
		return this.topicId;
	}
	
	public String getMenu()
	{
		return this.menu;
	}
	
	public static ArrayList<SettingItem> getSettingItemArray(JSONArray jar) throws JSONException
	{
		ArrayList<SettingItem> list = new ArrayList<SettingItem>();
		
		// A null or empty array throws; elements that fail are logged and skipped; if none of them
		// succeed, the method throws instead of returning an empty list.
		if ((jar != null)
			&& (jar.length() != 0))
		{
			for (int i = 0; i < jar.length(); i++)
			{
				try
				{
					JSONObject job = jar.getJSONObject(i);
					SettingItem settingItem = new SettingItem(job);
					list.add(settingItem);
				}
				catch (JSONException e)
				{
					Log.e(tag, "failed to create SettingItem object in JSONArray at index " + i + ".", e);
				}
			}
		}
		else
		{
			throw new JSONException("Attempted to create SettingItem array from null or empty jar!");
		}
		
		if (list.isEmpty())
			throw new JSONException("The SettingItem array that was created is empty!");
		
		return list;
	}
}
