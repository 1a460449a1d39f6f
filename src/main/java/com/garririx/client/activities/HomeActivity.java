/*
 * Runs the four-tab home screen, where a ViewPager of fragments is kept in step with action-bar
 * tabs, and mFragmentsCache holds each page's fragment by tab index. Each launch or new intent
 * sets gotNewIntent, and the next onResume runs processIntent once, after the views exist.
 * processIntent can restart login, jump to a starting tab, or switch the feed fragment to its news
 * sub-tab. Cached fragments are saved and restored through the FragmentManager under their class
 * names. Feed badge counts arrive through a listener registered in onPostResume and are applied on
 * the UI thread by FeedNotification.
 */
package com.garririx.client.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.App;
import com.garririx.client.R;
import com.garririx.client.data.BadgeNotifications;
import com.garririx.client.data.UserData;
import com.garririx.client.fragments.BaseTabListFragment;
import com.garririx.client.fragments.FeedTabFragment;
import com.garririx.client.fragments.HomeFragment;
import com.garririx.client.fragments.NewTabFragment;
import com.garririx.client.fragments.ProfileFragment;
import com.garririx.client.gcm.GCMManager;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;

public class HomeActivity extends ActionBarActivity implements ActionBar.TabListener, FeedTabFragment.Listeners {


	/*======================================================================
	 * CONSTANTS
	 * ====================================================================
	 */
	public static final String FORCE_FEED_TAB_NEWS = "fftb";

	private static final String tag = "HomeActivity";

	/**
	 * The total number of tabs/fragments in the ViewPager
	 */
	private static final int NUMBER_OF_TABS = 4;

	/**
	 * Tab indexes serve both as ViewPager positions and action-bar tab positions, because onCreate
	 * adds the tabs in page order 0 to 3.
	 */
	public static final int TAB_HOME = 0;
	public static final int TAB_FEED = 1;
	public static final int TAB_NEW = 2;
	public static final int TAB_PROFILE = 3;

	/**
	 * Result code from a started activity that makes onActivityResult refresh the new and profile
	 * tabs.
	 */
	public static final int RESULT_REFRESH_NEEDED = 2;

	/* Intent-passing constants
	 * ------------------------------------------------------------------ */
	public static final String KEY_GOING_HOME = "kgh";
	/**
	 * Used both as an intent extra and as the saved-state key for the current page.
	 */
	public static final String KEY_STARTING_TAB = "kst";
	/**
	 * When this boolean extra is true, processIntent starts LoginActivity and finishes this
	 * activity.
	 */
	public static final String KEY_LOGIN_DO_OVER = "kldo";
	/**
	 * Created lazily by getActivityReference and rebuilt if its referent has been cleared.
	 */
	private WeakReference<Activity> mActivity;


	/*======================================================================
	 * UI member variables
	 * ------------------------------------------------------------------ */
	private ViewPager mViewPager;
	/**
	 * Indexed by the TAB_ constants; a null entry means that page's fragment has not been created
	 * or restored yet.
	 */
	private Fragment[] mFragmentsCache;


	/*======================================================================
	 * PERSISTENT INSTANCE (data) member variables
	 * ------------------------------------------------------------------ */
	/**
	 * The default tab to start from, when application launches for the first time
	 * i.e. not using restored instance state
	 */
	private int lastUsedTab = -1;

	/**
	 * Set in onCreate and onNewIntent and cleared in onResume, so each intent is processed once,
	 * after the pager and tabs are built.
	 */
	private boolean gotNewIntent = false;

	/**
	 * One Runnable reused for every badge update; it holds only the most recent count.
	 */
	private final FeedNotification feedNotifications = new FeedNotification();

	/*======================================================================
	 * LOGIC member variables
	 * ------------------------------------------------------------------ */
	private boolean tabClickedOn;
	/**
	 * These flags break the loop between tabs and pager: a tab click moving the pager must not
	 * reselect the tab, and a swipe selecting the tab must not move the pager again.
	 */
	private boolean tabSwipedTo;

	/** Whether the activity was started with KEY_GOING_HOME set; consumed by showNotifiedTab() */
	private boolean wentHome;



	/*======================================================================
	 * Methods
	 * ====================================================================
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {


		// Stored so onCreate can read it back into lastUsedTab.
		savedInstanceState.putInt(KEY_STARTING_TAB, mViewPager.getCurrentItem());
		super.onSaveInstanceState(savedInstanceState);


		FragmentManager fm = getSupportFragmentManager();

		// Each fragment is stored under its class name, the same keys getFragment reads in
		// onCreate.
		fm.putFragment(savedInstanceState, HomeFragment.class.getName(), mFragmentsCache[TAB_HOME]);
		fm.putFragment(savedInstanceState, FeedTabFragment.class.getName(), mFragmentsCache[TAB_FEED]);
		fm.putFragment(savedInstanceState, NewTabFragment.class.getName(), mFragmentsCache[TAB_NEW]);
		fm.putFragment(savedInstanceState, ProfileFragment.class.getName(), mFragmentsCache[TAB_PROFILE]);


	}

	@Override
	public void onResume() {
		super.onResume();

		if (gotNewIntent) {
			processIntent();
			gotNewIntent = false;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		gotNewIntent = true;
		// Recomputed for every new intent, so a later showNotifiedTab call reports the newest
		// intent.
		wentHome = intent != null && intent.getBooleanExtra(KEY_GOING_HOME, false);
		
		// Any new intent without KEY_LOGIN_DO_OVER is rewritten to open the feed tab on its news
		// sub-tab; for example, an intent with no extras ends on TAB_FEED with the news sub-tab.
		if (intent != null && !intent.hasExtra(KEY_LOGIN_DO_OVER)) {
			intent.putExtra(HomeActivity.KEY_STARTING_TAB, TAB_FEED).putExtra(HomeActivity.FORCE_FEED_TAB_NEWS, true);
		}

		// processIntent reads getIntent(), so the rewritten intent must replace the old one here.
		setIntent(intent);
	}
	
	private void processIntent() {
		Intent intent = getIntent();

			
		if (intent.getBooleanExtra(KEY_LOGIN_DO_OVER, false)) {
			
			// CLEAR_TOP with NEW_TASK starts login as a fresh task root before this activity
			// finishes.
			Intent loginAgain = new Intent(this, LoginActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(loginAgain);
			finish();
			
		} else if (intent.hasExtra(KEY_STARTING_TAB)) {
			int startingTab = intent.getIntExtra(KEY_STARTING_TAB, lastUsedTab);
			
			// A negative value falls back to the feed; for example, an extra of -1 selects
			// TAB_FEED.
			if (startingTab < 0) {
				startingTab = TAB_FEED;
			}
			
			// Values of NUMBER_OF_TABS or more are ignored and the current page stays.
			if (startingTab >= 0 && startingTab < NUMBER_OF_TABS) {
				mViewPager.setCurrentItem(startingTab, false);
			}


			// Applied only when the feed fragment already exists; otherwise the flag stays true
			// and FragmentAdapter.getItem applies it when the fragment is created.
			if (mViewPager.getCurrentItem() == TAB_FEED && intent.hasExtra(FORCE_FEED_TAB_NEWS) && intent.getBooleanExtra(FORCE_FEED_TAB_NEWS, false)) {

				Fragment fragment = mFragmentsCache[TAB_FEED];
				if (fragment instanceof FeedTabFragment) {
					((FeedTabFragment) fragment).goToNewsTab();
					intent.putExtra(FORCE_FEED_TAB_NEWS, false);
				}

			}
			
			// Removed so later resumes do not jump back to this tab.
			intent.removeExtra(KEY_STARTING_TAB);
		}
	}
	


	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// Makes the first onResume process the launch intent.
		gotNewIntent = true;

		// Allocated before the adapter is built, so getItem and the restore steps below can fill
		// it.
		mFragmentsCache = new Fragment[NUMBER_OF_TABS];

		if (savedInstanceState != null) {

			// restore state from the savedInstanceState bundle, which contains the values of our member variables
			lastUsedTab = savedInstanceState.getInt(KEY_STARTING_TAB, TAB_FEED);


			FragmentManager fm = getSupportFragmentManager();

			Fragment fragment = fm.getFragment(savedInstanceState, HomeFragment.class.getName());
			// A null or wrongly typed entry leaves the slot empty, and the adapter creates a new
			// fragment for that page.
			if (fragment != null && fragment instanceof HomeFragment) {
				mFragmentsCache[TAB_HOME] = fragment;
			}

			fragment = fm.getFragment(savedInstanceState, FeedTabFragment.class.getName());
			if (fragment != null && fragment instanceof FeedTabFragment) {
				mFragmentsCache[TAB_FEED] = fragment;
			}

			fragment = fm.getFragment(savedInstanceState, NewTabFragment.class.getName());
			if (fragment != null && fragment instanceof NewTabFragment) {
				mFragmentsCache[TAB_NEW] = fragment;
			}

			fragment = fm.getFragment(savedInstanceState, ProfileFragment.class.getName());
			if (fragment != null && fragment instanceof ProfileFragment) {
				mFragmentsCache[TAB_PROFILE] = fragment;
			}

		}


		// Captured for the page listener below, which may add extras to it later.
		Intent myIntent = getIntent();
		
		// Start GCM only when Google Play Services are available
		if (GCMManager.checkGooglePlayServices(this, false)) {
			GCMManager.start(getApplicationContext());
		}


		setContentView(R.layout.screen_view_pager);

		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);

		FragmentAdapter fragmentAdapter = new FragmentAdapter();
		mViewPager.setAdapter(fragmentAdapter);

		int margin = (int) getResources().getDimension(R.dimen.tab_pager_margin);
		mViewPager.setPageMargin(margin);
		// Three off-screen pages plus the current one cover all four tabs, so the pager keeps
		// every page's fragment alive.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// Held true while setSelectedNavigationItem runs, so the onTabSelected call it
				// triggers does not move the pager again.
				tabSwipedTo = true;
				Utils.hideKeyboard(mViewPager);

				// The fragment of the newly selected page must implement
				// BaseTabListFragment.ViewPagerLifecycle, or the cast fails; if the feed fragment
				// does not exist yet, the intent is flagged so getItem opens its news sub-tab.
				for (int p = 0; p < NUMBER_OF_TABS; p++) {
					if (p == position) {
						if (mFragmentsCache[p] != null) {
							((BaseTabListFragment.ViewPagerLifecycle) mFragmentsCache[p]).pagerOnResume();
						} else if (p == TAB_FEED) {
							// Fragment not created yet: request the feed tab with its news tab
							myIntent.putExtra(HomeActivity.KEY_STARTING_TAB, TAB_FEED).putExtra(HomeActivity.FORCE_FEED_TAB_NEWS, true);
						}
					}
				}

				// Skipped when the page change came from a tab click, since that tab is already
				// selected.
				if (!tabClickedOn) {
					mActionBar.setSelectedNavigationItem(position);
				}
				tabSwipedTo = false;
			}
	                
		});

		// Tab c is added at position c, so tab positions match page indexes; titles come from the
		// adapter.
		for (int c = 0; c < NUMBER_OF_TABS; c++) {

			ActionBar.Tab tab = mActionBar.newTab();
			tab.setCustomView(R.layout.action_bar_tab);
			tab.setTabListener(this);
			TextView tabText = (TextView) tab.getCustomView().findViewById(R.id.action_bar_tab_text);
			tabText.setText(fragmentAdapter.getPageTitle(c));
			mActionBar.addTab(tab);
		}
		


		// Read at creation and again in onNewIntent(). showNotifiedTab() reports it only once.
		wentHome = myIntent.getBooleanExtra(KEY_GOING_HOME, false);
		
	
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// Checked for every request code, including the camera request.
		if (resultCode == RESULT_REFRESH_NEEDED) {
			refreshAll();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {

			case R.id.menu_search:
				
				Intent searchIntent = new Intent(HomeActivity.this, SearchActivity.class);
				startActivity(searchIntent);
				
				return true;

			case R.id.menu_camera:

				GoogleAnalyticsWrapper.reportScreenView(this, R.string.camera_car_photo);

				Intent cameraIntent = new Intent(this,
						CameraActivity.class);

				// Whatever this activity returns comes back through onActivityResult, where only
				// RESULT_REFRESH_NEEDED has an effect.
				startActivityForResult(cameraIntent,
						259);

				return true;
				
			case R.id.menu_settings:

				Intent preferencesIntent = new Intent(this, SettingsActivity.class);

				startActivity(preferencesIntent);

				return true;

		}

		return super.onOptionsItemSelected(item);

	}



	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Registered again on every resume; the listener asks isStillListening before use, and
		// badge counts go through feedNotifications, which posts to the UI thread.
		App.setFeedBadgeListener(new BadgeNotifications.FeedNotificationListener() {
			@Override
			public boolean isStillListening() {
				return HomeActivity.this.isStillListening();
			}

			@Override
			public void showFeedNotification(int alertsFeed) {
				feedNotifications.execute(alertsFeed);
			}
		});
				
	}


	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
		// Reselecting the new or profile tab refreshes it; home and feed do nothing.
		int position = tab.getPosition();
		if (position == TAB_NEW) {
			refreshTabNew();
		} else if (position == TAB_PROFILE) {
			refreshTabProfile();
		}
		
	}


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{

		// Held true while the pager moves, so onPageSelected does not call
		// setSelectedNavigationItem back.
		tabClickedOn = true;

		int position = tab.getPosition();
		
		if (!tabSwipedTo) {
			mViewPager.setCurrentItem(position, true);
		}

		tabClickedOn = false;
		
		// Hide feed badge if it's visible
		if (position == TAB_FEED) {

			// Selecting the feed hides its visible badge and clears the app-level feed and home
			// badges.
			TextView badge = (TextView) ((RelativeLayout) tab.getCustomView()).findViewById(R.id.badge);
			if (badge.getVisibility() == View.VISIBLE) {
				App.clearFeedAndHomeBadges(getActivityReference());
				badge.setVisibility(View.GONE);
			}
		}
		
	}


	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}


	@Override
	public boolean showNotifiedTab() {

		// Returns the flag once and resets it; for example, after a launch with KEY_GOING_HOME
		// true, the first call returns true and later calls return false.
		boolean original = wentHome;
		wentHome = false;
		return original;
	}

	private WeakReference<Activity> getActivityReference() {
		if (mActivity == null || mActivity.get() == null) {
			mActivity = new WeakReference<Activity>(this);
		}
		return mActivity;
	}




	/**
	 * Initiates refreshing of the new and profile tabs, if they already have been loaded
	 */
	private void refreshAll() {
		refreshTabNew();
		refreshTabProfile();
	}

	private void refreshTabNew() {
		// A null cache entry means the tab is not loaded yet, so nothing is refreshed.
		NewTabFragment p = (NewTabFragment) mFragmentsCache[TAB_NEW];
		if (p != null) {
			p.clearAndRefresh();
		}
	}

	private void refreshTabProfile() {
		ProfileFragment p = (ProfileFragment) mFragmentsCache[TAB_PROFILE];
		if (p != null) {
			// Cached user data is invalidated first, so the profile refresh fetches it again.
			UserData.invalidateMyUserData();
			p.refreshUserData();
		}
	}
	
	

	/**
	 * The pager calls getItem only when it needs a fragment for a page; this adapter returns the
	 * cached fragment or creates one and stores it.
	 */
	private final class FragmentAdapter extends FragmentPagerAdapter {


		public FragmentAdapter() {
			super(getSupportFragmentManager());


			// onCreate allocates the cache first; this guard only matters if the adapter is built
			// earlier.
			if (mFragmentsCache == null) {
				mFragmentsCache = new Fragment[NUMBER_OF_TABS];
			}

		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment;

			// Positions outside 0 to NUMBER_OF_TABS - 1 return null.
			if (position >= 0 && position < NUMBER_OF_TABS) {

				fragment = mFragmentsCache[position];
				if (fragment == null) {

						fragment = createFragment(position);

				}
				// Stored so the refresh, badge and intent code can reach the fragment by tab
				// index.
				setFragment(position, fragment);

				if (position == TAB_FEED) {
					Intent myIntent = getIntent();

					// The flag may come from onNewIntent or from the page listener; it is cleared
					// after use so the news sub-tab is forced once.
					if (myIntent.getBooleanExtra(HomeActivity.FORCE_FEED_TAB_NEWS, false)) {
						if (fragment instanceof FeedTabFragment) {
							((FeedTabFragment) fragment).goToNewsTab();
						}
						myIntent.putExtra(HomeActivity.FORCE_FEED_TAB_NEWS, false);
					}
				}


			} else {
				fragment = null;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return NUMBER_OF_TABS;
		}

		@Override
		public String getPageTitle(int position) {
			
			String title;
			
			switch(position) {
				case TAB_HOME:
					title = getString(R.string.home_caps);
					break;
				case TAB_FEED:
					title = getString(R.string.feed_caps);
					break;
				case TAB_NEW:
					title = getString(R.string.new_caps);
					break;
				// TAB_PROFILE and any other position get the profile title.
				default:
					title = getString(R.string.profile_caps);
					break;
			}
			
			return title;
			
		}

		private Fragment createFragment(int position) {

			Fragment fragment;

			switch(position) {
				case TAB_HOME:
					fragment = new HomeFragment();
					break;
				case TAB_FEED:
					fragment = new FeedTabFragment();
					break;
				case TAB_NEW:
					fragment = new NewTabFragment();
					break;
				// TAB_PROFILE and any other position get a ProfileFragment.
				default:
					fragment = new ProfileFragment();
					break;
			}

			return fragment;
		}


		private void setFragment(int position, Fragment fragment) {

			mFragmentsCache[position] = fragment;

		}


	}
	
	
	/*======================================================================
	 * HELPER CLASSES 
	 * ====================================================================
	 */
	private final class FeedNotification implements Runnable {


		/**
		 * Written by execute just before posting; if two counts arrive before run executes, only
		 * the later one is shown.
		 */
		private int alertsFeed;

		private void execute(int alertsFeed) {

			this.alertsFeed = alertsFeed;
			runOnUiThread(this);

		}
		
		@Override
		public void run() {


			// Waits until onCreate has added all four tabs, because the badge lives in the feed
			// tab's custom view.
			if (mActionBar.getTabCount() == NUMBER_OF_TABS) {
				
				// Counts below 1 leave the badge unchanged; it is hidden only when the feed tab is
				// selected.
				if (alertsFeed >= 1) {

					// No badge is shown while the feed page is on screen.
					if (mViewPager.getCurrentItem() != TAB_FEED) {

						ActionBar.Tab tab  = mActionBar.getTabAt(TAB_FEED);
						TextView badge = (TextView) ((RelativeLayout) tab.getCustomView()).findViewById(R.id.badge);
						badge.setText(Utils.makeSuperSimplifiedNumberString(alertsFeed));
						badge.setVisibility(View.VISIBLE);

					}
				}
			}
			
		}
		
	}

}
