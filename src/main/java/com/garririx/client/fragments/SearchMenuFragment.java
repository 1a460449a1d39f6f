/*
 * Shows a list of search menu entries, and switches that list to the stored search history while
 * the user types. The top-level menu comes from a JSON array kept in SharedPreferences for up to
 * an hour. It is fetched from the server instead when that copy is missing, stale or unparsable.
 * Fragment arguments can instead supply a submenu and a SearchQuery, which hides the search bar.
 * Every list is shown by constructing an adapter, whose setItems attaches it to the shared
 * ListView, so list must be bound in onActivityCreated first. Submitting a search starts
 * SearchDeepActivity with the current query extended by the typed words, and adds those words to
 * the history set.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.MakeActivity;
import com.garririx.client.activities.ModelActivity;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.activities.SearchDeepActivity;
import com.garririx.client.activities.YearActivity;
import com.garririx.client.data.Networking;
import com.garririx.client.data.SearchMenuItem;
import com.garririx.client.data.SearchQuery;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own editor-action, network and text-change listener, so the search field and network
 * callbacks all land on this instance.
 */
public class SearchMenuFragment extends Fragment implements TextView.OnEditorActionListener, Networking.NetworkListener,
        TextWatcher {

    private static final String tag = SearchMenuFragment.class.getSimpleName();

    /**
     * Keys in one private preferences file shared by every instance of this fragment; the history
     * key holds a string set, so each query is stored only once.
     */
    private static final String PREFERENCES_NAME = "SearchMenuFragment_Preferences",
            KEY_SEARCH_MENU_CACHE = "KEY_SEARCH_MENU_CACHE",
            KEY_SEARCH_MENU_CACHE_TIME = "KEY_SEARCH_MENU_CACHE_TIME",
            KEY_SEARCH_QUERIES = "KEY_SEARCH_QUERIES"; // a set of all search query strings

    /**
     * Compared with a difference of epoch seconds, so both the cached time and the current time
     * must be in seconds, not milliseconds.
     */
    private static final int SEARCH_MENU_CACHE_TIME = 60*60; // cache time in seconds == 1 hour

    /**
     * Bound in onActivityCreated; adapters and loaders use these views, so nothing may show a list
     * before that method runs.
     */
    private ListView list;
    private Button cancel;
    private ProgressBar progressBar;

    /**
     * Handed to Networking.doGet instead of the activity itself.
     */
    private WeakReference<Activity> mActivity;
    /**
     * True from onCreateView until onDestroyView, and exposed through isStillListening.
     */
    private boolean stillListening;
    /**
     * Set from the arguments, from a root item's link, or created empty by search; when set, it
     * also decides which URL a server fetch uses.
     */
    private SearchQuery searchQuery; // current search query

    /**
     * Shows menu items by label and opens the screen that each clicked item calls for.
     */
    private final class SearchMenuAdapter extends SearchAdapter {

        private SearchMenuAdapter(ArrayList<SearchMenuItem> menu) {
            super();

            // When the array has an item labelled root in any letter case, only its children are
            // listed and its non-empty link becomes the fragment's search query; otherwise the
            // array is listed as given.
            for (int i = 0; i < menu.size(); i++) {
                SearchMenuItem item = menu.get(i);
                if (item.getLabel().equalsIgnoreCase("root")) {
                    menu = item.getChildren();

                    String link = item.getLink();
                    if (link != null && !link.isEmpty()) {
                        searchQuery = new SearchQuery(link);
                    }
                    // menu now points at the children, so i becomes their size and the loop stops
                    // after the first root found.
                    i = menu.size(); // kill the loop
                }
            }

            setItems(menu);
        }

        @Override
        protected String getItemTitle(Object item) {
            SearchMenuItem smi = (SearchMenuItem) item;
            return smi.getLabel();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Branches are checked in order: children first, then the SQLite action, then a
            // profile link, and anything else is treated as a search link.
            SearchMenuItem smi = (SearchMenuItem) parent.getItemAtPosition(position);
            if (smi.hasChildren()) {
                ArrayList<SearchMenuItem> children = smi.getChildren();
                // The child search starts with only a title, and the children travel under SM for
                // SearchDeepActivity to list.
                SearchQuery sq = new SearchQuery().setTitle(smi.getLabel());

                Intent intent = new Intent(getActivity(), SearchDeepActivity.class)
                        .putExtra("SM", children)
                        .putExtra("SQ", sq);
                startActivity(intent);

            } else if (smi.isActionSQLite()) {
                Intent intent;

                // Make and model labels pick their own screens; every other SQLite action opens
                // the year screen.
                if (smi.isLabelMake()) {
                    intent = new Intent(getActivity(), MakeActivity.class);
                } else if (smi.isLabelModel()) {
                    intent = new Intent(getActivity(), ModelActivity.class);
                } else {
                    intent = new Intent(getActivity(), YearActivity.class);
                }

                intent.putExtra("SEARCH_SERVER", true);
                startActivity(intent);

            } else if (smi.isProfileLink()) {
                Uri uri = Uri.parse(smi.getLink());
                Intent intent = new Intent(getActivity(), ProfileActivity.class).setData(uri);
                startActivity(intent);

            } else {
                // A leaf item's link becomes a query titled with the item's label.
                SearchQuery sq = new SearchQuery(smi.getLink()).setTitle(smi.getLabel());
                Intent intent = new Intent(getActivity(), SearchDeepActivity.class)
                        .putExtra("SQ", sq);
                startActivity(intent);
            }
        }
    }

    /**
     * Lists stored query strings; tapping one runs it again through search.
     */
    private final class SearchHistoryAdapter extends SearchAdapter {

        private SearchHistoryAdapter(Set<String> queries) {
            super();
            // The set is copied into a list, so rows follow the set's iteration order and the set
            // itself is left unchanged.
            ArrayList<String> queriesArrayList = new ArrayList<String>(queries);
            setItems(queriesArrayList);
        }

        @Override
        protected String getItemTitle(Object item) {
            return (String) item;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String query = (String) getItem(position);
            search(query);
        }
    }

    /**
     * Base for both lists: it holds the items and recycles rows through a ViewHolder, leaving
     * titles and clicks to subclasses.
     */
    private abstract class SearchAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater;
        private ArrayList items;

        public SearchAdapter() {
            // Needs an attached activity, so adapters can only be built while the fragment is
            // attached.
            this.inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Installing the items also makes this adapter the list's adapter and click listener,
         * replacing whichever list was shown before.
         */
        protected void setItems(ArrayList items) {
            this.items = items;
            list.setAdapter(this);
            list.setOnItemClickListener(this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated once and keep their holder in the view tag; recycled rows
            // reuse that holder and only get a new title.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.text_list_item, parent, false);
                ViewHolder vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();

            Object o = getItem(position);
            String name = getItemTitle(o);
            vh.text.setText(name);

            return convertView;
        }

        protected abstract String getItemTitle(Object item);
        public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

        private final class ViewHolder {
            private TextView text;

            private ViewHolder(View v) {
                text = (TextView) v.findViewById(R.id.tv_text);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stillListening = true;
        return inflater.inflate(R.layout.search_menu_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout from onCreateView exists by now, so all views are bound here.
        View v = getView();

        RelativeLayout searchLayout = (RelativeLayout) v.findViewById(R.id.search_layout);
        final EditText searchEditText = (EditText) v.findViewById(R.id.search_layout_search);
        cancel = (Button) v.findViewById(R.id.search_layout_cancel);
        list = (ListView) v.findViewById(android.R.id.list);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);

        // Tapping the field shows the history even before anything is typed.
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchHistory();
            }
        });

        searchEditText.addTextChangedListener(this);

        searchEditText.setOnEditorActionListener(this);

        // Setting the text to null fires onTextChanged with an empty string, which shows no
        // history, and grabSearchMenu then brings the menu back.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v);
                searchEditText.setText(null);
                grabSearchMenu();
            }
        });

        // With no arguments, or with an SM list that is missing or empty, the menu is loaded from
        // the cache or the server; a non-empty SM list is a submenu, shown at once with the search
        // bar and spinner hidden.
        Bundle extras = getArguments();
        if (extras == null || extras.isEmpty()) {
            grabSearchMenu();

        } else {
            ArrayList<SearchMenuItem> menu = (ArrayList<SearchMenuItem>) extras.getSerializable("SM");
            // Read before any load, so that a server fetch uses this query's URL instead of the
            // top-level one.
            searchQuery = (SearchQuery) extras.getSerializable(SearchDeepActivity.KEY_SEARCH_QUERY);

            if (menu == null || menu.isEmpty()) {
                grabSearchMenu();

            } else {
                searchLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                SearchMenuAdapter adapter = new SearchMenuAdapter(menu);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stillListening = false;
    }

    @Override
    public boolean isStillListening() {
        return stillListening;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // do nothing
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    /**
     * Only the search action with text that is non-empty after trimming is consumed; other
     * actions, or a blank field, return false and keep the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean actionConsumed = false;

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String query = v.getText().toString().trim();
            if (query != null && !query.isEmpty()) {
                search(query);
                actionConsumed = true;
            }
        }

        return actionConsumed;
    }

    /**
     * Any non-empty text shows the whole stored history; it is not filtered by what was typed.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String query = s.toString();
        if (query != null && !query.isEmpty()) {
            showSearchHistory();
        }
    }

    /**
     * A parse error is logged and leaves the current list as it is.
     */
    private void handleMenuJar(JSONArray jar) {
        try {
            ArrayList<SearchMenuItem> menu = SearchMenuItem.getSearchMenuItemArray(jar);
            showSearchMenu(menu);

        } catch (JSONException jsone) {
            Log.e(tag, "JSONException when building search menu!", jsone);
        }
    }

    /**
     * Read through the current activity, so this needs the fragment to be attached.
     */
    private SharedPreferences getPreferences() {
        return getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Uses the cached menu only when it is present, no older than SEARCH_MENU_CACHE_TIME and
     * parseable; any failure goes to the server.
     */
    private void grabSearchMenu() {
        SharedPreferences sPreferences = getPreferences();
        String searchMenuCache = sPreferences.getString(KEY_SEARCH_MENU_CACHE, null);

        // check if the search menu is cached in sharedpreferences, and the cache time:
        if (searchMenuCache == null || searchMenuCache.isEmpty()) {
            grabSearchMenuFromServer();

        } else {
            // A missing time reads as 0 and counts as stale. For example, a menu cached at 1000 s
            // and read at 4700 s gives 3700 > 3600, so it is fetched again; read at 4600 s, the
            // difference is exactly 3600 and the cache is used.
            long cacheTime = sPreferences.getLong(KEY_SEARCH_MENU_CACHE_TIME, 0);
            long currentTime = System.currentTimeMillis() / 1000L;

            if (currentTime - cacheTime > SEARCH_MENU_CACHE_TIME) {
                grabSearchMenuFromServer();

            } else {
                try {
                    JSONArray jar = new JSONArray(searchMenuCache);
                    handleMenuJar(jar);

                } catch (JSONException jsone) {
                    grabSearchMenuFromServer();
                }
            }
        }
    }

    /**
     * Shows the spinner and drops the cached menu before asking, so every later grabSearchMenu
     * goes back to the server until a top-level fetch succeeds.
     */
    private void grabSearchMenuFromServer() {
        progressBar.setVisibility(View.VISIBLE);
        getPreferences().edit()
                .remove(KEY_SEARCH_MENU_CACHE)
                .remove(KEY_SEARCH_MENU_CACHE_TIME)
                .apply();

        // Without a query the top-level menu URL is used; with one, the query builds its own URL.
        String searchQueryURL;
        if (searchQuery == null) {
            searchQueryURL = Networking.URL_SEARCH_MENU;
        } else {
            searchQueryURL = searchQuery.makeURL();
        }


        Networking.doGet(searchQueryURL, mActivity, new Networking.JSONCallback(this) {

            @Override
            public void handleJSONArray(JSONArray jar) {
                // The menu is shown before it is cached. The cache keys are the same for every
                // instance, so only the top-level menu is cached.
                handleMenuJar(jar);

                // Only a response for the top-level URL is written, stamped in epoch seconds to
                // match the age check.
                if (searchQueryURL.equals(Networking.URL_SEARCH_MENU)) {
                    String searchMenuCache = jar.toString();
                    long currentTime = System.currentTimeMillis() / 1000L;

                    getPreferences().edit()
                            .putString(KEY_SEARCH_MENU_CACHE, searchMenuCache)
                            .putLong(KEY_SEARCH_MENU_CACHE_TIME, currentTime)
                            .apply();
                }

                // The spinner is hidden only here, after the response has been handled and cached.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Starts the results screen for the typed words, then records them in the history and shows
     * the history list.
     */
    private void search(String query) {
        // A fragment with no query yet gets an empty one, which is kept for later searches.
        if (searchQuery == null) {
            searchQuery = new SearchQuery();
        }

        // start a new search query based on current one, for example, we may have a category,
        // and then user searches a word -- we add the word to the category search.
        SearchQuery sq = searchQuery.copy()
                .addQuery(query)
                .setStartEmpty(false)
                .setTitle(query);

        Intent intent = new Intent(getActivity(), SearchDeepActivity.class)
                .putExtra("SQ", sq);
        startActivity(intent);

        // put this query string into search history:

        SharedPreferences sPreferences = getPreferences();

        // copy the stored set, the instance returned by SharedPreferences must not be modified
        Set<String> queries = new HashSet<String>(sPreferences.getStringSet(KEY_SEARCH_QUERIES, new HashSet<String>()));
        // Adding to a set drops duplicates, so searching the same words twice stores them once.
        queries.add(query);

        sPreferences.edit().putStringSet(KEY_SEARCH_QUERIES, queries).apply();

        // Rebuilds the history list from the updated set, so the new query is listed.
        SearchHistoryAdapter adapter = new SearchHistoryAdapter(queries); // show search history
    }

    private void showSearchHistory() {
        // The cancel button appears only with the history and leads back to the menu.
        cancel.setVisibility(View.VISIBLE);

        // Defaults to an empty set, which gives an empty list before any search; the adapter
        // copies the set, so the stored instance is not modified.
        Set<String> queries = getPreferences().getStringSet(KEY_SEARCH_QUERIES, new HashSet<String>());
        SearchHistoryAdapter adapter = new SearchHistoryAdapter(queries);
    }

    private void showSearchMenu(ArrayList<SearchMenuItem> menu) {
        // Cancel is hidden because the menu is already showing.
        cancel.setVisibility(View.GONE);
        SearchMenuAdapter adapter = new SearchMenuAdapter(menu);
    }
}
