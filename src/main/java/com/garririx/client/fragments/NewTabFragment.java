/*
 * Shows a grid of photo thumbnails for a search in "new" mode, loading one page at a time, with a
 * search box that opens a separate search screen. findMoreResults is the single loader: it runs
 * when the pager shows the tab, when the grid comes to rest at its end, and after clearAndRefresh.
 * Each reply appends to data, rebuilds carIds and refreshes the adapter. The downloadingResults
 * and moreResults flags and the query's page number are shared by all these paths and decide
 * whether a new request is sent. Tapping a thumbnail opens the photo browser with every loaded id
 * and the tapped position, and a refresh result from it restarts from the first page.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.activities.SearchDeepActivity;
import com.garririx.client.data.Networking;
import com.garririx.client.data.SearchQuery;
import com.garririx.client.data.ThumbData;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.garririx.client.views.Grid43ImageView;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the Networking listener for its own requests and receives the pager's resume call
 * through BaseTabListFragment.ViewPagerLifecycle.
 */
public class NewTabFragment extends TrackedFragment implements Networking.NetworkListener, BaseTabListFragment.ViewPagerLifecycle {
    private static final String tag = "NewTabFragment";

    private GridView grid;
    private PopularGridAdapter mAdapter;
    /**
     * Thumbnails loaded so far, in page order. The adapter holds this same list, so appending to
     * it and notifying the adapter shows the new items. It is null before the first reply and
     * after clearAndRefresh or onDestroyView.
     */
    private ArrayList<ThumbData> data;
    /**
     * Photo ids parallel to data, so a grid position is also an index into this list for the photo
     * browser.
     */
    private ArrayList<Integer> carIds;
    private ProgressBar progressBar;
    private SearchQuery searchQuery;
    /**
     * True while a page request is out; it stops overlapping requests and also blocks search
     * submission.
     */
    private boolean downloadingResults = false;
    private boolean moreResults = true; // Set to true unless it's reached the last page of results
    /**
     * Held weakly and handed to Networking and to image loading, so this fragment's reference does
     * not keep a destroyed activity from being collected.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Reported through isStillListening; true from view creation until onDestroyView.
     */
    private boolean stillListening;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep fragment instance across activity re-creation
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stillListening = true;
        // The list and the page start again with the new view, so paging does too.
        moreResults = true;

        // A new query for each view starts from its first page; this object drives paging and is
        // also handed to the photo browser.
        searchQuery = new SearchQuery()
                .setSearchModeToNew()
                .setObjectListToCarPhoto()
                .setOutputStyleToGrid();

        View view = inflater.inflate(R.layout.new_tab_fragment, container, false);

        final EditText searchBox = (EditText) view.findViewById(R.id.search_layout_search);
        final Button cancel = (Button) view.findViewById(R.id.search_layout_cancel);
        grid = (GridView) view.findViewById(R.id.grid);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        //Set the click listener to hide the keyboard and remove any text
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v);
                searchBox.setText(null);
                cancel.setVisibility(View.GONE);
            }
        });

        searchBox.setHint(R.string.search_in_new);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel.setVisibility(View.VISIBLE);
            }
        });

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean actionConsumed = false;

                // Only the keyboard's search action is handled, and it is left unconsumed when the
                // text is blank or a page is loading, so default handling applies then.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!downloadingResults) {
                        String query = v.getText().toString().trim();
                        if (query != null && !query.isEmpty()) {
                            // The deep search gets its own query built from the trimmed text,
                            // separate from this tab's grid query.
                            SearchQuery searchQuery = new SearchQuery().addQuery(query).setTitle(query);
                            Intent intent = new Intent(getActivity(), SearchDeepActivity.class)
                                    .putExtra("SQ", searchQuery);
                            startActivity(intent);
                            actionConsumed = true;
                        }
                    }
                }
                return actionConsumed;
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString();
                // This only shows the cancel button; clearing the text does not hide it, only
                // tapping cancel does.
                if (query != null && !query.isEmpty()) {
                    cancel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.photo_browser_photo);

                // The position is a valid index into carIds because both lists are built in the
                // same order from data.
                Intent intent = new Intent(getActivity(), CarPhotoActivity.class)
                        .putIntegerArrayListExtra("com.garririx.client.activities.cpi", carIds)
                        .putExtra("com.garririx.client.activities.cpsp", position)
                        .putExtra("com.garririx.client.activities.uq", searchQuery);
                // The request code is not checked on return; only the result code matters.
                startActivityForResult(intent, 2);
            }
        });

        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int firstVisibleItem;
            private int visibleItemCount;
            private int totalItemCount;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // True when the last visible item is the last in the list. For example, first
                    // 12 + visible 8 >= total 20 loads the next page, and an empty grid (0 + 0 >=
                    // 0) also triggers a load.
                    if ((firstVisibleItem + visibleItemCount) >= totalItemCount)
                        findMoreResults();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo browser reports result code 2 when the list has to be reloaded
        if (resultCode == CarPhotoActivity.RESULT_REFRESH_NEEDED) {
            clearAndRefresh();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onDestroyView() {
        // After this, isStillListening reports false, and dropping data and carIds makes the next
        // reply start a new list for the new view.
        stillListening = false;
        carIds = null;
        data = null;
        super.onDestroyView();
    }

    @Override
    public boolean isStillListening() {
        return stillListening;
    }

    private void findMoreResults() {
        // Does nothing while a request is out or after an empty page, so repeated triggers from
        // the pager and from scrolling send one request at a time.
        if (!downloadingResults && moreResults) {
            downloadingResults = true;
            progressBar.setVisibility(View.VISIBLE);

            String searchQueryURL = searchQuery.makeURL();
            // Captured at send time so the reply can be compared with the query's page when it
            // arrives.
            final int page = searchQuery.getPage();

            Networking.doGet(searchQueryURL, mActivity, new Networking.JSONCallback(this) {
                @Override
                public void handleJSONObject(JSONObject job) {
                    // A reply to a request made before clearAndRefresh (or a second one of its
                    // page) would add its page again.
                    if (page != searchQuery.getPage())
                        return;
                    try {
                        if (data == null) {
                            data = new ArrayList<ThumbData>();
                        }

                        // The size before appending; if it does not grow, the page gave no usable
                        // thumbnails and paging stops.
                        int currentSize = data.size();

                        JSONArray jar = job.getJSONArray("results");
                        if (jar == null || jar.length() == 0) {
                            moreResults = false;
                        } else {
                            ArrayList<ThumbData> newThumbs = ThumbData.getThumbDataArray(jar);
                            data.addAll(newThumbs);

                            if (currentSize == data.size())
                                moreResults = false;
                            else {
                                // Collect the photo ids from the thumb links for the photo browser
                                carIds = new ArrayList<Integer>();

                                // The id list is rebuilt over all of data, not just the new page,
                                // so it keeps the grid's length and order.
                                for (ThumbData td : data) {
                                    String carId = td.link.replace("cf://photo/photo/", "");
                                    int newCarId = Integer.parseInt(carId.substring(0, carId.lastIndexOf('/')));
                                    carIds.add(newCarId);
                                }

                                // A new adapter is needed on the first page, after
                                // clearAndRefresh, and for a recreated view whose new grid has
                                // none yet. Otherwise the existing adapter already holds the grown
                                // list.
                                if (mAdapter == null || grid.getAdapter() == null) {
                                    mAdapter = new PopularGridAdapter(data);
                                    grid.setAdapter(mAdapter);
                                }

                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(tag, "JSONException when adding more popular tab search results!", e);
                    }

                    // The page advances after each handled reply, even an empty or unparsable one,
                    // and the flag is cleared last so that a new request can go out.
                    searchQuery.incrementPage();
                    progressBar.setVisibility(View.GONE);
                    downloadingResults = false;
                }
            });
        }
    }

    /**
     * Drops the loaded thumbnails and loads from the first page again. Clearing downloadingResults
     * lets this request go out even while another is pending, and the page check in the reply
     * discards the older one.
     */
    public void clearAndRefresh() {
        data = null;
        if (mAdapter != null) {
            // Tells the grid the old list is gone before the adapter is dropped; the next reply
            // builds a new adapter over a new list.
            mAdapter.notifyDataSetInvalidated();
            mAdapter = null;
        }

        downloadingResults = false;
        moreResults = true;
        searchQuery.resetPage();

        findMoreResults();
    }

    @Override
    public void pagerOnResume() {
        findMoreResults();
    }

    /**
     * Serves thumbnails from the list it was built with; the fragment appends to that same list
     * and then calls notifyDataSetChanged.
     */
    private final class PopularGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<ThumbData> data;

        @Override
        public int getCount() {
            return data.size();
        }
        @Override
        public Object getItem(int position) {
            return data.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        private PopularGridAdapter(ArrayList<ThumbData> data) {
            this.data = data;
            // Requires the fragment to be attached, since the inflater comes from its activity.
            this.inflater = getActivity().getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_photo, parent, false);
                ViewHolder viewHolder = new ViewHolder();

                // The inflated layout's root is the image view itself, so the holder keeps just
                // that view.
                viewHolder.image = (Grid43ImageView) convertView;
                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            ThumbData thumb = (ThumbData) getItem(position);

            // Thumbnails still processing show a centred refresh icon, and the others load their
            // image and crop to fill the cell. The scale type is set in both branches because a
            // recycled cell may come from the other case.
            if (thumb.isProcessing()) {
                viewHolder.image.setImageResource(R.drawable.icon_refresh);
                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                viewHolder.image.syncWith(thumb, mActivity, false);
                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            return convertView;
        }

        private final class ViewHolder {
            private Grid43ImageView image;
        }
    }
}
