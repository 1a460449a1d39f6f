/*
 * Builds a search menu tree from a flat JSON array. Each element becomes an item with a required
 * label, and each item that names a parent label is moved under the item that carries that label.
 * getSearchMenuItemArray parses the array, then organizeList nests the children, leaving only the
 * root items in the returned list. The remaining methods are tests on an item's action, label and
 * link.
 */
package com.garririx.client.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMenuItem extends JsonDataObject implements Serializable
{
	private static final String tag = "SearchMenuItem";

	private String action;
	private String childPageTitle;
	private String label;
	private String labelIconURL;
	private String link;
	private String parent;
	private ArrayList<SearchMenuItem> children;

	private SearchMenuItem(JSONObject job) throws JSONException
	{
		// Every field except label uses optString, so a missing key reads as "" rather than null;
		// an empty parent marks a top-level item.
		this.action = job.optString("action");
		this.childPageTitle = job.optString("child_page_title");
		this.label = job.getString("label");
		this.labelIconURL = job.optString("label_icon_url");
		this.link = job.optString("link");
		this.parent = job.optString("parent");
		
		// getString already throws for a missing label; this also rejects an empty one, since
		// labels are what children are matched against.
		if ((this.label == null)
			|| (this.label.isEmpty()))
		{
			throw new JSONException("SearchMenuItem has no label!");
		}
	}

	private void addChild(SearchMenuItem child)
	{
		// Children stay null until the first one is added, so getChildren returns null for a leaf;
		// check hasChildren first.
		if (this.children == null)
			this.children = new ArrayList<SearchMenuItem>();
		
		this.children.add(child);
	}

	public String getAction()
	{
		return this.action;
	}
	
	public String getChildPageTitle()
	{
		return this.childPageTitle;
	}
	
	public ArrayList<SearchMenuItem> getChildren()
	{
		return this.children;
	}

	public String getLabel()
	{
		return this.label;
	}
	
	public String getLabelIconURL()
	{
		return this.labelIconURL;
	}

	public String getLink()
	{
		return this.link;
	}

	public String getParent()
	{
		return this.parent;
	}
	
	public boolean hasAction()
	{
		if ((this.action != null)
			&& (!this.action.isEmpty()))
		{
			return true;
		}
		return false;
	}

	public boolean hasChildren()
	{
		if ((this.children != null)
			&& (!this.children.isEmpty()))
		{
			return true;
		}
		return false;
	}

	public boolean hasLabel()
	{
		if ((this.label != null)
			&& (!this.label.isEmpty()))
		{
			return true;
		}
		return false;
	}
	
	public boolean hasLink()
	{
		if ((this.link != null)
			&& (!this.link.isEmpty()))
		{
			return true;
		}
		return false;
	}
	
	public boolean hasParent()
	{
		if ((this.parent != null)
			&& (!this.parent.isEmpty()))
		{
			return true;
		}
		return false;
	}
	
	public boolean isActionLink()
	{
		if ((this.hasAction())
			&& (this.action.equalsIgnoreCase("link")))
		{
			return true;
		}
		return false;
	}
	
	public boolean isActionSQLite()
	{
		if ((this.hasAction())
			&& (this.action.equalsIgnoreCase("sqlite")))
		{
			return true;
		}
		return false;
	}

	public boolean isLabelMake()
	{
		if ((this.hasLabel())
			&& (this.label.equalsIgnoreCase("make")))
		{
			return true;
		}
		return false;
	}
	
	public boolean isLabelModel()
	{
		if ((this.hasLabel())
			&& (this.label.equalsIgnoreCase("model")))
		{
			return true;
		}
		return false;
	}
	
	public boolean isLabelYear()
	{
		if ((this.hasLabel())
			&& (this.label.equalsIgnoreCase("year")))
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
	
	/**
	 * Unlike the other label tests, this one matches case exactly.
	 */
	public boolean isUserSearch()
	{
		if ((this.label != null)
			&& (this.label.equals("User Search")))
		{
			return true;
		}
		return false;
	}
	
	public static ArrayList<SearchMenuItem> getSearchMenuItemArray(JSONArray jar) throws JSONException
	{	
		ArrayList<SearchMenuItem> list = new ArrayList<SearchMenuItem>();
		
		// Unlike SearchListItem's factory, a null or empty array is an error here, and so is an
		// array in which every element fails to parse.
		if ((jar != null)
			&& (jar.length() != 0))
		{
			for (int i = 0; i < jar.length(); i++)
			{
				try
				{
					JSONObject job = jar.getJSONObject(i);
					SearchMenuItem menuItem = new SearchMenuItem(job);
					list.add(menuItem);
				}
				catch (JSONException e)
				{
					Log.e(tag, "failed to create SearchMenuItem object in JSONArray at index " + i + ".", e);
				}
			}
		}
		else
		{
			throw new JSONException("Attempted to create SearchMenuItem array from null or empty jar!");
		}
		
		if (list.isEmpty())
		{
			throw new JSONException("The SearchMenuItem array that was created is empty!");
		}
		else
		{
			organizeList(list);
		}
		return list;
	}
	
	private static void organizeList(ArrayList<SearchMenuItem> list)
	{
		// i moves forward only when the item stays at the top, because after a removal the next
		// item slides into slot i. For [A, B (parent A), C (parent B)]: A has no parent and stays;
		// B is added to A and removed; C does not match A but is found among A's children, is
		// added to B and removed, which leaves [A].
		for (int i = 0; i < list.size(); )
		{
			SearchMenuItem child = list.get(i);
			if (organizeList(list, child))
			{
				list.remove(i);
			}
			else
			{
				i++;
			}
		}
	}
	
	/**
	 * Depth-first search: it tests the first item's label, then that item's subtree, then recurses
	 * on the rest of the list through subList. The first match in that order wins, and the depth
	 * of recursion grows with the length of the list. Returns whether the child was attached.
	 */
	private static boolean organizeList(List<SearchMenuItem> list, SearchMenuItem child)
	{
		boolean parentFound = false;
		if ((list != null) && (!list.isEmpty()))
		{
			SearchMenuItem parent = list.get(0);
			// The whole top-level list is searched, so a child that comes before its parent in the
			// array is still placed: in [C (parent B), A, B (parent A)], C goes under B, then B
			// goes under A.
			if (parent.getLabel().equals(child.getParent()))
			{
				parent.addChild(child);
				parentFound = true;
			}
			else if (parent.hasChildren())
			{
				parentFound = organizeList(parent.getChildren(), child);
			}
			
			if (!parentFound)
			{
				parentFound = organizeList(list.subList(1, list.size()), child);
			}
		}
		return parentFound;
	}
}
