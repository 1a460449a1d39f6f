/*
 * Hosts one FanPhotoFragment, which gets the launching intent's extras as its arguments, and turns
 * on the home arrow and the notification badges on the home logo button.
 */
package com.garririx.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garririx.client.fragments.FanPhotoFragment;

public class FanPhotoActivity extends BaseFragActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Fragment fragment = new FanPhotoFragment();
		fragment.setArguments(getIntent().getExtras());
		showFragment(fragment, false);	
	}
	
	@Override
	protected boolean showNotificationBadgesOnHomeLogoButton() { return true; }
	
	@Override
	protected boolean showHomeArrowButton() { return true; }
}
