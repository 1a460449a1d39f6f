/*
 * Keeps a fixed three-tab bar in step with a StickyTabInterface supplier. The constructor finds
 * the bar and its tab views under a given parent and binds the supplier's click listeners once.
 * refreshTabBar then copies the supplier's labels and counts into the views, and
 * updateTabBarButtons swaps backgrounds to mark the active tab. showStaticTabBar runs both before
 * making the bar visible, while hideStaticTabBar only hides it. The supplier is queried on each
 * call, so callers re-run these methods whenever its answers change.
 */
package com.garririx.client.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.R;

import java.lang.ref.WeakReference;

public class StickyTabBarManager {

    /*
     * Static tab bar.
     */
    LinearLayout mStaticTabBar;
    RelativeLayout leftTab, centerTab, rightTab;
    TextView leftTabText, centerTabText, rightTabText;
    TextView leftTabNumber, centerTabNumber, rightTabNumber;

    WeakReference<Activity> mActivity = null;
    /**
     * These are the values getActiveTab is expected to return, and updateTabBarButtons matches on
     * exactly these three.
     */
    public static final int ACTIVE_TAB_LEFT = 0, ACTIVE_TAB_CENTER = 1, ACTIVE_TAB_RIGHT = 2;
    StickyTabInterface mStickyTabInterface;

    /**
     * Supplies the content and click behaviour of the three tabs; the manager keeps no tab state
     * of its own and asks the supplier afresh on each refresh.
     */
    public interface StickyTabInterface {
        void setScrollingTabViewListener(final View layout);
        int getActiveTab(); // return one of ACTIVE_TAB_LEFT, or one of ACTIVE_TAB_CENTER, or ACTIVE_TAB_RIGHT
        String getLeftTabText();
        String getCenterTabText();
        String getRightTabText();
        String getLeftTabNumber();
        String getCenterTabNumber();
        String getRightTabNumber();
        View.OnClickListener getLeftOnClickListener();
        View.OnClickListener getCenterOnClickListener();
        View.OnClickListener getRightOnClickListener();
    }

    public StickyTabBarManager(StickyTabInterface stickyTabInterface, WeakReference<Activity> activity, View parent) {
        mStickyTabInterface = stickyTabInterface;

        mActivity = activity;
        // All tab views are looked up inside this bar, so parent must contain
        // layout_profile_tabs_static or the lookups below throw a NullPointerException.
        mStaticTabBar = (LinearLayout)parent.findViewById(R.id.layout_profile_tabs_static);

        leftTab = (RelativeLayout) mStaticTabBar.findViewById(R.id.tab_left);
        leftTabText = (TextView) mStaticTabBar.findViewById(R.id.tab_left_text);
        leftTabNumber = (TextView) mStaticTabBar.findViewById(R.id.tab_left_number);
        centerTab = (RelativeLayout) mStaticTabBar.findViewById(R.id.tab_center);
        centerTabText = (TextView) mStaticTabBar.findViewById(R.id.tab_center_text);
        centerTabNumber = (TextView) mStaticTabBar.findViewById(R.id.tab_center_number);
        rightTab = (RelativeLayout) mStaticTabBar.findViewById(R.id.tab_right);
        rightTabText = (TextView) mStaticTabBar.findViewById(R.id.tab_right_text);
        rightTabNumber =  (TextView) mStaticTabBar.findViewById(R.id.tab_right_number);

        // Set how tab bar clicks are handled
        leftTab.setOnClickListener(mStickyTabInterface.getLeftOnClickListener());
        // Listeners are read from the supplier only here, so a supplier that later returns
        // different listeners is not picked up unless a new manager is built.
        centerTab.setOnClickListener(mStickyTabInterface.getCenterOnClickListener());
        rightTab.setOnClickListener(mStickyTabInterface.getRightOnClickListener());
    }



    public void showStaticTabBar(){
        updateTabBarButtons();
        // Backgrounds and then labels are set before the bar is made visible, so it never appears
        // with stale content.
        refreshTabBar();
        mStaticTabBar.setVisibility(View.VISIBLE);
    }

    public void hideStaticTabBar() {
        mStaticTabBar.setVisibility(View.GONE);
    }

    /**
     * Call this again after the supplier's labels or counts change, since the views hold only the
     * strings copied on the last call.
     */
    public void refreshTabBar() {
        leftTabText.setText(mStickyTabInterface.getLeftTabText());
        leftTabNumber.setText(mStickyTabInterface.getLeftTabNumber());
        centerTabText.setText(mStickyTabInterface.getCenterTabText());
        centerTabNumber.setText(mStickyTabInterface.getCenterTabNumber());
        rightTabText.setText(mStickyTabInterface.getRightTabText());
        rightTabNumber.setText(mStickyTabInterface.getRightTabNumber());
    }

    public void updateTabBarButtons() {
        // Each case sets all three backgrounds, so exactly one tab looks active. For example,
        // getActiveTab returning 1 gives the center tab its active drawable and the outer two
        // their defaults. A value outside 0 to 2 matches no case and leaves the previous
        // backgrounds in place.
        switch (mStickyTabInterface.getActiveTab()) {
            case ACTIVE_TAB_LEFT:
                leftTab.setBackgroundResource(R.drawable.tab_left_active);
                centerTab.setBackgroundResource(R.drawable.tab_center_default);
                rightTab.setBackgroundResource(R.drawable.tab_right_default);
                break;
            case ACTIVE_TAB_CENTER:
                leftTab.setBackgroundResource(R.drawable.tab_left_default);
                centerTab.setBackgroundResource(R.drawable.tab_center_active);
                rightTab.setBackgroundResource(R.drawable.tab_right_default);
                break;
            case ACTIVE_TAB_RIGHT:
                leftTab.setBackgroundResource(R.drawable.tab_left_default);
                centerTab.setBackgroundResource(R.drawable.tab_center_default);
                rightTab.setBackgroundResource(R.drawable.tab_right_active);
                break;
        }
    }
}
