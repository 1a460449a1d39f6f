/*
 * Hosts three car-selection fragments in one container and switches among them with a row of three
 * tab buttons, marking only the pressed tab as activated. onCreate reuses whichever of the three
 * fragments the fragment manager already holds in the container, builds the other two from the
 * launching intent's extras, and then shows the matching tab. paginate fetches the user's cars one
 * page at a time and feeds each page to both the my-cars and my-garage fragments. Shared flags
 * keep one request in flight and stop paging once a page comes back empty or a request fails.
 */
package com.garririx.client.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.garririx.client.R;
import com.garririx.client.data.CarData;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.fragments.SelectByLicensePlateFragment;
import com.garririx.client.fragments.SelectFromMyCarsFragment;
import com.garririx.client.fragments.SelectFromMyGarageFragment;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;

public class SelectCarActivity extends BaseFragActivity implements Networking.NetworkListener {
    public static final String RESULT_EXTRA_CAR = "Car";
    public static final String RESULT_EXTRA_ADD_NEW_CAR = "AddNewCar";
    public static final String RESULT_EXTRA_PLATE = "LicensePlate";

	private Button tabLeft, tabCenter, tabRight;
	private SelectFromMyCarsFragment myCarsFragment;
	private SelectFromMyGarageFragment myGarageFragment;
	private SelectByLicensePlateFragment plateFragment;

    /**
     * Held weakly and handed to Networking.doGet, so this field adds no strong reference to the
     * activity.
     */
    private WeakReference<Activity> mActivity;
    /**
     * True while a page request is in flight; paginate refuses to start another until the callback
     * clears it.
     */
    private boolean downloadingPage;
    /**
     * Goes false after an empty page or a failed request, and nothing resets it, so paging ends
     * for the life of this activity.
     */
    private boolean moreResults;
    private boolean stillListening;
    /**
     * Number of the next page to request; 0 means paging has not started yet.
     */
    private int currentPage;
    private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.select_car_activity);
        mActivity = new WeakReference<Activity>(this);
        // Set true here and never cleared in this class; isStillListening reports it to
        // Networking.
        stillListening = true;

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		tabLeft = (Button) findViewById(R.id.tab_left);
		tabLeft.setText(R.string.my_cars_caps);
		tabLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTabLeft();
			}
		});

		tabCenter = (Button) findViewById(R.id.tab_center);
		tabCenter.setText(R.string.my_garage_caps);
		tabCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTabCenter();
			}
		});

		tabRight = (Button) findViewById(R.id.tab_right);
		tabRight.setText(R.string.plate_number_caps);
		tabRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTabRight();
			}
		});

		Bundle extras = getIntent().getExtras();
		// After the activity is recreated, for example on rotation, the fragment manager restores
		// the last shown fragment into the container. Reusing it avoids adding a duplicate, so
		// only the two missing fragments are built fresh with the same extras.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.select_car_activity_container);
		if (fragment instanceof SelectFromMyCarsFragment) {
			myCarsFragment = (SelectFromMyCarsFragment) fragment;
			myGarageFragment = new SelectFromMyGarageFragment();
			myGarageFragment.setArguments(extras);
			plateFragment = new SelectByLicensePlateFragment();
			plateFragment.setArguments(extras);
			showTabLeft();
		} else if (fragment instanceof SelectFromMyGarageFragment) {
			myGarageFragment = (SelectFromMyGarageFragment) fragment;
			myCarsFragment = new SelectFromMyCarsFragment();
			myCarsFragment.setArguments(extras);
			plateFragment = new SelectByLicensePlateFragment();
			plateFragment.setArguments(extras);
			showTabCenter();
		} else if (fragment instanceof SelectByLicensePlateFragment) {
			plateFragment = (SelectByLicensePlateFragment) fragment;
			myCarsFragment = new SelectFromMyCarsFragment();
			myCarsFragment.setArguments(extras);
			myGarageFragment = new SelectFromMyGarageFragment();
			myGarageFragment.setArguments(extras);
			showTabRight();
		} else {
			myCarsFragment = new SelectFromMyCarsFragment();
			myCarsFragment.setArguments(extras);
			myGarageFragment = new SelectFromMyGarageFragment();
			myGarageFragment.setArguments(extras);
			plateFragment = new SelectByLicensePlateFragment();
			plateFragment.setArguments(extras);
			showTabLeft();
		}
	}

    @Override
    public boolean isStillListening() {
        return stillListening;
    }

    /**
     * On the first call currentPage goes from 0 to 1 and moreResults is set true. Page "1" is
     * requested and currentPage advances to 2, so the next call asks for page 2. A call made while
     * downloadingPage is true, or after moreResults went false, does nothing.
     */
    public void paginate() {
        if (this.currentPage == 0) {
            this.currentPage = 1;
            this.moreResults = true;
        }

        if (this.moreResults && !this.downloadingPage) {
            this.downloadingPage = true;
            progressBar.setVisibility(View.VISIBLE);

            String userID = String.valueOf(UserData.getMe().getId());
            String nextPage = String.valueOf(currentPage);
            // Advanced before the reply arrives, so a failed page is never asked for again;
            // handleMajorFail also ends paging.
            this.currentPage++;

            // The URL template holds placeholders, which are replaced by the user id and the page
            // number.
            String url = Networking.URL_USER_GARAGED;
            url = url.replace("##USERID##", userID);
            url = url.replace("##PAGENUMBER##", nextPage);

            Networking.doGet(url, mActivity, false, new Networking.JSONCallback(this) {
                @Override
                public void handleJSONArray(JSONArray jar) {
                    // A null or empty array marks the end of the list.
                    if (jar == null || jar.length() == 0) {
                        moreResults = false;
                    } else {
                        List<CarData> cars = CarData.getCarDataArray(jar);
                        // The same page of cars goes to both lists, so they grow in step.
                        myCarsFragment.addCars(cars);
                        myGarageFragment.addCars(cars);
                    }

                    progressBar.setVisibility(View.GONE);

                    // Cleared only after the fragments have the cars, so the next paginate call
                    // starts from a finished page.
                    downloadingPage = false;
                }

                @Override
                public void handleMajorFail() {
                    downloadingPage = false;
                    moreResults = false;

                    progressBar.setVisibility(View.GONE);
                }

            });
        }
    }

	/**
	 * Replaces the container's content only when the fragment is not already visible, so tapping
	 * the active tab again runs no transaction. replace removes whichever fragment was showing.
	 */
	private void showTab(Fragment fragment) {
		if (!fragment.isVisible()) {
			FragmentManager fManager = getSupportFragmentManager();
			FragmentTransaction fTransaction = fManager.beginTransaction();
			fTransaction.replace(R.id.select_car_activity_container, fragment);
			fTransaction.commit();
		}
	}

	/**
	 * Each show method activates only its own button, so exactly one tab looks selected, and then
	 * swaps in that tab's fragment.
	 */
	private void showTabLeft() {
		tabLeft.setActivated(true);
		tabCenter.setActivated(false);
		tabRight.setActivated(false);
		showTab(myCarsFragment);
	}

	private void showTabCenter() {
		tabLeft.setActivated(false);
		tabCenter.setActivated(true);
		tabRight.setActivated(false);
		showTab(myGarageFragment);
	}

	private void showTabRight() {
		tabLeft.setActivated(false);
		tabCenter.setActivated(false);
		tabRight.setActivated(true);
		showTab(plateFragment);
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
		// The back button in the custom action bar runs onBackPressed, the same as the system back
		// key.
		actionBar.setCustomView(R.layout.select_car_ios_action_bar);
		ImageButton buttonBack = (ImageButton) findViewById(R.id.select_car_ios_action_bar_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
	}


}
