/*
 * Offers a fixed list of colour names in alphabetical sections and returns the one the user picks.
 * Tapping a row and pressing Done in the edit box both end in optionSelected. It puts the text
 * into the result Intent's data URI with RESULT_OK and finishes. The typed path accepts any
 * non-blank text, not only the listed colours. OptionsAdapter reads three parallel arrays: labels
 * for section headers, options for per-section counts and optionsFlat for items by flat position.
 */
package com.garririx.client.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.garririx.client.R;
import com.velosmobile.utils.SectionableAdapter;
import com.velosmobile.utils.Utils;

public class ColorActivity extends BaseFragActivity implements OnClickListener {

	/**
	 * Section header letters; index i must name the section whose entries sit in options[i].
	 */
	private String[] labels = {"B", "G", "O", "P", "R", "S", "T", "W", "Y"};
	private String[][] options = {
		{"Beige", "Black", "Blue", "Brown", "Burgundy"},
		{"Gold", "Gray", "Green"},
		{"Orange"},
		{"Pink", "Purple"},
		{"Red"},
		{"Silver"},
		{"Tangerine"},
		{"White"},
		{"Yellow"}
		
	};
	/**
	 * Must hold the entries of options joined in the same order (5+3+1+2+1+1+1+1+1 = 16 items).
	 * The adapter looks items up here by flat position but sizes its sections from options.
	 */
	private String[] optionsFlat = {"Beige", "Black", "Blue", "Brown", "Burgundy", "Gold", 
									"Gray", "Green", "Orange", "Pink", "Purple", "Red", 
									"Silver", "Tangerine", "White", "Yellow"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.selections);
		ListView list = (ListView) findViewById(R.id.selections_list);
		
		OptionsAdapter adapter = new OptionsAdapter();
		list.setAdapter(adapter);
		
		

		final Button cancel = (Button) findViewById(R.id.selections_edit_cancel);
		final EditText edit = (EditText) findViewById(R.id.selections_edit);
		
		edit.setHint(R.string.colors_hint);
		
		// Cancel clears the box and hides itself; the listeners below only ever show the button,
		// so this is the one place it is hidden.
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(v);
				edit.setText(null);
				cancel.setVisibility(View.INVISIBLE);
			}
		});
		
		edit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				cancel.setVisibility(View.VISIBLE);
			}
		});
		
		edit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean actionConsumed = false;

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Trimmed first, so whitespace-only input is not consumed and returns false to
					// the keyboard.
					String query = edit.getText().toString().trim();
					
					if (query != null && !query.isEmpty()) {
						optionSelected(query);
						actionConsumed = true;
					}
				}

				return actionConsumed;
			}
		});

		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString();
				if (query != null && !query.isEmpty()) {
					cancel.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
			
		});
	}
	

	@Override
	public void onClick(View v) 
	{
		// Cells bound in OptionsAdapter.bindView register this activity as their listener, so the
		// clicked view is a cell whose text is a colour name.
		String color = ((TextView)v).getText().toString();
		optionSelected(color);
	}
	

	private void optionSelected(String color)
	{
		// Empty text is ignored. Otherwise the name travels as the result's data, e.g.
		// Uri.parse("Red"), and the activity closes.
		if (color != null && color.length() > 0)
		{
			Intent result = new Intent();
			result.setData(Uri.parse(color));
			setResult(RESULT_OK, result);
			this.finish();
		}
	}

	/* Overrides Base Class */	
	protected boolean showHomeArrowButton() {
		return true;
	}

	
	/* Overrides Base Class */
	protected boolean hideStatusBar() {
		return true;
	}

	
	private class OptionsAdapter extends SectionableAdapter
	{

		public OptionsAdapter() 
		{
			super(getLayoutInflater(), 
					R.layout.selections_row, 
					R.id.selectionRow_sectionHeader, 
					R.id.selectionRow_itemHolder, 
					0);
		}


		@Override
		public Object getItem(int position) {
			return optionsFlat[position];
		}


		@Override
		protected int getDataCount() {
			return optionsFlat.length;
		}


		@Override
		protected int getSectionsCount() {
			return labels == null ? 0 : labels.length;
		}


		@Override
		protected int getCountInSection(int index) {
			return options[index].length;
		}


		@Override
		protected int getTypeFor(int position) {
			// Maps an item to its section by first letter: "Gray" gives "G", which is labels[1].
			// It returns -1 only when no label matches.
			String current = optionsFlat[position].substring(0, 1);
			
			for (int i = 0; i < labels.length; i++)
			{
				if (labels[i].equals(current)) {
					return i;
				}
			}
			
			return -1;
		}


		@Override
		protected String getHeaderForSection(int section) {
			return labels[section];
		}


		@Override
		protected void bindView(View cell, int position) 
		{
			// Clicks go to the activity's onClick, which reads back the text set on the next line.
			cell.setOnClickListener(ColorActivity.this);
			((TextView)cell).setText(optionsFlat[position]);
		}


		@Override
		protected void customizeRow(int row, View rowView) {
			// Do nothing
		}

	} // End class OptionsAdapter
	
}
