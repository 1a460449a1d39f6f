/*
 * Hosts ShareMediaFragment and adapts a custom action bar to the intent extras. EXTRA_MODE picks
 * share or edit, EXTRA_TYPE picks video or photo labels, and a boolean "Share" extra set to false
 * hides the action bar layout. Cancel goes back, post calls the fragment's startUpload, and the
 * public View handlers forward make, model, year, color and car-link picks to the fragment.
 * onCreate uses buttonCancel, buttonPost and shareTitle, which only setupCustomActionBarView
 * assigns, so that setup must have run before onCreate reaches them.
 */
package com.garririx.client.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.fragments.ShareMediaFragment;
import com.garririx.client.utils.GoogleAnalyticsWrapper;

public class ShareMediaActivity extends BaseFragActivity {
    public static final String TAG = "ShareMediaActivity";

    public static final String EXTRA_CAR_PHOTO = "CarPhoto";
    public static final String EXTRA_MODE = "Mode";
    public static final String EXTRA_TYPE = "Type";

    /**
     * VIDEO and MODE_SHARE share the value 0, but they are read from different extras, EXTRA_TYPE
     * and EXTRA_MODE.
     */
    public static final int VIDEO = 0;
    public static final int MODE_SHARE = 0;
    public static final int MODE_EDIT = 1;

    private ShareMediaFragment fragment;
    private Button buttonCancel, buttonPost;
    private TextView shareTitle;
    private boolean extraAutoShare = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_SHARE);
        // The type defaults to -1 when absent, which falls into the photo branch below.
        int type = getIntent().getIntExtra(EXTRA_TYPE, -1);
        extraAutoShare = getIntent().getBooleanExtra( "Share", true );

        if( !extraAutoShare ) {
            RelativeLayout rl = (RelativeLayout) findViewById( R.id.rl_share_photo_action_bar );
            rl.setVisibility( View.GONE );
        }

        // Edit mode hides cancel and relabels post as save.
        if (mode == MODE_EDIT ) {
            buttonCancel.setVisibility(View.GONE);
            buttonPost.setText(R.string.save_caps);
        }

        // For example, type 0 labels cancel as cancel and titles the screen share video. Any other
        // value, including a missing -1, gives retake and share photo.
        if (type == VIDEO) {
            buttonCancel.setText(R.string.cancel);
            shareTitle.setText(R.string.share_video);
        } else {
            buttonCancel.setText(R.string.retake);
            shareTitle.setText(R.string.share_photo);
        }

        // The fragment kept by the manager after recreation is reused; otherwise a new one gets
        // the intent extras as arguments.
        Fragment fragment_candidate = grabFragment();
        if (fragment_candidate instanceof ShareMediaFragment) {
            fragment = (ShareMediaFragment) fragment_candidate;
        } else {
            fragment = new ShareMediaFragment();
            fragment.setArguments(getIntent().getExtras());
            showFragment(fragment, false);
        }
    }

    /**
     * The View parameter matches the signature Android requires for handlers named in a layout's
     * onClick attribute; the view itself is not used.
     */
    public void selectMake (View trigger ){
        fragment.selectMake();
    }

    public void selectModel ( View trigger ) {
        fragment.selectModel();
    }

    public void selectYear ( View trigger ) {
        fragment.selectYear();
    }

    public void selectColor ( View trigger ) {
        fragment.selectColor();
    }

    public void linkToCar( View trigger ) {
        // Unlike the other handlers, this one reports a screen view before it forwards to the
        // fragment.
        GoogleAnalyticsWrapper.reportScreenView( this, R.string.link_photo_to_car );
        fragment.linkToCar();
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(R.string.share_photo);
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
    protected void setupCustomActionBarView(ActionBar actionBar) {
        actionBar.setCustomView(R.layout.share_photo_ios_action_bar);
        buttonCancel = (Button) findViewById(R.id.share_photo_ios_action_bar_button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        buttonPost = (Button) findViewById(R.id.share_photo_ios_action_bar_button_post);
        buttonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.startUpload();
            }
        });
        shareTitle = (TextView) findViewById(R.id.share_title);
    }

}
