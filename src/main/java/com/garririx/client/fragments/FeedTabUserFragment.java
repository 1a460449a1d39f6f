package com.garririx.client.fragments;

public final class FeedTabUserFragment extends FeedTabListFragment {
	@Override
	protected String getURL() {
		// makeURL replaces ##COUNT## with RESULTS_PER_PAGE, giving count=12.
		return "https://api.autoclub.example/v1/activity?count=##COUNT##";
	}
}
