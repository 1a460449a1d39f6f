package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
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
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;

import com.garririx.client.R;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.adapters.CarProfileAdapter;
import com.garririx.client.adapters.CarProfileCommentAdapter;
import com.garririx.client.adapters.CarProfileImagesAdapter;
import com.garririx.client.adapters.CarProfileInfoAdapter;
import com.garririx.client.adapters.StickyTabBarManager;
import com.garririx.client.adapters.UserListAdapter;
import com.garririx.client.data.CarData;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.CommentData;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link android.support.v4.app.Fragment} for displaying car information, photos and comments.
 */
public class CarFragment extends Fragment implements StickyTabBarManager.StickyTabInterface,
        Networking.NetworkListener {
	protected static final String tag = "CarFragment";
    /**
     * Argument key for providing a car ID to this fragment. This is required to create this fragment.
     */
	public static final String KEY_CAR_ID = "cid";
    /**
     * Argument key for providing an owner ID to this fragment. This is optional when creating this fragment;
     * when it has no content, "1" is sent as the garaged-by user.
     */
    public static final String KEY_OWNER_ID = "oid";
	private static final String KEY_CAR_DATA = "cd";

	private WeakReference<Activity> mActivity;
    private Listeners listeners;

	private Intent mShareIntent;
	private ProgressBar mProgressBar;
	private ListView mListView;
	private CarData mCarData;

    private StickyTabBarManager mStickyTabBarManager;

    private CarProfileInfoAdapter mInfoAdapter;
	private CarProfileImagesAdapter mImagesAdapter;
	private CarProfileCommentAdapter mCommentsAdapter;

	private LayoutInflater mInflater;

	//the IDs of each CarPhotoData in mImagesAdapter. Used for launching CarPhotoActivity.
	private ArrayList<Integer> carPhotoIds;
	//which of CarPhotoData is the main (3/4ths) shot of this car? Used for launching CarPhotoActivity.
	private int mainPhotoIndex;

    private RelativeLayout garagedOverlay;
    private ListView garagedList;
    private Button garagedDone;
    private UserListAdapter garagedAdapter;

    private int lastActiveTab = -1;
	//pagination info for comments
	private int commentsPage;
	private boolean moreComments;
	private boolean isDownloadingComments;
    private boolean garageOverlayVisible = false;

	//handle screen rotations with as much grace as possible
	private boolean stillListening;

    //for downloading users to use in predictive text
    final List<String> usernames = new ArrayList<String>();
    public List<String> getUsernames() {
        return usernames;
    }

    //one item per user being followed by the current user
    private List<String> following = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so fields such as mCarData, lastActiveTab
		// and garageOverlayVisible keep their values across a rotation while the views are
		// rebuilt.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set on every view creation and cleared in onDestroyView, so isStillListening reports
		// whether this fragment currently has a view.
		stillListening = true;

		View view = inflater.inflate(R.layout.screen_list_view, container, false);

		mInflater = inflater;
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		mListView = (ListView) view.findViewById(R.id.list_view);
		// onAttach runs before onCreateView, so mActivity is already set when handed to the tab
		// bar manager.
		mStickyTabBarManager = new StickyTabBarManager(this, mActivity, view);
        garagedOverlay = (RelativeLayout) view.findViewById(R.id.car_fragment_garaged_overlay);
        garagedList = (ListView) view.findViewById(R.id.car_fragment_garaged_list);
        garagedDone = (Button) view.findViewById(R.id.car_fragment_garaged_done);
        garagedDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                garagedOverlay.setVisibility(View.GONE);
            }
        });
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		boolean needToRefresh = true;

		// Populate our CarData object if we already have one in our Bundle,
		// otherwise download it again.
		if (savedInstanceState != null
				&& !savedInstanceState.isEmpty()) {

            String carString = savedInstanceState.getString(KEY_CAR_DATA);

			if (carString != null && !carString.isEmpty()) {
				try {
					JSONObject car = new JSONObject(carString);
					mCarData = new CarData(car);
                    // Every car loaded here is marked active, whatever the JSON said; refresh
                    // applies the same rule.
                    if (!mCarData.active) {
                        Log.i(tag, "overrode server-provided inactive value for this car profile");
                        mCarData.active = true;
                    }
					needToRefresh = false;
				}
				catch (JSONException ignored) {}
			}
		}

		if (needToRefresh) {
			refresh();
		}

        // garageOverlayVisible is written in onSaveInstanceState and kept because the instance is
        // retained. Reopening the overlay fetches the garaged list again.
        if (garageOverlayVisible) {
            garageButtonClicked();
        }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = new WeakReference<Activity>(activity);
        // The host activity must implement Listeners, or this cast throws ClassCastException.
        listeners = (Listeners) activity;
	}

	@Override
	public void onCreateOptionsMenu (final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.car_fragment, menu);

		// The options menu is only turned on after the share intent lookup ends, whether it
		// succeeded or failed. The share action is wired only when an intent arrived.
		if (mShareIntent != null) {
			MenuItem menuItem = menu.findItem(R.id.car_fragment_menu_share);
			ShareActionProvider shareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
			shareActionProvider.setShareIntent(mShareIntent);
		}

        // The owner is filled in asynchronously by refresh, so the report option can be absent on
        // a menu built before it arrives. It never shows on the user's own car.
        if (mCarData != null &&
                mCarData.owner != null &&
                mCarData.owner.getId() != UserData.getMe().getId()) {
            menu.findItem(R.id.car_fragment_menu_report_inappropriate).setVisible(true);

        }

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroyView() {
		stillListening = false;
		super.onDestroyView();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.car_fragment_menu_report_inappropriate:
                // Reached only through the report item, which is visible only when mCarData is
                // non-null.
                String endpoint = Networking.URL_CAR_REPORT.replace(
                        "##CARID##", String.valueOf(mCarData.getId()));

                Networking.doPut(new JSONObject(), endpoint, mActivity, new Networking.JSONCallback(this) {});
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		String carString;

		if (mCarData != null) {
			carString = mCarData.toJSON();		
			if (carString != null && !carString.isEmpty()) {
				outState.putString(KEY_CAR_DATA, carString);
			}
		}

        // Recorded in a field rather than in outState, which relies on the retained instance to
        // carry it across a rotation.
        if (garagedOverlay.getVisibility() == View.VISIBLE) {
            garageOverlayVisible = true;
        }
        else {
            garageOverlayVisible = false;
        }

		super.onSaveInstanceState(outState);
	}

	/**
	 * Takes the downloaded vehicle photos and prepares photo, info and comment adapters for the new car profile view.
	 *
	 * @param carPhotos A list of the photos relating to this car profile
	 */
	private void setUpAdapters(List<CarPhotoData> carPhotos) {
		final boolean isMine = mCarData.getOwnedById() == UserData.getMe().getId();

		if (!isMine && !carPhotos.isEmpty()) {
			// For other users' cars the photo at index 0 is dropped, which after sorting is the
			// first "3/4" photo if one exists; a car without photos has none to drop. carPhotoIds
			// and mainPhotoIndex were built before this removal, so they still index the full list.
			carPhotos.remove(0);
		}

		updateActionBarTitle();

        // The holder's list is reassigned before each constructor call, so the adapters are built
        // with the photos, then no list, then the comments.
        CarProfileAdapter.DataHolder sharedDataHolder =
                new CarProfileAdapter.DataHolder(mCarData, carPhotos, mActivity, this);
		mImagesAdapter = new CarProfileImagesAdapter(
				sharedDataHolder,
				mInflater,
				R.layout.grid_row,
				R.id.sectionable_header,
				R.id.sectionable_row,
                carPhotoIds,
				isMine,
                this);

        sharedDataHolder.list = null;
		mInfoAdapter = new CarProfileInfoAdapter(
                sharedDataHolder,
				mInflater,
				R.layout.grid_row,
				R.id.sectionable_header,
				R.id.sectionable_row,
                this);

        sharedDataHolder.list = mCarData.getComments();
		mCommentsAdapter = new CarProfileCommentAdapter(
                sharedDataHolder,
				mInflater,
				R.layout.comment_row,
				R.id.sectionable_header,
				R.id.sectionable_row,
				isMine);

		// Use the last tab the user visited, or show them the information tab
		if (mListView == null) {
			mListView = (ListView) getView().findViewById(R.id.list_view);
		}

		// Tab codes match getActiveTab: 0 information, 1 photos, 2 comments. Any other value,
		// including the initial -1, falls back to information.
		switch (lastActiveTab) {
            case StickyTabBarManager.ACTIVE_TAB_LEFT:
                mListView.setAdapter(mInfoAdapter);
                break;
            case StickyTabBarManager.ACTIVE_TAB_CENTER:
                mListView.setAdapter(mImagesAdapter);
                break;
            case StickyTabBarManager.ACTIVE_TAB_RIGHT:
                mListView.setAdapter(mCommentsAdapter);
                break;
            default:
                mListView.setAdapter(mInfoAdapter);
		}

		((CarProfileAdapter) mListView.getAdapter()).notifyDataSetChanged();
        GoogleAnalyticsWrapper.reportScreenView(mActivity.get(), R.string.car_profile_information);
	}
	
	@Override
	public void setScrollingTabViewListener(final View v) {
		// The visible frame's top edge is the status bar height. For example, a status bar of 24
		// px and an action bar of 56 px give an offset of 80 px.
		Rect rectangle = new Rect();
		Window window = mActivity.get().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		final int statusBarHeight = rectangle.top;
		final int actionBarHeight = mActivity.get().getActionBar().getHeight();
		final int offset = actionBarHeight + statusBarHeight;

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int firstVisibleItem;
			private int visibleItemCount;
			private int totalItemCount;
			private boolean scrollingTabBarIsOnScreen = true;
			private int[] xY = new int[2];

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				this.firstVisibleItem = firstVisibleItem;
				this.visibleItemCount = visibleItemCount;
				this.totalItemCount = totalItemCount;

				v.getLocationOnScreen(xY);

				// The flag makes each crossing of the offset call show or hide only once. Checks
				// run only while the first list item is visible.
				if (!scrollingTabBarIsOnScreen && firstVisibleItem == 0 && xY[1] >= offset) {
					mStickyTabBarManager.hideStaticTabBar();
					scrollingTabBarIsOnScreen = true;
				}
				else if (scrollingTabBarIsOnScreen && firstVisibleItem == 0 && xY[1] < offset) {
					mStickyTabBarManager.showStaticTabBar();
					scrollingTabBarIsOnScreen = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops with the last item visible on the comments tab, the next
				// comment page is requested. isDownloadingComments stops repeated idle events from
				// overlapping requests.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (firstVisibleItem + visibleItemCount >= totalItemCount
									&& getActiveTab() == StickyTabBarManager.ACTIVE_TAB_RIGHT
									&& !isDownloadingComments) {
							downloadComments(true);
					}
				}
			}
		});
	}

    /**
     * Each tab switch hides the static tab bar because the list is scrolled back to the top, where
     * the scrolling tab bar is visible again.
     */
    private final View.OnClickListener switchToInformation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GoogleAnalyticsWrapper.reportScreenView(mActivity.get(), R.string.car_profile_information);
            mStickyTabBarManager.hideStaticTabBar();
            mListView.setAdapter(mInfoAdapter);
            mListView.smoothScrollToPosition(0);
        }
    };

    private final View.OnClickListener switchToImages = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GoogleAnalyticsWrapper.reportScreenView(mActivity.get(), R.string.car_profile_photos);
            mStickyTabBarManager.hideStaticTabBar();
            mListView.setAdapter(mImagesAdapter);
            mListView.smoothScrollToPosition(0);
        }
    };

    private final View.OnClickListener switchToComments = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            GoogleAnalyticsWrapper.reportScreenView(mActivity.get(), R.string.car_profile_comments);
            mStickyTabBarManager.hideStaticTabBar();
            mListView.setAdapter(mCommentsAdapter);
            mListView.smoothScrollToPosition(0);
        }
    };

    /**
     * Sets our action bar to include the sharing menu option.
     */
    private final Runnable setHasOptionsMenu = new Runnable() {
        @Override
        public void run() {
            setHasOptionsMenu(true);
        }
    };

    /**
     * Opens CarPhotoActivity on this car's photos, starting at the main photo.
     */
    public final View.OnClickListener openPhotoBrowser = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (carPhotoIds != null) {
                // The extra keys must match the ones CarPhotoActivity reads. mainPhotoIndex is an
                // index into carPhotoIds.
                Intent intent = new Intent(mActivity.get(), CarPhotoActivity.class)
                        .putIntegerArrayListExtra("com.garririx.client.activities.cpi", carPhotoIds)
                        .putExtra("com.garririx.client.activities.cpsp", mainPhotoIndex);
                startActivity(intent);
            }
        }
    };

	@Override
	public View.OnClickListener getLeftOnClickListener() {
		return switchToInformation;
	}

	@Override
	public View.OnClickListener getCenterOnClickListener() {
		return switchToImages;
	}

	@Override
	public View.OnClickListener getRightOnClickListener() {
		return switchToComments;
	}

	@Override
	public int getActiveTab() {
        // Besides reporting the tab, this stores it in lastActiveTab, which setUpAdapters uses to
        // restore the tab. A null adapter gives -1.
        ListAdapter adapter = mListView.getAdapter();
		if (adapter instanceof CarProfileInfoAdapter) {
			lastActiveTab = StickyTabBarManager.ACTIVE_TAB_LEFT;
		}
		else if (adapter instanceof CarProfileImagesAdapter) {
			lastActiveTab = StickyTabBarManager.ACTIVE_TAB_CENTER;
		}
		else if (adapter instanceof CarProfileCommentAdapter) {
			lastActiveTab = StickyTabBarManager.ACTIVE_TAB_RIGHT;
		}
        else {
            lastActiveTab = -1;
        }
		return lastActiveTab;
	}

	@Override
	public String getLeftTabText() {
		return getString(R.string.information);
	}

	@Override
	public String getLeftTabNumber() {
		// The information tab shows no count.
		return null;
	}

	@Override
	public String getCenterTabText() {
		return getString(R.string.photos);
	}

	@Override
	public String getCenterTabNumber() {
		// Requires mCarData to be loaded.
		String mediaCount = Utils.makeSimplifiedNumberString(mActivity.get(), mCarData.getMediaCount());
		return getString(R.string.paren_x_paren, mediaCount);
	}

	@Override
	public String getRightTabText() {
		return getString(R.string.comments);
	}

	@Override
	public String getRightTabNumber() {
		String commentsCount = Utils.makeSimplifiedNumberString(mActivity.get(), mCarData.commentsCount);
		return getString(R.string.paren_x_paren, commentsCount);
	}

	@Override
	public boolean isStillListening() {
		return stillListening;
	}

	/**
	 * Shows this fragment's progress bar.
	 */
	public void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Hides this fragment's progress bar.
	 */
	public void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
	}

	/**
	 * @return This fragment's CarData
	 */
	public CarData getCarData() {
		return mCarData;
	}

	/**
	 * Starts or continues a comment download for this fragment's car data.
	 *
	 * @param notifyAtEnd If we ever get comments, this will determine if those comments have their adapter notified or not.
	 */
	private void downloadComments(final boolean notifyAtEnd) {
		// Page 0 means a fresh start, so any stale in-flight or end-of-list state is cleared.
		if (commentsPage == 0) {
            isDownloadingComments = false;
            moreComments = true;
		}

		if (!isDownloadingComments && moreComments) {
			isDownloadingComments = true;
			showProgressBar();
			// Pages are 1-based: the counter is incremented before building the URL, so the first
			// request asks for page=1.
			commentsPage++;
			final String url = Networking.URL_CAR_COMMENTS.replace(
					"##CARID##", String.valueOf(mCarData.getId())).replace(
					"##PAGENUMBER##", String.valueOf(commentsPage));

			Networking.doGet(url, mActivity, false, new Networking.JSONCallback(this) {
                @Override
                public void handleJSONArray(JSONArray jsonArray) {
                    // An empty or null page ends pagination. moreComments stays false until the
                    // counter is reset to 0.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        moreComments = false;
                    }
                    else {
                        List<CommentData> comments = CommentData.getCommentDataArray(jsonArray);
                        mCarData.addComments(comments);

                        // get the usernames of the people involved here
                        boolean newNameAdded = false;
                        for (CommentData cd : comments) {
                            // Keeps usernames free of duplicates across pages.
                            if (!usernames.contains(cd.commentorUsername)) {
                                usernames.add(cd.commentorUsername);
                                newNameAdded = true;
                            }
                        }
                        if (newNameAdded) {
                            setCommentThreadUsernameList(usernames);
                        } else if (following == null || !following.equals(UserData.getMe().getFollowedUsers())) {
                            regenerateList();
                            following = UserData.getMe().getFollowedUsers();
                        }

                        // refresh passes false, because comments may arrive before setUpAdapters
                        // has created mCommentsAdapter. The scroll listener passes true.
                        if (notifyAtEnd) {
                            mCommentsAdapter.notifyDataSetChanged();
                            mStickyTabBarManager.refreshTabBar();
                        }
                    }

                    // Runs for both empty and non-empty pages, so the next page can be requested.
                    hideProgressBar();
                    isDownloadingComments = false;
                }
			});
		}
	}

	public void regenerateList() {
		if (mCommentsAdapter != null) {
			mCommentsAdapter.regenerateList();
		}
		else {
			Log.e(tag, "can't regenerate the username list because mCommentsAdapter is null");
		}
	}

	public void setCommentThreadUsernameList(List<String> usernames) {
		if (mCommentsAdapter != null) {
			mCommentsAdapter.setCommentThreadUsernameList(usernames);
		}
		else {
			Log.e(tag, "can't set the Thread username list because mCommentsAdapter is null");
		}
	}

	public void setCarOwner(String ownername) {
        if (mCommentsAdapter != null) {
            mCommentsAdapter.setCarOwner(mCarData.owner.username);
        }
        else {
            Log.e(tag, "Our CommentsAdapter is null, so I can't use this car's owner's name in predictive typing.");
        }
	}

	/**
	 * This starts or continues a car photo download for this fragment's car data.
	 *
	 * @param photosPage This car's photos are downloaded in paginated format, so this parameter determines which page we're currently working though.
	 * @param showPhotosTab Determines if this fragment's ListView is switched to the photos tab once all photo pages have been downloaded.
	 * @param carPhotos ArrayList of {@link com.garririx.client.data.CarPhotoData} relating to this car. As new data is downloaded, its added to this ArrayList.
	 */
	private void downloadPhotos(final int photosPage, final boolean showPhotosTab, final ArrayList<CarPhotoData> carPhotos) {
		// Called once per page until the server returns an empty page. For example, 30 photos take
		// requests for page 1 (24 photos), page 2 (6) and page 3 (empty), and only then does the
		// finishing step run.
		final String CAR_PROFILE_PAGINATION_URL = Networking.URL_CAR_PHOTOS.replace(
				"##CARID##", String.valueOf(mCarData.getId())).replace(
				"##PAGENUMBER##", String.valueOf(photosPage));

		Networking.doGet(CAR_PROFILE_PAGINATION_URL, mActivity, false, new Networking.JSONCallback(this) {
			@Override
			public void handleJSONArray(JSONArray jsonArray) {
				if (jsonArray == null || jsonArray.length() == 0) {
					// Only the empty page that ends the download reaches this branch; all photos
					// are now in carPhotos.
					carPhotos.trimToSize();

					//sort according to angle and necessity
					sortCarPhotos(carPhotos);

					//setup list of IDs the CarPhotoActivity can use for lazy-loading
					carPhotoIds = new ArrayList<Integer>(carPhotos.size());

					boolean mainPhotoFound = false;
					for (int i = 0; i < carPhotos.size(); i++) {
						CarPhotoData carPhoto = carPhotos.get(i);
						carPhotoIds.add(carPhoto.getId());
						// If several photos qualify, the first one wins (sortCarPhotos put it at
						// index 0). If none does, mainPhotoIndex keeps its earlier value, which
						// starts at 0.
						if (!mainPhotoFound && carPhoto.isOrientationQuarter()) {
							mainPhotoIndex = i;
							mainPhotoFound = true;
						}
					}

					//prepare image adapter, the info tab and the comments tab
					setUpAdapters(carPhotos);

					mListView.setVisibility(View.VISIBLE);
					hideProgressBar();

					if (showPhotosTab) {
						// The listener ignores its view argument, so null is accepted.
						switchToImages.onClick(null);
					}

					if (mCarData.mainPhotoData != null && mCarData.mainPhotoData.originalPhoto != null) {
						// Without an original main photo, setHasOptionsMenu is never called on
						// this path, so the options menu, including the report item, stays off.
						Networking.getCarShareIntent(getArguments().getString(KEY_CAR_ID),
								mCarData.mainPhotoData.originalPhoto,
								mActivity,
								new Networking.ShareListener() {
							@Override
							public void shareSucceeded(Intent shareIntent) {
                                mShareIntent = shareIntent;
                                setHasOptionsMenu();
							}
							@Override
							public void shareFailed() {
                                setHasOptionsMenu();
							}
                            /**
                             * Sets our action bar to include the sharing menu option
                             */
                            private void setHasOptionsMenu() {
                                if (mActivity != null) {
                                    mActivity.get().runOnUiThread(CarFragment.this.setHasOptionsMenu);
                                }
                            }
				}, CarFragment.this);
				}
				}
				else {
					// The cast requires getCarPhotoDataArray to return an ArrayList.
					ArrayList<CarPhotoData> newCarPhotos =
							(ArrayList<CarPhotoData>) CarPhotoData.getCarPhotoDataArray(jsonArray);

					carPhotos.addAll(newCarPhotos);
					// The next page is requested from inside the callback, so pages arrive
					// strictly in order.
					downloadPhotos(photosPage + 1, showPhotosTab, carPhotos);
				}
			}
		});
	}

	/**
	 * Resets the comment pagination, clears this car's comments and kicks off {@link #downloadComments}.
	 *
	 * @param notifyAtEnd If we ever get comments, this determines if those comments have their adapter notified or not.
	 */
	public void downloadCommentsFromBeginning(boolean notifyAtEnd) {
        // Resetting the flags as well as the page lets a new download start even while an earlier
        // one is still in flight.
        isDownloadingComments = false;
        moreComments = true;
		commentsPage = 0;
		mCarData.clearComments();
		downloadComments(notifyAtEnd);
	}

	/**
	 * Clears this car's photos, shows the progress bar and kicks off {@link #downloadPhotos} from the first page.
	 *
	 * @param showPhotosTab Gets passed, so the resulting car profile can be displayed on its Photos tab.
	 */
	public void downloadPhotosFromBeginning(boolean showPhotosTab) {
		mCarData.clearPhotos();
		showProgressBar();
		ArrayList<CarPhotoData> carPhotos = new ArrayList<CarPhotoData>();
		// Photo pages start at 1.
		downloadPhotos(1, showPhotosTab, carPhotos);
	}

    public void garageButtonClicked() {
        GoogleAnalyticsWrapper.reportScreenView(mActivity.get(), R.string.photo_browser_garaged_users);
        garagedOverlay.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);


        String endpoint =
                Networking.URL_GARAGED_BY.replace(
                        "##CARID##", String.valueOf(mCarData.getId()));

        // Only the first 24 garaged users are fetched.
        Networking.doGet(endpoint, mActivity, new Networking.JSONCallback(this) {
            @Override
            public void handleJSONArray(JSONArray jsonArray) {
                List<UserData> list = UserData.getUserDataArray(jsonArray);

                garagedAdapter = new UserListAdapter(list, mActivity);

                mProgressBar.setVisibility(View.GONE);

                garagedList.setAdapter(garagedAdapter);
            }
        }
        );
    }

    public void clearGaragedList() {
        garagedAdapter = null;
    }

    /**
     * @return True if the user has the garaged users list open, and this back button hit has
     * removed it from the screen.
     */
    public boolean onBackPressed() {
        boolean retVal = false;

        if (garagedOverlay.getVisibility() == View.VISIBLE) {
            // callOnClick needs API 15 and only invokes the listener. performClick also plays the
            // click sound and sends an accessibility event.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                garagedDone.callOnClick();
            }
            else {
                garagedDone.performClick();
            }
            retVal = true;
        }

       return retVal;
    }

	public void refresh() {
		refresh(false);
	}

	public void refresh(final boolean showPhotosTab) {
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);

        Bundle arguments = getArguments();
        String carId = arguments.getString(KEY_CAR_ID);
        String ownerId = arguments.getString(KEY_OWNER_ID);

        if (!Utils.hasContent(ownerId)) {
            ownerId = "1";
        }

		final String CAR_PROFILE_URL = Networking.URL_CAR_DATA
                .replace("##CARID##", carId)
                .replace("##USERID##", ownerId);

		Networking.doGet(CAR_PROFILE_URL, mActivity, new Networking.JSONCallback(this) {
			@Override
			public void handleJSONObject(JSONObject car) {
				try {
					mCarData = new CarData(car);
                    if (!mCarData.active) {
                        Log.i(tag, "overrode server-provided inactive value for this car profile");
                        mCarData.active = true;
                    }

					// Comments and photos download in parallel. The adapters are created only when
					// the photo download finishes, so it runs even for a car with a media count of
					// 0, whose first page is empty.
					if (mCarData.commentsCount > 0) {
						downloadCommentsFromBeginning(false);
					}

					downloadPhotosFromBeginning(showPhotosTab);

                    // owner's details aren't included in the car data, so they're fetched separately
                    UserData.getUserData(mCarData.getOwnedById(), mActivity, CarFragment.this, new UserData.UserDataHandler() {
                        @Override
                        public void handleUserData(UserData ud) {
                            mCarData.owner = ud;
                        }

                        @Override
                        public void handleError() {

                        }
                    });
				}
				catch (JSONException e) {
					Log.e(tag, "Error creating CarData from JSON!", e);
				}
			}
		});
	}

    /**
     * @param carPhotos ArrayList of {@link com.garririx.client.data.CarPhotoData} to be sorted
     */
    private void sortCarPhotos(ArrayList<CarPhotoData> carPhotos) {
        // moves the first photo of each orientation to its fixed position
        sortCarPhotos(carPhotos, "3/4", 0);
        // Each call swaps the first photo of that orientation into a fixed index the list reaches,
        // whether or not the earlier orientations were found. For example, with no "3/4" photo,
        // index 0 keeps whatever was there, and the first "front" photo still moves to index 1.
        sortCarPhotos(carPhotos, "front", 1);
        sortCarPhotos(carPhotos, "wheel", 2);
        sortCarPhotos(carPhotos, "rear", 3);
        sortCarPhotos(carPhotos, "optional", 4);
        sortCarPhotos(carPhotos, "side", 5);

        // the photos after the leading necessary, optional and side ones are sorted newest first
        int smallestOptionalIndex = 0;
        // smallestOptionalIndex ends as the length of the leading run of necessary, optional and
        // side photos. Setting i to the size stops the loop at the first photo outside that run.
        for (int i = 0; i < carPhotos.size(); i++) {
            CarPhotoData carPhoto = carPhotos.get(i);
            if (carPhoto.isNecessaryPhoto() || carPhoto.isOrientation("optional") || carPhoto.isOrientation("side")) {
                smallestOptionalIndex = i + 1;
            }
            else {
                i = carPhotos.size();
            }
        }

        // subList is a view, so sorting it reorders carPhotos in place after the leading run.
        List<CarPhotoData> optionalCarPhotos = carPhotos.subList(smallestOptionalIndex, carPhotos.size());

        Collections.sort(optionalCarPhotos, new Comparator<CarPhotoData>() {
            @Override
            public int compare(CarPhotoData carOne, CarPhotoData carTwo) {
                int retVal;

                // Newest first, with ties broken by the larger ID first. For example, timestamps 5
                // and 9 sort as 9, then 5.
                if (carTwo.getTimestamp() > carOne.getTimestamp()) {
                    retVal = 1;
                }
                else if (carTwo.getTimestamp() < carOne.getTimestamp()) {
                    retVal = -1;
                }
                else {
                    retVal = 0;

                    if (carTwo.getId() > carOne.getId()) {
                        retVal = 1;
                    }
                    else if (carTwo.getId() < carOne.getId()) {
                        retVal = -1;
                    }
                }

                return retVal;
            }
        });
    }

    /**
     * @param carPhotos ArrayList of {@link com.garririx.client.data.CarPhotoData} to be sorted
     * @param orientation The orientation of the {@link com.garririx.client.data.CarPhotoData} which need to be moved (to the newPosition index).
     * @param newPosition The new position of the {@link com.garririx.client.data.CarPhotoData} in question (example: newPosition==0 for the main photo)
     */
    private void sortCarPhotos(ArrayList<CarPhotoData> carPhotos, String orientation, int newPosition) {
        int originalPosition = -1;

        int i = 0;
        // Finds only the first match: setting i to the size followed by i++ exits the loop. With
        // no match, or a list too short for newPosition, the list is left unchanged.
        while (i < carPhotos.size()) {
            CarPhotoData carPhoto = carPhotos.get(i);

            if (carPhoto.isOrientation(orientation)) {
                originalPosition = i;
                i = carPhotos.size();
            }
            i++;
        }
        if (originalPosition != -1 && newPosition < carPhotos.size()) {
            Collections.swap(carPhotos, originalPosition, newPosition);
        }
    }

    /**
     * Checks {@link #mCarData} for validity, sets a new action bar title (if necessary).
     */
    private void updateActionBarTitle() {
        String actionBarTitle;

        if (mCarData != null) {
            // update this activity's action bar title
            if (mCarData.hasName()) {
                actionBarTitle = mCarData.name;
            }
            else {
                actionBarTitle = getString(R.string.car_profile);
            }

            this.listeners.setActionBarTitleToCarName(actionBarTitle);
        }
    }

    /**
     * Callbacks the hosting activity has to provide for this fragment.
     */
    public interface Listeners {
        /**
         * Sets the action bar title to this car's name.
         *
         * @param actionBarTitle The new action bar title.
         */
        public void setActionBarTitleToCarName(CharSequence actionBarTitle);
    }
}
