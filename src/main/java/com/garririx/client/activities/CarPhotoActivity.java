package com.garririx.client.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.garririx.client.R;
import com.garririx.client.data.URLQuery;
import com.garririx.client.fragments.CarPhotoPagerFragment;

import java.util.ArrayList;

public class CarPhotoActivity extends ActionBarActivity implements CarPhotoPagerFragment.Listeners {
	
	public static final String tag = "CarPhotoActivity";
	
	private static final String PATH_PHOTO_PHOTOS = "cf://photo/photos/";
	private static final String PATH_PHOTO_COMMENTS = "cf://photo/comments/";
	
	public static final String KEY_CAR_PHOTO_STARTING_POSITION = "com.garririx.client.activities.cpsp";
	public static final String KEY_CAR_PHOTO_IDS = "com.garririx.client.activities.cpi";
	public static final String KEY_URL_QUERY = "com.garririx.client.activities.uq";
	
	public static final String KEY_GRID_REFRESH_NEEDED = "com.garririx.client.activities.grn";
	
	/**
	 * RESULT_FIRST_USER is 1, so this is 2.
	 */
	public static final int RESULT_REFRESH_NEEDED = RESULT_FIRST_USER + 1;
	
	private ArrayList<Integer> carPhotoIds;
	
	private CarPhotoPagerFragment carPhotoPagerFragment;
	
	private boolean gridRefreshNeeded;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An activity's result isn't part of its saved state, so it is set again from the restored
		// flag.
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			gridRefreshNeeded = savedInstanceState.getBoolean(KEY_GRID_REFRESH_NEEDED, false);
			if (gridRefreshNeeded) {
				setResult(RESULT_REFRESH_NEEDED);
			}
		}
		
		Uri uri = getIntent().getData();
		Bundle extras = getIntent().getExtras();
		int startingPosition = 0;
		URLQuery uq = null;
		if (uri != null) {
			String url = uri.toString();
			Log.i(tag, "url: " + url);
			
			String carPhotoId = null;
			if (url.contains(PATH_PHOTO_COMMENTS)) {
				carPhotoId = url.replace(PATH_PHOTO_COMMENTS, "");
			} else if (url.contains(PATH_PHOTO_PHOTOS)) {
				carPhotoId = url.replace(PATH_PHOTO_PHOTOS, "");
			}
			
			if (carPhotoId != null && !carPhotoId.isEmpty()) {
				carPhotoIds = new ArrayList<Integer>();
				carPhotoIds.add(Integer.valueOf(carPhotoId));
			}
		} else if (extras != null && !extras.isEmpty()) {
			startingPosition = extras.getInt(KEY_CAR_PHOTO_STARTING_POSITION);
			carPhotoIds = extras.getIntegerArrayList(KEY_CAR_PHOTO_IDS);
			uq = (URLQuery) extras.getSerializable(KEY_URL_QUERY);
		}
		
		if (carPhotoIds != null && !carPhotoIds.isEmpty()) {
			setContentView(R.layout.car_photo_activity);
			
			FragmentManager fManager = getSupportFragmentManager();
			// A pager restored after recreation is reused, so a second one isn't added to the
			// container.
			carPhotoPagerFragment = (CarPhotoPagerFragment) fManager.findFragmentById(R.id.car_photo_activity_fragment);
			if (carPhotoPagerFragment == null) {
				carPhotoPagerFragment = CarPhotoPagerFragment.newInstance(carPhotoIds, startingPosition, uq);
				FragmentTransaction fTransaction = fManager.beginTransaction();
				fTransaction.add(R.id.car_photo_activity_fragment, carPhotoPagerFragment);
				fTransaction.commit();
			}
		} else {
			setContentView(R.layout.car_photo_activity_no_car_photo_ids);
		}
	}
	
	protected boolean isActionBarTransparent() {
		return true;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (carPhotoPagerFragment != null) {
			carPhotoPagerFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onBackPressed() {
		// Without a pager, or when the pager doesn't consume the press, the normal back handling
		// runs.
		if (carPhotoPagerFragment == null || !carPhotoPagerFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		// The flag is stored so that onCreate can set the refresh result again after recreation.
		outState.putBoolean(KEY_GRID_REFRESH_NEEDED, gridRefreshNeeded);
		super.onSaveInstanceState(outState);
	}

	public void photoListHasBeenModified() {
		gridRefreshNeeded = true;
		setResult(RESULT_REFRESH_NEEDED);
	}
	
	protected boolean hideStatusBar() {
		return true;
	}
	
	protected boolean showActionBarAsOverlay() {
		return true;
	}
	
	protected boolean showHomeArrowButton() {
		return true;
	}
	
	protected boolean showNotificationBadgesOnHomeLogoButton() {
		return true;
	}
	
	public void slideActionBarDown() {
		mActionBar.show();
	}
	
	public void slideActionBarUp() {
		mActionBar.hide();
	}

}
