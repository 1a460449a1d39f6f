/*
 * Abstract base for screens that pick one distinct value of a column from the car database,
 * grouped into sections by first character. A subclass calls the five-argument onCreate, which
 * queries the Makes_Models_Years table, builds the parallel labels and items lists, wires the edit
 * box and attaches ItemsAdapter. A pick, by tap or by the Done key, goes through itemSelected. If
 * the SEARCH_SERVER extra is set, the pick seeds a SearchQuery that the subclass completes before
 * SearchDeepActivity opens; otherwise it returns to the caller as a data URI. The action bar
 * search view filters the list in place through the adapter's ItemsFilter.
 */
package com.garririx.client.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.garririx.client.R;
import com.garririx.client.data.CarDatabase;
import com.garririx.client.data.SearchQuery;
import com.velosmobile.utils.SectionableAdapter;
import com.velosmobile.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

public abstract class CursorSelectionActivity extends ActionBarActivity implements
		OnClickListener {

	private static final String TAG = "CursorSelectionActivity";
	
	/**
	 * Boolean intent extra; when true, a pick opens a search instead of returning a result.
	 */
	public static final String SEARCH_SERVER = "SEARCH_SERVER";
	
	/**
	 * labels.get(i) is the first character of every string in items.get(i). Both lists keep the
	 * same length, because filtering empties sections rather than removing them.
	 */
	private ArrayList<String> labels;
	private ArrayList<ArrayList<String>> items;

	/**
	 * Kept open for the activity's lifetime and closed in onDestroy.
	 */
	private SQLiteDatabase db;

	private ItemsAdapter adapter;

	private SearchView searchView;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Not the lifecycle override, since its signature differs; subclasses call it themselves. The
	 * query is DISTINCT on columnToSelect, uses selection as a raw WHERE clause with no arguments,
	 * and sorts by the same column, descending when asked.
	 */
	public void onCreate(Bundle savedInstanceState, String columnToSelect,
			String selection, boolean showHeaders, boolean descending) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.selections);

		try {
			db = CarDatabase.loadDatabase(this);
			Cursor cursor = db.query(
					true,
					"Makes_Models_Years",
					new String[] { columnToSelect },
					selection,
					null,
					null,
					null,
					columnToSelect + (descending ? " DESC" : ""),
					null);
			
			cursor.moveToFirst();
			
			String currentLabel = null;
			ArrayList<String> currentCars = null;
			labels = new ArrayList<String>();
			items = new ArrayList<ArrayList<String>>();

			// A new section opens whenever a row's first character differs from the previous
			// row's, so grouping relies on the ORDER BY keeping equal first characters together.
			// For example, Alpha, Apex, Bravo gives labels [A, B] and items [[Alpha, Apex],
			// [Bravo]].
			while (!cursor.isAfterLast()) {
				String car = cursor.getString(0);

				if (!car.substring(0, 1).equals(currentLabel)) {
					currentLabel = car.substring(0, 1);
					this.labels.add(currentLabel);
					currentCars = new ArrayList<String>();
					this.items.add(currentCars);
				}

				currentCars.add(car);
				cursor.moveToNext();
			}
			
			// Closed once the lists are built; from here on the adapter reads only the lists.
			cursor.close();

			final Button cancel = (Button) findViewById(R.id.selections_edit_cancel);
			final EditText edit = (EditText) findViewById(R.id.selections_edit);

			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(v);
					edit.setText(null);
					cancel.setVisibility(View.INVISIBLE);
				}
			});

			edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel.setVisibility(View.VISIBLE);
				}
			});

			edit.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean actionConsumed = false;

					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String query = edit.getText().toString().trim();

						if (query != null && !query.isEmpty()) {
							itemSelected(query);
							actionConsumed = true;
						}
					}

					return actionConsumed;
				}
			});

			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String query = s.toString();

					if (query != null && !query.isEmpty()) {
						cancel.setVisibility(View.VISIBLE);
					}
				}

			});

			// Hook for subclasses to adjust the edit box, called after the listeners above are
			// attached.
			prepareEditBox(edit);
			
			// Built only after the lists exist, because the adapter's filter copies items in its
			// constructor.
			adapter = new ItemsAdapter(showHeaders);
			ListView list = (ListView) findViewById(R.id.selections_list);
			list.setAdapter(adapter);
			
			if (items != null && !items.isEmpty())
			{
				list.setEmptyView(findViewById(R.id.selections_empty));
			}
			
		} catch (IOException ex) {
			// Failing to open the database shows a long toast and closes the screen; other
			// exceptions are not caught here.
			Log.e(TAG, "IOException when trying to open car database!", ex);
			Toast.makeText(this, R.string.error_loading_car_database,
					Toast.LENGTH_LONG).show();
			finish();
		} catch (SQLiteCantOpenDatabaseException ex) {
			Log.e(TAG, "SQLiteCantOpenDatabaseException when trying to open car database!", ex);
			Toast.makeText(this, R.string.error_loading_car_database,
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		
		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		searchView = (SearchView) searchMenuItem.getActionView();
		// Each text change re-runs the adapter's filter. Submitting only hides the keyboard, since
		// the list already follows every change.
		searchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				adapter.filter.filter(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				Utils.hideKeyboard(searchView);
				return true;
			}
		});
				
		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
		    @Override
		    public boolean onMenuItemActionCollapse(MenuItem item) {
		        // Clears the query text when the search view collapses.
		        searchView.setQuery(null, true);
		        return true;
		    }

		    @Override
		    public boolean onMenuItemActionExpand(MenuItem item) {
		        return true;
		    }
		});
		
		return true;
	}
	
	
	/* Overrides Base Class */
	protected boolean hideStatusBar() {
		return true;
	}
    
    
    /* Overrides Base Class */
	protected boolean showHomeArrowButton() {
		return true;
	}
	
	
	/* Overrides Base Class */
	protected boolean showNotificationBadgesOnHomeLogoButton() {
		return true;
	}

	@Override
	public void onClick(View v) {
		String item = ((TextView) v).getText().toString();
		itemSelected(item);
	}

	private void itemSelected(String item) {
		if (item != null && !item.isEmpty()) {
			Intent creatingIntent = getIntent();
			// The caller's intent decides the outcome. With SEARCH_SERVER true, this screen stays
			// open beneath SearchDeepActivity, which gets the query as the "SQ" extra. Otherwise
			// the item becomes the result's data and the screen finishes.
			if (creatingIntent != null
					&& creatingIntent.getBooleanExtra(SEARCH_SERVER, false)) {
				SearchQuery sq = new SearchQuery().setTitle(item);
				prepareSearchQuery(sq, item);
				Intent searchIntent = new Intent(this, SearchDeepActivity.class)
						.putExtra("SQ", sq);
				startActivity(searchIntent);
			} else {
				Intent result = new Intent();
				result.setData(Uri.parse(item));
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}
	
	protected void prepareEditBox(EditText edit) 
	{ 
		// Do nothing
	}
	

	/**
	 * Called only on the SEARCH_SERVER path, after the title is set and before the search activity
	 * starts.
	 */
	protected abstract void prepareSearchQuery(SearchQuery sq, String item);

	private class ItemsAdapter extends SectionableAdapter {

		private boolean showHeaders;
		/**
		 * Built once over the sections present at construction and restores from its own copy of
		 * them.
		 */
		private Filter filter;

		public ItemsAdapter(boolean showHeaders) {
			super(getLayoutInflater(), R.layout.selections_row,
					R.id.selectionRow_sectionHeader,
					R.id.selectionRow_itemHolder, 0);
			this.showHeaders = showHeaders;
			filter = new ItemsFilter(items);
		}

		@Override
		public Object getItem(int position) {
			// Walks the sections, subtracting the sizes of earlier ones. With sizes [2, 3],
			// position 3 skips the first section (3 is not below 2) and returns item 1 of the
			// second. Past the total it returns null.
			int count = 0;
			for (ArrayList<String> subList : items) {
				if (position < (count + subList.size())) {
					return subList.get(position - count);
				}

				count += subList.size();
			}

			return null;
		}

		@Override
		protected int getDataCount() {
			// Sums the section sizes, so empty sections left by the filter add nothing.
			int count = 0;

			for (ArrayList<String> subList : items) {
				count += subList.size();
			}

			return count;
		}

		@Override
		protected int getSectionsCount() {
			return labels == null ? 0 : labels.size();
		}

		@Override
		protected int getCountInSection(int index) {
			return items.get(index).size();
		}

		@Override
		protected int getTypeFor(int position) {
			// The section is given by the item's first letter
			String current = ((String) getItem(position)).substring(0, 1);
			// Labels are never filtered, so these indexes still hold after a filter; -1 comes back
			// when no label matches.
			return labels.indexOf(current);
		}

		@Override
		protected String getHeaderForSection(int section) {
			// Returns a null header when headers are off; customizeRow then also hides the header
			// view.
			return showHeaders ? labels.get(section) : null;
		}

		@Override
		protected void bindView(View cell, int position) {
			cell.setOnClickListener(CursorSelectionActivity.this);
			String item = (String) getItem(position);
			((TextView) cell).setText(item);
		}

		@Override
		protected void customizeRow(int row, View rowView) {
			if (!showHeaders) {
				rowView.findViewById(R.id.selectionRow_header).setVisibility(
						View.GONE);
			}
		}

		@Override
		public int getCount() {
			// Reports the flat item count as the adapter's count.
			return getDataCount();
		}
		
		
		private final class ItemsFilter extends Filter
		{
			/**
			 * A new outer list over the same section lists. Clearing items in publishResults
			 * therefore leaves it whole for restoring, and filtering never modifies those inner
			 * lists.
			 */
			private ArrayList<ArrayList<String>> itemsCopy;
			// The sections the previous query left; read and written on the filter thread only
			private ArrayList<ArrayList<String>> previousItems;
			/**
			 * Trimmed, lower-cased last query, or null after an empty one.
			 */
			private String previousQuery;
			
			private ItemsFilter(ArrayList<ArrayList<String>> items)
			{
				itemsCopy = new ArrayList<ArrayList<String>>(items);
				previousItems = itemsCopy;
			}
	
			@Override
			protected FilterResults performFiltering(CharSequence constraint) 
			{
				// Runs on the Filter's worker thread; publishResults later applies the result on
				// the UI thread.
				FilterResults filterResults = new FilterResults();
				
				// The length test comes before trimming, so a whitespace-only constraint becomes
				// an empty query that every item contains.
				if (constraint != null && constraint.length() >= 1)
				{
					ArrayList<ArrayList<String>> filteredItems = new ArrayList<ArrayList<String>>();

					// compare lower case strings
					String query = constraint.toString().trim().toLowerCase();
					// A query that does not extend the last one restores the full list first;
					// otherwise filtering narrows the sections the last one left.
					if (previousQuery != null && !query.startsWith(previousQuery))
					{
						previousItems = itemsCopy;
					}
					
					// Set previous query now
					previousQuery = query;
					// For example, after "al", typing "alp" searches only what "al" kept, while
					// "b" starts again from itemsCopy.
					for (ArrayList<String> subList : previousItems)
					{
						ArrayList<String> filteredSubList = new ArrayList<String>();
						
						for (String item : subList)
						{
							// Compare lower case strings
							String contentText = item.toLowerCase();
							// Matches the query anywhere in the lower-cased item, not only as a
							// prefix.
							if (contentText.contains(query))
							{
								filteredSubList.add(item);
							}
						}
						
						// Empty sections are kept, so section indexes keep matching labels
						filteredItems.add(filteredSubList);
					}
					
					// Kept so the next, longer query narrows from here. The count set below is the
					// number of sections, not of matching items.
					previousItems = filteredItems;
					// Set results
					filterResults.count = filteredItems.size();
					filterResults.values = filteredItems;
				}
				else
				{
					// Restore all items
					previousItems = itemsCopy;
					
					filterResults.count = itemsCopy.size();
					filterResults.values = itemsCopy;
					
					// Set previous query to null
					previousQuery = null;
				}
				
				return filterResults;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) 
			{
				// Refills the same items list that the adapter reads, so getItem and the counts
				// see the new sections after notifyDataSetChanged.
				items.clear();
				ArrayList<ArrayList<String>> values = (ArrayList<ArrayList<String>>) results.values;
				items.addAll(values);
				notifyDataSetChanged();
			}	
		}
	} // End class ItemsAdapter

}
