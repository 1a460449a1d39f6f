/*
 * Reads the display settings of a search result page from JSON: whether to show the search box,
 * whether results are laid out as a grid or a list, and an optional title.
 */
package com.garririx.client.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultData extends JsonDataObject
{
	private static final String tag = "SearchResultData";
	
	public static final String LIST = "list";
	public static final String GRID = "grid";

	private boolean showSearchBox;
	private String layout;
	private String title;
	
	public SearchResultData(JSONObject job) throws JSONException
	{
		// show_search_box defaults to true when absent; layout is required and throws a
		// JSONException when missing, while a missing title reads as "".
		this.showSearchBox = job.optBoolean("show_search_box", true);
		
		this.layout = job.getString("layout");
		this.title = job.optString("title");
	}
	
	public String getLayout()
	{
		return this.layout;
	}
	
	public boolean getShowSearchContainer()
	{
		return this.showSearchBox;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public boolean hasTitle()
	{
		if ((this.title != null)
			&& (!this.title.isEmpty()))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The match ignores case; a layout that is neither "grid" nor "list" makes both layout tests
	 * false.
	 */
	public boolean isGridLayout()
	{
		if ((this.layout != null)
			&& (this.layout.equalsIgnoreCase(GRID)))
		{
			return true;
		}
		return false;
	}
	
	public boolean isListLayout()
	{
		if ((this.layout != null)
			&& (this.layout.equalsIgnoreCase(LIST)))
		{
			return true;
		}
		return false;
	}
}
