/*
 * Holds the settings of a search (mode, kind of object listed, output style, make, model, year and
 * title filters, and free-text terms) and converts between them and a search URL. The URL
 * constructor reads the path segments and the query parameters into fields. The setters return
 * this so calls can be chained, and makeURL fills in defaults for empty path settings and builds
 * the request URL. Paging uses the inherited page and per-page state, which addQuery resets, so
 * the page has to be set after the terms are added.
 */
package com.garririx.client.data;

import java.util.ArrayList;

public final class SearchQuery extends URLQuery
{
	private static final long serialVersionUID = 8841072760944952241L;
	
	private static final String TAG = "SearchQuery";
	/**
	 * The prefixes are searched for inside the matching base to find where the three path segments
	 * start.
	 */
	private static final String CF_PREFIX = "/search/";
	private static final String CF_BASE = "cf://search/";
	private static final String URL_PREFIX = "/search/link/";
	private static final String URL_BASE = Networking.URL_BASE + URL_PREFIX;
	
	public static final String SEARCH_MODE_NEW = "new";
	public static final String SEARCH_MODE_POPULAR = "popular";
	public static final String SEARCH_MODE_ALL = "all";
	public static final String SEARCH_MODE_DEFAULT = SEARCH_MODE_NEW;
	
	public static final String OBJECT_LIST_CAR_PHOTO = "CarPhoto";
	public static final String OBJECT_LIST_CAR = "Car";
	public static final String OBJECT_LIST_ACCOUNT = "Account";
	public static final String OBJECT_LIST_DEFAULT = OBJECT_LIST_CAR_PHOTO;
	
	public static final String OUTPUT_STYLE_GRID = "grid";
	public static final String OUTPUT_STYLE_LIST = "list";
	public static final String OUTPUT_STYLE_DEFAULT = OUTPUT_STYLE_GRID;
	
	private static final String URL_START_EMPTY = "_startempty";
	private static final String URL_TITLE = "_title";
	private static final String URL_QUERY = "q";
	private static final String URL_USERNAME_QUERY = "username";
	private static final String URL_YEAR = "year";
	private static final String URL_MAKE = "make";
	private static final String URL_MODEL = "model";
    
    private ArrayList<String> queries;
    private boolean startEmpty;
    private String make;
    private String model;
    private String objectList;
    private String outputStyle;
    private String searchMode;
    private String title;
    private boolean fullTitle;
    private String year;
   	
    public SearchQuery()
    {
    	super();
    }
	
	public SearchQuery(String url)
	{
		super(url);
		
		// Path segments are read only from URLs that start with one of the two bases; the query
		// parameters below are read from any URL.
		if ((url.startsWith(CF_BASE)
			|| (url.startsWith(URL_BASE))))
		{
			int start;
			if (url.startsWith(CF_BASE))
			{
				start = url.indexOf(CF_PREFIX);
				if (start != -1)
				{
					start += CF_PREFIX.length();
				}
			}
			else
			{
				start = url.indexOf(URL_PREFIX);
				if (start != -1)
				{
					start += URL_PREFIX.length();
				}
			}

			if (start != -1)
			{
				int end = url.indexOf("/", start);
				this.searchMode = url.substring(start, end);
				start = end + 1;
				end = url.indexOf("/", start);
				this.objectList = url.substring(start, end);
				start = end + 1;
				end = url.indexOf("/", start);
				this.outputStyle = url.substring(start, end);
			}
		}
		
		// The page read above is kept, since addQuery resets it for every term.
		int page = this.getPage();
		this.grabQueriesFromURL(url);
		this.setPage(page);
		// Only the exact text "_startempty=1" sets the flag; any other value leaves it false.
		if (url.contains(URL_START_EMPTY + "=1"))
		{
			this.startEmpty = true;
		}

		this.make = grabStringFromURL(url, URL_MAKE + "=");
		this.model = grabStringFromURL(url, URL_MODEL + "=");
		this.title = grabStringFromURL(url, URL_TITLE + "=");
		this.year = grabStringFromURL(url, URL_YEAR + "=");
	}
	
	public String getMake()
	{
		return this.make;
	}
	
	public String getModel()
	{
		return this.model;
	}
	
	public String getObjectList()
	{
		return this.objectList;
	}
	
	public String getOutputStyle()
	{
		return this.outputStyle;
	}
	
	public String getSearchMode()
	{
		return this.searchMode;
	}
    
 	public boolean getStartEmpty()
 	{
 		return this.startEmpty;
 	}
 	
 	public String getTitle()
 	{
 		return this.title;
 	}
 	
 	public String getYear()
 	{
 		return this.year;
 	}
    
    /**
     * fullTitle is only a flag: makeURL sends the title the same way either way, and hasFullTitle
     * reports the flag.
     */
    public SearchQuery setFullTitle(String title)
    {
    	this.fullTitle = true;
    	return this.setTitle(title);
    }
    
    public SearchQuery setMake(String make)
    {
    	this.make = make;
    	return this;
    }
    
    public SearchQuery setModel(String model)
    {
    	this.model = model;
    	return this;
    }
    
    public SearchQuery setObjectList(String objectList)
    {
    	this.objectList = objectList;
    	return this;
    }
    
    public SearchQuery setObjectListToAccount()
    {
    	this.objectList = OBJECT_LIST_ACCOUNT;
    	return this;
    }
    
    public SearchQuery setObjectListToCar()
    {
    	this.objectList = OBJECT_LIST_CAR;
    	return this;
    }
    
    public SearchQuery setObjectListToCarPhoto()
    {
    	this.objectList = OBJECT_LIST_CAR_PHOTO;
    	return this;
    }
    
    public SearchQuery setOutputStyle(String outputStyle)
    {
    	this.outputStyle = outputStyle;
    	return this;
    }
    
    public SearchQuery setOutputStyleToGrid()
    {
    	this.outputStyle = OUTPUT_STYLE_GRID;
    	return this;
    }
    
    public SearchQuery setOutputStyleToList()
    {
    	this.outputStyle = OUTPUT_STYLE_LIST;
    	return this;
    }
    
    public SearchQuery setSearchMode(String searchMode)
    {
    	this.searchMode = searchMode;
    	return this;
    }
    
    public SearchQuery setSearchModeToAll()
    {
    	this.searchMode = SEARCH_MODE_ALL;
    	return this;
    }
    
    public SearchQuery setSearchModeToNew()
    {
    	this.searchMode = SEARCH_MODE_NEW;
    	return this;
    }
    
    public SearchQuery setSearchModeToPopular()
    {
    	this.searchMode = SEARCH_MODE_POPULAR;
    	return this;
    }
    
    public SearchQuery setStartEmpty(boolean startEmpty)
    {
    	this.startEmpty = startEmpty;
		return this;
    }
    
    public SearchQuery setTitle(String title)
    {
    	this.title = title;
    	return this;
    }
    
    public SearchQuery setYear(String year)
    {
    	this.year = year;
    	return this;
    }
    
    /**
     * The term is trimmed, null or blank terms are dropped and duplicates are kept; the page is
     * reset in every case, even when nothing is added.
     */
    public SearchQuery addQuery(String query)
    {
    	if ((query != null)
    		&& (!query.isEmpty()))
    	{
    		String s = query.trim();
	    	if (!s.isEmpty())
	    	{
		        if (this.queries == null)
		        {
		            this.queries = new ArrayList<String>();
		        }
		        this.queries.add(s);
	    	}
    	}
    	resetPage();
        return this;
    }
    
    public SearchQuery clearQueries()
    {
    	this.queries = null;
    	return this;
    }
    
    public SearchQuery copy()
    {
    	// The chain ends with the inherited setPerPage, so its result is cast back to SearchQuery.
    	SearchQuery copy = (SearchQuery) new SearchQuery()
    		.setMake(this.make)
    		.setModel(this.model)
    		.setObjectList(this.objectList)
    		.setOutputStyle(this.outputStyle)
    		.setSearchMode(this.searchMode)
    		.setStartEmpty(this.startEmpty)
    		.setTitle(this.title)
    		.setYear(this.year)
    		.setPerPage(this.getPerPage());
    	
    	if ((this.queries != null) && (!this.queries.isEmpty()))
    	{
    		for (String query : this.queries)
    		{
    			copy.addQuery(query);
    		}
    	}
    	
    	// Set after the terms, because addQuery resets the page.
    	copy.setPage(this.getPage());
    	// Assigned directly because setTitle, unlike setFullTitle, leaves the flag alone.
    	copy.fullTitle = this.fullTitle;
    	return copy;
    }
    
    public void grabQueriesFromURL(String url)
    {
    	if ((url != null)
    		&& (!url.isEmpty())
    		&& (url.contains(URL_QUERY + "=")))
		{
    		// Only the first "q=" is read, up to the next "&" or the end of the URL. For
    		// "...?q=red%20%20car&page=2" this gives "red%20%20car", which the split turns into
    		// "red" and "car" because runs of "%20" or whitespace count as one separator. A
    		// leading separator yields an empty first piece, which addQuery discards.
    		int start = url.indexOf(URL_QUERY + "=");
    		int end = url.indexOf("&", start);
    		if (end == -1)
    			end = url.length();
    		
    		String justQueries = url.substring(start + (URL_QUERY + "=").length(), end);
    		String[] queries = justQueries.split("((%20)|(\\s))+");
    		
    		if ((queries != null) && (queries.length >= 1))
    		{
    			for (String query : queries)
    			{
    				this.addQuery(query);
    			}
    		}
		}
    }
    
    public boolean hasFullTitle()
    {
    	if ((this.hasTitle())
    		&& (this.fullTitle))
    	{
    		return true;
    	}
    	return false;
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
    
    @Override
    public String makeURL()
    {
    	StringBuilder url = new StringBuilder(URL_BASE);
    	
    	// Empty path settings are replaced by their defaults in the fields themselves, so after
    	// makeURL the getters return "new", "CarPhoto" and "grid" instead of null.
    	if ((this.searchMode == null) || (this.searchMode.isEmpty()))
    	{
    		this.searchMode = SEARCH_MODE_DEFAULT;
    	}
    	url.append(this.searchMode).append("/");
    	
    	if ((this.objectList == null) || (this.objectList.isEmpty()))
    	{
    		this.objectList = OBJECT_LIST_DEFAULT;
    	}
    	url.append(this.objectList).append("/");
    	
    	if ((this.outputStyle == null) || (this.outputStyle.isEmpty()))
    	{
    		this.outputStyle = OUTPUT_STYLE_DEFAULT;
    	}
    	url.append(this.outputStyle).append("/view?");
    	
    	url.append(this.makePageString(false));
    	url.append(this.makePerPageString(true));
    	
    	if ((this.make != null) && (!this.make.isEmpty()))
    	{
    		url.append("&").append(URL_MAKE).append("=").append(encodeValue(this.make));
    	}
    	
    	if ((this.model != null) && (!this.model.isEmpty()))
    	{
    		url.append("&").append(URL_MODEL).append("=").append(encodeValue(this.model));
    	}
    	
    	if ((this.title != null) && (!this.title.isEmpty()))
    	{
    		url.append("&").append(URL_TITLE).append("=").append(encodeValue(this.title));
    	}
    	
    	if (this.startEmpty)
    	{
    		url.append("&").append(URL_START_EMPTY).append("=").append(1);
    	}
    	
    	if ((this.year != null) && (!this.year.isEmpty()))
    	{
    		// Unlike the other values, year is appended without encodeValue.
    		url.append("&").append(URL_YEAR).append("=").append(this.year);
    	}
    	
    	if ((this.queries != null) && (!this.queries.isEmpty()))
    	{
    		url.append("&");
    		// Terms go under "username" when the object list contains "Account" and under "q"
    		// otherwise. They are joined with single spaces before being encoded, so ["red",
    		// "car"] becomes "red car" and, after the space replacement below, "red%20car".
    		if (this.objectList.contains(OBJECT_LIST_ACCOUNT))
    			url.append(URL_USERNAME_QUERY);
    		else
    			url.append(URL_QUERY);
    		url.append("=");
    		String queryString;
    		StringBuilder queriesBuilder = new StringBuilder();
    		for (String query : this.queries)
    		{
    			queriesBuilder.append(query).append(" ");
    		}
    		queryString = queriesBuilder.toString();
    		queryString = queryString.trim();
    		url.append(encodeValue(queryString));
    	}
    	
    	// This test ignores case while the one above matches case exactly, so an object list of
    	// "account" gets _comments=0 but its terms go under "q".
    	if (this.objectList.equalsIgnoreCase(OBJECT_LIST_ACCOUNT))
    	{
    		url.append("&_comments=0");
    	}
    	
    	String urlString = url.toString();
    	
    	// Besides "&", "=" and "+" in the values above, only "@", "#" and space are altered. Every
    	// other character passes through unencoded.
    	urlString = urlString.trim()
    		// URL Encode special characters
    		.replace("@", "%40")
    		// Remove pound symbols
    		.replace("#", "")
    		// URL Encode space
    		.replace(" ", "%20");
    	
        if (this.objectList.contains(OBJECT_LIST_ACCOUNT))
        {
        	// Only the all/Account/list combination is rewritten: with mode "all" and style
        	// "list", ".../search/link/all/Account/list/view?..." becomes ".../users/search?...",
        	// while other modes or styles keep the search path.
        	urlString = urlString.replace("search/link/all/Account/list/view", "users/search");
        }
    	
    	return urlString;
    }
    
    /**
     * Percent-encodes the characters that would end or split a parameter value.
     */
    private static String encodeValue(String value)
    {
    	// "a&b=c+d" becomes "a%26b%3Dc%2Bd".
    	return value.replace("&", "%26").replace("=", "%3D").replace("+", "%2B");
    }
    
    @Override
    public String toString()
    {
    	StringBuilder string = new StringBuilder();
    	
    	string.append("queries: ");
    	if ((this.queries != null) && (!this.queries.isEmpty()))
    	{
    		for (String query : this.queries)
    		{
    			string.append("\"").append(query).append("\" ");
    		}
    		string.append("\n");
    	}
    	else
    	{
    		string.append("none\n");
    	}
    	
    	// Produces debug text only; fields that are null print as "null".
    	string.append("startempty: \"").append(this.startEmpty ? "1" : "0").append("\"\n");
    	string.append("page: \"").append(this.getPage()).append("\"\n");
    	string.append("perPage: \"").append(this.getPerPage()).append("\"\n");
    	string.append("make: \"").append(this.make).append("\"\n");
    	string.append("model: \"").append(this.model).append("\"\n");
    	string.append("objectList: \"").append(this.objectList).append("\"\n");
    	string.append("outputStyle: \"").append(this.outputStyle).append("\"\n");
    	string.append("searchMode: \"").append(this.searchMode).append("\"\n");
    	string.append("title: \"").append(this.title).append("\"\n");
    	string.append("year: \"").append(this.year).append("\"");
    	
    	return string.toString();
    }
}
