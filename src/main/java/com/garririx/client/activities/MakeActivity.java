/*
 * Lists car makes through CursorSelectionActivity, filtered by the Model and Year extras when they
 * have content, and puts the chosen make into the SearchQuery.
 */
package com.garririx.client.activities;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.widget.EditText;

import com.garririx.client.R;
import com.garririx.client.data.SearchQuery;
import com.velosmobile.utils.Utils;

public class MakeActivity extends CursorSelectionActivity {


	public static final String EXTRA_MAKE = "Make";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Intent myIntent = getIntent();
		
		String model = myIntent.getStringExtra("Model");
		String year = myIntent.getStringExtra("Year");
		

		String selection = null;

		boolean hasModel = Utils.hasContent(model);
		boolean hasYear = Utils.hasContent(year);
		
		// Values are quoted by sqlEscapeString; for example, year "2001" with no model gives "year
		// = '2001'". The selection stays null when neither extra has content.
		if (hasModel && hasYear) {
			selection = "model = " + DatabaseUtils.sqlEscapeString(model) + " AND year = " + DatabaseUtils.sqlEscapeString(year);
		} else if (hasModel) {
			selection = "model = " + DatabaseUtils.sqlEscapeString(model);
		} else if (hasYear) {
			selection = "year = " + DatabaseUtils.sqlEscapeString(year);
		}

		// Passes the "make" column and the selection built above, after the extras are read.
		super.onCreate(savedInstanceState, "make", selection, true, false);
		
	}

	@Override
	protected void prepareEditBox(EditText edit) {
		edit.setHint(R.string.makes_hint);
	}

	@Override
	protected void prepareSearchQuery(SearchQuery searchQuery, String item) {

		// Stores the picked item as the query's make.
		searchQuery.setMake(item);
		
	}

}
