/*
 * Base for tabbed lists that fetch their content from a server page by page. reload resets paging
 * and fetches page 1. After that, each time scrolling stops with the last row visible, paginate
 * asks the subclass for the next page's URL, sends a GET and hands the returned JSON array to
 * parseResults. The shared flags moreResults and downloadingPage stop requests after an empty or
 * failed page and prevent overlapping downloads. Progress display is passed to a Listeners
 * implementation supplied by the host activity or parent fragment.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.garririx.client.R;
import com.garririx.client.data.Networking;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseTabListFragment extends Fragment implements AbsListView.OnScrollListener, Networking.NetworkListener {
	
	private String TAG = "BaseTabListFragment";
	private ListView listView;
	/**
	 * Reported through isStillListening; it is true from onCreateView until onDestroyView.
	 */
	private boolean stillListening;
	/**
	 * currentPage is the next page number to request; the other three mirror the latest onScroll
	 * values.
	 */
	private int firstVisibleItem, visibleItemCount, totalItemCount, currentPage;
	private boolean moreResults, downloadingPage;
	private Networking.JSONCallback networkingCallback;
	private Listeners listeners;
	private WeakReference<Activity> mActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		stillListening = true;
		
		return inflater.inflate(R.layout.list_view, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		listView = (ListView) getView().findViewById(R.id.list_view);
        listView.setOnScrollListener(this);
        
        if (enableImmediateLoad()) {
        	reload();
        }
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = new WeakReference<Activity>(activity);

        // Resolves and caches the listener at attach time; a host that doesn't implement Listeners
        // makes the cast throw ClassCastException.
        getListeners();
    }

    @Override
    public void onDestroyView() {
        stillListening = false;

        super.onDestroyView();
    }

    /**
     * Called when the user scrolls...
     * 
     * We need to keep track of the current scroll position in order to make a decision
     * whether or not to call for another page of information to the server
     */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Set the count variables to the global (this) scope in order to learn if the user
		// has reached the bottom of the list
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		/*
		 * Here we're checking if the user has reached the bottom of the list.
		 * If they have, then we grab the next page of results asynchronously 
		 */
		if (this.moreResults 
			&& !this.downloadingPage 
			&& scrollState == SCROLL_STATE_IDLE
			&& this.firstVisibleItem + this.visibleItemCount >= this.totalItemCount) {
			// Example: first visible 10 with 5 visible and 15 total gives 15 >= 15, so the next
			// page loads. The idle check limits this to once per scroll stop.
			this.paginate();
		}
	}

    @Override
    public boolean isStillListening() {
        return stillListening;
    }

    protected boolean enableImmediateLoad() {
		return true;
	}

    protected WeakReference<Activity> getActivityReference() {
        return mActivity;
    }

	private Listeners getListeners() {
		if (listeners == null) {

			if (useParentFragmentForListeners()) {
				// This may be null, which showProgressBar and hideProgressBar both tolerate.
				listeners = (Listeners) getParentFragment();
			} else {
				listeners = (Listeners) getActivity();
			}
		}
		return listeners;
	}

    protected ListView getListView() {
        return listView;
    }

    protected void hideProgressBar() {
		Listeners listeners = getListeners();
		if (listeners != null) {
			listeners.hideProgressBar();
		}
	}

    protected abstract String makeURL(String currentPageAsString);

    protected abstract void parseResults(JSONArray jar) throws JSONException;
	private void paginate() {
		
		showProgressBar();
		
		// The URL uses the number before the increment, so reload requests page 1 and the next
		// scroll stop requests page 2.
		final String currentPageString = String.valueOf(currentPage);
        String URL = makeURL(currentPageString);

        currentPage += 1;
		// Set before the request, so a scroll stop during the download does not start a second
		// one.
		downloadingPage = true;
		
		// Created once and reused for every page.
		if (networkingCallback == null) {
			networkingCallback = new Networking.JSONCallback(BaseTabListFragment.this) {
				
				@Override
				public void handleJSONArray(final JSONArray jar) {
					// A null or empty page ends pagination. Otherwise parseResults must add the
					// rows itself, since nothing here updates the list.
					if (jar == null || jar.length() == 0) {
						moreResults = false;
					}
					else {
						try {
							parseResults(jar);
						} catch (JSONException e) {
							// A malformed page also stops further paging.
							moreResults = false;
						}
					}
					downloadingPage = false;
					hideProgressBar();
				}
				
				@Override
				public void handleMajorFail() {
					downloadingPage = false;
					// A network failure stops paging until the next reload.
					moreResults = false;
					hideProgressBar();
				}
			};
		}

		Networking.doGet(URL, mActivity, false, networkingCallback);
	}
	
	protected void reload() {
		// This also clears downloadingPage, so page 1 is fetched even while an earlier page
		// request is outstanding.
		currentPage = 1;
		downloadingPage = false;
		moreResults = true;
		paginate();
	}
	
	protected void showProgressBar() {
		Listeners listeners = getListeners();
		if (listeners != null) {
			listeners.showProgressBar();
		}
	}

	public void smoothScrollToTop() {
		if (listView != null) {
			listView.smoothScrollToPosition(0);
		}
	}

	protected boolean useParentFragmentForListeners() {
		return false;
	}

	public interface Listeners {
		void hideProgressBar();
		void showProgressBar();
	}

	public interface ViewPagerLifecycle {
		String KEY_FORCE_RESUME = "force_resume";

		void pagerOnResume();
	}
}
