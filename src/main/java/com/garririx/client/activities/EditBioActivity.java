/*
 * Hosts the bio editor fragment under a custom action bar. Its Cancel button acts as Back, and its
 * Update button calls the fragment's update().
 */
package com.garririx.client.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.garririx.client.R;
import com.garririx.client.fragments.EditBioFragment;

public class EditBioActivity extends BaseFragActivity {

	private EditBioFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reuses an EditBioFragment already on screen, such as one kept after recreation, instead
		// of adding a second one; only a new fragment receives the intent extras.
		Fragment currentFragment = grabFragment();
		
		if (currentFragment instanceof EditBioFragment) {
			fragment = (EditBioFragment) currentFragment;
		} else {		
			fragment = new EditBioFragment();
			fragment.setArguments(getIntent().getExtras());
			showFragment(fragment, false);
		}
	}

	
	/* Overrides Base Class */
	protected boolean hasCustomActionBarView() {
		return true;
	}

	
	/* Overrides Base Class */
	protected void setupCustomActionBarView(ActionBar actionBar) {
		// Inflate custom actionbar view
		actionBar.setCustomView(R.layout.edit_bio_ios_action_bar);
		
		// Set view actionbar components listeners
		Button buttonCancel = (Button) findViewById(R.id.edit_bio_ios_action_bar_button_cancel);
		buttonCancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();	
			}
		});
		
		Button buttonUpdate = (Button) findViewById(R.id.edit_bio_ios_action_bar_button_update);
		buttonUpdate.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Relies on the fragment field, set in onCreate, pointing at the fragment actually
				// shown.
				fragment.update();	
			}
		});
	}

}
