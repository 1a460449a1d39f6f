/*
 * Backs a one-section profile grid: row 0 is customized into the profile header (avatar, bio,
 * follow counts, follow or edit button, tab bar, large photo), and every grid cell shows an entry
 * of currentList, which is the garage, photo or video list picked by the fragment's active tab.
 * When the profile is the signed-in user's own, adapter position 0 is an add cell, so getItem, the
 * counts and the photo and video click handlers all shift indices by one. The switchTo methods
 * swap currentList, re-mark the active tab and refresh the grid. They rely on customizeRow having
 * already run for row 0, because that is where the tab views get captured. Cells that have no
 * thumbnail yet poll the server every 3 seconds until one arrives.
 */
package com.garririx.client.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.AddCarActivity;
import com.garririx.client.activities.CameraActivity;
import com.garririx.client.activities.CarActivity;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.activities.EditMyContentActivity;
import com.garririx.client.activities.FollowersAndFollowingActivity;
import com.garririx.client.data.CarData;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.ImageDownloadManager;
import com.garririx.client.data.Networking;
import com.garririx.client.data.SimpleInteger;
import com.garririx.client.data.URLQuery;
import com.garririx.client.data.UserData;
import com.garririx.client.fragments.ProfileFragment;
import com.garririx.client.views.Grid43ImageView;
import com.garririx.client.views.GridImageView;
import com.velosmobile.utils.SectionableAdapter;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UserProfileAdapter extends SectionableAdapter {

	/**
	 * Profile being shown; its three lists are captured once in the constructor, and currentList
	 * always points at one of them.
	 */
	protected UserData mUserData;
	protected List<CarData> myGarage;
	protected List<CarPhotoData> myPhotos, myVideos;
	/**
	 * Supplies the active tab, the tab labels, counts and listeners, and is cast to
	 * ProfileFragment wherever fragment-only calls are needed.
	 */
	protected StickyTabBarManager.StickyTabInterface mProfileFragment;
	protected WeakReference<Activity> mActivity;
	/**
	 * Set only in customizeRow for row 0, and read by updateTabBarButtons.
	 */
	private RelativeLayout tabLeft, tabCenter, tabRight;
	private URLQuery myPhotosQuery, myVideosQuery;

	// A list that one of your garage, my photos, and my videos should get put in at a time.
	protected List<?> currentList = new ArrayList<>();

	/**
	 * These resource ids serve only as view tag keys, since setTag(int, Object) needs an app
	 * resource id.
	 */
	public static final int BOOL = R.id.btn_follow;
	/**
	 * The OWNER key holds the owner id as a String on car cells but a whole UserData on the
	 * follower and following containers, so each reader casts to the type its own views were
	 * given.
	 */
	public static final int CAR_DATA = R.string.add_to_garage;
	public static final int CAR = R.string.camera;
	public static final int PAGE = R.string.about;
	public static final int OWNER = R.string.owner;
	private static final String tag = "UserProfileAdapter";

	/**
	 * Header image, whose height is set to 52% of the screen width in customizeRow.
	 */
	protected GridImageView bigPicture;
	private Handler refreshHandler;
	private Networking.NetworkListener networkListener;


	/**
	 * If the active tab matches none of the three constants, currentList stays the empty list it
	 * was initialized with, and the grid shows no items beyond the add cell.
	 */
	public UserProfileAdapter(
			ProfileFragment.DataHolder dataHolder,
			LayoutInflater inflater,
			int rowLayoutID,
			int headerID,
			int itemHolderID,
			Networking.NetworkListener networkListener,
			URLQuery myPhotosQuery,
			URLQuery myVideosQuery
	) {
		super(inflater, rowLayoutID, headerID, itemHolderID);

		this.networkListener = networkListener;
		this.myPhotosQuery = myPhotosQuery;
		this.myVideosQuery = myVideosQuery;


		myGarage = dataHolder.mUserData.getGaragedCars();
		myPhotos = dataHolder.mUserData.getMyPhotos();
		myVideos = dataHolder.mUserData.getMyVideos();
		mUserData = dataHolder.mUserData;
		mActivity = dataHolder.mActivity;
		mProfileFragment = dataHolder.mProfileFragment;


		switch (mProfileFragment.getActiveTab()) {
			case StickyTabBarManager.ACTIVE_TAB_LEFT:
				currentList = myGarage;
				break;
			case StickyTabBarManager.ACTIVE_TAB_CENTER:
				currentList = myPhotos;
				break;
			case StickyTabBarManager.ACTIVE_TAB_RIGHT:
				currentList = myVideos;
				break;
		}
	}


	/**
	 * Compares ids instead of references, so a different UserData object for the signed-in user
	 * still counts as the current user and gets the add cell.
	 */
	public boolean isCurrentUser() {
		return mUserData.getId() == UserData.getMe().getId();
	}

	@Override
	public Object getItem(int position) {

		// Example: the current user with 3 photos has a count of 4. Position 0 yields null, which
		// marks the add cell, and position 3 yields list index 2.
		if (isCurrentUser() && position == 0) return null;

		return isCurrentUser() ? currentList.get(position - 1) : currentList.get(position);
	}

	@Override
	protected int getDataCount() {
		// Must stay in step with getCountInSection and getItem's offset, or the last item is
		// dropped or read past the end of the list.
		return this.isCurrentUser() ? currentList.size() + 1 : currentList.size();
	}

	@Override
	protected int getSectionsCount() {
		return 1;
	}

	@Override
	protected int getCountInSection(int index) {
		return this.isCurrentUser() ? currentList.size() +1 : currentList.size();
	}

	@Override
	protected String getHeaderForSection(int section) {
		return null;
	}

	@Override
	protected int getTypeFor(int position) {
		return 0;
	}

	@Override
	protected void bindView(final View cell, final int position) {

		// Cells are recycled, so every branch below resets the star, the listener and the image
		// instead of assuming the state of a new view.
		final Grid43ImageView iv = (Grid43ImageView) cell.findViewById(R.id.iv_thumbnail);
		ImageView star = (ImageView) cell.findViewById(R.id.iv_thumbnail_star);
		Object item = getItem(position);
		ImageDownloadManager idm = null;

		// A null item is the add cell; its image and listener are set further down, where idm is
		// still null.
		if (item == null) {
			star.setVisibility(View.GONE);

		} else if (item instanceof CarData) {

			CarData.MainCarPhotoData mainPhotoData = ((CarData) item).mainPhotoData;

			if (mainPhotoData != null) {
				idm = mainPhotoData.smallPhoto;
				// A photo the server still marks as processing passes its id to the downloader
				// together with the thumbnail it should wait on.
				if (mainPhotoData.processing) idm.setWaitOnProcessDone(mainPhotoData.id);
			}

			// Ids are stored as strings because openCarProfile casts these tags to String for its
			// intent extras.
			cell.setTag(OWNER, "" + ((CarData) item).getOwnedById());
			cell.setTag(CAR, "" + ((CarData) item).getId());
			cell.setTag(CAR_DATA, item);
			cell.setOnClickListener(openCarProfile);

			// The garage can list cars owned by someone else, and only cars owned by this
			// profile's user get the star.
			if (((CarData) item).getOwnedById() == mUserData.getId()) {
				star.setVisibility(View.VISIBLE);
			} else {
				star.setVisibility(View.GONE);
			}


		} else if (item instanceof CarPhotoData) {

			CarPhotoData carPhotoData = (CarPhotoData) item;
			idm = carPhotoData.small;


			if (carPhotoData.processing && idm != null) {
				idm.setWaitOnProcessDone(carPhotoData.getId());
			}

			// Stores the adapter position, not the list index; the open handlers subtract the
			// add-cell offset themselves.
			cell.setTag(PAGE, position);
			star.setVisibility(View.GONE);

			// A videoId that is null, "0" or the text "null" means a plain photo, and any other
			// value opens the video viewer.
			if (carPhotoData.videoId == null
					|| carPhotoData.videoId.equals("0")
					|| carPhotoData.videoId.equals("null")) {

				cell.setOnClickListener(openCarPhoto);
			} else {
				cell.setOnClickListener(openCarVideo);
			}

			star.setVisibility(View.GONE);
		}


		// Cleared first, so a recycled cell never briefly shows the previous item's picture.
		iv.clearImage();
		if (idm != null) {

			// Car photo and car

			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.syncWith(idm, mActivity, false);

		} else {

			if (isCurrentUser() && position == 0) {

				// Add car/media button

				iv.setImageResource(R.drawable.icon_plus_white_with_background);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);

				// The garage tab's add cell starts adding a car; the photo and video tabs both
				// open the camera.
				if (mProfileFragment.getActiveTab() == StickyTabBarManager.ACTIVE_TAB_LEFT) {
					cell.setOnClickListener(addCar);
				} else if (mProfileFragment.getActiveTab() == StickyTabBarManager.ACTIVE_TAB_CENTER) {
					cell.setOnClickListener(addMedia);
				} else if (mProfileFragment.getActiveTab() == StickyTabBarManager.ACTIVE_TAB_RIGHT) {
					cell.setOnClickListener(addMedia);
				}


			} else {

				// No thumbnail available yet, e.g. the car photo/video is still being processed.
				iv.setImageResource(R.drawable.icon_refresh);
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				cell.setOnClickListener(null);

				if (item instanceof CarPhotoData) {

					// Shared between the runnable and its callbacks. Each failed fetch adds one,
					// and setting it to 10 marks the chain finished.
					final SimpleInteger refreshCount = new SimpleInteger(0);
					final CarPhotoData cpd = (CarPhotoData) item;
					final Runnable refreshRunnable = new Runnable() {
						public void run() {
							// Inside the anonymous callback, "this" would be the callback, so the
							// runnable keeps a reference to itself for reposting.
							final Runnable self = this;

							CarPhotoData.getCarPhotoData(
									cpd.getId(), mActivity, networkListener,
									new CarPhotoData.CarPhotoHandler() {

										@Override
										public void handleCarPhotoData(CarPhotoData cpd) {

											// The refresh icon still showing means the cell has
											// not been rebound to another item since polling
											// began; otherwise polling stops without touching the
											// view.
											if (iv.getImageResource() == R.drawable.icon_refresh) {

												if (cpd.small == null) {

													refreshAgain();
												} else {

													// Replaces the stale entry of the list shown so a rebind shows the
													// fetched thumbnail; the index drops the add cell
													// offset for the current user.
													((List<CarPhotoData>) currentList).set(isCurrentUser() ? position - 1 : position, cpd);
													iv.clearImage();
													iv.syncWith(cpd.small, mActivity);
													// The listener follows the list now on screen, so a
													// thumbnail that arrives after a tab switch still
													// opens the matching viewer.
													cell.setOnClickListener(currentList == myVideos ? openCarVideo : openCarPhoto);
													iv.setScaleType(ImageView.ScaleType.FIT_XY);
													refreshCount.setInteger(10);
												}
											} else {

												refreshCount.setInteger(10);
											}
										}

										@Override
										public void handleMajorFail() {

											if (iv.getImageResource() == R.drawable.icon_refresh) {

												refreshAgain();
											} else {

												refreshCount.setInteger(10);
											}
										}

										// Trace: the first fetch runs 3 s after binding, and fetch
										// k failing sets the count to k and reposts while k < 10.
										// That allows at most 10 fetches, about 30 s apart from
										// the first to the last.
										private void refreshAgain() {
											refreshCount.increment();

											if (refreshCount.getInteger() < 10) {
												getRefreshHandler().postDelayed(self, 3000);
											}
										}
									}
							);
						}
					};
					// Posted, not run at once, so the first fetch happens 3 s after binding.
					getRefreshHandler().postDelayed(refreshRunnable, 3000);
				}
			}
		}
	}

	@Override
	protected void customizeRow(int row, View view) {

		// Set the user profile at the top of the list
		if (mUserData != null && row == 0) {

			LinearLayout mTabLayout = (LinearLayout) view.findViewById(R.id.layout_profile_tabs_scrollable);
			mProfileFragment.setScrollingTabViewListener(mTabLayout);

			ImageView iv = (ImageView) view.findViewById(R.id.iv_avatar);
			mUserData.avatar.setImageOrRegisterListener(mActivity, iv, true);

			RelativeLayout profileOverlay = (RelativeLayout) view.findViewById(R.id.layout_user_profile_overlay);
			profileOverlay.setVisibility(View.VISIBLE);

			TextView tv_username = (TextView) profileOverlay.findViewById(R.id.tv_username);
			tv_username.setText(mUserData.username);

			TextView bio = (TextView) profileOverlay.findViewById(R.id.tv_bio);
			bio.setText(mUserData.bio);

			Context context = view.getContext();

			RelativeLayout followBar = (RelativeLayout) view.findViewById(R.id.layout_follow_bar);
			followBar.setVisibility(View.VISIBLE);

			LinearLayout followersContainer = (LinearLayout) view.findViewById(R.id.tv_followers_container);
			// The BOOL tag tells showFollowList which list to open first: false on the followers
			// container, true on the following container.
			followersContainer.setTag(BOOL, false);
			followersContainer.setTag(OWNER, mUserData);
			followersContainer.setOnClickListener(showFollowList);

			TextView followersDigit = (TextView) view.findViewById(R.id.tv_followers_digit);
			String followersDigitText = Utils.makeSimplifiedNumberString(context, mUserData.followerCount);
			followersDigit.setText(followersDigitText);

			LinearLayout followingContainer = (LinearLayout) view.findViewById(R.id.tv_following_container);
			followingContainer.setTag(BOOL, true);
			followingContainer.setTag(OWNER, mUserData);
			followingContainer.setOnClickListener(showFollowList);

			TextView followingDigit = (TextView) view.findViewById(R.id.tv_following_digit);
			String followingDigitText = Utils.makeSimplifiedNumberString(context, mUserData.followingCount);
			followingDigit.setText(followingDigitText);

			Button follow = (Button) view.findViewById(R.id.btn_follow);

			// On another user's profile the button toggles following, with its look taken from
			// isFollowing. On your own profile the same button opens the content editor instead.
			if (mUserData.getId() != UserData.getMe().getId()) {

				if (mUserData.isFollowing) {
					follow.setBackgroundResource(R.drawable.btn_cyan);
					follow.setText(R.string.following_caps);
				} else {
					follow.setBackgroundResource(R.drawable.btn_light);
					follow.setText(R.string.follow_caps);
				}
				follow.setOnClickListener(((ProfileFragment) mProfileFragment).getFollowBtnClickListener(this));
			} else {
				follow.setOnClickListener(openEditCarsAndPhotos);
			}


			// tabs: GARAGE / PHOTO / VIDEO

			LinearLayout tabBar = (LinearLayout) view.findViewById(R.id.layout_profile_tabs_scrollable);

			tabLeft = (RelativeLayout) tabBar.findViewById(R.id.tab_left);
			tabCenter = (RelativeLayout) tabBar.findViewById(R.id.tab_center);
			tabRight = (RelativeLayout) tabBar.findViewById(R.id.tab_right);

			TextView tabLeftText = (TextView) tabBar.findViewById(R.id.tab_left_text);
			TextView tabCenterText = (TextView) tabBar.findViewById(R.id.tab_center_text);
			TextView tabRightText = (TextView) tabBar.findViewById(R.id.tab_right_text);

			TextView tabLeftNumber = (TextView) tabBar.findViewById(R.id.tab_left_number);
			TextView tabCenterNumber = (TextView) tabBar.findViewById(R.id.tab_center_number);
			TextView tabRightNumber = (TextView) tabBar.findViewById(R.id.tab_right_number);

			tabLeft.setOnClickListener(mProfileFragment.getLeftOnClickListener());
			tabCenter.setOnClickListener(mProfileFragment.getCenterOnClickListener());
			tabRight.setOnClickListener(mProfileFragment.getRightOnClickListener());

			tabLeftText.setText(mProfileFragment.getLeftTabText());
			tabCenterText.setText(mProfileFragment.getCenterTabText());
			tabRightText.setText(mProfileFragment.getRightTabText());

			tabLeftNumber.setText(mProfileFragment.getLeftTabNumber());
			tabCenterNumber.setText(mProfileFragment.getCenterTabNumber());
			tabRightNumber.setText(mProfileFragment.getRightTabNumber());

			// Called only after the three tab views above are assigned, because
			// updateTabBarButtons dereferences them.
			updateTabBarButtons();


			bigPicture = (GridImageView) view.findViewById(R.id.image_big_picture);
			bigPicture.syncWith(mUserData.largePhoto, mActivity, false);
			Resources resources = view.getContext().getResources();
			ViewGroup.LayoutParams params = bigPicture.getLayoutParams();
			// Example: on a 1080 px wide screen, 0.52 × 1080 = 561.6, which truncates to 561 px.
			params.height = (int) (.52 * resources.getDisplayMetrics().widthPixels);
		}
	}


	/**
	 * updateTabBarButtons reads the fragment's active tab, so the fragment must already report the
	 * left tab when this is called, or the highlight and the shown list disagree.
	 */
	public void switchToLeftTab() {
		currentList = myGarage;
		updateTabBarButtons();
		notifyDataSetChanged();

	}

	public void switchToCenterTab() {
		currentList = myPhotos;
		updateTabBarButtons();
		notifyDataSetChanged();
	}

	public void switchToRightTab() {
		currentList = myVideos;
		updateTabBarButtons();
		notifyDataSetChanged();
	}

	// The active tab should be activated

	private void updateTabBarButtons() {

		// An active tab value outside the three constants leaves every tab's activated state
		// unchanged.
		switch (mProfileFragment.getActiveTab()) {

			case StickyTabBarManager.ACTIVE_TAB_LEFT:
				tabLeft.setActivated(true);
				tabCenter.setActivated(false);
				tabRight.setActivated(false);
				break;
			case StickyTabBarManager.ACTIVE_TAB_CENTER:
				tabLeft.setActivated(false);
				tabCenter.setActivated(true);
				tabRight.setActivated(false);
				break;
			case StickyTabBarManager.ACTIVE_TAB_RIGHT:
				tabLeft.setActivated(false);
				tabCenter.setActivated(false);
				tabRight.setActivated(true);
				break;
		}
	}

	/**
	 * Created on first use and bound to the looper of the calling thread, the one running
	 * bindView, so every poll callback posts back to that same thread.
	 */
	private Handler getRefreshHandler() {

		if (refreshHandler == null) {
			refreshHandler = new Handler();
		}

		return refreshHandler;
	}

	private final View.OnClickListener addCar = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// The result goes to the host activity's onActivityResult, not to this adapter.
			mActivity.get().startActivityForResult(new Intent(mActivity.get(), AddCarActivity.class), 1);
		}
	};

	private final View.OnClickListener addMedia = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			mActivity.get().startActivityForResult(
					new Intent(mActivity.get(), CameraActivity.class),
					259);
		}
	};


	private final View.OnClickListener openEditCarsAndPhotos = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			Intent intent = new Intent(mActivity.get(), EditMyContentActivity.class);

			// Started from the fragment, not the activity, so the fragment's onActivityResult
			// receives REQUEST_ACTIVE_TAB; the extra tells the editor which tab to open on.
			intent.putExtra("KEY_OPENING_TAB", mProfileFragment.getActiveTab());
			((ProfileFragment) mProfileFragment).startActivityForResult(intent, ProfileFragment.REQUEST_ACTIVE_TAB);
		}
	};

	private final View.OnClickListener openCarProfile = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// Reads the string ids that bindView stored on a car cell; any other cell given this
			// listener would put null extras into the intent.
			Intent intent = new Intent(mActivity.get(), CarActivity.class)
					.putExtra("cid", (String) view.getTag(CAR))
					.putExtra("oid", (String) view.getTag(OWNER));
			mActivity.get().startActivity(intent);
		}
	};

	private final View.OnClickListener openCarPhoto = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Sends ids for the whole photo list plus the tapped index, so the viewer can page
			// through the list. Example: the current user taps adapter position 3, which becomes
			// index 2.
			ArrayList<Integer> carPhotoIds = new ArrayList<>();
			for (CarPhotoData carPhoto : myPhotos) {
				carPhotoIds.add(carPhoto.getId());
			}

			int position = (Integer) view.getTag(PAGE);

			// Skip the add button cell that occupies position 0 for the current user.
			if (isCurrentUser()) position--;

			Intent intent = new Intent(mActivity.get(), CarPhotoActivity.class)
					.putIntegerArrayListExtra("com.garririx.client.activities.cpi", carPhotoIds)
					.putExtra("com.garririx.client.activities.cpsp", position)
					.putExtra("com.garririx.client.activities.uq", myPhotosQuery);

			mActivity.get().startActivity(intent);
		}
	};

	private final View.OnClickListener openCarVideo = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Same as openCarPhoto, but built from the video list and paired with the video query.
			ArrayList<Integer> carVideoIds = new ArrayList<>();
			for (CarPhotoData carVideo : myVideos) {
				carVideoIds.add(carVideo.getId());
			}


			int position = (Integer) view.getTag(PAGE);

			// Skip the add button cell that occupies position 0 for the current user.
			if (isCurrentUser()) position--;

			Intent intent = new Intent(mActivity.get(), CarPhotoActivity.class)
					.putIntegerArrayListExtra("com.garririx.client.activities.cpi", carVideoIds)
					.putExtra("com.garririx.client.activities.cpsp", position)
					.putExtra("com.garririx.client.activities.uq", myVideosQuery);

			mActivity.get().startActivity(intent);
		}
	};

	private View.OnClickListener showFollowList = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Takes the user from the view tag rather than the field, which this local name
			// shadows.
			UserData mUserData = (UserData) view.getTag(OWNER);
			Intent i = new Intent(mActivity.get(), FollowersAndFollowingActivity.class)
					.putExtra("followers", mUserData.followerCount)
					.putExtra("following", mUserData.followingCount)
					.putExtra("user_id", mUserData.getId())
					.putExtra("user_name", mUserData.username)
					.putExtra("following_first", (Boolean) view.getTag(BOOL));
			mActivity.get().startActivity(i);
		}
	};
}
