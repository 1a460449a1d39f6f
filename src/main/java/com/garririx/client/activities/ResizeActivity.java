/*
 * Lets the user crop a photo and, in the plate modes, blur part of it, through a ResizeFragment
 * and a custom action bar with Cancel and Next buttons. The mode field drives what Next does. In
 * standard mode it crops, scales and saves the selection on a background thread and returns its
 * file Uri. In plate-blur-zoom mode it fixes the crop and moves to a blur step. In plate-blur mode
 * it asks the fragment to apply the blur. The fragment calls back through enableApplyButton and
 * setActionBarTitle.
 */
package com.garririx.client.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garririx.client.App;
import com.garririx.client.R;
import com.garririx.client.data.Configuration;
import com.garririx.client.fragments.ResizeFragment;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.garririx.client.views.TypefaceTextView;
import com.velosmobile.utils.Utils;

import java.io.File;
import java.util.UUID;

public class ResizeActivity extends BaseFragActivity implements ResizeFragment.Listener {

    private static final String TAG = "ResizeActivity";

    /**
     * Values for EXTRA_MODE. A missing extra means MODE_NONE, for which Next does nothing.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_STANDARD = 1;
    public static final int MODE_PLATE_BLUR_ZOOM = 2;
    public static final int MODE_PLATE_BLUR = 3;

    public static final String EXTRA_MODE = "Mode";
    public static final String EXTRA_PHOTO_URI = "PhotoURI";
    public static final String EXTRA_OVERLAY = "Overlay";

    /**
     * Starts from the intent but changes from MODE_PLATE_BLUR_ZOOM to MODE_PLATE_BLUR at the blur
     * step, so it can differ from the intent's value.
     */
    private int mode;

    /**
     * Set while a save runs and cleared by the worker thread after either outcome, so repeated
     * taps start only one save.
     */
    private boolean running;

    private ResizeFragment resizeFragment;
    /**
     * Assigned in setupCustomActionBarView. enableApplyButton relies on it having been set.
     */
    private Button buttonNext;

    @Override
    public void enableApplyButton() {
        buttonNext.setActivated( true );
        buttonNext.setEnabled( true );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        mode = getIntent().getIntExtra( EXTRA_MODE, MODE_NONE );

        Fragment fragment;

        fragment = getSupportFragmentManager().findFragmentById( R.id.container );

        // Reuses a fragment restored after recreation, so the loaded image and the current crop
        // are kept.
        if ( fragment instanceof ResizeFragment ) {
            resizeFragment = (ResizeFragment) fragment;
        } else {
            resizeFragment = new ResizeFragment();
            resizeFragment.setArguments( getIntent().getExtras() );

            showFragment( resizeFragment, false );
        }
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
    protected void setupCustomActionBarView( ActionBar actionBar ) {
        actionBar.setCustomView( R.layout.resize_ios_action_bar );

        Button buttonCancel = (Button) findViewById( R.id.resize_ios_action_bar_button_cancel );
        buttonCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onBackPressed();
            }
        } );

        buttonNext = (Button) findViewById( R.id.resize_ios_action_bar_button_next );
        buttonNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                switch ( mode ) {
                    case MODE_STANDARD:
                        confirm( null );
                        break;
                    case MODE_PLATE_BLUR_ZOOM:
                        GoogleAnalyticsWrapper.reportScreenView( ResizeActivity.this, R.string.camera_blur );

                        // Switching the mode first means the next tap on the same button applies
                        // the blur instead of repeating this step.
                        mode = MODE_PLATE_BLUR;

                        Rect selection = new Rect();

                        // The crop area and the image transform are handed to the fragment so the
                        // blur view works on the zoomed selection.
                        resizeFragment.getImageView().getCropArea( selection );
                        resizeFragment.setSelection( selection );
                        resizeFragment.setTransform( resizeFragment.getImageView().getTransformMatrix() );

                        resizeFragment.showBlurView();

                        ((TypefaceTextView) findViewById( R.id.blur_instructions )).setText( R.string.blur_step2 );

                        // Next stays disabled under its new Apply label until the fragment calls
                        // enableApplyButton.
                        buttonNext.setEnabled( false );
                        buttonNext.setText( R.string.apply );

                        break;
                    case MODE_PLATE_BLUR:
                        resizeFragment.applyBlur();
                        break;
                    default:
                        // ignore
                }
            }
        } );
    }

    @Override
    public void setActionBarTitle( int resId ) {
        updateActionBarTitle( resId );
    }

    /**
     * Reads the mode from the intent, not from the mode field, so only launches in standard mode
     * save anything.
     */
    public void confirm( View view ) {
        // Prevent multiple save operations from happening.
        if ( running ) return;

        if ( getIntent().getIntExtra( EXTRA_MODE, MODE_NONE ) == MODE_STANDARD ) {
            running = true;

            final Rect selection = new Rect();

            resizeFragment.getImageView().getCropArea( selection );

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The selection is turned into offset and size: a Rect(100, 50, 900, 650)
                    // gives x 100, y 50, width 800 and height 600.
                    int x = selection.left;
                    int y = selection.top;
                    int width = selection.right - selection.left;
                    int height = selection.bottom - selection.top;

                    Bitmap image = Bitmap.createBitmap( resizeFragment.getOriginalImage(), x, y, width, height );

                    // Scale to correct size.
                    if ( width > Configuration.getMaxPhotoWidth() ) {
                        image =
                                Bitmap.createScaledBitmap(
                                        image,
                                        Configuration.getMaxPhotoWidth(),
                                        Configuration.getMaxPhotoWidth() * 3 / 4,
                                        true
                                );
                    }

                    // Save to cache directory.
                    File file = new File( App.getCacheDirectory(), "zoomed_" + UUID.randomUUID() + ".jpg" );

                    // On success the file Uri is returned with RESULT_OK and the activity finishes
                    // from the worker thread. On failure a toast is posted to the UI thread and
                    // the user stays on the screen.
                    if ( Utils.saveToPath( image, file ) ) {
                        Intent result = new Intent();
                        result.setData( Uri.fromFile( file ) );

                        setResult( RESULT_OK, result );
                        finish();
                    } else {
                        runOnUiThread( new Runnable() {
                            public void run() {
                                Toast.makeText( ResizeActivity.this, R.string.error_savePhoto, Toast.LENGTH_LONG ).show();
                            }
                        } );
                    }

                    running = false;
                }
            };

            Thread thread = new Thread( runnable );
            thread.start();
        }
    }

}
