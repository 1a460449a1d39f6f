package com.garririx.client.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.garririx.client.R;
import com.garririx.client.fragments.AddCarFragment;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.velosmobile.utils.Utils;

/**
 * Activity for Add Car Flow
 * */
public class AddCarActivity extends BaseFragActivity implements AddCarFragment.Listener {

    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;
    public static final String EXTRA_MODE = "Mode";
    public static final String EXTRA_CAR = "Car";
    public static final String EXTRA_PHOTO = "Photo";

    private AddCarFragment addCarFragment;
    private AlertDialog backDialog;
    private AlertDialog necessaryInfoDialog;

    private int mode; // Add or Edit

    private boolean carIsReady; // True when the user has completed necessary car information
    private Button buttonCancel;
    private ImageButton buttonBackArrow;
    private Button buttonAdd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing mode extra means adding a new car.
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_ADD);

        // Read extras to pass to car fragment
        Bundle extras = getIntent().getExtras();

        Fragment fragment = grabFragment();
        // A reused fragment keeps its earlier arguments, so only a newly created one receives the
        // extras.
        if (fragment != null && fragment instanceof AddCarFragment) {
            // Reuse the old Add Car Fragment
            addCarFragment = (AddCarFragment) fragment;
        }
        else {
            // Create a new Fragment
            addCarFragment = new AddCarFragment();
            addCarFragment.setArguments(extras); // Set Arguments as arguments of Add Car Fragment
            showFragment(addCarFragment, false);
        }

        // buttonCancel, buttonAdd and buttonBackArrow are assigned in setupCustomActionBarView,
        // which super.onCreate reaches through prepareActionBar when an action bar exists, so this
        // block must stay after super.onCreate.
        if (mode == MODE_EDIT) {
            GoogleAnalyticsWrapper.reportScreenView(this, R.string.car_form_edit);

            // Show cancel button
            buttonCancel.setVisibility(View.VISIBLE);

            // Change button to "UPDATE"
            buttonAdd.setText(R.string.update_caps);

            // Activate button
            buttonAdd.setActivated(true);

            // Change the title
            updateActionBarTitle(R.string.edit_your_car);
        }
        else if (mode == MODE_ADD) {
            GoogleAnalyticsWrapper.reportScreenView(this, R.string.car_form_add);

            // Show Back button
            buttonBackArrow.setVisibility(View.VISIBLE);

            updateActionBarTitle(R.string.add_your_car);
        }
    }

    public void selectMake(View v) {
        addCarFragment.selectMake();
    }

    public void selectModel(View v) {
        addCarFragment.selectModel();
    }

    public void selectYear(View v) {
        addCarFragment.selectYear();
    }

    public void selectColor(View v) {
        addCarFragment.selectColor();
    }

    public void addMoreInformation(View v) {
        addCarFragment.addMoreInformation();
    }

    @Override
    public void onBackPressed() {
        // Built once and reused; mode is fixed in onCreate, so the text chosen here stays correct.
        if (backDialog == null) {
            // Show dialog asking user if they are sure their car won't be saved if they navigate back without saving
            int messageRes;
            int titleRes;

            if (mode == MODE_EDIT) {
                messageRes = R.string.your_changes_have_not_been_saved_are_you_sure;
                titleRes = R.string.changes_have_not_been_saved;
            }
            else { // MODE_ADD
                messageRes = R.string.this_car_has_not_been_saved_are_you_sure;
                titleRes = R.string.car_has_not_been_saved;
            }

            backDialog = new AlertDialog.Builder(AddCarActivity.this).setMessage(messageRes)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Calls the superclass directly, because calling this override would
                            // just show the dialog again.
                            AddCarActivity.super.onBackPressed();
                        }
                    })
                    .setTitle(titleRes)
                    .create();
        }
        backDialog.show();
    }

    @Override
    public void carIsReady() {
        // Kept in step with the button state; the add button's click handler checks this flag, not
        // the activated state.
        carIsReady = true;

        // Activate button
        buttonAdd.setActivated(true);

        // Change text color to white
        buttonAdd.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void carIsNotReady() {
        carIsReady = false;

        // Deactivate button
        buttonAdd.setActivated(false);

        // Change text color to inactive grey
        buttonAdd.setTextColor(getResources().getColor(R.color.inactive_button));
    }

    @Override
    protected boolean hasCustomActionBarView() {
        return true;
    }

    @Override
    protected void setupCustomActionBarView(ActionBar actionBar) {
        // Runs once, from onCreate through prepareActionBar, before onCreate sets these views up
        // for the mode.
        actionBar.setCustomView(R.layout.add_car_ios_action_bar);

        // Shared listener for the back and cancel buttons
        View.OnClickListener backListener = new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        };

        // Set Listener for back button and cancel button
        buttonBackArrow = (ImageButton) findViewById(R.id.add_car_ios_action_bar_button_back);
        // These ids live in the custom action bar layout set just above, so that layout must be
        // set first.
        buttonBackArrow.setOnClickListener(backListener);
        buttonCancel = (Button) findViewById(R.id.add_car_ios_action_bar_button_cancel);
        buttonCancel.setOnClickListener(backListener);

        // Set the listener for the add car button
        buttonAdd = (Button) findViewById(R.id.add_car_ios_action_bar_button_add);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // carIsReady starts false in both modes, so even the activated edit button shows
                // the info dialog until the fragment calls carIsReady().
                if (carIsReady) {
                    // Hide keyboard when button is clicked
                    Utils.hideKeyboard(v);

                    // Any mode other than MODE_ADD is treated as an edit.
                    if (mode == MODE_ADD) {
                        addCarFragment.addCar();
                    }
                    else { // MODE_EDIT
                        addCarFragment.updateCar();
                    }
                }
                else {
                    // Show a dialog when button is clicked and the car is not yet ready
                    showNecessaryCarInfoDialog();
                }
            }
        });
    }

    @Override
    protected boolean hideStatusBar() {
        // Makes this screen full-screen through the base class flag set in onCreate.
        return true;
    }

    @Override
    public void showCarIsNotReadyDialog() {
        // Lets the fragment show the same cached dialog the add button uses.
        showNecessaryCarInfoDialog();
    }

    private void showNecessaryCarInfoDialog() {
        if (necessaryInfoDialog == null) {
            necessaryInfoDialog = new AlertDialog.Builder(AddCarActivity.this).setMessage(R.string.necessary_car_info_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
        }
        necessaryInfoDialog.show();
    }
}
