/*
 * Runs a paged search for the query passed in the intent and shows a nested search menu, an empty
 * list or downloaded results. search() fetches the URL built from the query. The first response
 * picks a grid or list fragment from its metadata and creates it with the first page, and later
 * responses are appended through that fragment. The downloadingResults and moreResults flags allow
 * one request at a time and stop fetching once the fragment reports no more results.
 * finishedSearching advances the query's page after each handled response.
 */
package com.garririx.client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.garririx.client.R;
import com.garririx.client.data.Networking;
import com.garririx.client.data.SearchMenuItem;
import com.garririx.client.data.SearchQuery;
import com.garririx.client.data.SearchResultData;
import com.garririx.client.fragments.SearchFragment;
import com.garririx.client.fragments.SearchGridFragment;
import com.garririx.client.fragments.SearchListFragment;
import com.garririx.client.fragments.SearchMenuFragment;
import com.garririx.client.utils.GoogleAnalyticsWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDeepActivity extends BaseFragActivity implements Networking.NetworkListener, SearchFragment.Listeners {

    private static final String tag = "SearchDeepActivity";

    public final static String KEY_SEARCH_QUERY = "SQ";
    public final static String KEY_SEARCH_MENU = "SM";
    public final static String KEY_SEARCH_QUERY_STRING = "SQS";

    /**
     * The two flags gate search(). moreResults turns false when the fragment reports the end of
     * the results or when parsing fails.
     */
    private boolean downloadingResults = false;
    private boolean moreResults = true;
    private boolean stillListening;             // Used to stop any further background processing, when the activity is finished.

    private SearchFragment searchFragment;
    private SearchResultData mSearchResultData;
    private Bundle arguments;
    private SearchQuery searchQuery;
    /**
     * This weak reference is what Networking.doGet receives for the request.
     */
    private WeakReference<Activity> mActivity;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        stillListening = true;
        mActivity = new WeakReference<Activity>( this );
        arguments = getIntent().getExtras();
        searchQuery = (SearchQuery) arguments.getSerializable( KEY_SEARCH_QUERY );

        // Only one of year, make or model is reported, checked in that order. The title check
        // below is reported separately.
        if ( searchQuery != null ) {
            if ( searchQuery.getYear() != null ) {
                GoogleAnalyticsWrapper.reportScreenView( this, R.string.search_menu_year );
            } else if ( searchQuery.getMake() != null ) {
                GoogleAnalyticsWrapper.reportScreenView( this, R.string.search_menu_make );
            } else if ( searchQuery.getModel() != null ) {
                GoogleAnalyticsWrapper.reportScreenView( this, R.string.search_menu_model );
            }

            if ( searchQuery.getTitle() != null ) {
                if ( searchQuery.getTitle().equals( getString( R.string.user_search ) ) ) {
                    GoogleAnalyticsWrapper.reportScreenView( this, R.string.find_users_find_friends );
                } else {
                    GoogleAnalyticsWrapper.reportScreenView( this, "/search/" + searchQuery.getTitle() );
                }
            }
        }

        @SuppressWarnings( "unchecked" )
        ArrayList<SearchMenuItem> searchMenu = (ArrayList<SearchMenuItem>) arguments.getSerializable( KEY_SEARCH_MENU );

        // A non-empty submenu takes priority. Otherwise a query marked to start empty shows an
        // empty list, and any other query starts the first download.
        if ( searchMenu != null && ! searchMenu.isEmpty() ) {
            arguments.putSerializable( KEY_SEARCH_MENU, searchMenu );

            SearchMenuFragment fragment = new SearchMenuFragment();
            fragment.setArguments( arguments );
            showFragment( fragment, false );
        } else if ( searchQuery.getStartEmpty() ) {
            SearchListFragment fragment = new SearchListFragment();
            fragment.setArguments( arguments );
            showFragment( fragment, false );
        } else {
            findMoreResults();
        }
    }

    @Override
    public void findMoreResults() {
        if ( !downloadingResults && moreResults )
            search();
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString( R.string.search );
    }

    @Override
    public SearchQuery getSearchQuery() {
        return searchQuery;
    }

    @Override
    public boolean isDownloadingResults() {
        return downloadingResults;
    }

    @Override
    public boolean isStillListening() {
        return stillListening;
    }

    @Override
    protected void onDestroy() {
        // Fragments read this through isStillListening to stop background work after the activity
        // is destroyed.
        stillListening = false;

        super.onDestroy();
    }

    @Override
    protected boolean showHomeArrowButton() {
        return true;
    }

    @Override
    protected boolean showNotificationBadgesOnHomeLogoButton() {
        return true;
    }

    private void finishedSearching() {
        if ( searchQuery.getObjectList().equals( "Account" ) ) {
            GoogleAnalyticsWrapper.reportScreenView( this, R.string.user_list );
        }

        // Incrementing the page makes the next makeURL() call request the following page. Clearing
        // the flag afterwards allows that request.
        searchQuery.incrementPage();
        downloadingResults = false;
    }

    private void search() {
        // The check is repeated here so that a direct call cannot start a second request while one
        // is running.
        if ( ! downloadingResults && moreResults ) {
            downloadingResults = true;
        }
        else {
            return;
        }

        String searchQueryURL = searchQuery.makeURL();
        Networking.doGet( searchQueryURL, mActivity, new Networking.JSONCallback( this ) {

            // On the first response, mSearchResultData is null, so the layout is chosen and the
            // fragment is built. Every later response only appends, and the fragment's return
            // value decides whether more pages are fetched.
            private void handleJSON( JSONArray jar, JSONObject job ) throws JSONException {
                // Do some basic error correction when no JSON object came back.
                if ( job == null ) {
                    // A bare array response has no metadata, so a list layout with an empty title
                    // and a visible search box is assumed.
                    job = new JSONObject();
                    job.put( "layout", "list" );
                    job.put( "title", "" );
                    job.put( "show_search_box", true );
                    Log.w( tag, "empty JSON; making new default JSON to compensate" );
                }

                if ( mSearchResultData == null ) {
                    mSearchResultData = new SearchResultData( job );

                    if ( mSearchResultData.isGridLayout() ) {
                        searchFragment = new SearchGridFragment();
                    } else {
                        searchFragment = new SearchListFragment();
                    }

                    // "HSC" holds the inverse of getShowSearchContainer. "IR" carries the first
                    // page of results as JSON text.
                    arguments.putBoolean( "HSC", mSearchResultData.getShowSearchContainer() ? false : true );
                    arguments.putString( "IR", jar.toString() );

                    searchFragment.setArguments( arguments );
                    showFragment( searchFragment, false );
                } else {
                    moreResults = searchFragment.addSearchResults( jar );
                }
            }

            @Override
            public void handleJSONArray( JSONArray jar ) {
                // A null array is not handled at all, so finishedSearching is skipped and
                // downloadingResults stays true.
                if ( jar != null ) {
                    try {
                        handleJSON( jar, null );

                    } catch ( JSONException e ) {
                        // A parse error stops further paging, but the page still advances and the
                        // in-flight flag is cleared.
                        Log.e( tag, "JSONException when getting result data!", e );
                        moreResults = false;
                    }

                    finishedSearching();
                }
            }

            @Override
            public void handleJSONObject( JSONObject job ) {
                if ( job != null ) {
                    try {
                        // An object response must hold a "results" array. A missing array throws
                        // here and ends paging.
                        JSONArray jar = job.getJSONArray( "results" );
                        handleJSON( jar, job );

                    } catch ( JSONException e ) {
                        Log.e( tag, "JSONException when getting result data!", e );
                        moreResults = false;
                    }

                    finishedSearching();
                }
            }

        } );
    }

}
