/*
 * Feed list that pages through the news feed URL.
 */
package com.garririx.client.fragments;

import com.garririx.client.data.Networking;

public final class FeedTabNewsFragment extends FeedTabListFragment {
	@Override
	protected String getURL() {
		return Networking.URL_NEWS_FEED;
	}
}
