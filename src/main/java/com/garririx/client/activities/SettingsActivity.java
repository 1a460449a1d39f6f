/*
 * Shows SettingsFragment in the container and adds it, with the launching intent's extras as
 * arguments, only when the fragment manager does not already hold one there, as after recreation.
 * The overrides set the action bar title to the settings string and turn on the home arrow and the
 * notification badges on the home logo.
 */
package com.garririx.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garririx.client.R;
import com.garririx.client.fragments.SettingsFragment;

public class SettingsActivity extends BaseFragActivity {
	private SettingsFragment settingsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// The transaction is begun up front but committed only in the branch that adds a new
		// fragment.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		Fragment fragment = fragmentManager.findFragmentById(R.id.container);
		if (fragment instanceof SettingsFragment) {
			settingsFragment = (SettingsFragment) fragment;
		} else {
			settingsFragment = new SettingsFragment();
			settingsFragment.setArguments(getIntent().getExtras());
			fragmentTransaction.add(R.id.container, settingsFragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	protected CharSequence getActionBarTitle() {
		return getString(R.string.settings);
	}

	@Override
	protected boolean showHomeArrowButton() {
		return true;
	}

	@Override
	protected boolean showNotificationBadgesOnHomeLogoButton() {
		return true;
	}

}
