/*
 * Minimal BaseFragment that only reports its tag, "EventFragment".
 */
package com.garririx.client.fragments;

public class EventFragment extends BaseFragment {
	protected final static String tag = "EventFragment";
	
	@Override
	public String getMyTag() {
		return EventFragment.tag;
	}
	
}
