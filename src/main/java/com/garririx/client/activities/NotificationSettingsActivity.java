/*
 * Hosts the notification settings fragment in the shared fragment activity shell, passing the
 * launching intent's extras on as fragment arguments, and gives the action bar a fixed title, a
 * home arrow and notification badges on the home logo.
 */
package com.garririx.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garririx.client.R;
import com.garririx.client.fragments.NotificationSettingsFragment;

public class NotificationSettingsActivity extends BaseFragActivity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Fragment existingFragment = grabFragment();

        // A fragment is created only when none is attached yet, so one restored after recreation
        // is kept rather than stacked with a second copy.
        if ( existingFragment == null ) {
            Fragment fragment = new NotificationSettingsFragment();
            fragment.setArguments( getIntent().getExtras() );

            showFragment( fragment, false );
        }
    }

    @Override
    protected String getActionBarTitle() {
        return getString( R.string.notifications );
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
