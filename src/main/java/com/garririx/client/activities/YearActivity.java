/*
 * Runs a year picker on top of CursorSelectionActivity. Optional "Make" and "Model" extras narrow
 * the query on the "year" column. The edit box accepts up to four digits. The chosen item is
 * written into a SearchQuery as the year.
 */
package com.garririx.client.activities;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.garririx.client.R;
import com.garririx.client.data.SearchQuery;
import com.velosmobile.utils.Utils;

public class YearActivity extends CursorSelectionActivity {

    public static final String EXTRA_YEAR = "Year";

    private static final int EDIT_BOX_MAX_LENGTH = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String selectedMake = intent.getStringExtra("Make");
        String selectedModel = intent.getStringExtra("Model");
        boolean hasSelectedMake = Utils.hasContent(selectedMake);
        boolean hasSelectedModel = Utils.hasContent(selectedModel);
        String selection = null;
        if(hasSelectedMake && hasSelectedModel) {
            // sqlEscapeString quotes each value as an SQL string literal. With neither extra,
            // selection stays null, which by the SQLite query convention applies no filter.
            selection = "make = " + DatabaseUtils.sqlEscapeString(selectedMake) + " AND model = " + DatabaseUtils.sqlEscapeString(selectedModel);
        } else if(hasSelectedMake) {
            // With only a make of Ford, for example, the selection becomes make = 'Ford' and no
            // model condition is added.
            selection = "make = " + DatabaseUtils.sqlEscapeString(selectedMake);
        } else if(hasSelectedModel) {
            selection = "model = " + DatabaseUtils.sqlEscapeString(selectedModel);
        }
        // The query column is "year", with the selection built above; null means every year is
        // offered.
        super.onCreate(savedInstanceState, "year", selection, false, true);
    }

    @Override
    protected void prepareEditBox(EditText edit) {
        edit.setHint(R.string.years_hint);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps the input at four characters; typing 20245 stops at 2024. TYPE_CLASS_NUMBER brings
        // up a numeric keyboard.
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(EDIT_BOX_MAX_LENGTH);
        InputFilter[] filters = new InputFilter[] {lengthFilter};
        edit.setFilters(filters);
    }

    @Override
    protected void prepareSearchQuery(SearchQuery searchQuery, String item) {
        // The selected item string is passed to setYear unchanged.
        searchQuery.setYear(item);
    }
}
