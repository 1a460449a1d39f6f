/*
 * Shows a captured car photo in a confirm fragment under an overlaid custom action bar with Retake
 * and Next buttons, and returns the confirmed photo to the caller. Confirmation reaches next()
 * either from the Next button or from the fragment's doneEditing callback. next() reads the photo
 * data and image URI from the fragment, writes the data as JSON into the result intent and sets
 * RESULT_OK. The photoConfirmFragment field is set in onCreate and must exist before either path
 * runs.
 */
package com.garririx.client.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.garririx.client.R;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.fragments.PhotoConfirmFragment;
import com.garririx.client.utils.GoogleAnalyticsWrapper;

import java.io.IOException;

public class PhotoConfirmActivity extends BaseFragActivity implements PhotoConfirmFragment.Listener {

    private static final String TAG = "PhotoConfirmActivity";

    /**
     * Only EXTRA_SHOW_NEXT is read here. The other keys reach the fragment through the intent
     * extras copied in onCreate.
     */
    public static final String EXTRA_CAR_PHOTO = "PhotoURI";
    public static final String EXTRA_SHOW_BLUR = "ShowBlur";
    public static final String EXTRA_SHOW_CAPTION = "ShowCaption";
    public static final String EXTRA_SHOW_CAPTION_IMMEDIATELY = "showFiltersImmediately";
    public static final String EXTRA_SHOW_FILTERS = "ShowFilters";
    /**
     * Defaults to true when absent. When false, the Next button keeps its layout visibility, and
     * next() sets the result without finishing.
     */
    public static final String EXTRA_SHOW_NEXT = "ShowNext";

    private PhotoConfirmFragment photoConfirmFragment;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Fragment fragment;

        fragment = getSupportFragmentManager().findFragmentById( R.id.container );

        // Reuses a fragment restored after recreation, so the photo and any edits survive without
        // a second fragment being added.
        if ( fragment instanceof PhotoConfirmFragment ) {
            photoConfirmFragment = (PhotoConfirmFragment) fragment;
        } else {
            photoConfirmFragment = new PhotoConfirmFragment();
            photoConfirmFragment.setArguments( getIntent().getExtras() );

            showFragment( photoConfirmFragment, false );
        }
    }

    @Override
    public void doneEditing() {
        next();
    }

    @Override
    protected boolean hasCustomActionBarView() {
        return true;
    }

    @Override
    protected boolean hideStatusBar() {
        return true;
    }

    @Override
    public void hideActionBarButtons() {
        findViewById( R.id.photo_confirm_ios_action_bar_button_retake ).setVisibility( View.GONE );
        findViewById( R.id.photo_confirm_ios_action_bar_button_next ).setVisibility( View.GONE );
    }

    @Override
    protected boolean hideActionBarBackground() {
        return true;
    }

    @Override
    protected boolean showActionBarAsOverlay() {
        return true;
    }

    private void next() {
        GoogleAnalyticsWrapper.reportScreenView( this, R.string.camera_confirm );

        CarPhotoData carPhoto = photoConfirmFragment.getCarPhoto();

        // If the URI cannot be obtained, the error is only logged, and the photo data is still
        // returned with whatever URL it already held.
        try {
            Uri uri = photoConfirmFragment.getPhotographUri();
            carPhoto.original.setURL( uri.toString() );
        } catch ( IOException e ) {
            Log.e( TAG, "IOException when trying to get the photograph's URI!", e );
        }

        Intent result = new Intent();
        // The whole photo record travels back as a JSON string parsed into the result's data Uri.
        // The caller must read it back from getData().
        result.setData( Uri.parse( carPhoto.toJSON() ) );

        setResult( RESULT_OK, result );

        if ( getIntent().getBooleanExtra( EXTRA_SHOW_NEXT, true ) ) {
            finish();
        }
    }

    @Override
    protected void setupCustomActionBarView( ActionBar actionBar ) {
        actionBar.setCustomView( R.layout.photo_confirm_ios_action_bar );

        Button buttonRetake = (Button) findViewById( R.id.photo_confirm_ios_action_bar_button_retake );
        buttonRetake.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Retake behaves like the back button and leaves the caller to take a new photo.
                onBackPressed();
            }
        } );

        if ( getIntent().getBooleanExtra( EXTRA_SHOW_NEXT, true ) ) {
            Button buttonNext = (Button) findViewById( R.id.photo_confirm_ios_action_bar_button_next );
            buttonNext.setVisibility( View.VISIBLE );
            buttonNext.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    PhotoConfirmActivity.this.next();
                }
            } );
        }
    }

}
