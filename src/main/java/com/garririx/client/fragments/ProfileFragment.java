/*
 * Shows a user's profile, or an event's profile, as one list under a three-tab sticky bar, and
 * loads its data on a background thread. refreshUserData either reuses data that is already
 * complete or starts a DataDownloadManager thread. That thread requests the user, then the follow
 * state and the first pages of photos plus garage and videos (or comments in event mode), and
 * waits on its own monitor until the report methods have filled mUserData. It then posts
 * setUpAdapters to the UI thread, which builds the adapters and swaps the progress bar for the
 * list. Later pages load when the list is scrolled to its end, and tab clicks switch what the
 * adapter shows.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.EditMyContentActivity;
import com.garririx.client.activities.HomeActivity;
import com.garririx.client.activities.SettingsActivity;
import com.garririx.client.adapters.EventCommentsAdapter;
import com.garririx.client.adapters.EventInfoAndImagesAdapter;
import com.garririx.client.adapters.StickyTabBarManager;
import com.garririx.client.adapters.UserProfileAdapter;
import com.garririx.client.data.CarData;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.CommentData;
import com.garririx.client.data.JsonDataObject;
import com.garririx.client.data.Login;
import com.garririx.client.data.Networking;
import com.garririx.client.data.URLQuery;
import com.garririx.client.data.UserData;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements StickyTabBarManager.StickyTabInterface,
		Networking.NetworkListener, BaseTabListFragment.ViewPagerLifecycle {

	private static final String tag = "ProfileFragment";

	/**
	 * Request codes for activities started with this fragment as target; onActivityResult
	 * refreshes the data for the first and picks a tab for the second.
	 */
	public static final int REQUEST_EVENT_PHOTO = 1287;
	public static final int REQUEST_ACTIVE_TAB = 1288;

	/**
	 * Argument keys read by launchUserDataNetworkCall: the profile's username and its starting
	 * subtab.
	 */
	public static final String KEY_USERNAME = "u";
	public static final String KEY_SUBTAB = "s";

	/**
	 * Static, so shared by every instance; set by myUserDataWasInvalidated and consumed by
	 * refreshUserData only when the profile shown is the logged-in user's own.
	 */
	private static boolean myUserDataWasInvalidated = false;

	/**
	 * Handed to the network calls, the tab bar manager and the adapters; the weak reference does
	 * not keep the activity from being collected.
	 */
	private WeakReference<Activity> mActivity;
	private LayoutInflater mInflater;
	private StickyTabBarManager mStickyTabBarManager;
	private DataDownloadManager mDataDownloadManager;

	/**
	 * Tab counters built by refreshTabTextCounts and reportCommentDataDownloaded, and returned by
	 * the get*TabNumber methods.
	 */
	private String tabTextMyGarageNumber;
	private String tabTextMyVideosNumber;
	private String tabTextMyPhotosNumber;
	private String tabTextCommentsNumber;

	/**
	 * Paging queries built on the first page request and advanced with setPage after each
	 * response; refreshUserData nulls them before a fresh download so they are rebuilt with the
	 * new user's ID.
	 */
	private URLQuery myPhotosQuery;
	private URLQuery myVideosQuery;


	private UserData mUserData;
	/**
	 * One of the StickyTabBarManager tab constants; launchUserDataNetworkCall may overwrite it
	 * from the subtab argument.
	 */
	private int mActiveTab = StickyTabBarManager.ACTIVE_TAB_LEFT;

	/**
	 * Set by reportUserDataDownloaded when the user has an info URL; switches the tab texts,
	 * adapters and what the download requests.
	 */
	private boolean eventMode = false;
	/**
	 * Keeps refreshUserData from starting a second load while one is running; cleared by
	 * setUpAdapters, onDestroyView or the branch that reuses complete data.
	 */
	private boolean refreshingUserData = false;
	private boolean stillListening = true;
	/**
	 * Set only by the user-data error handler; the download thread and every launch method check
	 * it and stop.
	 */
	private boolean errorLoadingProfile = false;
	/**
	 * Read from the "force_resume" argument in onResume.
	 */
	private boolean forceActivate = false;


	private UserProfileAdapter mUserProfileAdapter;
	private EventInfoAndImagesAdapter mEventInfoAndImagesAdapter;
	private EventCommentsAdapter mEventCommentsAdapter;

	private ListView mListView;
	private ProgressBar mProgressBar;
	private TextView mErrorLoadingProfile;

	/**
	 * The three tab listeners are created once and handed to StickyTabBarManager through the
	 * get*OnClickListener methods.
	 */
	private final View.OnClickListener onClickLeftTab = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLeftTab();
		}
	};

	private final View.OnClickListener onClickCenterTab = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showCenterTab();
		}
	};

	private final View.OnClickListener onClickRightTab = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showRightTab();
		}
	};

	/**
	 * Reports a screen view for the current tab; an mActiveTab outside the three constants reports
	 * nothing.
	 */
	protected void pickAnalyticsForTab() {
		if(mActiveTab == StickyTabBarManager.ACTIVE_TAB_LEFT) {
			GoogleAnalyticsWrapper.reportScreenView(this.getActivity(),
					R.string.user_profile_garage);
		} else if(mActiveTab == StickyTabBarManager.ACTIVE_TAB_CENTER) {
			GoogleAnalyticsWrapper.reportScreenView(this.getActivity(),
					R.string.user_profile_photos);
		} else if(mActiveTab == StickyTabBarManager.ACTIVE_TAB_RIGHT) {
			GoogleAnalyticsWrapper.reportScreenView(this.getActivity(),
					R.string.user_profile_videos);
		}
	}

	/**
	 * Called whenever this fragment is either a) hidden or b) shown.
	 * @param isVisibleToUser
	 * true if the fragment is currently visible to the user (either displayed in the ViewPager or
	 * if its not in a ViewPager, its probably visible to the user
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Reported only when the fragment becomes visible, not when it is hidden.
		if(isVisibleToUser) {
			pickAnalyticsForTab();
		}
	}

	/**
	 * Starts a load unless one is running. Data for the logged-in user is dropped first if it was
	 * invalidated; complete data is shown again without any network call; otherwise a new
	 * DataDownloadManager fetches everything while the progress bar replaces the list.
	 */
	public void refreshUserData() {
		if(!this.refreshingUserData) {
			//capture the flag bit now
			this.refreshingUserData = true;

			// Dropping both the data and the manager forces the full reload path below.
			if(mUserData != null && mUserData.getId() == UserData.getMe().getId()) {
				if(myUserDataWasInvalidated) {
					mUserData = null;
					mDataDownloadManager = null;
					myUserDataWasInvalidated = false;
				}
			}
			if(mDataDownloadManager != null) {
				// All three lists present means the profile is complete, so only the adapter needs
				// updating.
				if(mUserData != null && mUserData.getGaragedCars() != null &&
						mUserData.getMyPhotos() != null && mUserData.getMyVideos() != null) {
					refreshingUserData = false;
					// A recreated view's list has no adapter yet.
					if(mListView.getAdapter() == null) {
						setUpAdapters();
					}
					mUserProfileAdapter.notifyDataSetChanged();
				} else {
					if(mStickyTabBarManager != null) {
						mStickyTabBarManager.hideStaticTabBar();
					}

					// Reset so the paging queries are rebuilt for this download rather than reused
					// from an earlier user or page.
					myPhotosQuery = null;
					myVideosQuery = null;

					mDataDownloadManager = new DataDownloadManager();
					mDataDownloadManager.start();

					// The list stays hidden until setUpAdapters makes it visible again on the UI
					// thread.
					mProgressBar.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}

			} else {
				// No manager yet, either on first use or after invalidation above, so a full
				// download always starts.
				if(mStickyTabBarManager != null) {
					mStickyTabBarManager.hideStaticTabBar();
				}

				myPhotosQuery = null;
				myVideosQuery = null;

				mDataDownloadManager = new DataDownloadManager();
				mDataDownloadManager.start();

				mProgressBar.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}

		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Runs again for each new view while the retained instance keeps mUserData and the
		// manager, so the view references are replaced here each time.
		View view = inflater.inflate(R.layout.screen_list_view, container, false);
		mInflater = inflater;
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		mErrorLoadingProfile = (TextView) view.findViewById(R.id.screen_list_view_error_loading_profile);
		mListView = (ListView) view.findViewById(R.id.list_view);
		// mActivity is already set because onAttach runs before onCreateView.
		mStickyTabBarManager = new StickyTabBarManager(this, mActivity, view);
        return view;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = new WeakReference<Activity>(activity);
	}


	@Override
	public void onResume() {
		super.onResume();
		// With "force_resume" set the fragment refreshes itself on resume instead of waiting for
		// pagerOnResume to be called.
		if (getArguments() != null) {
			forceActivate = getArguments().getBoolean("force_resume", false);
		}
		if (forceActivate) {
			pagerOnResume();
		}
		this.stillListening = true;
	}




	/**
	 * Builds a follow/unfollow listener for the given adapter. A follow sends PUT and an unfollow
	 * sends DELETE to the same URL, picked by mUserData.isFollowing, and the adapter is redrawn
	 * from the reply.
	 */
	public View.OnClickListener getFollowBtnClickListener(final BaseAdapter adapter) {
		return new View.OnClickListener() {
			// Per listener flag that ignores taps while a request is in flight; it is set back to
			// true after a reply with a message or after a major failure.
			private boolean allowButtonPress = true;
			private Networking.JSONCallback getFollowCallback() {
				return new Networking.JSONCallback(ProfileFragment.this) {

					@Override
					public void handleJSONObject(JSONObject job) {
						final String message = job.optString("message");
						// A reply with no message drops the cached user and reloads the whole
						// profile instead of adjusting counts locally.
						if(message.equalsIgnoreCase("")) {
							invalidateUserData();
							refreshUserData();
						} else {
							if(message.equalsIgnoreCase(JsonDataObject.VALUE_USER_UNFOLLOWED)) {
								// Counts change locally, for example 10 followers become 9 on an
								// unfollow reply, without refetching the user.
								mUserData.followerCount--;
								mUserData.isFollowing = false;
							}
							else if(message.equalsIgnoreCase(JsonDataObject.VALUE_USER_FOLLOWED)) {
								mUserData.followerCount++;
								mUserData.isFollowing = true;
							}
							adapter.notifyDataSetChanged();
							hideProgressBar();
							allowButtonPress = true;
						}
					}

					@Override
					public void handleMajorFail() {
						super.handleMajorFail();
						hideProgressBar();
						allowButtonPress = true;
					}
				};
			}

			@Override
			public void onClick(View v) {
				if(allowButtonPress) {
					allowButtonPress = false;
					showProgressBar();
					// The user's ID is put into the URL template, so the listener always acts on
					// the currently loaded mUserData.
					final String url = Networking.URL_FOLLOW_UNFOLLOW.
									replace("##USERID##", String.valueOf(mUserData.getId()));

					if(mUserData.isFollowing) {
						Networking.doDelete(url, mActivity, this.getFollowCallback());
					} else {
						Networking.doPut(new JSONObject(), url, mActivity, this.getFollowCallback());
					}

				}
			}
		};
	}

	@Override
	public View.OnClickListener getLeftOnClickListener() {
		return this.onClickLeftTab;
	}

	@Override
	public View.OnClickListener getCenterOnClickListener() {
		return this.onClickCenterTab;
	}

	@Override
	public View.OnClickListener getRightOnClickListener() {
		return this.onClickRightTab;
	}

	@Override
	public int getActiveTab() {
		return mActiveTab;
	}

	@Override
	public String getLeftTabText() {
		// In event mode the left tab shows information instead of the garage; the center tab text
		// is the same in both modes.
		String whatWeReturn;
		if(this.eventMode) {
			whatWeReturn = getString(R.string.information);
		} else {
			whatWeReturn = getString(R.string.my_garage);
		}
		return whatWeReturn;
	}

	@Override
	public String getLeftTabNumber() {
		return this.tabTextMyGarageNumber;
	}

	@Override
	public String getCenterTabText() {
		return getString(R.string.my_photos);
	}

	@Override
	public String getCenterTabNumber() {
		return this.tabTextMyPhotosNumber;
	}

	@Override
	public String getRightTabText() {
		String whatWeReturn;
		if(this.eventMode) {
			whatWeReturn = getString(R.string.comments);
		} else {
			whatWeReturn = getString(R.string.my_videos);
		}
		return whatWeReturn;
	}

	@Override
	public String getRightTabNumber() {
		// In event mode the right tab counts comments instead of videos.
		return eventMode ? this.tabTextCommentsNumber : this.tabTextMyVideosNumber;
	}

	@Override
	public void setScrollingTabViewListener(final View v) {
		// The static bar's edge is the bottom of the action bar: status bar height plus action bar
		// height. For a 24 pixel status bar and a 56 pixel action bar, offset is 80.
		final Rect rectangle = new Rect();
		final Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int statusBarHeight = rectangle.top;
		int actionBarHeight = getActivity().getActionBar().getHeight();
		final int offset = statusBarHeight + actionBarHeight;

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Last scroll position, kept so onScrollStateChanged can tell whether the end of the
			// list is visible.
			private int firstVisibleItem, visibleItemCount, totalItemCount;
			private boolean scrollingTabBarIsOnScreen = true;
			private int [] xY = new int[2];
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				this.firstVisibleItem = firstVisibleItem;
				this.totalItemCount = totalItemCount;
				this.visibleItemCount = visibleItemCount;

				//y is how far from the top of your visible screen the view is, relative to the window (a
				//Window being a rectangle that can draw inside the root View of an Activity and overlap
				//other Windows displayed in other space above or below it on the screen, this may be
				//different than just the screen or just the root view)
				v.getLocationOnScreen(xY);

				// Only decided while the first row is visible. With offset 80, the in-list tab bar
				// at y 120 hides the static bar, and once it scrolls to y 60 the static bar is
				// shown in its place; the flag makes each switch happen once.
				if(scrollingTabBarIsOnScreen && firstVisibleItem == 0 && xY[1] >= offset) {
					mStickyTabBarManager.hideStaticTabBar();
					scrollingTabBarIsOnScreen = false;
				} else if(!scrollingTabBarIsOnScreen && firstVisibleItem == 0 && xY[1] < offset) {
					mStickyTabBarManager.showStaticTabBar();
					scrollingTabBarIsOnScreen = true;
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// End of list is reached when the visible rows reach the total, for example
					// first 10 plus 5 visible against 15 items; the next page of the active tab is
					// then requested.
					if(firstVisibleItem + visibleItemCount >= totalItemCount) {
						switch (mActiveTab) {
							case StickyTabBarManager.ACTIVE_TAB_LEFT:
								mDataDownloadManager.launchUserGarageNetworkCall();
								break;
							case StickyTabBarManager.ACTIVE_TAB_CENTER:
								mDataDownloadManager.launchUserPhotosNetworkCall();
								break;
							case StickyTabBarManager.ACTIVE_TAB_RIGHT:
								mDataDownloadManager.launchUserVideosNetworkCall();
								break;
							default:
						}
					}
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives activity recreation, which is why its loaded data and manager
		// outlive the view and refreshUserData may find a list with no adapter.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile_fragment, menu);
		// Settings is shown only on one's own profile outside HomeActivity, and report only on
		// other users' profiles; before data arrives neither is made visible, and handleUserData
		// rebuilds the menu once it does.
		if(mUserData != null) {
			if(mUserData.getId() == UserData.getMe().getId()) {
				if(!(getActivity() instanceof HomeActivity)) {
					MenuItem settings = menu.findItem(R.id.menu_settings);
					settings.setVisible(true);
				}
			} else {
				MenuItem reportInappropriate = menu.findItem(R.id.menu_report_inappropriate);
				reportInappropriate.setVisible(true);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_report_inappropriate:
				reportInappropriate();
				break;
			case R.id.menu_settings:
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				startActivity(intent);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Clears both the shared cached copy and this fragment's reference, so the next refresh
	 * downloads the user again.
	 */
	private void invalidateUserData() {
		UserData.invalidateCachedUser(mUserData);
		mUserData = null;
	}

	private void reportInappropriate() {
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.are_you_sure_that_you_want_to_report_this_user_as_inappropriate)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The report code sent is 0 and is placed into the URL together
								// with the user's ID.
								int reportCode = 0;
								String url = Networking.URL_BASE + "/users/##USERID##/report/##REPORTCODE##"
										.replace("##USERID##", String.valueOf(mUserData.getId()))
										.replace("##REPORTCODE##", String.valueOf(reportCode));
								Networking.doPut(new JSONObject(), url, mActivity,
										new Networking.JSONCallback(Networking.alwaysListening) {
								});
							}
						})
				.setTitle(R.string.report_inappropriate)
				.show();
	}



	public void showProgressBar() {
		if(mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	public void hideProgressBar() {
		if(mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}


	/**
	 * Bundles what the adapters need: the loaded user, the activity reference and this fragment as
	 * the tab interface.
	 */
	public static class DataHolder {
		public UserData mUserData;
		public WeakReference<Activity> mActivity;
		public StickyTabBarManager.StickyTabInterface mProfileFragment;

		public DataHolder(UserData userData, WeakReference<Activity> activity,
				StickyTabBarManager.StickyTabInterface profileFragment) {
			this.mUserData = userData;
			this.mActivity = activity;
			this.mProfileFragment = profileFragment;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_EVENT_PHOTO:
				if (resultCode == Activity.RESULT_OK) {
					// A successful photo result reloads the profile so the new content appears.
					invalidateUserData();
					refreshUserData();
				}
				break;
			case REQUEST_ACTIVE_TAB:
				// The photos tab selects the center tab and the videos tab the right tab.
				// Anything else falls back to the left tab.
				switch (data == null ? EditMyContentActivity.TAB_MY_GARAGE : data.getIntExtra(EditMyContentActivity.KEY_OPENING_TAB, EditMyContentActivity.TAB_MY_GARAGE)) {
					case EditMyContentActivity.TAB_MY_PHOTOS:
						showCenterTab();
						break;
					case EditMyContentActivity.TAB_MY_VIDEOS:
						showRightTab();
						break;
					default:
						showLeftTab();
						break;
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroyView() {
		// Marks the logged-in user's data as stale and tells the running manager to stop, so the
		// next view does a full reload.
		super.onDestroyView();
		this.stillListening = false;
		this.refreshingUserData = false;
		myUserDataWasInvalidated();
		if(mDataDownloadManager != null) {
			mDataDownloadManager.stopListening();
		}
	}

	@Override
	public boolean isStillListening() {
		return this.stillListening;
	}

	private void scrollToTop() {
		mListView.smoothScrollToPosition(0);
	}

	/**
	 * Must run on the UI thread with mUserData loaded. In event mode both event adapters are built
	 * and the comments adapter replaces the info adapter when the right tab is active; otherwise
	 * one profile adapter serves all three tabs.
	 */
	private void setUpAdapters() {
		refreshTabTextCounts();
		DataHolder dh = new DataHolder(mUserData, mActivity, this);
		if(eventMode) {
			mEventInfoAndImagesAdapter = new EventInfoAndImagesAdapter(dh, mInflater, R.layout.grid_row,
					R.id.sectionable_header, R.id.sectionable_row);
			mListView.setAdapter(mEventInfoAndImagesAdapter);
			mEventCommentsAdapter = new EventCommentsAdapter(dh, mInflater, R.layout.comment_row,
					R.id.sectionable_header, R.id.sectionable_row);
			if(mActiveTab == StickyTabBarManager.ACTIVE_TAB_RIGHT) {
				mListView.setAdapter(mEventCommentsAdapter);
			}
		} else {
			mUserProfileAdapter = new UserProfileAdapter(dh, mInflater, R.layout.grid_row,
					R.id.sectionable_header, R.id.sectionable_row,
					this, this.myPhotosQuery, this.myVideosQuery);
			mListView.setAdapter(mUserProfileAdapter);
		}

		mListView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		// Clears the load guard so refreshUserData can start the next load.
		refreshingUserData = false;

	}


	/**
	 * Photo count is media minus videos, for example mediaCount 30 and videoCount 12 give 18; each
	 * number goes through makeSimplifiedNumberString and the paren_x_paren resource.
	 */
	private void refreshTabTextCounts() {
		String myGarageString = Utils.makeSimplifiedNumberString(getActivity(),
				mUserData.vehicalCount);
		tabTextMyGarageNumber = getString(R.string.paren_x_paren, myGarageString);
		String myVideosString = Utils.makeSimplifiedNumberString(getActivity(),
				mUserData.videoCount);
		tabTextMyVideosNumber = getString(R.string.paren_x_paren, myVideosString);
		String myPhotosString = Utils.makeSimplifiedNumberString(getActivity(),
				mUserData.mediaCount - mUserData.videoCount);
		tabTextMyPhotosNumber = getString(R.string.paren_x_paren, myPhotosString);
		// The comment counter only gets a default here; its real value comes from
		// reportCommentDataDownloaded.
		if(tabTextCommentsNumber == null) {
			tabTextCommentsNumber = "0";
		}
	}

	/**
	 * Does nothing if the tab is already active; otherwise it reports the screen, switches the
	 * adapter, scrolls to the top and redraws the tab buttons, which the center and right tab
	 * methods also do.
	 */
	private void showLeftTab() {
		if(this.mActiveTab != StickyTabBarManager.ACTIVE_TAB_LEFT) {
			GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.user_profile_garage);

			this.mActiveTab = StickyTabBarManager.ACTIVE_TAB_LEFT;
			if(eventMode) {
				// The left and center tabs of an event share the info adapter, which the right tab
				// may have replaced.
				mListView.setAdapter(mEventInfoAndImagesAdapter);
				mEventInfoAndImagesAdapter.switchToLeftTab();
			} else {
				mUserProfileAdapter.switchToLeftTab();
			}
			scrollToTop();
			mStickyTabBarManager.updateTabBarButtons();
		}
	}

	private void showCenterTab() {
		if(this.mActiveTab != StickyTabBarManager.ACTIVE_TAB_CENTER) {
			GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.user_profile_photos);

			this.mActiveTab = StickyTabBarManager.ACTIVE_TAB_CENTER;
			if(eventMode) {
				mListView.setAdapter(mEventInfoAndImagesAdapter);
				mEventInfoAndImagesAdapter.switchToCenterTab();
			} else {
				mUserProfileAdapter.switchToCenterTab();
			}
			scrollToTop();
			mStickyTabBarManager.updateTabBarButtons();
		}
	}

	private void showRightTab() {
		if(this.mActiveTab != StickyTabBarManager.ACTIVE_TAB_RIGHT) {
			GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.user_profile_videos);

			this.mActiveTab = StickyTabBarManager.ACTIVE_TAB_RIGHT;
			if(eventMode) {
				// The right tab of an event lists its comments.
				mListView.setAdapter(mEventCommentsAdapter);
			} else {
				mUserProfileAdapter.switchToRightTab();
			}
			scrollToTop();
			mStickyTabBarManager.updateTabBarButtons();
		}
	}

	/**
	 * Called from onDestroyView here; it only sets the flag, and the reload waits until the next
	 * refreshUserData for the logged-in user.
	 */
	public static void myUserDataWasInvalidated() {
		myUserDataWasInvalidated = true;
	}

	@Override
	public void pagerOnResume() {
		// The pager's resume hook, and the force_resume path in onResume, both lead to a refresh.
		refreshUserData();
	}


	/**
	 * Thread that loads one profile. run waits on this object's monitor, and every report method
	 * is synchronized and calls notify, so each arriving piece wakes the thread to check its loop
	 * condition again.
	 */
	public class DataDownloadManager extends Thread implements Networking.NetworkListener {

		private boolean dataManagerStillListening = true;

		@Override
		public synchronized void run() {
			// The network calls are started from inside the synchronized run; wait releases the
			// monitor so the report methods can enter.
			launchUserDataNetworkCall();
			try {
				// First waits for the user itself, or for the error flag set by handleError.
				while (mUserData == null && !errorLoadingProfile) { wait(); }
				if(!errorLoadingProfile) {
					if (eventMode) {
						// Event profiles are complete once comments and photos have both arrived.
						while (mUserData.eventComments == null || mUserData.getMyPhotos() == null) {
							wait();
						}
					} else {
						// Non-event profiles need videos, garage and photos; the null check ends
						// the wait if mUserData has been cleared.
						while (mUserData != null && (mUserData.getMyVideos() == null ||
								mUserData.getGaragedCars() == null ||
								mUserData.getMyPhotos() == null)) {
							wait();
						}
					}

					Activity a = getActivity();

					// The adapters are built only while the fragment is still attached; the posted
					// runnable checks this again because it runs later.
					if (a != null && isAdded() && !isRemoving() && !isDetached()) {
						a.runOnUiThread(setUpAdapters);
					}
				}
			} catch (Exception e) {
				Log.e(tag, "failed to wait for car data to be downloaded", e);
			}
		}

		/**
		 * Per-type guards keep a second request of the same type from starting while one is in
		 * flight.
		 */
		private boolean downloadingUserPhotos = false;
		private boolean downloadingGaragePhotos = false;
		private boolean downloadingUserVideos = false;

		/**
		 * Set to false when a page comes back empty, which ends paging for that type.
		 */
		private boolean moreUserPhotos = true;
		private boolean moreGaragePhotos = true;
		private boolean moreUserVideos = true;

		private final Runnable setUpAdapters = new Runnable() {
			@Override
			public void run() {
				if(ProfileFragment.this.isAdded() && !ProfileFragment.this.isRemoving() &&
					!ProfileFragment.this.isDetached()) {
					setUpAdapters();
				}
			}
		};

		public synchronized void reportUserDataDownloaded(UserData ud) {
			mUserData = ud;
			refreshTabTextCounts();
			// Event mode needs a real info URL: null, the text "null" in any case, or an empty
			// string all give false.
			eventMode = mUserData.infoUrl != null && !mUserData.infoUrl.equalsIgnoreCase("null") &&
					!mUserData.infoUrl.equalsIgnoreCase("");
			notify();
		}
		public synchronized void reportGarageDataDownloaded(List<CarData> garage) {
			if(mUserData != null) {
				mUserData.addGaragedCars(garage);
			}
			if(mUserProfileAdapter != null) {
				mUserProfileAdapter.notifyDataSetChanged();
			}
			notify();
		}

		public synchronized void reportMyPhotosDataDownloaded(List<CarPhotoData> myPhotos) {
			if(mUserData != null) {
				mUserData.addMyPhotos(myPhotos);
			}
			if(mUserProfileAdapter != null) {
				mUserProfileAdapter.notifyDataSetChanged();
			}
			notify();
		}

		public synchronized void reportMyVideosDataDownloaded(List<CarPhotoData> myVideos) {
			if(mUserData != null) {
				mUserData.addMyVideos(myVideos);
			}
			if(mUserProfileAdapter != null) {
				mUserProfileAdapter.notifyDataSetChanged();
			}
			notify();
		}

		public synchronized void reportCommentDataDownloaded(List<CommentData> comments) {
			// A null result becomes an empty list so the run loop's null check can end.
			mUserData.eventComments = comments == null ? new ArrayList<CommentData>() : comments;
			final String simpleCommentNumberString =
					Utils.makeSimplifiedNumberString(getActivity(), mUserData.eventComments.size());
			tabTextCommentsNumber = getString(R.string.paren_x_paren, simpleCommentNumberString);
			notify();
		}

		/**
		 * Reads username and subtab from the arguments, falling back to the logged-in user and the
		 * garaged subtab, sets the starting tab from the subtab, then fetches the user or, if
		 * already loaded, only the extras.
		 */
		private void launchUserDataNetworkCall() {
			//create the proper network call and report it back to us via its callback,
			// that is listening above
			String username = null;
			String subtab = null;

			if(getArguments() != null) {
				username = getArguments().getString(KEY_USERNAME, null);
				subtab = getArguments().getString(KEY_SUBTAB, null);
			}
			if(username == null || username.isEmpty()) {
				username = Login.getUsername();
			}
			if(subtab == null || subtab.isEmpty()) {
				subtab = getActivity().getString(R.string.uri_garaged);
			}

			if(subtab.equals(getActivity().getString(R.string.uri_garaged))) {
				mActiveTab = StickyTabBarManager.ACTIVE_TAB_LEFT;
			} else if(subtab.equals(getActivity().getString(R.string.uri_photos))) {
				mActiveTab = StickyTabBarManager.ACTIVE_TAB_CENTER;
			} else if(subtab.equals(getActivity().getString(R.string.uri_videos))) {
				mActiveTab = StickyTabBarManager.ACTIVE_TAB_RIGHT;
			} else {
				Log.e(tag, "unsupported profile subtab " + subtab);
			}
			if(getUserVisibleHint()) {
				pickAnalyticsForTab();
			}

			if(mUserData == null) {
				UserData.getUserData(username, mActivity, this, new UserData.UserDataHandler() {
					@Override
					public void handleUserData(UserData userData) {
						// The follow list is updated only for one's own profile.
						if(userData.getId() == UserData.getMe().getId()) {
							userData.updateFollowing(mActivity);
						}
						// The user must be reported before downloadExtras, which reads mUserData
						// and eventMode.
						mDataDownloadManager.reportUserDataDownloaded(userData);

						downloadExtras();

						// The menu is rebuilt so onCreateOptionsMenu can show settings or report
						// for this user.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Activity activity = getActivity();
								if(activity != null) {
									getActivity().invalidateOptionsMenu();
								}
							}
						});
					}

					@Override
					public void handleError() {
						ProfileFragment.this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The download thread waits on its manager for this flag.
								synchronized (DataDownloadManager.this) {
									errorLoadingProfile = true;
									DataDownloadManager.this.notify();
								}
								hideProgressBar();
								mErrorLoadingProfile.setVisibility(View.VISIBLE);
							}
						});
					}
				});
			} else {
				downloadExtras();
			}

		}

		/**
		 * Sets isFollowing without notifying the run loop; nothing waits for this result.
		 */
		private void launchIsFollowingNetworkCall() {
			//set mUserData.isFollowing and don't report back
			if(!errorLoadingProfile && mUserData != null && mUserData.getId() != UserData.getMe().getId()) {
				final String url = Networking.URL_ME_IS_FOLLOWING
								.replace("##USERID##", String.valueOf(mUserData.getId()));

				Networking.doGet(url, mActivity, new Networking.JSONCallback(this) {
					@Override
					public void handleJSONObject(JSONObject job) {
						try {
							JSONObject whichUser = job.getJSONObject("is_following");
							// Only a following record whose follower is the logged-in user marks
							// the profile as followed.
							if(mUserData != null && UserData.getMe().getId() == whichUser.optInt(
									"follower_id")) {
								mUserData.isFollowing = true;
							}
						} catch (JSONException e) {
							//do nothing!
						}
					}
				});
			}
		}


		private void launchUserPhotosNetworkCall() {
			//create the proper network call and report it back to us via its callback,
			// that is listening above
			if(!errorLoadingProfile) {
				// No request if one is already running, the last page was empty, or no user is
				// loaded.
				if(!this.downloadingUserPhotos && this.moreUserPhotos && mUserData != null) {
					this.downloadingUserPhotos = true;
					Log.i(tag, "downloading user photos (page " + mUserData.getUserPhotosPage() + ")");

					// The query is built once from the current page, then advanced with setPage
					// after each response.
					if(myPhotosQuery == null) {
						final String photosURL =
								Networking.URL_USER_PHOTOS.
										replace("##USERID##", String.valueOf(mUserData.getId())).
										replace("##PAGENUMBER##", String.valueOf(mUserData.getUserPhotosPage()));
						myPhotosQuery = new URLQuery(photosURL);
					}

					Networking.doGet(myPhotosQuery.makeURL(), mActivity, new Networking.JSONCallback(this) {
						@Override
						public void handleJSONArray(JSONArray jArray) {
							List<CarPhotoData> myPhotos;
							// An empty or missing array still reports an empty list, so the
							// waiting thread is woken and the photo list is no longer null.
							if(jArray == null || jArray.length() < 1) {
								myPhotos = new ArrayList<>();
								moreUserPhotos = false;
								Log.i(tag, "there are no more user photos to download");
							} else {
								myPhotos = CarPhotoData.getCarPhotoDataArray(jArray);
								Log.i(tag, "downloaded " + myPhotos.size() + " user photo(s)");
							}
							reportMyPhotosDataDownloaded(myPhotos);
							// The page counter advances after each response, including an empty
							// one.
							if(mUserData != null) {
								mUserData.incrementUserPhotosPage();
								myPhotosQuery.setPage(mUserData.getUserPhotosPage());
							}
							downloadingUserPhotos = false;
						}
					});
				}
			}
		}

		private void launchUserVideosNetworkCall() {

			//create the proper network call and report it back to us via its callback,
			// that is listening above
			if(!errorLoadingProfile) {
				if(!downloadingUserVideos && moreUserVideos && mUserData != null) {
					downloadingUserVideos = true;
					Log.i(tag, "downloading user videos (page " + mUserData.getUserVideosPage() + ")");

					if(myVideosQuery == null) {
						final String videosURL =
								Networking.URL_USER_VIDEOS.
										replace("##USERID##", String.valueOf(mUserData.getId())).
										replace("##PAGENUMBER##", String.valueOf(mUserData.getUserVideosPage()));
						myVideosQuery = new URLQuery(videosURL);
					}

					Networking.doGet(myVideosQuery.makeURL(), mActivity, new Networking.JSONCallback(this) {
						@Override
						public void handleJSONArray(JSONArray jArray) {
							List<CarPhotoData> myVideos;
							if(jArray == null || jArray.length() < 1) {
								myVideos = new ArrayList<>();
								moreUserVideos = false;
								Log.i(tag, "there are no more user videos to download");
							} else {
								myVideos = CarPhotoData.getCarPhotoDataArray(jArray);
								Log.i(tag, "downloaded " + myVideos.size() + " user videos(s)");
							}
							reportMyVideosDataDownloaded(myVideos);
							if(mUserData != null) {
								mUserData.incrementUserVideosPage();
								myVideosQuery.setPage(mUserData.getUserVideosPage());
							}
							downloadingUserVideos = false;
						}
					});
				}
			}
		}

		private void launchUserGarageNetworkCall() {
			//create the proper network call and report it back to us via its callback,
			// that is listening above
			if(!errorLoadingProfile) {
				// Same guards as the photo call; the garage URL is rebuilt from the current page
				// each time instead of through a saved query.
				if(!downloadingGaragePhotos && moreGaragePhotos && mUserData != null) {
					downloadingGaragePhotos = true;
					Log.i(tag, "downloading garage photos (page " + mUserData.getGaragedCarsPage() + ")");
					final String photosURL =
							Networking.URL_USER_GARAGED.
									replace("##USERID##", String.valueOf(mUserData.getId())).
									replace("##PAGENUMBER##", String.valueOf(mUserData.getGaragedCarsPage()));


					Networking.doGet(photosURL, mActivity, new Networking.JSONCallback(this) {
						@Override
						public void handleJSONArray(JSONArray jArray) {
							List<CarData> garage;
							if(jArray == null || jArray.length() < 1) {
								garage = new ArrayList<>();
								moreGaragePhotos = false;
								Log.i(tag, "there are no more garage photos to download");
							} else {
								garage = CarData.getCarDataArray(jArray);
								Log.i(tag, "downloaded " + garage.size() + " garage photo(s)");
							}
							reportGarageDataDownloaded(garage);
							if(mUserData != null) {
								mUserData.incrementGaragedCarsPage();
							}
							downloadingGaragePhotos = false;
						}
					});
				}
			}
		}

		/**
		 * Comments are fetched in a single request with no paging or in-flight guard.
		 */
		private void launchEventCommentsNetworkCall() {
			final String commentsUrl =
					Networking.URL_EVENT_COMMENTS.
					replace("##USERID##", String.valueOf(mUserData.getId()));
			Networking.doGet(commentsUrl, mActivity, new Networking.JSONCallback(this) {
				@Override
				public void handleJSONArray(JSONArray jArray) {
					List<CommentData> comments;
					if(jArray == null) {
						reportCommentDataDownloaded(null);
					} else {
						comments = CommentData.getCommentDataArray(jArray);
						reportCommentDataDownloaded(comments);
					}
				}
			});
		}

		/**
		 * Starts the follow check and the content downloads for the loaded user, skipping lists it
		 * already has; event profiles fetch comments instead of garage and videos.
		 */
		private void downloadExtras() {
			if(!errorLoadingProfile) {
				launchIsFollowingNetworkCall();

				if (!mUserData.hasMyPhotos()) {
					launchUserPhotosNetworkCall();
				}
				if (eventMode) {
					launchEventCommentsNetworkCall();
				} else {
					if (!mUserData.hasGaragedCars()) {
						launchUserGarageNetworkCall();
					}
					if (!mUserData.hasMyVideos()) {
						launchUserVideosNetworkCall();
					}
				}
			}
		}

		/**
		 * Makes isStillListening report false for this manager.
		 */
		public void stopListening() {
			this.dataManagerStillListening = false;
		}

		@Override
		public boolean isStillListening() {
			return this.dataManagerStillListening;
		}
	}


}
