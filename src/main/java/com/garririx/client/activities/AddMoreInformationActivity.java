/*
 * Lets the user fill in extra details and photos for a car that is being added or edited, and then
 * submit it. onCreate builds one shared CarData from JSON, taking the copy saved in the instance
 * state before the intent extra. It then puts an information fragment and a photos fragment in one
 * container and shows one of them at a time through the two tabs. The information fragment writes
 * its form into that shared car before each save, back press and submit. Submitting sends an add
 * or edit request depending on the mode, and on success finishes with result code 2 after a
 * two-second delay.
 */
package com.garririx.client.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.data.CarData;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.fragments.AddMoreInformationFragment;
import com.garririx.client.fragments.AddMorePhotosFragment;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMoreInformationActivity extends BaseFragActivity implements Networking.NetworkListener {
	
	private static final String TAG = "AddMoreInformationActivity";
	
	public static final String EXTRA_CAR = "Car";
	
	/**
	 * Saved-state key that records whether the photos tab was visible, so the same tab is shown
	 * again after recreation.
	 */
	private static final String STATE_PHOTOS_TAB = "PhotosTab";
	
	/**
	 * Car shared by the tabs; updateCarData copies the form into it. It stays null when the JSON
	 * can't be parsed.
	 */
	private CarData car;
	
	/**
	 * AddCarActivity.MODE_ADD or MODE_EDIT. It picks the reported screen, the button label, the
	 * title and which network call is made.
	 */
	private int mode;
	
	private Button 
			tabLeft,
			tabRight,
			buttonAdd;
	
	private AlertDialog necessaryInfoDialog; 
	
	private AddMoreInformationFragment addMoreInformationFragment;
	
	private AddMorePhotosFragment addMorePhotosFragment;
	
	/**
	 * True from the start of onCreate until onDestroy, and reported by isStillListening.
	 */
	private boolean stillListening;
	
	public void onCreate(Bundle savedInstanceState) {
		stillListening = true;
		super.onCreate(savedInstanceState);
		
		// With no mode extra the activity runs in add mode; a mode other than add or edit reports
		// no screen view.
		mode = getIntent().getIntExtra(AddCarActivity.EXTRA_MODE, AddCarActivity.MODE_ADD);
		if (mode == AddCarActivity.MODE_ADD) {
			// Add car
			GoogleAnalyticsWrapper.reportScreenView(this, R.string.car_form_add_additional);
		} else if (mode == AddCarActivity.MODE_EDIT) {
			// Edit car
			GoogleAnalyticsWrapper.reportScreenView(this, R.string.car_form_edit_additional);
		}
		
		try {
			// Saved state comes first because onSaveInstanceState stores the car with the form
			// edits made before recreation.
			if(savedInstanceState!=null && savedInstanceState.containsKey(EXTRA_CAR)) {
				String carString = savedInstanceState.getString(EXTRA_CAR);
				// A key that is present but holds an empty string falls back to the car from the
				// intent.
				if(carString==null || carString.isEmpty()) {
					carString = getIntent().getStringExtra(EXTRA_CAR);
					JSONObject carJSON = new JSONObject(carString);
					this.car = new CarData(carJSON);
				} else {
					JSONObject carJSON = new JSONObject(carString);
					this.car = new CarData(carJSON);
				}
			} else {
				String carString = getIntent().getStringExtra(EXTRA_CAR);
				JSONObject carJSON = new JSONObject(carString);
				this.car = new CarData(carJSON);
			}
			
			setContentView(R.layout.add_more_information_activity);
			
			// The add button is only greyed out when required data is missing; it stays clickable,
			// and addOrEditCar then shows the dialog asking for the necessary info.
			if (this.car != null && this.car.hasRequiredData()) {
				buttonAdd.setActivated(true);
				buttonAdd.setTextColor(getResources().getColor(R.color.white));
			} else {
				buttonAdd.setTextColor(getResources().getColor(R.color.inactive_button));
			}
			
			if (mode == AddCarActivity.MODE_EDIT) {
				buttonAdd.setText(R.string.update_caps);
				updateActionBarTitle(R.string.edit_your_car);
			} else {
				updateActionBarTitle(R.string.add_your_car);
			}
			
			tabLeft = (Button) findViewById(R.id.tab_left);
			tabLeft.setText(R.string.additional_info);
			tabLeft.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					showTabLeft();
				}
				
			});
			tabRight = (Button) findViewById(R.id.tab_right);
			tabRight.setText(R.string.additional_photos);
			tabRight.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					showTabRight();
				}
				
			});

			// Each newly created tab fragment gets the activity's own extras as its arguments.
			Bundle extras = getIntent().getExtras();

			// Reuse any fragment restored by the fragment manager and add only the missing ones
			FragmentManager fManager = getSupportFragmentManager();
			// After recreation the fragment manager may have restored the tabs. Only a missing
			// counterpart is created, so the container holds exactly one of each.
			Fragment fragment = fManager.findFragmentById(R.id.add_more_information_activity_container);
			FragmentTransaction fTransaction = fManager.beginTransaction();
			if (fragment instanceof AddMoreInformationFragment) {
				addMoreInformationFragment = (AddMoreInformationFragment) fragment;
				addMorePhotosFragment = new AddMorePhotosFragment();
				addMorePhotosFragment.setArguments(extras);
				fTransaction.add(R.id.add_more_information_activity_container, addMorePhotosFragment);
				fTransaction.commit();
				showTabLeft();
			} else if (fragment instanceof AddMorePhotosFragment) {
				addMorePhotosFragment = (AddMorePhotosFragment) fragment;
				// The information fragment, added before it, is restored with it
				for (Fragment restored : fManager.getFragments()) {
					if (restored instanceof AddMoreInformationFragment) {
						addMoreInformationFragment = (AddMoreInformationFragment) restored;
					}
				}
				if (addMoreInformationFragment == null) {
					addMoreInformationFragment = new AddMoreInformationFragment();
					addMoreInformationFragment.setArguments(extras);
					fTransaction.add(R.id.add_more_information_activity_container, addMoreInformationFragment);
				}
				fTransaction.commit();
				// The tab shown before recreation is shown again.
				if (savedInstanceState.getBoolean(STATE_PHOTOS_TAB, true)) {
					showTabRight();
				} else {
					showTabLeft();
				}
			} else {
				addMoreInformationFragment = new AddMoreInformationFragment();
				addMoreInformationFragment.setArguments(extras);
				addMorePhotosFragment = new AddMorePhotosFragment();
				addMorePhotosFragment.setArguments(extras);
				fTransaction.add(R.id.add_more_information_activity_container, addMoreInformationFragment);
				fTransaction.add(R.id.add_more_information_activity_container, addMorePhotosFragment);
				fTransaction.commit();
				showTabLeft();
			}
		} catch (JSONException e) {
			// On a parse failure an error layout replaces the form, no fragments are created and
			// car stays null.
			Log.e(TAG, "Could not parse passed car data", e);
			setContentView(R.layout.error);
			((TextView) findViewById(R.id.error)).setText(R.string.error_loading_car);
		}
		
	}
	
	/**
	 * Returns the edited car to the caller as JSON in the result's data URI with RESULT_OK. If the
	 * form fragment was never created, the activity just finishes without setting a result.
	 */
	public void onBackPressed() {
		// This will make the changes on the form persist 
		if (addMoreInformationFragment!=null) {
			addMoreInformationFragment.updateCarData(car);
			Intent result = new Intent().setData(Uri.parse(car.toJSON()));
			setResult(Activity.RESULT_OK, result);
		}
		
		finish();
	}
	
	protected void onDestroy() {
		stillListening =false;
		super.onDestroy();
	}
	
	public boolean isStillListening() {
		return stillListening;
	}

	/**
	 * The form is copied into car first, so the saved JSON holds unsaved edits that onCreate reads
	 * back.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (addMoreInformationFragment != null) {
			addMoreInformationFragment.updateCarData(car);
		}
		if (car != null) {
			outState.putString(EXTRA_CAR, car.toJSON());
		}
		if (addMorePhotosFragment != null) {
			// Stored as "photos tab visible", which is the negation of the photos fragment being
			// hidden.
			outState.putBoolean(STATE_PHOTOS_TAB, !addMorePhotosFragment.isHidden());
		}
	}

	public CarData getCarData() {
		return car;
	}
	
	protected boolean hideStatusBar() {
		return true;
	}
	
	protected boolean hasCustomActionBarView() {
		return true;
	}
	
	/**
	 * Sets up the action bar and also assigns buttonAdd, which onCreate uses right after
	 * setContentView.
	 */
	protected void setupCustomActionBarView(ActionBar actionBar) {
		actionBar.setCustomView(R.layout.add_car_ios_action_bar);
		
		ImageButton buttonBack = (ImageButton) findViewById(R.id.add_car_ios_action_bar_button_back);
		buttonBack.setVisibility(View.VISIBLE);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The action-bar back arrow goes through onBackPressed, so it also returns the
				// edited car.
				onBackPressed();
			}
			
		});
		
		buttonAdd = (Button) findViewById(R.id.add_car_ios_action_bar_button_add);
		buttonAdd.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				addOrEditCar();
			}
			
		});
	}
	
	/**
	 * Copies the form into car, checks the required data, and then sends the request while a
	 * progress dialog that can't be dismissed blocks the screen.
	 */
	private void addOrEditCar() {
		if (car == null) {
			showNecessaryCarInfoDialog();
		} else {
			if (addMoreInformationFragment!=null) {
				addMoreInformationFragment.updateCarData(car);
			}
			// Checked after updateCarData, so the latest form edits count toward the required
			// data.
			if (!car.hasRequiredData()) {
				showNecessaryCarInfoDialog();
			} else {
				Utils.hideKeyboard(buttonAdd);
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				WeakReference<Activity> mActivity = new WeakReference<Activity>(this);
				Context context = getApplicationContext();
				Networking.JSONCallback callback = new Networking.JSONCallback(this) {

					@Override
					public void handleJSONObject(JSONObject job) {
						Handler handler = new Handler();
						// After a 2000 ms delay it dismisses the dialog, clears the cached user
						// data and finishes with result 2, which CarActivity treats as a signal to
						// refresh.
						handler.postDelayed(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								UserData.invalidateMyUserData();
								AddMoreInformationActivity.this.setResult(2);
								AddMoreInformationActivity.this.finish();
							}
						}, 2000);
		
					}

					@Override
					public void handleMajorFail() {
						progressDialog.dismiss();
						AddMoreInformationActivity.this.finish();
					}
				
				};
				
				// The request is started before the dialog text is set, and the dialog is shown
				// for both modes.
				if (mode == AddCarActivity.MODE_ADD) {
					Networking.addCar(car, mActivity, context, callback);
					progressDialog.setMessage(getString(R.string.addCar_addStart));
					progressDialog.setTitle(R.string.add_car);
				} else {
					Networking.editCar(car, mActivity, context, callback);
					progressDialog.setMessage(getString(R.string.addCar_editStart));
					progressDialog.setTitle(R.string.edit_car);
				}
				
				progressDialog.show();
			}
		}
	}
	
	private void showNecessaryCarInfoDialog() {
		// Built on first use and reused on later calls.
		if (necessaryInfoDialog == null) {
			necessaryInfoDialog = new AlertDialog.Builder(this)
				.setMessage(R.string.necessary_car_info_message)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.create();
		}
		necessaryInfoDialog.show();
	}
	
	/**
	 * Does nothing if the target fragment is already visible; otherwise one transaction hides the
	 * other fragment and shows the target.
	 */
	private void showTab(Fragment fragmentToShow, Fragment fragmentToHide) {
		if (!fragmentToShow.isVisible()) {
			FragmentManager fManager = getSupportFragmentManager();
			FragmentTransaction fTransaction = fManager.beginTransaction();
			fTransaction.hide(fragmentToHide);
			fTransaction.show(fragmentToShow);
			fTransaction.commit();
		}
	}
	
	private void showTabLeft() {
		tabLeft.setBackgroundResource(R.drawable.tab_left_active);
		tabRight.setBackgroundResource(R.drawable.tab_right_default);
		showTab(addMoreInformationFragment, addMorePhotosFragment);
	}
	
	private void showTabRight() {
		tabLeft.setBackgroundResource(R.drawable.tab_left_default);
		tabRight.setBackgroundResource(R.drawable.tab_right_active);
		showTab(addMorePhotosFragment, addMoreInformationFragment);
	}

}
