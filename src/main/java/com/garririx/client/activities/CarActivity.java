package com.garririx.client.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.garririx.client.R;
import com.garririx.client.data.CarData;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.Networking;
import com.garririx.client.fragments.CarFragment;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CarActivity extends BaseFragActivity implements CarFragment.Listeners, Networking.NetworkListener {
	
	private static final String tag = "CarActivity";
	
	/**
	 * Request code that makes a result of 2 refresh the fragment with refresh(true) instead of
	 * refresh().
	 */
	public static final int REMAIN_ON_PHOTOS_TAB = 2048;
	
	private CarFragment carFragment;
	
	private static final String PATH_CAR_INFO = "cf://car/info/";
	private static final String PATH_CAR_PHOTOS = "cf://car/photos/";
	private static final String PATH_CAR_COMMENTS = "cf://car/comments/";
	
	private boolean stillListening;
	
	public void onCreate(Bundle savedInstanceState) {
		stillListening = true;
		super.onCreate(savedInstanceState);

		Uri uri = getIntent().getData();
		if (uri != null) {
			String url = uri.toString();
			Log.i(tag, "url: " + url);

			String carId = "";
			if (url.contains(PATH_CAR_INFO)) {
				carId = url.replace(PATH_CAR_INFO, "");
			} else if (url.contains(PATH_CAR_PHOTOS)) {
				carId = url.replace(PATH_CAR_PHOTOS, "");
			} else if (url.contains(PATH_CAR_COMMENTS)) {
				carId = url.replace(PATH_CAR_COMMENTS, "");
			}
			
			// The cut is at the last slash, so "42/x" becomes "42" but "42/x/" becomes "42/x".
			if (carId.contains("/")) {
				carId = carId.substring(0, carId.lastIndexOf("/"));
			}
			
			if (carId != null && !carId.equalsIgnoreCase("")) {
				getIntent().putExtra("cid", carId);
			}
			
		}
		
		// A CarFragment restored by the system is refreshed and kept instead of being replaced.
		Fragment fragment = grabFragment();
		
		if (fragment instanceof CarFragment) {
			carFragment = (CarFragment) fragment;
			carFragment.refresh();
		} else {
			carFragment = new CarFragment();
			carFragment.setArguments(getIntent().getExtras());
			showFragment(carFragment, false);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 2 is the result code AddMoreInformationActivity sets after a successful add or edit.
		if (resultCode == 2) {
			if (carFragment != null) {
				if (requestCode == REMAIN_ON_PHOTOS_TAB) {
					carFragment.refresh(true);
				} else {
					carFragment.refresh();
				}
			}
		} else if (resultCode == Activity.RESULT_OK && data != null) {
			/*
			 * A newly taken photo has been returned as JSON in the result's data URI
			 */
			Uri uri = data.getData();
			// The data URI's string is itself the photo's JSON, not a location.
			String uriString = uri.toString();
			try {
				JSONObject job = new JSONObject(uriString);
				CarPhotoData photo = new CarPhotoData(job);
				if (carFragment != null) {
					CarData carData = carFragment.getCarData();
					if (carData != null) {
						// The photo is added to the local car first, and then the whole car is
						// sent through editCar. Only success refreshes the fragment, with
						// refresh(true).
						carData.addPhoto(photo);
						final ProgressDialog progressDialog = new ProgressDialog(this);
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setMessage(getString(R.string.uploading_your_photo_please_wait));
						progressDialog.setTitle(R.string.uploading_photo);
						progressDialog.show();
						WeakReference<Activity> mActivity = new WeakReference<Activity>(this);
						Context context = getApplicationContext();
						Networking.editCar(carData, mActivity, context, new Networking.JSONCallback(this) {

							public void handleMajorFail() {
								progressDialog.dismiss();
							}

							public void handleJSONObject(JSONObject job) {
								carFragment.refresh(true);
								progressDialog.dismiss();
							}
							
						});
					}
				}
			} catch (JSONException e) {
				Log.e(tag, "Couldn't parse newly taken photo from URI!", e);
			}
		}
	}
	
	public void onBackPressed() {
		// The fragment reports true when it consumed the back press itself.
		if (!carFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	protected void onDestroy() {
		stillListening =false;
		super.onDestroy();
	}

	public boolean isStillListening() {
		return stillListening;
	}

	protected boolean isActionBarTitleLeftJustified() {
		return true;
	}
	
	protected boolean showHomeArrowButton() {
		return true;
	}
	
	protected boolean showNotificationBadgesOnHomeLogoButton() {
		return true;
	}

	public void setActionBarTitleToCarName(CharSequence title) {
		updateActionBarTitle(title);
	}

}
