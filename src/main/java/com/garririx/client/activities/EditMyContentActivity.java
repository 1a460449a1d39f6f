/*
 * Shows the garage, photos and videos editors as three tabs that share one container, switching by
 * hiding and showing fragments rather than replacing them. All three fragments are added once,
 * tagged with their class simple names, and looked up again by those tags after recreation. The
 * opening tab comes from saved state or from the KEY_OPENING_TAB intent extra, with garage as the
 * default. The tab buttons' activated state records the active tab, which is saved across
 * recreation and returned on Back. Edits reported by the garage fragment reload the photos tab.
 */
package com.garririx.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;

import com.garririx.client.R;
import com.garririx.client.fragments.BaseTabListFragment;
import com.garririx.client.fragments.EditMyGarageFragment;
import com.garririx.client.fragments.EditMyPhotosFragment;
import com.garririx.client.fragments.EditMyVideosFragment;

public class EditMyContentActivity extends BaseFragActivity implements
		BaseTabListFragment.Listeners, EditMyGarageFragment.Listeners {

	/**
	 * Serves as intent extra key, saved-state key and result extra key, each holding one of the
	 * TAB_ values.
	 */
	public static final String KEY_OPENING_TAB = "KEY_OPENING_TAB";
	public static final int TAB_MY_GARAGE = 0;
	public static final int TAB_MY_PHOTOS = 1;
	public static final int TAB_MY_VIDEOS = 2;

	private ProgressBar progressBar;

	private Button tabMyGarage;
	private Button tabMyPhotos;
	private Button tabMyVideos;

	private EditMyGarageFragment editMyGarageFragment;
	private EditMyPhotosFragment editMyPhotosFragment;
	private EditMyVideosFragment editMyVideosFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_my_content_activity);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		tabMyGarage = (Button) findViewById(R.id.tab_left);
		tabMyGarage.setText(R.string.my_garage);
		tabMyGarage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTabMyGarage();
			}
		});

		tabMyPhotos = (Button) findViewById(R.id.tab_center);
		tabMyPhotos.setText(R.string.my_photos);
		tabMyPhotos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTabMyPhotos();
			}
		});

		tabMyVideos = (Button) findViewById(R.id.tab_right);
		tabMyVideos.setText(R.string.my_videos);
		tabMyVideos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTabMyVideos();
			}
		});
		
		Intent intent = getIntent();
		FragmentManager fManager = getSupportFragmentManager();
		int openingTab = TAB_MY_GARAGE;

		// On recreation the fragment manager brings the fragments back, so they are only looked up
		// by tag here. Adding them again would put extra copies in the container.
		if (savedInstanceState != null) {
			openingTab = savedInstanceState.getInt(KEY_OPENING_TAB, TAB_MY_GARAGE);
			
			editMyGarageFragment = (EditMyGarageFragment) fManager.findFragmentByTag(EditMyGarageFragment.class.getSimpleName());
			editMyPhotosFragment = (EditMyPhotosFragment) fManager.findFragmentByTag(EditMyPhotosFragment.class.getSimpleName());
			editMyVideosFragment = (EditMyVideosFragment) fManager.findFragmentByTag(EditMyVideosFragment.class.getSimpleName());
			
		} else {
			Bundle extras = intent.getExtras();
			FragmentTransaction fTransaction = fManager.beginTransaction();

			// All three fragments get the same extras bundle.
			openingTab = intent.getIntExtra(KEY_OPENING_TAB, TAB_MY_GARAGE);
		
			editMyGarageFragment = new EditMyGarageFragment();
			editMyGarageFragment.setArguments(extras);
	
			editMyPhotosFragment = new EditMyPhotosFragment();
			editMyPhotosFragment.setArguments(extras);
			
			editMyVideosFragment = new EditMyVideosFragment();
			editMyVideosFragment.setArguments(extras);
	
			fTransaction.add(R.id.edit_cars_and_photos_activity_container, editMyGarageFragment, EditMyGarageFragment.class.getSimpleName());
			fTransaction.add(R.id.edit_cars_and_photos_activity_container, editMyPhotosFragment, EditMyPhotosFragment.class.getSimpleName());
			fTransaction.add(R.id.edit_cars_and_photos_activity_container, editMyVideosFragment, EditMyVideosFragment.class.getSimpleName());
			fTransaction.commit();
		}

		// A value other than the three TAB_ constants activates no tab.
		switch (openingTab) {
			case TAB_MY_GARAGE:
				showTabMyGarage();
				break;
	
			case TAB_MY_PHOTOS:
				showTabMyPhotos();
				break;
	
			case TAB_MY_VIDEOS:
				showTabMyVideos();
				break;
	
			default:
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// getActiveTab reads the buttons' activated state, so this stores the tab currently on
		// screen.
		outState.putInt(KEY_OPENING_TAB, getActiveTab());
	}

	@Override
	public void onBackPressed() {
		// The active tab travels as an extra, so the result code cannot be taken for another
		// screen's (2 is also HomeActivity's refresh request).
		setResult(RESULT_OK, new Intent().putExtra(KEY_OPENING_TAB, getActiveTab()));
		// The result is set before super, so it is in place when the activity finishes.
		super.onBackPressed();
	}

	@Override
	public void garageEdited() {
		// Callback from EditMyGarageFragment.Listeners; reloads the photos tab after garage edits.
		editMyPhotosFragment.reload(true);
	}

	private int getActiveTab() {
		int activeTab = 0;

		// Any state where garage and photos are both off counts as videos.
		if (tabMyGarage.isActivated()) {
			activeTab = TAB_MY_GARAGE;
		} else if (tabMyPhotos.isActivated()) {
			activeTab = TAB_MY_PHOTOS;
		} else {
			activeTab = TAB_MY_VIDEOS;
		}

		return activeTab;
	}

	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	/* Overrides Base Class */
	protected boolean showHomeArrowButton() {
		return true;
	}

	/* Overrides Base Class */
	protected boolean showNotificationBadgesOnHomeLogoButton() {
		return true;
	}

	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	private void showTab(BaseTabListFragment fragmentToShow,
			BaseTabListFragment fragmentToHide1,
			BaseTabListFragment fragmentToHide2) {
		// The transaction runs only when the target is hidden. The scroll to top runs every time,
		// so tapping the active tab scrolls it back up.
		if (!fragmentToShow.isVisible()) {
			FragmentManager fManager = getSupportFragmentManager();
			FragmentTransaction fTransaction = fManager.beginTransaction();
			fTransaction.hide(fragmentToHide1);
			fTransaction.hide(fragmentToHide2);
			fTransaction.show(fragmentToShow);
			fTransaction.commit();
		}

		fragmentToShow.smoothScrollToTop();
	}

	private void showTabMyVideos() {
		// Activated flags are set before showTab because getActiveTab reads them to decide which
		// tab is active.
		tabMyGarage.setActivated(false);
		tabMyPhotos.setActivated(false);
		tabMyVideos.setActivated(true);
		showTab(editMyVideosFragment, editMyGarageFragment, editMyPhotosFragment);
	}

	private void showTabMyGarage() {
		tabMyGarage.setActivated(true);
		tabMyPhotos.setActivated(false);
		tabMyVideos.setActivated(false);
		showTab(editMyGarageFragment, editMyPhotosFragment, editMyVideosFragment);
	}

	private void showTabMyPhotos() {
		tabMyGarage.setActivated(false);
		tabMyPhotos.setActivated(true);
		tabMyVideos.setActivated(false);
		showTab(editMyPhotosFragment, editMyGarageFragment, editMyVideosFragment);
	}
}
