package com.garririx.client.fragments;

import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class TrackedFragment extends Fragment {
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Send a screen view named after this class when the fragment becomes visible.
		String thisClass = this.getClass().getSimpleName();
		if (isVisibleToUser) {
			// Needs a string resource named exactly after the subclass. Otherwise getIdentifier
			// returns 0 and getString throws Resources.NotFoundException.
			String screenName = getString(getResources().getIdentifier(thisClass, "string", getActivity().getPackageName()));

			// This one doesn't use the EasyTracker's activity mechanism; it is manually set per screen here.
			Tracker tracker = EasyTracker.getInstance(getActivity());
			tracker.set("&cd", screenName); // Screen Name.
			tracker.send(MapBuilder.createAppView().build());
		}
	}
}
