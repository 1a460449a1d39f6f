/*
 * An abstract, single-section list adapter for a car profile screen. Its constructor unpacks a
 * DataHolder: car data, item list, weak activity reference and tab-bar interface. Row 0 also
 * carries the profile header. That header has a big picture sized to three quarters of the screen
 * width and three tabs whose labels and counts come from the StickyTabInterface. Subclasses supply
 * bindView for the list cells and setActiveTab, which runs once the header tabs are wired.
 * customizeRow expects the tab interface to be a CarFragment.
 */
package com.garririx.client.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.data.CarData;
import com.garririx.client.fragments.CarFragment;
import com.garririx.client.views.GridImageView;
import com.velosmobile.utils.SectionableAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class CarProfileAdapter extends SectionableAdapter {
    private static final String tag = "CarProfileAdapter";

    protected GridImageView bigPicture;
    protected RelativeLayout tabLeft;
    protected RelativeLayout tabCenter;
    protected RelativeLayout tabRight;
    protected TextView tabRightNumber;

    /**
     * Supplies tab labels, counts and listeners and receives the scrolling tab layout.
     */
    protected StickyTabBarManager.StickyTabInterface mCarFragment;

    /**
     * Starts as an empty list and stays that way when the holder's list is null, so getItem and
     * getDataCount never see null.
     */
    protected List<?> list = new ArrayList<>();
    protected CarData mCarData;
    protected WeakReference<Activity> mActivity;

    public CarProfileAdapter(DataHolder d, LayoutInflater inflater, int rowLayoutID, int headerID, int
            itemHolderID)  {
        super(inflater, rowLayoutID, headerID, itemHolderID);
        if (d.list != null) {
            list = d.list;
        }
        mCarData = d.mCarData;
        mActivity = d.mActivity;
        mCarFragment = d.mCarFragment;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    protected int getDataCount() {
        return list.size();
    }

    @Override
    protected int getSectionsCount() {
        // One section, with a null header and a single view type, so every item sits under the
        // header row.
        return 1;
    }

    @Override
    protected int getCountInSection(int section) {
        // The section index is ignored because there is only one section.
        return list.size();
    }

    @Override
    protected int getTypeFor(int position) {
        return 0;
    }

    @Override
    protected String getHeaderForSection(int section) {
        return null;
    }

    @Override
    protected abstract void bindView(View cell, int position);

    @Override
    protected void customizeRow(int rowIndex, View row) {
        // The first argument is the row index, so the tab bar and big picture are set up on the first row.
        if (mCarData != null && rowIndex == 0) {
            LinearLayout profileLayout = (LinearLayout) row.findViewById(R.id.layout_profile_tabs_scrollable);

            // Hands the header's scrollable tab layout to the fragment.
            mCarFragment.setScrollingTabViewListener(profileLayout);

            bigPicture = (GridImageView) row.findViewById(R.id.image_big_picture);
            // The picture is synced only when both the main photo data and its original exist.
            // Otherwise a warning is logged, and the click listener is still attached below.
            if (mCarData.mainPhotoData != null && mCarData.mainPhotoData.originalPhoto != null) {
                bigPicture.syncWith(mCarData.mainPhotoData.originalPhoto, mActivity);
            } else {
                Log.w(tag, "had to skip over a missing originalPhoto for this car");
            }
            // The cast requires the tab interface to be a CarFragment. DataHolder's constructor
            // only accepts a CarFragment, so holders built through it satisfy this.
            bigPicture.setOnClickListener(((CarFragment)mCarFragment).openPhotoBrowser);

            tabLeft = (RelativeLayout) row.findViewById(R.id.tab_left);
            tabCenter = (RelativeLayout) row.findViewById(R.id.tab_center);
            tabRight = (RelativeLayout) row.findViewById(R.id.tab_right);
            TextView tabLeftText = (TextView) row.findViewById(R.id.tab_left_text);
            TextView tabCenterText = (TextView) row.findViewById(R.id.tab_center_text);
            TextView tabRightText = (TextView) row.findViewById(R.id.tab_right_text);
            TextView tabLeftNumber = (TextView) row.findViewById(R.id.tab_left_number);
            TextView tabCenterNumber = (TextView) row.findViewById(R.id.tab_center_number);
            // Kept as a field, unlike the other labels, so subclasses can read the right tab's
            // count later.
            tabRightNumber = (TextView) row.findViewById(R.id.tab_right_number);

            tabLeftText.setText(mCarFragment.getLeftTabText());
            tabCenterText.setText(mCarFragment.getCenterTabText());
            tabRightText.setText(mCarFragment.getRightTabText());
            tabLeftNumber.setText(mCarFragment.getLeftTabNumber());
            tabCenterNumber.setText(mCarFragment.getCenterTabNumber());
            tabRightNumber.setText(mCarFragment.getRightTabNumber());

            Resources resources = row.getContext().getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            int width = metrics.widthPixels;
            ViewGroup.LayoutParams p = bigPicture.getLayoutParams();
            // Keeps a 4:3 shape. A 1080 pixel wide screen gives a height of 810 pixels.
            p.height = (int)(.75 * width);
            // Called last, so subclasses can rely on tabLeft, tabCenter, tabRight and
            // tabRightNumber already being assigned.
            setActiveTab();
        }
    }

    /**
     * Called from the header setup to highlight the subclass's own tab and wire the others.
     */
    protected abstract void setActiveTab();

    /**
     * Bundles the constructor inputs. Its list may be null; the adapter then keeps its own empty
     * list.
     */
    public static class DataHolder {
        public CarData mCarData;
        public List<?> list = new ArrayList<>();
        public WeakReference<Activity> mActivity;
        public StickyTabBarManager.StickyTabInterface mCarFragment;

        public DataHolder(CarData c, List<?> l, WeakReference<Activity> a, CarFragment f) {
            mCarData = c;
            list = l;
            mActivity = a;
            mCarFragment = f;
        }
    }
}
