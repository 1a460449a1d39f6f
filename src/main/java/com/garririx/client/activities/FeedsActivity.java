package com.garririx.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garririx.client.fragments.FeedTabFragment;

public class FeedsActivity extends BaseFragActivity implements FeedTabFragment.Listeners {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// passed on to FeedTabFragment through its arguments
		getIntent().putExtra("force_resume", true);
		
		Fragment fragment = new FeedTabFragment();
		// Extras are read only after force_resume is added, so the arguments include it; reading
		// them earlier would leave the flag out.
		fragment.setArguments(getIntent().getExtras());
		showFragment(fragment, false);	
	}
	
	@Override
	protected boolean showNotificationBadgesOnHomeLogoButton() { return true; }
	
	@Override
	protected boolean showHomeArrowButton() { return true; }

	/** Opened on purpose (banner tap), so no notified tab is picked for the user. */
	@Override
	public boolean showNotifiedTab() { return false; }
}
