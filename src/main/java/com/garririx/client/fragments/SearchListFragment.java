/*
 * Shows search results as a list of rows, each with a caption and an avatar, filled from JSON
 * through SearchFragment's hooks. Each new page is appended to the shared results and the adapter
 * is told to refresh. Tapping a row opens ProfileActivity with the item's link as its data URI,
 * but only for items marked as profile links; taps on any other row do nothing.
 */
package com.garririx.client.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.data.SearchListItem;
import com.garririx.client.views.GridImageView;

import java.util.ArrayList;

import org.json.JSONArray;

public class SearchListFragment extends SearchFragment {

    private static final String tag = "SearchListFragment";

    protected int getLayoutId() {
        return R.layout.search_list;
    }

    protected void addAllToSearchResults(JSONArray jar) {
        if (searchResults == null)
            searchResults = new ArrayList<>();

        ArrayList<SearchListItem> newSearchResults = SearchListItem.getSearchListItemArray(jar);
        // New items are appended after earlier pages; earlier results are never replaced.
        searchResults.addAll(newSearchResults);

        // The adapter wraps searchResults itself, so later pages only need the notify call below.
        if (searchAdapter == null) {
            searchAdapter = new SearchListAdapter(searchResults);
            list.setAdapter(searchAdapter);
        }

        searchAdapter.notifyDataSetChanged();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item through the adapter, so position maps to the same entry the row showed.
        SearchListItem item = (SearchListItem) parent.getItemAtPosition(position);

        if (item.isProfileLink()) {
            Uri uri = Uri.parse(item.getLink());
            Intent intent = new Intent(mActivity.get(), ProfileActivity.class).setData(uri);
            startActivity(intent);
        }
    }

    private final class SearchListAdapter extends SearchAdapter {

        private SearchListAdapter(ArrayList<SearchListItem> list) {
            super(list);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            //if this is the first time we have used the row, we inflate the layout and add it
            //else we use the view provided to us by the param list
            if (convertView == null) {
                // Inflation and the findViewById lookups happen once per row view; recycled rows
                // reuse the holder from the tag.
                convertView = inflater.inflate(R.layout.user_item, parent, false);
                ViewHolder vh = new ViewHolder();

                vh.avatar = (GridImageView) convertView.findViewById(R.id.iv_avatar);
                vh.username = (TextView) convertView.findViewById(R.id.tv_username);

                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();

            SearchListItem item = (SearchListItem) getItem(position);
            // Both fields are set on every bind, so a recycled row never keeps the caption or
            // avatar from its previous item.
            vh.username.setText(item.getCaption());

            // Rows without a download manager clear the avatar a reused row may still show.
            if (item.hasImageDownloadManager())
                vh.avatar.syncWith(item.getImageDownloadManager(), mActivity, R.drawable.default_avatar, true);
            else
                vh.avatar.clearImage();

            return convertView;
        }

        /**
         * Caches the row's caption and avatar views between binds.
         */
        private final class ViewHolder {
            private TextView username;
            private GridImageView avatar;
        }
    }
}
