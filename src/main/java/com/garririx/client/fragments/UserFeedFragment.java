package com.garririx.client.fragments;

/**
 * Reports its own logging tag constant through getMyTag.
 */
public class UserFeedFragment extends BaseFragment {
	@Override
	public String getMyTag() {
		return UserFeedFragment.tag;
	}
	
	/** Tag for use in logging. */
	protected static final String tag = "UserFeedFragment";
}
