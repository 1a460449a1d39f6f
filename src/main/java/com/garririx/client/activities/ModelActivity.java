/*
 * Lists car models through CursorSelectionActivity, filtered by the Make and Year extras when they
 * have content, and puts the chosen model into the SearchQuery.
 */
package com.garririx.client.activities;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.widget.EditText;

import com.garririx.client.R;
import com.garririx.client.data.SearchQuery;
import com.velosmobile.utils.Utils;

public class ModelActivity extends CursorSelectionActivity {
	
	public static final String EXTRA_MODEL = "Model";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Intent myIntent = getIntent();
		
		String make = myIntent.getStringExtra("Make");
		String year = myIntent.getStringExtra("Year");

		String selection;
		
		boolean hasMake = Utils.hasContent(make);
		boolean hasYear = Utils.hasContent(year);
		
		// Values are quoted by sqlEscapeString; for example, make "Ford" with year "2001" gives
		// "make = 'Ford' AND year = '2001'". The selection is null when neither extra has content.
		if (hasMake && hasYear) {
			selection = "make = " + DatabaseUtils.sqlEscapeString(make) + " AND year = " + DatabaseUtils.sqlEscapeString(year);
		} else if (hasMake) {
			selection = "make = " + DatabaseUtils.sqlEscapeString(make);
		} else if (hasYear) {
			selection = "year = " + DatabaseUtils.sqlEscapeString(year);
		} else {
			selection = null;
		}
		
		// Passes the "model" column and the selection built above.
		super.onCreate(savedInstanceState, "model", selection, true, false);
	}
	
	@Override
	protected void prepareEditBox(EditText edit) {
		edit.setHint(R.string.models_hint);
	}

	@Override
	protected void prepareSearchQuery(SearchQuery searchQuery, String item) {

		// Stores the picked item as the query's model.
		searchQuery.setModel(item);
	}

}
