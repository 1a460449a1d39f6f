/*
 * Shows a user's followers and the users they follow as two tabs over one shared container, and
 * switches between them by hiding one fragment and showing the other. onCreate reads the counts
 * and the user name from the intent, wires the tab headers, reuses or adds both fragments, then
 * picks the starting tab from saved state or the intent. onSaveInstanceState records which
 * fragment is visible so the same tab comes back after recreation. The fragments call
 * showProgressBar and hideProgressBar through the listener interface.
 */
package com.garririx.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.fragments.BaseTabListFragment;
import com.garririx.client.fragments.FollowersFragment;
import com.garririx.client.fragments.FollowingFragment;
import com.garririx.client.utils.GoogleAnalyticsWrapper;

public class FollowersAndFollowingActivity extends BaseFragActivity implements BaseTabListFragment.Listeners {
	
	public static final String KEY_SHOW_FOLLOWING_FIRST = "following_first";
	public static final String KEY_FOLLOWERS_COUNT = "followers";
	public static final String KEY_FOLLOWING_COUNT = "following";
	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_USER_ID = "user_id";
	/**
	 * Saved-state key for the active tab, where 1 means following and 0 means followers.
	 */
	public static final String KEY_CURRENT_TAB = "kct";
	
	private RelativeLayout tabFollowers;
	private RelativeLayout tabFollowing;
	
	private FollowingFragment followingFragment;
	private FollowersFragment followersFragment;
	
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers_and_following_activity);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		final Intent intent = getIntent();
		// A missing count falls back to 0, so the tab label reads zero instead of failing.
		final int followersCount = intent.getIntExtra(KEY_FOLLOWERS_COUNT, 0);
		final int followingCount = intent.getIntExtra(KEY_FOLLOWING_COUNT, 0);
		final String username = intent.getStringExtra(KEY_USER_NAME);
		updateActionBarTitle(username);
		
		tabFollowers = (RelativeLayout) findViewById(R.id.tab_left);
		TextView tabFollowersNumber = (TextView) findViewById(R.id.tab_left_number);
		tabFollowersNumber.setText(getString(R.string.followers_x, followersCount));
		tabFollowers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTabFollowers();
			}
		});
		
		tabFollowing = (RelativeLayout) findViewById(R.id.tab_right);
		TextView tabFollowingNumber = (TextView) findViewById(R.id.tab_right_number);
		tabFollowingNumber.setText(getString(R.string.following_x, followingCount));
		tabFollowing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTabFollowing();
			}
		});

		boolean showFollowingFirst = intent.getBooleanExtra(KEY_SHOW_FOLLOWING_FIRST, false);
				
		// The same extras bundle becomes the arguments of both fragments.
		final Bundle extras = intent.getExtras();
		final FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction fTransaction = fManager.beginTransaction();
		
		// After recreation the fragment manager has already restored fragments under their
		// class-name tags, so they are looked up first; adding new ones every time would stack
		// duplicates in the container.
		Fragment fragment = fManager.findFragmentByTag(FollowingFragment.class.getSimpleName());
		if(fragment instanceof FollowingFragment){
			followingFragment = (FollowingFragment) fragment;
		}else{
			followingFragment = new FollowingFragment();
			followingFragment.setArguments(extras);
			fTransaction.add(R.id.followers_and_following_activity_container, followingFragment, FollowingFragment.class.getSimpleName());
		}
		
		fragment = fManager.findFragmentByTag(FollowersFragment.class.getSimpleName());
		if(fragment instanceof FollowersFragment){
			followersFragment = (FollowersFragment) fragment;
		}else{
			followersFragment = new FollowersFragment();
			followersFragment.setArguments(extras);
			fTransaction.add(R.id.followers_and_following_activity_container, followersFragment, FollowersFragment.class.getSimpleName());
		}

		// When both fragments were restored nothing was added, so the empty transaction is
		// skipped.
		if(!fTransaction.isEmpty()){
			fTransaction.commit();
		}
		
		// Saved state wins over the intent flag, so a rotation keeps the tab the user last chose
		// rather than the one picked at launch.
		if(savedInstanceState != null){
			// restore state
			int currentTab = savedInstanceState.getInt(KEY_CURRENT_TAB, 0);
			if(currentTab == 0){
				showTabFollowers();
			}else{
				showTabFollowing();
			}
		}else{
			if(showFollowingFirst){
				showTabFollowing();
			}else{
				showTabFollowers();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the following fragment is tested, so any state where it is not visible is saved as
		// the followers tab.
		int currentTab = followingFragment.isVisible() ? 1 : 0;
		outState.putInt(KEY_CURRENT_TAB, currentTab);
	}
	
	@Override
	protected boolean showNotificationBadgesOnHomeLogoButton() { return true; }
    
    @Override
	protected boolean showHomeArrowButton() { return true; }
    
	@Override
	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}
	
	private void showTab(BaseTabListFragment fragmentToShow, BaseTabListFragment fragmentToHide) {
		// The hide/show transaction runs only when the target is not already visible, but the list
		// scrolls to the top in both cases, so tapping the active tab brings its list back to the
		// start.
		if(!fragmentToShow.isVisible()){
			FragmentManager fManager = getSupportFragmentManager();
			FragmentTransaction fTransaction = fManager.beginTransaction();
			fTransaction.hide(fragmentToHide);
			fTransaction.show(fragmentToShow);
			fTransaction.commit();
		}
		
		fragmentToShow.smoothScrollToTop();
	}
	
	private void showTabFollowers() {
    	// A screen view is reported on every call, including taps on the tab that is already
    	// shown.
    	GoogleAnalyticsWrapper.reportScreenView(this, R.string.user_followers);
    	tabFollowers.setActivated(true);
    	tabFollowing.setActivated(false);
    	showTab(followersFragment, followingFragment);
	}
	
	private void showTabFollowing() {
		GoogleAnalyticsWrapper.reportScreenView(this, R.string.user_following);
    	tabFollowers.setActivated(false);
    	tabFollowing.setActivated(true);
		showTab(followingFragment, followersFragment);
	}

}
