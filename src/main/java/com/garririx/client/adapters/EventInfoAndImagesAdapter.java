/*
 * Shows a user's profile header row followed by a grid of their photos, which appears only while
 * the center tab is active. On that tab cell 0 is an add tile and cells from 1 on are the photos
 * in list order; on other tabs the grid has no cells. Tapping a photo opens a photo viewer with
 * every photo id and the tapped index, and tapping the add tile starts the camera for a result
 * through the profile fragment. Row 0 builds the avatar, bio, the info view with a follow button
 * on the left tab, and the tab bar with the active tab marked.
 */
package com.garririx.client.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.CameraActivity;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.ImageDownloadManager;
import com.garririx.client.data.UserData;
import com.garririx.client.fragments.ProfileFragment;
import com.garririx.client.views.Grid43ImageView;
import com.garririx.client.views.GridImageView;
import com.velosmobile.utils.SectionableAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EventInfoAndImagesAdapter extends SectionableAdapter
{
	private static final String tag = "EventInfoAndImagesAdapter";

	/**
	 * Photo list from the user data; stays empty when the user has none.
	 */
	protected List<CarPhotoData> myPhotos = new ArrayList<>();
	protected WeakReference<Activity> mActivity;
	protected UserData mUserData;
	protected GridImageView bigPicture;
	protected StickyTabBarManager.StickyTabInterface mProfileFragment;
	private LinearLayout mTabLayout;

	/**
	 * This adapter's photo ids, in list order.
	 */
	private ArrayList<Integer> photoIds;
	public RelativeLayout tabLeft;
	public RelativeLayout tabCenter;
	public RelativeLayout tabRight;
	//@formatter:off
	public static final int
			PAGE = R.string.camera,
			CAR_DATA = R.string.add_to_garage,
			BOOL = R.id.btn_follow,
			OWNER = R.string.owner;
	//@formatter:on

	public EventInfoAndImagesAdapter(
			ProfileFragment.DataHolder d, LayoutInflater inflater, int rowLayoutID, int headerID, int itemHolderID)
	{
		super(inflater, rowLayoutID, headerID, itemHolderID);
		if (d.mUserData.getMyPhotos() != null)
		{
			myPhotos = d.mUserData.getMyPhotos();
		}

		mUserData = d.mUserData;
		mActivity = d.mActivity;
		mProfileFragment = d.mProfileFragment;
		if (myPhotos != null)
		{
			photoIds = new ArrayList<>();
			for (CarPhotoData data : myPhotos)
			{
				photoIds.add(data.getId());
			}
		}
	}

	/**
	 * Cell positions are shifted by one for the add tile; for example position 3 returns
	 * myPhotos.get(2), and position 0 or any position off the center tab returns null.
	 */
	@Override public Object getItem(int position)
	{
		if (mProfileFragment.getActiveTab() == StickyTabBarManager.ACTIVE_TAB_CENTER && position >= 1)
		{
			return myPhotos.get(position - 1);
		}
		else
		{
			return null;
		}
	}

	@Override protected int getDataCount()
	{
		// Photos plus the add tile; for example 4 photos give 5 cells on the center tab and 0
		// elsewhere.
		return mProfileFragment.getActiveTab() == StickyTabBarManager.ACTIVE_TAB_CENTER ? myPhotos.size() + 1 : 0;
	}

	@Override protected int getSectionsCount()
	{
		return 1;
	}

	@Override protected int getCountInSection(int index)
	{
		if (mProfileFragment.getActiveTab() != StickyTabBarManager.ACTIVE_TAB_CENTER)
		{
			return 0;
		}
		else
		{
			return myPhotos.size() + 1;
		}
	}

	@Override protected int getTypeFor(int position)
	{
		return 0;
	}

	@Override protected String getHeaderForSection(int section)
	{
		return null;
	}

	/**
	 * A null item, or a photo with no small image, is drawn as the gray add tile.
	 */
	@Override protected void bindView(View cell, int position)
	{
		Grid43ImageView iv = (Grid43ImageView) cell.findViewById(R.id.iv_thumbnail);
		Resources resources = cell.getResources();
		Object item = getItem(position);
		ImageDownloadManager idm = null;
		if (item != null && item instanceof CarPhotoData)
		{
			idm = ((CarPhotoData)item).small;
			// Stores the photo's index into myPhotos and photoIds (position - 1) under the
			// PAGE key; openCarPhoto reads it back as the start index.
			cell.setTag(PAGE, position - 1);
			cell.setOnClickListener(openCarPhoto);
		}
		// A photo whose small image is null also gets the plus icon and the addCar listener.
		if (idm != null)
		{
			cell.setBackgroundColor(resources.getColor(android.R.color.transparent));
			iv.syncWith(idm, mActivity);
		}
		else
		{
			cell.setBackgroundColor(resources.getColor(R.color.background_gray_grid));
			iv.setImageResource(R.drawable.icon_plus_white_with_background);
			// Listeners are set on every bind because a reused cell may move between a photo and
			// the add tile.
			cell.setOnClickListener(addCar);
		}
	}

	@Override protected void customizeRow(int row, View view)
	{
		try
		{
			if (mUserData != null && row == 0)
			{
				mTabLayout = (LinearLayout)view.findViewById(R.id.layout_profile_tabs_scrollable);
				mProfileFragment.setScrollingTabViewListener(mTabLayout);

				ImageView iv = (ImageView) view.findViewById(R.id.iv_avatar);
				this.mUserData.avatar.setImageOrRegisterListener(mActivity, iv, true);

				RelativeLayout profileOverlay = (RelativeLayout)view.findViewById(R.id.layout_user_profile_overlay);
				profileOverlay.setVisibility(View.VISIBLE);
				((TextView)profileOverlay.findViewById(R.id.tv_username)).setText(this.mUserData.username);
				((TextView)profileOverlay.findViewById(R.id.tv_bio)).setText(this.mUserData.bio);

				if (mProfileFragment.getActiveTab() == StickyTabBarManager.ACTIVE_TAB_LEFT)
				{
					view.findViewById(R.id.layout_info).setVisibility(View.VISIBLE);
					WebView web = (WebView)view.findViewById(R.id.webview);
					web.setVisibility(View.VISIBLE);
					web.loadUrl(this.mUserData.infoUrl);
					((TextView)view.findViewById(R.id.tv_year_make)).setText(this.mUserData.username.toUpperCase());
					((TextView)view.findViewById(R.id.tv_model)).setText(this.mUserData.getFormattedDateString());

					// The follow button's look follows isFollowing; the fragment's listener
					// receives this adapter.
					final Button follow = (Button)view.findViewById(R.id.btn_garage);
					if (this.mUserData.isFollowing)
					{
						follow.setBackgroundDrawable(mActivity.get().getResources().getDrawable(R.drawable.btn_cyan));
						follow.setText(R.string.following_caps);
					}
					else
					{
						follow.setBackgroundDrawable(mActivity.get().getResources().getDrawable(R.drawable.btn_light));
						follow.setText(R.string.follow_caps);
					}

					follow.setOnClickListener(((ProfileFragment)mProfileFragment).getFollowBtnClickListener(this));
				}
				else
				{
					view.findViewById(R.id.layout_info).setVisibility(View.GONE);
				}

				final LinearLayout tabBar = (LinearLayout)view.findViewById(R.id.layout_profile_tabs_scrollable);
				tabLeft = (RelativeLayout)tabBar.findViewById(R.id.tab_left);
				tabCenter = (RelativeLayout)tabBar.findViewById(R.id.tab_center);
				tabRight = (RelativeLayout)tabBar.findViewById(R.id.tab_right);
				((TextView)tabBar.findViewById(R.id.tab_left_text)).setText(mProfileFragment.getLeftTabText());
				((TextView)tabBar.findViewById(R.id.tab_center_text)).setText(mProfileFragment.getCenterTabText());
				((TextView)tabBar.findViewById(R.id.tab_right_text)).setText(mProfileFragment.getRightTabText());
				tabLeft.setOnClickListener(mProfileFragment.getLeftOnClickListener());
				tabCenter.setOnClickListener(mProfileFragment.getCenterOnClickListener());
				tabRight.setOnClickListener(mProfileFragment.getRightOnClickListener());

				// Exactly one tab is marked activated for the three known values; any other value
				// leaves the states as they were.
				switch (mProfileFragment.getActiveTab())
				{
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

				bigPicture = (GridImageView)view.findViewById(R.id.image_big_picture);
				bigPicture.syncWith(this.mUserData.largePhoto, mActivity, false);
				bigPicture.getLayoutParams().height = (int) (.52 * view.getResources().getDisplayMetrics().widthPixels);
			}
		}
		catch (Exception e)
		{
			Log.e(tag, "failed to set up item 0", e);
		}
	}

	/**
	 * The tab methods only rebind; counts and items read the fragment's active tab, so the grid
	 * changes once that tab has been set.
	 */
	public void switchToLeftTab()
	{
		notifyDataSetChanged();
	}

	public void switchToCenterTab()
	{
		notifyDataSetChanged();
	}

	public void switchToRightTab()
	{
		notifyDataSetChanged();
	}

	/**
	 * Passes the full id list and the tapped cell's index, stored under PAGE in bindView, as the
	 * starting page.
	 */
	private View.OnClickListener openCarPhoto = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			Intent intent = new Intent(mActivity.get(), CarPhotoActivity.class)
					.putIntegerArrayListExtra("com.garririx.client.activities.cpi", photoIds)
					.putExtra("com.garririx.client.activities.cpsp", (Integer)v.getTag(PAGE));
			mActivity.get().startActivity(intent);
		}
	};

	private View.OnClickListener addCar = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			// Starts the camera with a Share flag and the user id as a string; the result comes
			// back to the fragment as REQUEST_EVENT_PHOTO.
			Intent i =  new Intent(mActivity.get(), CameraActivity.class)
					.putExtra("Share", true).putExtra("UserID", String.valueOf(mUserData.getId()));
			((ProfileFragment)mProfileFragment).startActivityForResult(i, ProfileFragment.REQUEST_EVENT_PHOTO);
		}
	};
}
