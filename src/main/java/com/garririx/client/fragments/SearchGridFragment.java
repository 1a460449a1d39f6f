/*
 * Shows photo thumbnails in a grid, turning JSON arrays into ThumbData rows through
 * SearchFragment's hooks. Alongside the rows it keeps carIds, a list of car ids in row order,
 * which onItemClick sends with the tapped position and a copy of the host's SearchQuery to
 * CarPhotoActivity. When results are added, each car id is parsed from the second-to-last path
 * segment of the thumbnail link.
 */
package com.garririx.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.garririx.client.R;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.data.SearchQuery;
import com.garririx.client.data.ThumbData;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.garririx.client.views.Grid43ImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchGridFragment extends SearchFragment {

    private static final String tag = "SearchGridFragment";

    /**
     * Index i holds the car id for grid position i; it is passed as an integer list extra on tap.
     */
    private ArrayList<Integer> carIds;

    public void onActivityCreated(Bundle savedInstanceState) {
        // Here carIds come from each ThumbData's id field, while addAllToSearchResults parses them
        // from the links. This work runs before the base class applies KEY_INITIAL_RESULTS.
        if (ids != null && !ids.isEmpty()) {
            try {
                JSONArray jar = new JSONArray(ids);
                ArrayList<ThumbData> list = ThumbData.getThumbDataArray(jar);
                carIds = new ArrayList<>();

                for (ThumbData td : list)
                    carIds.add(td.id);

                // An adapter is only created if none exists yet, so a second source of rows cannot
                // replace it.
                if (searchAdapter == null) {
                    searchAdapter = new SearchGridAdapter(list);
                    this.list.setAdapter(searchAdapter);
                }
            } catch (JSONException e) {
                Log.e(tag, "failed to build thumb data array list", e);
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    protected int getLayoutId() {
        return R.layout.search_grid;
    }

    protected void addAllToSearchResults(JSONArray jar) {
        if (searchResults == null)
            searchResults = new ArrayList<>();

        ArrayList<ThumbData> newSearchResults = ThumbData.getThumbDataArray(jar);
        searchResults.addAll(newSearchResults);

        if (searchAdapter == null) {
            searchAdapter = new SearchGridAdapter(searchResults);
            list.setAdapter(searchAdapter);
        }

        searchAdapter.notifyDataSetChanged();
        // Rebuilt from every result collected so far, not just the new page, so positions keep
        // matching adapter rows.
        carIds = new ArrayList<>();

        for (ThumbData td : (ArrayList<ThumbData>) searchResults) {
            // For "a/b/1234/x.jpg", lastSlash points before "x.jpg", carId is "a/b/1234", and the
            // substring between its last slash and its end is "1234". parseInt throws
            // NumberFormatException if that segment is not a number.
            int lastSlash = td.link.lastIndexOf('/');
            String carId = td.link.substring(0, lastSlash);
            int slashBeforeLastSlash = carId.lastIndexOf('/');
            int newCarId = Integer.parseInt(carId.substring(slashBeforeLastSlash + 1, lastSlash));
            carIds.add(newCarId);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.photo_browser_photo);
        // A copy is sent so the receiving activity cannot change the host's query.
        SearchQuery searchQuery = listeners.getSearchQuery().copy();
        // Sends all car ids with the tapped position, so the photo activity gets the whole result
        // set along with the tapped entry.
        Intent intent = new Intent(getActivity(), CarPhotoActivity.class).putIntegerArrayListExtra("com.garririx.client.activities.cpi", carIds).putExtra("com.garririx.client.activities.cpsp", position).putExtra("com.garririx.client.activities.uq", searchQuery);
        startActivity(intent);
    }

    private final class SearchGridAdapter extends SearchAdapter {
        private SearchGridAdapter(ArrayList<ThumbData> list) {
            super(list);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // The row is inflated and its holder attached once; recycled views reuse the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_photo, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            ThumbData thumb = (ThumbData) getItem(position);
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.image.syncWith(thumb, mActivity, false);

            return convertView;
        }

        private final class ViewHolder {
            private Grid43ImageView image;

            private ViewHolder(View view) {
                // The inflated row's root view is itself the grid image view, so it is cast
                // directly.
                image = (Grid43ImageView) view;
            }
        }
    }
}
