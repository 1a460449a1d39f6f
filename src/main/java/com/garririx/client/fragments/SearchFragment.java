/*
 * Base for search result screens: it wires a search box with a cancel button, a result list that
 * asks the host for more when scrolling stops at the end, and an empty-state label, while
 * subclasses supply the layout and turn JSON arrays into rows. onCreateView reads the arguments
 * once, using an empty Bundle if there are none, and needs the "SQ" SearchQuery. Submitting a
 * search opens SearchDeepActivity with a refined copy of that query. Initial results come as a
 * JSON string under KEY_INITIAL_RESULTS and are applied in onActivityCreated; later pages arrive
 * through addSearchResults. The host activity must implement Listeners, and isStillListening turns
 * false once the view is destroyed.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.SearchDeepActivity;
import com.garririx.client.data.Networking;
import com.garririx.client.data.SearchQuery;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class SearchFragment extends Fragment implements AdapterView.OnItemClickListener, Networking.NetworkListener {

    private static final String tag = "SearchFragment";
    public static final String KEY_INITIAL_RESULTS = "IR";
    public static final String KEY_HIDE_SEARCH_CONTAINER = "HSC";

    protected LayoutInflater inflater;
    protected SearchAdapter searchAdapter;
    protected EditText searchBox;
    protected Button cancel;
    /**
     * Only read by subclasses; nothing in this class assigns it.
     */
    protected String ids;
    protected Bundle arguments;
    protected AbsListView list;
    /**
     * Raw list shared with the subclass adapter; subclasses create it on first use and append to
     * it.
     */
    protected ArrayList searchResults;
    protected SearchQuery searchQuery;
    protected Listeners listeners;
    /**
     * A weak reference handed to row image views, so they do not keep the activity alive.
     */
    protected WeakReference<Activity> mActivity;
    private boolean stillListening;
    private TextView empty;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        stillListening = true;
        arguments = prepareArguments();
        // "SQ" is required: searchQuery is dereferenced below without a null check.
        searchQuery = (SearchQuery) arguments.getSerializable("SQ");

        View view = inflater.inflate(getLayoutId(), container, false);

        //get ptr to views as these are page specific
        RelativeLayout searchContainer = (RelativeLayout) view.findViewById(R.id.search_layout);
        searchBox = (EditText) view.findViewById(R.id.search_layout_search);
        cancel = (Button) view.findViewById(R.id.search_layout_cancel);
        list = (AbsListView) view.findViewById(android.R.id.list);
        empty = (TextView) view.findViewById(R.id.empty);

        // Hides the container but still installs all the search box listeners below.
        if (arguments.getBoolean(KEY_HIDE_SEARCH_CONTAINER, false)) {
            searchContainer.setVisibility(View.GONE);
        }

        //capture event when the search box is clicked - if it is we can show the cancel button
        searchBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel.setVisibility(View.VISIBLE);
            }
        });

        if (searchQuery.hasTitle()) {

            // A full title is used as the hint as it is; otherwise it is formatted into the
            // "search in" string.
            if (searchQuery.hasFullTitle())
                searchBox.setHint(searchQuery.getTitle());
            else
                searchBox.setHint(getString(R.string.search_in_x, searchQuery.getTitle()));
        }

        //user hits the 'search' button or hits return
        searchBox.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches are ignored while the host is downloading results; returning false
                // leaves the action to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !listeners.isDownloadingResults()) {
                    String query = v.getText().toString().trim();
                    // Trimming means a query of only spaces is never submitted.
                    if (query != null && !query.isEmpty()) {
                        // Works on a copy so this fragment's query stays the same; " red " becomes
                        // a query, title and hint of "red".
                        SearchQuery searchQuery = SearchFragment.this.searchQuery.copy().addQuery(query).setStartEmpty(false).setTitle(query);
                        Intent intent = new Intent(getActivity(), SearchDeepActivity.class).putExtra("SQ", searchQuery);
                        startActivity(intent);

                        // Returning true consumes the search action.
                        return true;
                    }
                }
                return false;
            }
        });

        //capturing text changes at runtime
        searchBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            //the only event I really care about - when the user types some real text
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString();
                // Only shows the button; deleting the text does not hide it again, only the cancel
                // button does.
                if (query != null && !query.isEmpty())
                    cancel.setVisibility(View.VISIBLE);
            }
        });

        //what to do when the user hits the 'cancel' button
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //clear the text box, hide the keyboard
                Utils.hideKeyboard(v);
                // Passing null clears the text box.
                searchBox.setText(null);
                cancel.setVisibility(View.GONE);
            }
        });

        list.setOnItemClickListener(this);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            // onScrollStateChanged gets no positions, so the latest onScroll values are kept here.
            private int firstVisibleItem, visibleItemCount, totalItemCount;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With first 20, visible 10 and total 30, 20 + 10 >= 30 asks for more. It fires
                // again each time scrolling stops at the end, and also with an empty list, since 0
                // >= 0.
                if (scrollState == SCROLL_STATE_IDLE && firstVisibleItem + visibleItemCount >= totalItemCount)
                    listeners.findMoreResults();
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }
        });

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // arguments was set in onCreateView, which Android runs before onActivityCreated.
        String initialResults = arguments.getString(KEY_INITIAL_RESULTS);

        if (initialResults != null && !initialResults.isEmpty()) {
            try {
                JSONArray jar = new JSONArray(initialResults);
                // "[]" shows the empty label; a missing or empty string leaves the list as it is.
                if (jar.length() == 0) {
                    list.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                } else { //non zero length list, we add them to the views
                    addAllToSearchResults(jar);
                }
            } catch (JSONException e) {
                // Malformed JSON is treated the same as an empty result set.
                Log.e(tag, "Non empty initial results list was found but it caused a JSONException!", e);
                list.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = new WeakReference<Activity>(activity);
        // Throws ClassCastException if the host activity does not implement Listeners.
        listeners = (Listeners) activity;
    }

    public void onDestroyView() {
        // Cleared before super so that isStillListening is already false while the view is torn
        // down.
        stillListening = false;
        super.onDestroyView();
    }

    public boolean isStillListening() {
        return stillListening;
    }

    private Bundle prepareArguments() {
        Bundle arguments = getArguments();

        if (arguments == null)
            arguments = new Bundle();

        return arguments;
    }

    /**
     * Returns false and adds nothing for a null or empty array; otherwise appends the page through
     * the subclass and returns true.
     */
    public boolean addSearchResults(JSONArray jar) throws JSONException {
        boolean moreResults;

        if (jar == null || jar.length() == 0) {
            moreResults = false;
        } else {
            moreResults = true;
            addAllToSearchResults(jar);
        }

        return moreResults;
    }

    protected abstract int getLayoutId();

    protected abstract void addAllToSearchResults(JSONArray jar);

    /**
     * Rows are backed by the given list, not a copy, so items the subclass appends show up after
     * notifyDataSetChanged. The constructor needs the fragment to be attached, because it takes
     * the activity's inflater.
     */
    protected abstract class SearchAdapter extends BaseAdapter {
        protected ArrayList<?> list;
        protected LayoutInflater inflater;

        protected SearchAdapter(ArrayList<?> list) {
            this.list = list;
            inflater = getActivity().getLayoutInflater();
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }
    }

    public interface Listeners {
        SearchQuery getSearchQuery();

        boolean isDownloadingResults();

        void findMoreResults();
    }
}
