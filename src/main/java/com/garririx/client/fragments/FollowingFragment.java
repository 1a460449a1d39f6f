/*
 * Lists, page by page, the users followed by the user whose id comes in the "user_id" argument.
 * makeURL fills URL_FOLLOWING with that id and the page number. parseResults builds a
 * UserListAdapter for the first page and appends later pages.
 */
package com.garririx.client.fragments;

import android.os.Bundle;

import com.garririx.client.adapters.UserListAdapter;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class FollowingFragment extends BaseTabListFragment {
	private UserListAdapter adapter;
	private String userId;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getArguments must not be null here. A missing key yields id "0". The id is set before
		// super runs.
		userId = String.valueOf(getArguments().getInt("user_id", 0));
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected String makeURL(String page) {
		String url = Networking.URL_FOLLOWING;
		url = url.replace("##USERID##", userId);
		url = url.replace("##PAGENUMBER##", page);
		return url;
	}
	
	@Override
	protected void parseResults(JSONArray jar) throws JSONException {
		List<UserData> list = UserData.getUserDataArray(jar);
		// A null or empty page is thrown as a JSONException.
		if (list == null || list.isEmpty()) {
			throw new JSONException("Empty list created from JSONArray!");
		}
		
		if (adapter == null) {
			adapter = new UserListAdapter(list, getActivityReference());
			getListView().setAdapter(adapter);
		} else {
			adapter.addToList(list);
		}
	}
}
