/*
 * Opens a zip archive of photo filters, reads its Filters.json entry into a JSON object, and
 * builds one PhotoFilter for each element of that object's "filters" array. The opened archive is
 * kept in a field and is handed to each PhotoFilter along with the Resources, so every filter is
 * built against the same open zip. Callers read the parsed filters, the archive and the archive's
 * version number through the getters.
 */
package com.garririx.client.data;

import android.content.res.Resources;
import android.util.Log;

import com.velosmobile.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFilters
{
	private static final String TAG = "PhotoFilters";
	private static final String FILTERS_JSON_FILE_NAME = "Filters.json";
	
	private static final class JSON_KEYS
	{
		private static final String VERSION = "version";
		private static final String FILTERS = "filters";
	}
	
	private List<PhotoFilter> filters;
	private ZipFile filtersZip;
	private int version;
	
	public PhotoFilters(File filtersFile, Resources res) throws IOException, JSONException, NullPointerException
	{
    	this.filtersZip = new ZipFile(filtersFile);
    	ZipEntry filtersJSONFile = this.filtersZip.getEntry(FILTERS_JSON_FILE_NAME);
    	String filtersJSONString = Utils.readInputStreamToString(this.filtersZip.getInputStream(filtersJSONFile));
    	JSONObject filtersJSON = new JSONObject(filtersJSONString);
    	this.filters = new LinkedList<PhotoFilter>();
    	// "version" and "filters" are required: a missing key makes getInt or getJSONArray throw a
    	// JSONException, which leaves the constructor.
    	this.version = filtersJSON.getInt(JSON_KEYS.VERSION);
		JSONArray filtersArray = filtersJSON.getJSONArray(JSON_KEYS.FILTERS);
		for (int i = 0; i < filtersArray.length(); i++)
		{
			// A malformed element is logged and skipped, so the list can end up shorter than the
			// array, or empty.
			try
			{
				JSONObject filterJSON = filtersArray.getJSONObject(i);
				PhotoFilter filter = new PhotoFilter(filterJSON, this.filtersZip, res);
				this.filters.add(filter);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "JSONException when trying to read the JSONArray of filters!", e);
			}
		}
	}
	
	public List<PhotoFilter> getFilters()
	{
		return filters;
	}
	
	public ZipFile getFiltersZip()
	{
		return filtersZip;
	}
	
	public int getVersion()
	{
		return version;
	}
	
	/**
	 * False when the array was empty or when every element failed to parse.
	 */
	public boolean hasFilters()
	{
		if ((filters != null)
			&& (filters.size() >= 1))
		{
			return true;
		}
		return false;
	}
}
