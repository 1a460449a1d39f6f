/*
 * Opens a profile screen, optionally driven by a deep-link URL in the intent data. A user name and
 * a sub-tab are cut out of the URL around its '@' and stored as extras "u" and "s" before the
 * extras become the profile fragment's arguments.
 */
package com.garririx.client.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.garririx.client.fragments.ProfileFragment;

public class ProfileActivity extends BaseFragActivity {

    private static final String tag = "ProfileActivity";

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Uri uri = getIntent().getData();

        if ( uri != null ) {
            String url = uri.toString();

            Log.i( tag, "URL: " + url );

            int index = url.indexOf( "@" );

            if ( index == -1 ) {
                Log.e( tag, "ignoring malformed URL: " + url );
            } else {
                // Get user name.
                String username = url.substring( index + 1 );

                // Chop off anything from the last slash on.
                if ( -1 != username.lastIndexOf( "/" ) ) {
                    username = username.substring( 0, username.lastIndexOf( "/" ) );
                }

                // Get sub-tab.
                String subtab_chunk = url.substring( 0, index - 1 );
                // The chunk drops the character just before '@' (a slash in the example) so that
                // the last remaining slash precedes the sub-tab name.
                int index2 = subtab_chunk.lastIndexOf( "/" );
                String subtab = subtab_chunk.substring( index2 + 1, subtab_chunk.length() );

                getIntent().putExtra( "u", username );
                getIntent().putExtra( "s", subtab );
            }
        }

        // Set on every launch, with or without a URL, before the extras are copied into the
        // fragment's arguments.
        getIntent().putExtra( "force_resume", true );

        // A fragment restored after recreation keeps its state.
        if ( grabFragment() == null ) {
            Fragment fragment = new ProfileFragment();
            fragment.setArguments( getIntent().getExtras() );
            showFragment( fragment, false );
        }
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
