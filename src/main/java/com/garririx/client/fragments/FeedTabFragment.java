/*
 * Hosts two child feed lists, news and the user's own activity, behind two tab headers that show
 * unread-count badges. Opening a tab marks its header active, asks App to clear that tab's badges,
 * and shows that child while hiding the other. The badges-cleared listener then reloads the child
 * and unlocks the tab. Badge counts arrive through showTabNotifications, which passes them to a
 * runnable that updates the views on the UI thread. Once per resume, when the host activity asks,
 * that runnable also opens the tab with alerts. The host activity must implement Listeners.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.App;
import com.garririx.client.R;
import com.garririx.client.data.BadgeNotifications;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;

public final class FeedTabFragment extends Fragment implements BadgeNotifications.TabNotificationListener, BaseTabListFragment.Listeners, Networking.NetworkListener, BaseTabListFragment.ViewPagerLifecycle {
	private static String TAG = "FeedTabFragment";
	
	private Listeners listener;
	private BadgeRunnable badgeRunnable;
	private TextView tabLeftBadge, tabRightBadge;
	private RelativeLayout tabLeft, tabRight;
	private FeedTabNewsFragment news;
	private FeedTabUserFragment user;
	/**
	 * Remembers the last chosen tab so that pagerOnResume reopens it. It starts true, which makes
	 * news the default tab.
	 */
	private boolean showingTabNews = true;
	private WeakReference<Activity> mActivity;
	private BadgeNotifications.FinishedListener tabNewsBadgesClearedListener, tabUserBadgesClearedListener;
	/**
	 * The loading flags lock a tab against re-entry until its badges-cleared listener runs.
	 * stillListening is true from onResume until onDestroyView. showNotifiedTab is a one-shot
	 * request, refreshed on each resume.
	 */
	private boolean loadingTabNews, loadingTabUser, stillListening, showNotifiedTab;
	private ProgressBar progressBar;
	private boolean forceActivate = false;
	private boolean resumed = false;
	/**
	 * Set by goToNewsTab when it is called before onResume, and consumed at the end of onResume.
	 */
	private boolean needToGoToNewsTab = false;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Reports the tab that is showing: a hidden news fragment means the user tab is visible,
		// and the reverse. If neither child is hidden, nothing is reported.
		if (isVisibleToUser) {
			if (news != null && news.isHidden()) {
				GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.feed_user);
			} else if (user != null && user.isHidden()) {
				GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.feed_activity);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, but onActivityCreated still
		// creates and adds fresh child fragments each time it runs.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.feed_tab_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View view = getView();
		
		progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		
		tabLeft = (RelativeLayout)view.findViewById(R.id.tab_left);
		tabLeftBadge = (TextView)tabLeft.findViewById(R.id.tab_left_badge);
		TextView tabLeftText = (TextView)tabLeft.findViewById(R.id.tab_left_text);
		tabLeftText.setText(R.string.news);
		tabLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTabNews();
			}
		});
		tabRight = (RelativeLayout)view.findViewById(R.id.tab_right);
		tabRightBadge = (TextView)tabRight.findViewById(R.id.tab_right_badge);
		TextView tabRightText = (TextView)tabRight.findViewById(R.id.tab_right_text);
		tabRightText.setText(UserData.getMe().username);
		tabRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTabUser();
			}
		});
		
		// deactivate them initially
		tabLeft.setActivated(false);
		tabRight.setActivated(false);
		
		// Both children go into the same container and stay visible together until the first
		// showTab hides one of them.
		FragmentManager fManager = getChildFragmentManager();
		FragmentTransaction fTransaction = fManager.beginTransaction();
		
		news = new FeedTabNewsFragment();
		user = new FeedTabUserFragment();
		
		fTransaction.add(R.id.feed_tab_fragment_container, news);
		fTransaction.add(R.id.feed_tab_fragment_container, user);
		
		fTransaction.commit();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement Listeners. A weak reference
		// to the activity is kept to pass on to App's badge clearing.
		listener = (Listeners)activity;
		mActivity = new WeakReference<Activity>(activity);
	}
	
	@Override public void onDestroyView() {
		stillListening = false;
		resumed = false;
		
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (getArguments() != null) {
			// The force_resume argument makes onResume reopen the current tab itself through
			// pagerOnResume.
			forceActivate = getArguments().getBoolean("force_resume", false);
		}
		
		if (forceActivate) {
			pagerOnResume();
		}
		
		stillListening = true;
		showNotifiedTab = listener.showNotifiedTab();
		// Registers this fragment as the receiver of showTabNotifications.
		App.setTabBadgeListener(this);
		
		resumed = true;
		
		// Completes a goToNewsTab request that arrived before the fragment resumed.
		if (needToGoToNewsTab) {
			goToNewsTab();
			needToGoToNewsTab = false;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// showTabNotifications depends on this runnable, so it must not be called before onStart.
		badgeRunnable = new BadgeRunnable();
	}
	
	@Override
	public void hideProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean isStillListening() {
		return stillListening;
	}
	
	@Override
	public void showProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void showTabNotifications(int alertsNews, int alertsUsername) {
		// The counts are stored on the runnable, which is then posted to the UI thread.
		badgeRunnable.execute(alertsNews, alertsUsername);
	}
	
	private void showTab(FeedTabListFragment fragmentToShow, FeedTabListFragment fragmentToHide) {
		// Analytics are reported only while this fragment is visible to the user.
		if (getUserVisibleHint()) {
			if (fragmentToShow.equals(news)) {
				// news
				GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.feed_activity);
			} else if (fragmentToShow.equals(user)) {
				// user
				GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.feed_user);
			}
		}
		

		FragmentManager fManager = getChildFragmentManager();
		FragmentTransaction fTransaction = fManager.beginTransaction();
		
		// The transaction runs only when the visibility has to change. For example, if news is
		// already visible and user is already hidden, no transaction is committed.
		if (!fragmentToShow.isVisible() || fragmentToHide.isVisible()) {
			fTransaction.show(fragmentToShow);
			fTransaction.hide(fragmentToHide);
			
			fTransaction.commit();
		}
		
		// The target list is emptied and the progress bar shown even when no transaction ran. The
		// reload from the badges-cleared listener refills it.
		fragmentToShow.clear();
	}
	
	/**
	 * Shows the news tab now, or once this fragment has resumed
	 */
	
	public void goToNewsTab() {
		if (resumed) {
			showTabNews();
		} else {
			needToGoToNewsTab = true;
		}
	}
	
	private void showTabNews() {
		showingTabNews = true;
		
		// Repeated taps are ignored until the badges-cleared listener runs, but showingTabNews is
		// still updated on each tap.
		if (!loadingTabNews) {
			loadingTabNews = true;
			tabLeft.setActivated(true);
			tabRight.setActivated(false);
			
			if (tabNewsBadgesClearedListener == null) {
				tabNewsBadgesClearedListener = new BadgeNotifications.FinishedListener() {
					@Override
					public void finished() {
						news.reload();
						loadingTabNews = false;
					}
				};
			}
			
			// When called, the listener reloads the news list and then releases the lock.
			App.clearNewsTabBadges(tabNewsBadgesClearedListener, this, mActivity);
			showTab(news, user);
		}
	}
	
	private void showTabUser() {
		showingTabNews = false;
		
		if (!loadingTabUser) {
			loadingTabUser = true;
			tabLeft.setActivated(false);
			tabRight.setActivated(true);
			
			if (tabUserBadgesClearedListener == null) {
				tabUserBadgesClearedListener = new BadgeNotifications.FinishedListener() {
					@Override
					public void finished() {
						user.reload();
						loadingTabUser = false;
					}
				};
			}
			
			// Works like the news tab, but reloads the user list and releases loadingTabUser.
			App.clearUsernameTabBadges(tabUserBadgesClearedListener, this, mActivity);
			showTab(user, news);
		}
	}
	
	@Override
	public void pagerOnResume() {
		// Reopens whichever tab was last chosen, going through the same locked path as a tap on
		// its header.
		if (showingTabNews) {
			showTabNews();
		} else {
			showTabUser();
		}
	}
	
	/**********************************
	 * RUNNABLES
	 *********************************/
	
	private final class BadgeRunnable implements Runnable {
		private int alertsNews;
		private int alertsUsername;
		
		/**
		 * Each call overwrites the previous counts. When the fragment has no activity, the update
		 * is dropped.
		 */
		private void execute(int alertsNews, int alertsUsername) {
			this.alertsNews = alertsNews;
			this.alertsUsername = alertsUsername;
			
			Activity activity = getActivity();
			
			if (activity != null) {
				activity.runOnUiThread(this);
			}
		}
		
		@Override public void run() {
			// A zero count hides the badge. Any other count is shown as the string from
			// makeSuperSimplifiedNumberString.
			if (alertsNews == 0) {
				tabLeftBadge.setVisibility(View.GONE);
			} else {
				String alerts = Utils.makeSuperSimplifiedNumberString(alertsNews);
				tabLeftBadge.setText(alerts);
				tabLeftBadge.setVisibility(View.VISIBLE);
			}
			
			if (alertsUsername == 0) {
				tabRightBadge.setVisibility(View.GONE);
			} else {
				String alerts = Utils.makeSuperSimplifiedNumberString(alertsUsername);
				tabRightBadge.setText(alerts);
				tabRightBadge.setVisibility(View.VISIBLE);
			}
			
			// The notified tab is opened once. The user tab opens only when news has no alerts and
			// the user tab has some: (0,3) opens user, while (2,3) and (0,0) open news.
			if (showNotifiedTab) {
				showNotifiedTab = false;
				if (alertsNews == 0 && alertsUsername != 0) {
					showTabUser();
				} else {
					showTabNews();
				}
			}
		}
	}
	
	
	/**
	 * Implemented by the host activity. It tells the fragment whether to open the tab that has
	 * alerts after resuming.
	 */
	public interface Listeners {
		public boolean showNotifiedTab();
	}
}
