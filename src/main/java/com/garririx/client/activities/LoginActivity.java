/*
 * Hosts a single login fragment in R.id.container and picks its mode from the KEY_START_MODE
 * extra. On recreation, a LoginFragment returned by grabFragment is shown again instead of a new
 * one. showLoginFragment packs the mode and an optional message into the fragment's arguments, and
 * showFragment swaps it in, optionally on the back stack.
 */
package com.garririx.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import com.garririx.client.R;
import com.garririx.client.fragments.LoginFragment;

public class LoginActivity extends BaseFragActivity {


	/*======================================================================
	 * CONFIGURATION CONSTANTS
	 * ====================================================================
	 */
	public static final String tag = "LoginActivity";

	/**
	 * Mode values passed in extras and fragment arguments; MODE_DEFAULT is used when no mode is
	 * given.
	 */
	public static final String KEY_START_MODE = "mode";
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_INCORRECT_LOGIN = 1;
	public static final int MODE_PASSWORD_RESET = 2;
	public static final int MODE_SIGN_UP = 3;
	public static final int MODE_NEW_PASSWORD = 4;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_fragment_container);

		Fragment candidate = grabFragment();
		if (candidate instanceof LoginFragment) {
			// Activity recreated with an existing login fragment

			showFragment(candidate, false);
		} else {

			// getExtras() returns null when the intent has no extras, so the call throws and the
			// catch falls back to MODE_DEFAULT.
			try {
				// Load display mode from the intent extras
				showLoginFragment(getIntent().getExtras().getInt(KEY_START_MODE, MODE_DEFAULT), false);
			} catch (Exception e) {
				// No extras provided, force to default
				showLoginFragment(MODE_DEFAULT, false);
			}
		}
	}



	@Override
	protected boolean disableResetTimer() {
		return true;
	}

	@Override
	protected boolean hideActionBar() {
		return true;
	}


	public void showLoginFragment(int loginMode, boolean addToBackStack) {
		showLoginFragment(loginMode, addToBackStack, null);
	}

	public void showLoginFragment(int loginMode, boolean addToBackStack, String message) {

		Bundle bundle = new Bundle();
		// The message may be null, as it is from the two-argument overload.
		bundle.putString("message", message);
		bundle.putInt(KEY_START_MODE, loginMode);

		LoginFragment fragment = new LoginFragment();
		fragment.setArguments(bundle);
		showFragment(fragment, addToBackStack);
	}

	@Override
	public void showFragment(Fragment fragment, boolean addToBackStack) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace leaves one fragment in the container; with addToBackStack, Back returns to the
		// previous one.
		fragmentTransaction.replace(R.id.container, fragment);
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}


}
