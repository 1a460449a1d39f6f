/*
 * Shows a horizontally swipeable pager of car photos, one child CarPhotoFragment per photo id,
 * under a single shared overlay of controls (owner profile, like and comment buttons and counts,
 * title, caption, and a comment/like list with a comment box). The ids come from the fragment
 * arguments or from saved state, and when the last page becomes current and a URLQuery exists, the
 * next page of ids is fetched from the webservice and appended. Child fragments fill the shared
 * overlay through the public setters, so prepareViews() must have run before any of them is
 * called. A single tap on a still photo toggles a 'naked' mode that hides the overlay and slides
 * the action bar through the host activity's Listeners. onAttach() must run before
 * onActivityCreated(), because the link helper, the weak activity reference and the listeners it
 * stores are all used while the views are prepared.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.adapters.MultisourceUsernameCompletionAdapter;
import com.garririx.client.data.ImageDownloadManager;
import com.garririx.client.data.Networking;
import com.garririx.client.data.URLQuery;
import com.garririx.client.data.UserData;
import com.garririx.client.utils.TextLinker;
import com.garririx.client.views.GridImageView;
import com.garririx.client.views.PhotoBrowserImageView;
import com.garririx.client.views.ToggleableViewPager;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarPhotoPagerFragment extends Fragment implements Networking.NetworkListener {

	private static final String tag = "CarPhotoPagerFragment";
	/**
	 * The pager keeps up to this many pages alive on each side of the current one, so as many as
	 * 25 child fragments can exist at once.
	 */
	private static final int OFF_SCREEN_LIMIT = 12;
	
	// Simple taps arriving within this window after the previous toggle are ignored, and each toggle is
	// delayed by it, so that a tap does not make the hidden UI 'blink'.
	private static final long TOGGLE_NAKED_MODE_DELAY = 250;
		
	/**
	 * Starts true only when a urlQuery is present, and is cleared when a page comes back with no
	 * ids; paginate() does nothing while it is false.
	 */
	private boolean moreResults;
	/**
	 * When non-empty, a simple tap opens this URL with ACTION_VIEW instead of toggling naked mode.
	 */
	private String videoUrl = "";
	/**
	 * Set by paginate() and cleared in the paginate callback's finished(), so at most one page
	 * request runs at a time.
	 */
	private boolean currentlyDownloading;
	private boolean hasStartingCarAlreadyLoaded;
	private int startingPosition;
	/**
	 * Shared with the adapter: getCount() reads its size, pagination appends to it and deletion
	 * removes from it, so its indices are the pager positions.
	 */
	private ArrayList<Integer> carPhotoIds;
	
	/**
	 * True between onCreateView() and onDestroyView(), and exposed through isStillListening() for
	 * the NetworkListener interface.
	 */
	private boolean stillListening;

	
	
	// Relates to transition image loading after the clicking of a thumbnail:
	private int currentCarPhotoId;
	/**
	 * The id at startingPosition when the fragment was set up, compared in isStartingCarPhotoId().
	 */
	private int startingCarPhotoId;
	
	// The loaded CarPhotoFragment
	private CarPhotoFragment childFragment;

	
	// Naked mode toggling:
	private Handler toggleNakedMode;
	/**
	 * Time in milliseconds of the last tap that was accepted as a toggle, used to ignore taps that
	 * follow too closely.
	 */
	private long lastNakedModeToggleTime;
	/**
	 * Created once by getEnterNakedModeRunnable() and reused for every toggle.
	 */
	private Runnable enterNakedMode;
	private Runnable exitNakedMode;
	// Views:
	private RelativeLayout mRootUi;
	private CarPhotoAdapter carPhotoAdapter;
	private ToggleableViewPager viewPager;
	private TextLinker textLinker;
	// Toggleable views:
	private LinearLayout mCarProfile;
	private ProgressBar mProgress;
	private GridImageView mUserAvatar;
	private TextView mUserName;
	private TextView mDate;
	private ImageView mImgCarProfile;
	private ImageButton mBtnLike;
	private ImageButton mBtnComment;
	private TextView mTvComments;
	private TextView mTvLikes;
	private TextView mTvCarTitle;
	private TextView mTvCaption;
	private RelativeLayout mRlOverlay;
	private TextView mTvOverlayTitle;
	private ListView mLvOverlay;
	private LinearLayout mLlNewComment;
	private GridImageView mIvUserAvatar;
	private MultiAutoCompleteTextView mEtComment;
	
	

	/**
	 * Describes the paginated request behind the ids; null means no pagination, and its page is
	 * advanced after each request is issued.
	 */
	private URLQuery urlQuery;
	/**
	 * Built once in setCarPhotoViewListeners() and shared by every photo view.
	 */
	private PhotoBrowserImageView.OnPostTouchListener photoTouchListener;
	/**
	 * Held weakly so this fragment's reference does not keep the Activity alive; passed on to
	 * children, the link helper and network calls.
	 */
	private WeakReference<Activity> mActivity;
	
	
	// Various networking callbacks
	private Networking.JSONCallback paginateNetworkCallback;
	
	
	
	/**
	 * Implemented by the host activity; the cast in onAttach() throws a ClassCastException if the
	 * activity does not implement it.
	 */
	public interface Listeners {
		public void slideActionBarDown();
		public void slideActionBarUp();
		public void photoListHasBeenModified();
	}
	
	private Listeners listeners;
	
	
	/*
	 * GENERAL METHODS
	 */
	public static CarPhotoPagerFragment newInstance(ArrayList<Integer> carPhotoIds, int startingPosition, URLQuery urlQuery) {
		// The three keys written here are the same ones read in onActivityCreated() and written in
		// onSaveInstanceState(), and must stay in step with them.
		Bundle b = new Bundle();
    	b.putIntegerArrayList("com.garririx.client.activities.cpi", carPhotoIds);
    	b.putInt("com.garririx.client.activities.cpsp", startingPosition);
    	b.putSerializable("com.garririx.client.activities.uq", urlQuery);
    	
    	CarPhotoPagerFragment cppf = new CarPhotoPagerFragment();
    	cppf.setArguments(b);
    	return cppf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Needed for the menu callbacks below to reach this fragment, which forwards them to the
	    // current child.
	    setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
		// childFragment is the page last registered through invalidateChildsOptionsMenu(); until
		// one registers, no items are added.
		if (childFragment != null)
			childFragment.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		stillListening = true;
		// onCreateView returns the view to attach to the activity's view.
		return inflater.inflate(R.layout.car_photo_pager_fragment, container, false);
   }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The fragment arguments should always contain the following:
		final Bundle b = getArguments();
		// carPhotoIds must be non-empty and startingPosition a valid index into it, or the get()
		// further down throws.
		startingPosition = b.getInt("com.garririx.client.activities.cpsp");
		carPhotoIds = b.getIntegerArrayList("com.garririx.client.activities.cpi");
		urlQuery = (URLQuery) b.getSerializable("com.garririx.client.activities.uq");

		// A savedInstanceState should always overwrite the argument data:
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			// Saved state holds the page that was current when it was saved and the id list as it
			// stood then, with paginated ids added and deleted ones removed.
			startingPosition = savedInstanceState.getInt("com.garririx.client.activities.cpsp");
			carPhotoIds = savedInstanceState.getIntegerArrayList("com.garririx.client.activities.cpi");
			urlQuery = (URLQuery) savedInstanceState.getSerializable("com.garririx.client.activities.uq");
		}
		
		// No query means only the given ids are ever shown.
		if (urlQuery != null)
			moreResults = true;
		
		currentCarPhotoId = carPhotoIds.get(startingPosition);
		startingCarPhotoId = currentCarPhotoId;

		// Created before prepareViews(), which hands it to the pager; its constructor reserves one
		// empty slot per id already known.
		carPhotoAdapter = new CarPhotoAdapter();

		prepareViews();
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// getItemPosition() returns POSITION_NONE, so this makes the pager rebuild every page for
		// the new configuration.
		if (carPhotoAdapter != null)
			carPhotoAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the two caption-editing request codes are handled, and the current page is reloaded
		// from its fragment.
		if (resultCode == Activity.RESULT_OK || 
				resultCode == 2) {
			switch (requestCode) {
			case CarPhotoFragment.REQUEST_EDIT_CAPTION:
			case CarPhotoFragment.REQUEST_EDIT_CAPTION_AND_INFO:
				int position = viewPager.getCurrentItem();
				// getItem() returns the fragment held in that slot, or creates and stores a new
				// one if the slot is empty.
				CarPhotoFragment cpf = (CarPhotoFragment) carPhotoAdapter.getItem(position);
				cpf.refresh();
				break;
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
	
		super.onAttach(activity);
		mActivity = new WeakReference<Activity>(activity);
		textLinker = new TextLinker(mActivity);
		// The cast fails at attach time if the activity does not implement Listeners.
		listeners = (Listeners) activity;
	}
	
	@Override
	public void onDestroyView() {
		// Cleared before the view is torn down, so isStillListening() reports false from here on.
		stillListening = false;
		super.onDestroyView();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The child gets the whole selection; this fragment handles items itself only when no
		// child has registered.
		return (childFragment == null) ? super.onOptionsItemSelected(item) : childFragment.onOptionsItemSelected(item);	
	}
	
	@Override
    public void onSaveInstanceState(Bundle outstate) {
    	// The current page is saved as the starting position, so a recreated fragment reopens on
    	// the same photo.
    	final int currentPosition = viewPager.getCurrentItem();
		outstate.putInt("com.garririx.client.activities.cpsp", currentPosition);
		outstate.putIntegerArrayList("com.garririx.client.activities.cpi", carPhotoIds);
		// When nothing is saved under this key, the restored query is null and pagination stays
		// off.
		if (urlQuery != null)
			outstate.putSerializable("com.garririx.client.activities.uq", urlQuery);
		
    	super.onSaveInstanceState(outstate);
    }

	@Override
	public boolean isStillListening() {
		return stillListening;
	}
	
	/*
	 * SPECIAL PURPOSE METHODS
	 */
    
	private final class CarPhotoAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Kept index-for-index with carPhotoIds; a null entry means no fragment is held for that
		 * position right now.
		 */
		private LinkedList<CarPhotoFragment> carPhotoFragments;
		
		private CarPhotoAdapter() {
			// The child fragment manager makes each page a nested child of this fragment.
			super(getChildFragmentManager());
			carPhotoFragments = new LinkedList<CarPhotoFragment>();
			addToList(carPhotoIds, false);
		}

		// Reserves a slot per id; fragments are created lazily in getItem()
		private void addToList(ArrayList<Integer> additionalCarPhotoIds, boolean notify) {
			// One null is appended per id, so the slot count follows carPhotoIds only if the
			// caller also appends the ids there; for example 5 ids plus a page of 3 gives 8 slots.
			for (int carPhotoId : additionalCarPhotoIds) {
				carPhotoFragments.add(null);
			}
			if (notify)
				notifyDataSetChanged();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// After a removal the list may be shorter than the position the pager is destroying,
			// so the slot is cleared only if it still exists.
			if (carPhotoFragments.size() > position)
				carPhotoFragments.set(position, null);
		}
		
		@Override
		public int getCount() {
			// The count comes from the ids, not from the fragment slots.
			return carPhotoIds.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After recreation the pager hands back its saved pages without calling getItem(), so
			// each page shown is recorded in its slot here.
			CarPhotoFragment cpf = (CarPhotoFragment) super.instantiateItem(container, position);
			// Keeps the slot in step with whatever fragment the pager actually shows.
			carPhotoFragments.set(position, cpf);
			return cpf;
		}
			
		@Override
		public Fragment getItem(int position) {
			// Throws if the slot list is shorter than position, which is why pagination adds slots
			// together with ids.
			CarPhotoFragment cpf = carPhotoFragments.get(position);
			if (cpf == null) {
				int carPhotoId = carPhotoIds.get(position);
				cpf = CarPhotoFragment.newInstance(carPhotoId);
				carPhotoFragments.set(position, cpf);
			}
			return cpf;
		}
		
		/*
		 * Forces the pager to reload every position whenever notifyDataSetChanged() is called.
		 */
		@Override
	    public int getItemPosition(Object object) {
	        return POSITION_NONE;
	    }
		
		/**
		 * Removes the id and the slot at the same index to keep the two lists aligned.
		 */
		private void removeFragment(int position) {
			carPhotoIds.remove(position);
			carPhotoFragments.remove(position);
			
			
			// With ids [10, 20, 30], deleting position 1 leaves [10, 30] and the current id
			// becomes 30; deleting position 2 leaves [10, 20] and it becomes 20; if the list
			// becomes empty the current id is left unchanged.
			if (position < carPhotoIds.size()) {
				currentCarPhotoId = carPhotoIds.get(position);
			} else if (!carPhotoIds.isEmpty()) {
				currentCarPhotoId = carPhotoIds.get(position - 1);
			}
			// The host is told before the pager refreshes, and since every page is treated as
			// changed, all pages are rebuilt.
			listeners.photoListHasBeenModified();
			
			notifyDataSetChanged();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// With no pages left (the last photo was deleted) the pager passes no page.
			if (object == null)
				return;
			// The child is bound and loaded on every call for the current page.
			int carPhotoId = carPhotoIds.get(position);
			Log.d(tag, "Loading position " + position + " with carPhotoId of " + carPhotoId + ".");
		
			CarPhotoFragment cpf = (CarPhotoFragment) object;
			cpf.set(mActivity, CarPhotoPagerFragment.this, carPhotoId);
			cpf.load();
			
			final int count = carPhotoIds.size();
			// Reaching the last page asks for more; for example with 20 ids, position 19 triggers
			// it, and paginate() ignores repeated calls while a request runs or once no more
			// results are expected.
			if (position >= count - 1)
				paginate();

			// Both neighbours are unzoomed so a photo swiped back into view starts at its normal
			// scale.
			if (position > 0)
				if (carPhotoFragments.get(position - 1) != null)
					carPhotoFragments.get(position - 1).unZoomPhotoBrowserImageView();
			
			if (position < carPhotoFragments.size() - 1)
				if (carPhotoFragments.get(position + 1) != null)
					carPhotoFragments.get(position + 1).unZoomPhotoBrowserImageView();
			
		}
	}
	
	private void prepareViews() {
		// onCreateView() has already run, so the root view exists here.
		View rootView = this.getView();
		
		viewPager = (ToggleableViewPager) rootView.findViewById(R.id.car_photo_pager_fragment_pager);
		viewPager.setAdapter(carPhotoAdapter);
		// Set after the adapter so the pager already has pages to move to.
		viewPager.setCurrentItem(startingPosition);
		viewPager.setOffscreenPageLimit(OFF_SCREEN_LIMIT);
		viewPager.setPageMargin((int) getResources().getDimension(R.dimen.photo_pager_margin));
		
		mRootUi = (RelativeLayout) rootView.findViewById(R.id.rl_button_overlay);
			
		mCarProfile = (LinearLayout) rootView.findViewById(R.id.ll_car_profile);
		mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
		mUserAvatar = (GridImageView) rootView.findViewById(R.id.iv_user_icon);
		mUserName = (TextView) rootView.findViewById(R.id.tv_username_thumb);
		mDate = (TextView) rootView.findViewById(R.id.tv_description);
		mImgCarProfile = (ImageView) rootView.findViewById(R.id.iv_car_profile);
		mBtnLike = (ImageButton) rootView.findViewById(R.id.btn_like);
		mBtnComment = (ImageButton) rootView.findViewById(R.id.btn_comment);
		mTvComments = (TextView) rootView.findViewById(R.id.tv_comments);
		mTvLikes = (TextView) rootView.findViewById(R.id.tv_likes);
		mTvCarTitle = (TextView) rootView.findViewById(R.id.tv_car_title);
		mTvCaption = (TextView) rootView.findViewById(R.id.tv_caption);
		mRlOverlay = (RelativeLayout) rootView.findViewById(R.id.rl_overlay);
		mTvOverlayTitle = (TextView) rootView.findViewById(R.id.tv_overlay_title);
		mLvOverlay = (ListView) rootView.findViewById(R.id.lv_overlay);
		mLlNewComment = (LinearLayout) rootView.findViewById(R.id.ll_new_comment);
		mIvUserAvatar = (GridImageView) rootView.findViewById(R.id.iv_user);
		mEtComment = (MultiAutoCompleteTextView) rootView.findViewById(R.id.et_comment);
		
		// The adapter stored here is what the username setters below work on, so they fail if
		// called before this runs.
		muca = new MultisourceUsernameCompletionAdapter(mActivity.get());
		MultisourceUsernameCompletionAdapter.connect(muca, mEtComment);
		
		// When the overlay list stops scrolling with its last row visible, the current page is
		// asked for the next batch; for example first 10 plus 8 visible against 18 in total
		// triggers it.
		mLvOverlay.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int firstVisibleItem;
			private int visibleItemCount;
			private int totalItemCount;
			
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						int position = viewPager.getCurrentItem();
						CarPhotoFragment cpf = (CarPhotoFragment) carPhotoAdapter.getItem(position);
						cpf.paginate();
					}
				} 
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Only recorded here; the check waits until scrolling settles into the idle state.
				this.firstVisibleItem = firstVisibleItem;
				this.visibleItemCount = visibleItemCount;
				this.totalItemCount = totalItemCount;
			}
		});
		
		mRlOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Do nothing!  Consume the click, to avoid accidentally triggering the viewpager behind this overlay. 

			}
		});
	}
	
	private MultisourceUsernameCompletionAdapter muca;
	public void setCommentThreadUsernameList(List<String> usernames) {
		muca.setThreadUsernameList(usernames);
	}
	
	public void setCarOwner(String carOwner) {
		muca.setMediaOwner(carOwner);
	}
	
	public void regenerateList() {
		muca.regenerateWorkingList();
	}
	
	
	/**
	 * Set by currentPhotoDeleted() and cleared by the first call to wasPhotoDeleted(), so it is
	 * reported once.
	 */
	private boolean wasPhotoDeleted;
	/** 
	 * This triggers the removal of this carPhotoId from the list of carPhotoIds, and the subsequent loading of either the
	 * next carPhotoId, or the last carPhotoId. Calls finish() on the parent Activity when no photos remain.   
	 */
	public void currentPhotoDeleted() {
		// Flag the deletion so the child fragment can tell the current car no longer exists:
		wasPhotoDeleted = true;
		
		// The photo being deleted is taken to be the one currently on screen.
		int position = viewPager.getCurrentItem();
		
		carPhotoAdapter.removeFragment(position);
		final int count = carPhotoAdapter.getCount();
		if (count == 0) {
			// The host activity is closed once the last photo is removed.
			getActivity().finish();
		}
	}
	
	private void enterNakedMode() {
		listeners.slideActionBarUp();
		// INVISIBLE rather than GONE, and isInNakedMode() treats anything other than VISIBLE as
		// naked mode.
		mRootUi.setVisibility(View.INVISIBLE);
	}
	
	private void exitNakedMode() {
		listeners.slideActionBarDown();

		mRootUi.setVisibility(View.VISIBLE);
	}
	
	private Runnable getEnterNakedModeRunnable() {
		// Created on first use and then reused.
		if (enterNakedMode == null) {
			enterNakedMode = new Runnable() {
				
				@Override
				public void run() {
					enterNakedMode();
				}
			};
		}
		return enterNakedMode;
	}
	
	private Runnable getExitNakedModeRunnable() {
		if (exitNakedMode == null) {
			exitNakedMode = new Runnable() {
				
				@Override
				public void run() {
					exitNakedMode();
				}
			};
		}
		return exitNakedMode;
	}
	
	
	/**
	 * Returns the callback that collects the car photo ids of a paginated request and appends them to the pager.
	 * @return the paginate callback
	 */
	private Networking.JSONCallback getPaginateNetworkCallback() {
		
		if (paginateNetworkCallback == null) {
			// The fragment is passed in as the NetworkListener, and this single callback serves
			// every page request, so ids must be reset between pages.
			paginateNetworkCallback = new Networking.JSONCallback(this) {
				
				private ArrayList<Integer> ids;
				
				@Override
				public void finished() {
					
					// ids is filled by handleJSONArray() or handleJSONObject() before this runs.
					if (ids != null && !ids.isEmpty()) {
						// Essentially, unless the webservice is sending bad data, this should always happen.
						carPhotoIds.addAll(ids);
						// The ids are added to carPhotoIds first, so getCount() already includes
						// them when addToList() notifies the pager.
						carPhotoAdapter.addToList(ids, true);
						Log.d(tag, "Paginate complete, " + ids.size() + " id(s) found.");
						// Reset so the next response is parsed; both handlers skip parsing while
						// ids holds values.
						ids = null;
					} else {
						// It is possible that we just got the last page, which is fine.  Stop further pagination.  
						moreResults = false;	
						Log.d(tag, "Paginate complete, no ids found.");
					}
					// Cleared in both cases, so a later paginate() can run if more results are
					// still expected.
					currentlyDownloading = false;
				}
				
				private int getId(JSONObject job) {
					int id;
					try { // For CarPhotoEntityLinks 
						// A linked entry stores its photo as the first element of a 'car_photo'
						// array; if that lookup fails, the entry's own 'id' is used, and -1 if
						// neither exists.
						final JSONObject carPhotoLinkObj = job.getJSONArray("car_photo").getJSONObject(0);
						id = carPhotoLinkObj.getInt("id");
					} catch (JSONException je0) { // For simple CarPhotos
						try {
							id = job.getInt("id");
						} catch (JSONException je1) {
							id = -1;
						}
					}
					return id;
				}
				
				private void getIds(JSONArray jar) {
					ids = new ArrayList<Integer>();
					
					// An empty or missing array leaves ids empty, which finished() treats as the
					// last page.
					if (jar == null || jar.length() < 1)
						return;
					
					try {
						for (int i = 0; i < jar.length(); i++) {
							final JSONObject carPhotoObj = jar.getJSONObject(i);
							final int id = getId(carPhotoObj);
							
							if (id != -1) ids.add(id);
						}
					} catch (JSONException je) {
						// Bad webservice data?  If some data has successfully been added, just keep going.	
					}
				}
				
				@Override
				public void handleJSONArray(JSONArray jar) {
					// Parses only while no ids are held, so a single response is counted once.
					if ((ids == null || ids.isEmpty()) && jar != null)
						getIds(jar);
				}
				
				@Override
				public void handleJSONObject(JSONObject job) {
					if ((ids == null || ids.isEmpty()) && job != null) {
						try {
							// In the object form the ids sit under 'results'; a missing array sets
							// ids to null, which also ends pagination.
							final JSONArray jar = job.getJSONArray("results");
							getIds(jar);	
						} catch (JSONException je) {
							ids = null;
						}
					}
				}
			};
		}
		
		return paginateNetworkCallback;
	}
	
	public boolean hasStartingCarAlreadyLoaded() {
		// Read-and-set: the first call returns false and every later call returns true.
		final boolean hasLoadedBefore = hasStartingCarAlreadyLoaded;
		hasStartingCarAlreadyLoaded = true;
		return hasLoadedBefore;
	}

	public void hideBtnCarProfile() {
		mImgCarProfile.setVisibility(View.INVISIBLE);
	}
	
	public void hideProgressBar() {
		// The reverse of showProgressBar(true): the buttons, counts, details and profile come back
		// once loading ends.
		mProgress.setVisibility(View.GONE);
		
		mBtnLike.setVisibility(View.VISIBLE);
		mBtnComment.setVisibility(View.VISIBLE);
		mTvLikes.setVisibility(View.VISIBLE);
		mTvComments.setVisibility(View.VISIBLE);
		
		showCarDetails();
		showUserProfile();
	}
	
	// The little overlay, as a result of clicking on the comment or like buttons
	public void hideRlOverlay() {
		mRlOverlay.setVisibility(View.GONE);
		mLlNewComment.setVisibility(View.GONE);
		// Reverses the slide done by showRlOverlay().
		listeners.slideActionBarDown();
	}
	
	private void hideUserProfile() {
		mUserAvatar.setVisibility(View.INVISIBLE);
		mUserName.setVisibility(View.INVISIBLE);
		mDate.setVisibility(View.INVISIBLE);
	}
	
	public void invalidateChildsOptionsMenu(CarPhotoFragment cpf) {
		// The child is stored so menu callbacks route to it; invalidating makes the activity
		// rebuild the menu through onCreateOptionsMenu(). No activity means the fragment is
		// detached, so nothing is rebuilt.
		childFragment = cpf;
		FragmentActivity fa = getActivity();
		if (fa != null) 
			fa.supportInvalidateOptionsMenu();
	}
	
	public boolean isCurrentCarPhotoId(int carPhotoId) {
		// currentCarPhotoId is set only during setup and in removeFragment(), not when pages
		// change.
		return currentCarPhotoId == carPhotoId;
	}
	
	private boolean isInNakedMode() {
		return mRootUi.getVisibility() != View.VISIBLE;
	}
	
	public boolean isStartingCarPhotoId(int carPhotoId) {
		return startingCarPhotoId == carPhotoId;
	}
	
	public boolean onBackPressed() {
		// Returns true when the open overlay consumed the back press, so the host can skip its own
		// back handling.
		if (mRlOverlay.getVisibility() == View.VISIBLE) {
			Utils.hideKeyboard(mRlOverlay);
			hideRlOverlay();
			setLvOverlayAdapter(null);
			return true;
		} 
		return false;
	}
	
	/**
	 * If more results are expected based on the urlQuery and no request is running, requests the next page
	 * from the webservice; the resulting ids are added by the paginate callback.
	 */
	private void paginate() {
		// Leaves pagination off when there is no query, when a request is already running, or when
		// a page has come back empty.
		if (urlQuery == null || currentlyDownloading || !moreResults) 
			return;
		
		currentlyDownloading = true;
		final String url = urlQuery.makeURL();
		Log.d(tag, "Paginating with URL: " + url + ".");
		// The URL for this request is built before the page is advanced; for example page 1 is
		// requested and the query then points at page 2.
		Networking.doGet(url, mActivity, false, getPaginateNetworkCallback());
		urlQuery.incrementPage();
	}
	
	public void setCarProfileListener(View.OnClickListener listener) {
		mCarProfile.setOnClickListener(listener);
	}
	
	public void setBtnCommentListener(View.OnClickListener listener) {
		mBtnComment.setOnClickListener(listener);
	}
	
	public void setBtnLikeBackground(boolean userHasLiked) {
		if (userHasLiked)
			mBtnLike.setImageResource(R.drawable.icon_liked);
		else
			mBtnLike.setImageResource(R.drawable.icon_like);
	}
	
	public void setBtnLikeListener(View.OnClickListener listener) {
		mBtnLike.setOnClickListener(listener);
	}
	
	public void setCarPhotoViewListeners(PhotoBrowserImageView carPhotoView) {
		
		if (photoTouchListener == null) {
			photoTouchListener = new PhotoBrowserImageView.OnPostTouchListener() {

				@Override
				public void onPostTouch(PhotoBrowserImageView photoBrowserImageView) {
					
					// While a zoomed photo is not at a horizontal edge, page swiping is off so a
					// drag pans the photo; at an edge or unzoomed, swiping is allowed again.
					if (photoBrowserImageView.isZoomed()) {
						
						boolean atHorizontalEdge = photoBrowserImageView.isAtHorizontalEdge();
						
						if (!atHorizontalEdge) {
							
							viewPager.disablePageSwiping();
						
						} else {
							viewPager.enablePageSwiping();
						}
					} else {
						
						viewPager.enablePageSwiping();
					}
					
					

					
					// if the user singlepressed the image, allow the toggle of the visibility of the UI
					if (photoBrowserImageView.wasSimpleTouch()) {
						
						// if this slide show is a video, load the video viewer 
						if (getVideoUrl() != null && !getVideoUrl().equals("")) {
							getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getVideoUrl())));
						} else {
							// otherwise, it's a still image...
							if (toggleNakedMode == null) 
								toggleNakedMode = new Handler();
							else
								// drop any toggle that is still queued:
								toggleNakedMode.removeCallbacksAndMessages(null);
						
							final long currentTime = System.currentTimeMillis();
							
							// With the last toggle at 1000 ms, a tap at 1200 is ignored (200 <
							// 250), while a tap at 1300 is accepted and its toggle runs at 1550.
							if ((currentTime - lastNakedModeToggleTime) >= TOGGLE_NAKED_MODE_DELAY) {
								lastNakedModeToggleTime = currentTime;
								
								// The direction is chosen when the tap is accepted, from the
								// overlay's visibility at that moment.
								if (isInNakedMode()) {
									toggleNakedMode.postDelayed(getExitNakedModeRunnable(), TOGGLE_NAKED_MODE_DELAY);
								} else {
									toggleNakedMode.postDelayed(getEnterNakedModeRunnable(), TOGGLE_NAKED_MODE_DELAY);
								}
							}
							 
						}

						
					} else if (toggleNakedMode != null) {
						// A touch that is not a simple tap, such as a pan or pinch, cancels any
						// toggle still waiting to run.
						toggleNakedMode.removeCallbacksAndMessages(null);
					}
					
				}
			};
		}
		
		carPhotoView.setOnPostTouchListener(photoTouchListener);
	}
	
	public void setDate(String dateStr) {
		mDate.setText(dateStr);
	}
	
	public void setEtCommentEditorActionListener(TextView.OnEditorActionListener listener) {
		mEtComment.setOnEditorActionListener(listener);
	}
	
	public void setIvUserAvatar(UserData user, View.OnClickListener listener) {
		// Fills the avatar beside the new-comment box and tags it with the username for the click
		// listener.
		mIvUserAvatar.syncWith(user.avatar, mActivity, R.drawable.default_avatar, true);
		mIvUserAvatar.setTag(user.username);
		mIvUserAvatar.setOnClickListener(listener);
	}
	
	public void setLvOverlayAdapter(ListAdapter la) {
		// Skips setting the same adapter again, since setAdapter() resets the list.
		if (mLvOverlay.getAdapter() != la )
			mLvOverlay.setAdapter(la);
	}
	
	public void setCarDetails(String carTitle, String carCaption) {
		mTvCarTitle.setText(carTitle);
		
		// The caption goes through the link helper before it is shown.
		SpannableStringBuilder captionStr = textLinker.linkifyText(carCaption, mTvCaption);
	    mTvCaption.setText(captionStr);
		
		// Null or empty title or caption removes that view from the layout entirely.
		if (carTitle != null && !carTitle.isEmpty())
			mTvCarTitle.setVisibility(View.VISIBLE);
		else
			mTvCarTitle.setVisibility(View.GONE);
		
		if (carCaption != null && !carCaption.isEmpty())
			mTvCaption.setVisibility(View.VISIBLE);
		else 
			mTvCaption.setVisibility(View.GONE);
	}
	
	public void setTvCommentsListener(View.OnClickListener listener) {
		mTvComments.setOnClickListener(listener);
	}
	
	public void setTvCommentsText(int commentsCount) {
		String commentsStr;
		
		// A count below 1 shows no text and turns clicking off, so an empty list can't be opened;
		// larger counts are shortened through Utils for display.
		if (commentsCount >= 1) {
			commentsStr = getString(R.string.comments_x, Utils.makeSimplifiedNumberString(getActivity(), commentsCount));
			mTvComments.setClickable(true);
		} else {
			commentsStr = "";
			mTvComments.setClickable(false);
		}
		
		mTvComments.setText(commentsStr);
	}
	
	public void setTvLikesListener(View.OnClickListener listener) {
		mTvLikes.setOnClickListener(listener);
	}
		
	public void setTvLikesText(int likesCount) {
		String likesStr;
		
		if (likesCount >= 1) {
			likesStr = getString(R.string.likes_x, Utils.makeSimplifiedNumberString(getActivity(), likesCount));
			mTvLikes.setClickable(true);
		} else {
			likesStr = "";
			mTvLikes.setClickable(false);
		}
		
		mTvLikes.setText(likesStr);
	}
	
	public void setTvOverlayTitleText(int resId) {
		mTvOverlayTitle.setText(resId);
	}
	
	public void setUser(ImageDownloadManager idm, String username, View.OnClickListener listener) {
		mUserAvatar.syncWith(idm, mActivity, R.drawable.default_avatar, false);
		mUserAvatar.setTag(username);
		mUserAvatar.setOnClickListener(listener);
		
		mUserName.setText(username);
		mUserName.setTag(username);
		mUserName.setOnClickListener(listener);
		mDate.setOnClickListener(listener);
	}
	
	public void showBtnCarProfile() {
		mImgCarProfile.setVisibility(View.VISIBLE);
	}
	
	public void showCarDetails() {
		// Only views that already hold text are shown again; empty ones stay hidden.
		if (mTvCarTitle.getText() != null && mTvCarTitle.getText().length() >= 1)
			mTvCarTitle.setVisibility(View.VISIBLE);
		
		if (mTvCaption.getText() != null && mTvCaption.getText().length() >= 1)
			mTvCaption.setVisibility(View.VISIBLE);
	}
	
	public void showLlNewComment() {
		mLlNewComment.setVisibility(View.VISIBLE);
	}
	
	public void showProgressBar(boolean hideEverything) {
		
		// With hideEverything the whole overlay content is cleared while the spinner shows;
		// otherwise the spinner simply appears over what is already displayed.
		if (hideEverything) {
			hideBtnCarProfile();
			hideUserProfile();
			
			mTvCarTitle.setVisibility(View.GONE);
			mTvCaption.setVisibility(View.GONE);
			mBtnLike.setVisibility(View.INVISIBLE);
			mBtnComment.setVisibility(View.INVISIBLE);
			mTvLikes.setVisibility(View.INVISIBLE);
			mTvComments.setVisibility(View.INVISIBLE);
		}
		
		mProgress.setVisibility(View.VISIBLE);
		
	}
	
	public void showRlOverlay() {
		listeners.slideActionBarUp();
		mRlOverlay.setVisibility(View.VISIBLE);
	}
	
	private void showUserProfile() {
		mUserAvatar.setVisibility(View.VISIBLE);
		mUserName.setVisibility(View.VISIBLE);
		mDate.setVisibility(View.VISIBLE);
	}
	
	public boolean wasPhotoDeleted() {
		// Read-and-clear: returns true once after a deletion, then false until the next one.
		boolean wasPhotoDeleted = this.wasPhotoDeleted;
		this.wasPhotoDeleted = false;
		return wasPhotoDeleted;
	}
	
	public void setVideoUrl(String videoUrl) {
		// Null or an empty string makes a tap toggle naked mode rather than open a video.
		this.videoUrl = videoUrl;
	}
	
	public String getVideoUrl() {
		return videoUrl;
	}


}
