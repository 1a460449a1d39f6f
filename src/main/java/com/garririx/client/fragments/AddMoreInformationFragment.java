/*
 * Shows the car being edited, as its quarter thumbnail plus make, year and model, and lets the
 * user type its name and description. The car comes from the host AddMoreInformationActivity, and
 * updateCarData copies the two text fields back into a given CarData.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.AddMoreInformationActivity;
import com.garririx.client.data.CarData;
import com.garririx.client.views.GridImageView;
import com.garririx.client.views.LimitedEditText;

import java.lang.ref.WeakReference;

public class AddMoreInformationFragment extends Fragment {

	private final static String TAG = "AddMoreInformationFragment";

	private LimitedEditText description;
    private LimitedEditText name;
    /**
     * Set in onAttach and passed to the avatar thumbnail when it syncs.
     */
    private WeakReference<Activity> mActivity;

	public AddMoreInformationFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.add_more_information, container, false);
		// The cast requires AddMoreInformationActivity as host; any other activity causes a
		// ClassCastException.
		CarData car = ((AddMoreInformationActivity)getActivity()).getCarData();

		description = (LimitedEditText)v.findViewById(R.id.addMoreInformation_description);
		name = (LimitedEditText)v.findViewById(R.id.addMoreInformation_name);

		if (car.hasQuarterPhoto()) {
			GridImageView avatar = (GridImageView)v.findViewById(R.id.addMoreInformation_avatar);
            avatar.syncWith(car.getQuarterPhotoSmallest(), mActivity, false);
		}

		if (car.hasDescription()) {
			description.setText(car.description);
		}

		if (car.hasName()) {
			name.setText(car.name);
		}
		
		// All three fields are needed; for example, year 0 shows the required notice and hides
		// both make and model labels.
		if (car.make != null && car.make.length() > 0 && car.model != null && car.model.length() > 0 && car.year > 0) {
			v.findViewById(R.id.addMoreInformation_makeModelYearRequired).setVisibility(View.GONE);
			((TextView)v.findViewById(R.id.addMoreInformation_makeYear)).setText(car.year + " " + car.make);					
			((TextView)v.findViewById(R.id.addMoreInformation_model)).setText(car.model);
		}
		else {
				v.findViewById(R.id.addMoreInformation_makeModelYearRequired).setVisibility(View.VISIBLE);
				v.findViewById(R.id.addMoreInformation_makeYear).setVisibility(View.GONE);
				v.findViewById(R.id.addMoreInformation_model).setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        mActivity = new WeakReference<Activity>(activity);
	}
	
	/**
	 * Needs onCreateView to have run so both fields exist; empty text overwrites the car's values
	 * with empty strings.
	 */
	public void updateCarData(CarData toUpdate) {
		toUpdate.description = description.getText().toString();
		toUpdate.name = name.getText().toString();
	}
}
