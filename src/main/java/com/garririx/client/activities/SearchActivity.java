/*
 * Hosts a search menu fragment, created without arguments, under a fixed Search title with a home
 * arrow and notification badges.
 */
package com.garririx.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garririx.client.R;
import com.garririx.client.fragments.SearchMenuFragment;

/**
 * The "Search" Activity, which shows the search menu.
 **/
public class SearchActivity extends BaseFragActivity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // There is no check for an existing fragment here, so a new fragment is shown on every
        // onCreate, including after recreation.
        Fragment fragment = new SearchMenuFragment();
        showFragment( fragment, false );
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString( R.string.search );
    }

    @Override
    protected boolean showHomeArrowButton() {
        return true;
    }

    @Override
    protected boolean showNotificationBadgesOnHomeLogoButton() {
        return true;
    }

}
