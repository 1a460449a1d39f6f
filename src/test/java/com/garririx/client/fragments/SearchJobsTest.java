/*
 * Exercises the search screens end to end against the test server: a menu path through category,
 * nested menu and model picker, a typed search with paging, refining and kept history, avatar
 * reuse in user rows, and ampersands in typed words. Two tests check SearchQuery and URLQuery
 * alone, comparing the URLs they build after the /v1 part. Each screen change goes the same way:
 * an action starts an activity, open takes that started intent from the earlier screen, checks its
 * class and builds the activity, then results waits for its list to have an adapter and ids reads
 * the ThumbData ids from it.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.ModelActivity;
import com.garririx.client.activities.SearchActivity;
import com.garririx.client.activities.SearchDeepActivity;
import com.garririx.client.data.ImageDownloadManager;
import com.garririx.client.data.SearchListItem;
import com.garririx.client.data.SearchQuery;
import com.garririx.client.data.ThumbData;
import com.garririx.client.data.URLQuery;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 27-28: search by menu and by text, with the search link rules they rest on. Data is made through the server's HTTP API. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Test
    public void menuCategoryNestedMenuAndModelPickerLeadToResults() throws Exception {
        String owner = CarJobsTest.user("search27owner");
        // The photo id is kept so it can be found among the results the model picker leads to.
        long photo = TestHost.photo(owner, "car_id", CarJobsTest.car(owner, "Porsche", "911", 2008), "orientation", "3/4");
        TestHost.signedInUser("search27viewer");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ListView menu = search.findViewById(android.R.id.list);
        // The menu is awaited until its adapter has rows, and the car database wait is done before
        // the model picker is reached.
        TestHost.waitFor("search menu", () -> menu.getAdapter() != null && menu.getAdapter().getCount() > 0);
        AddCarJobsTest.waitForCarDatabase();

        shadowOf(menu).clickFirstItemContainingText("Cars by");
        SearchDeepActivity carsBy = open(search, SearchDeepActivity.class);
        shadowOf((ListView) carsBy.findViewById(android.R.id.list)).clickFirstItemContainingText("Model");
        ModelActivity models = open(carsBy, ModelActivity.class);
        // Idling the main looper runs the picker's pending work so the "911" view exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        CarJobsTest.withText(models.getWindow().getDecorView(), "911").performClick();
        // the picker stays open for another choice
        assertTrue(!models.isFinishing());

        // ids holds Integer values, so the long photo id is cast to int; a Long passed to contains
        // would never equal an Integer.
        assertTrue(ids(results(open(models, SearchDeepActivity.class))).contains((int) photo));
    }

    @Test
    public void typedTextShowsPagesRefinesAndIsKept() throws Exception {
        String owner = CarJobsTest.user("search28owner");
        long car = CarJobsTest.car(owner, "Toyota", "Supra", 1995);
        long front = TestHost.photo(owner, "car_id", car, "orientation", "front");
        // One front photo and 24 rear ones make 25, one more than a page of 24, so the second page
        // holds exactly one.
        for (int i = 0; i < 24; i++) TestHost.photo(owner, "car_id", car, "orientation", "rear");
        TestHost.signedInUser("search28viewer");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();

        // Searching the owner's name finds all 25 photos, but only the first 24 show at first.
        SearchDeepActivity found = submit(search, "search28owner");
        AbsListView grid = results(found);
        assertEquals(24, grid.getAdapter().getCount());
        // scrolling to the end asks for the next page
        AbsListView.OnScrollListener scroll = shadowOf(grid).getOnScrollListener();
        // onScroll reports first visible item 0 with 24 of 24 items visible, so the end is on
        // screen; the idle scroll state then leads to the load that takes the count from 24 to 25.
        scroll.onScroll(grid, 0, 24, 24);
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestHost.waitFor("page 2", () -> grid.getAdapter().getCount() == 25);

        // refining adds the word to the search shown
        assertEquals(List.of((int) front), ids(results(submit(found, "front"))));

        // the search is kept: a new search screen lists it on a tap of the field
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        // findIndexOfItemContainingText returns -1 when no row holds the text, so any index of 0
        // or more means the earlier search is listed.
        again.findViewById(R.id.search_layout_search).performClick();
        assertTrue(shadowOf((ListView) again.findViewById(android.R.id.list)).findIndexOfItemContainingText("search28owner") >= 0);
    }

    @Test
    public void userRowWithoutAvatarDoesNotKeepTheRowsEarlierPicture() throws Exception {
        // search26pic is made by CarJobsTest.user; the first row must show its picture, while the
        // row added below has none.
        CarJobsTest.user("search26pic");
        TestHost.signedInUser("search26viewer");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ListView menu = search.findViewById(android.R.id.list);
        TestHost.waitFor("search menu", () -> menu.getAdapter() != null && menu.getAdapter().getCount() > 0);
        shadowOf(menu).clickFirstItemContainingText("People");
        SearchDeepActivity found = submit(open(search, SearchDeepActivity.class), "search26pic");
        AbsListView users = results(found);
        // The row's ImageDownloadManager is awaited until its image has arrived, so the first
        // getView binds a real drawable.
        ImageDownloadManager picture = ((SearchListItem) users.getAdapter().getItem(0)).getImageDownloadManager();
        TestHost.waitFor("picture", () -> picture.getImage() != null);
        // getView without a convertView builds a fresh row, whose avatar must then hold that very
        // drawable object.
        View row = users.getAdapter().getView(0, null, users);
        ImageView avatar = row.findViewById(R.id.iv_avatar);
        assertSame(picture.getImage(), avatar.getDrawable());

        // the next page has a user without an avatar; the row is reused for it
        ((SearchListFragment) found.getSupportFragmentManager().findFragmentById(R.id.container))
                .addAllToSearchResults(new JSONArray("[{\"username\":\"search26nopic\"}]"));
        // Passing the first row back as convertView for position 1 acts out list recycling; the
        // added JSON user has only a username, so the avatar must no longer hold the first user's
        // picture.
        users.getAdapter().getView(1, row, users);
        assertEquals("search26nopic", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
        assertNotSame(picture.getImage(), avatar.getDrawable());
    }

    @Test
    public void searchLinksKeepTheirPartsAndUserSearchesGoToUserSearch() {
        // The link's parameters come back as page=1 and per_page=24 first, then make, _title and q
        // in that order, with the space in q kept as %20.
        SearchQuery link = new SearchQuery("cf://search/popular/Car/list/view?make=Mazda&q=red%20roadster&_title=Red");
        assertEquals("/search/link/popular/Car/list/view?page=1&per_page=24&make=Mazda&_title=Red&q=red%20roadster",
                path(link.makeURL()));
        // a copy carries the terms and the page the results are at
        link.incrementPage();
        // After incrementPage the copy builds page=2; nothing else in the URL differs from the
        // first one.
        assertEquals("/search/link/popular/Car/list/view?page=2&per_page=24&make=Mazda&_title=Red&q=red%20roadster",
                path(link.copy().makeURL()));

        // An Account link whose query starts with @ goes to /users/search: the word becomes
        // username with its @ encoded as %40, and _comments=0 is added.
        SearchQuery people = new SearchQuery("cf://search/all/Account/list/view?_startempty=1").addQuery("@ann").setStartEmpty(false);
        assertEquals("/users/search?page=1&per_page=24&username=%40ann&_comments=0", path(people.makeURL()));
    }

    @Test
    public void linkPagesAreReadWhereverTheyStand() {
        // Page and per_page are read from the link whatever order they stand in:
        // per_page=12&page=3 gives page=3&per_page=12.
        assertEquals("/search/link/new/Car/grid/view?page=3&per_page=12",
                path(new SearchQuery("cf://search/new/Car/grid/view?per_page=12&page=3").makeURL()));
        // terms in the link leave its page as it is
        assertEquals("/search/link/new/Car/grid/view?page=3&per_page=24&q=red",
                path(new SearchQuery("cf://search/new/Car/grid/view?page=3&q=red").makeURL()));
        // URLQuery moves page and per_page behind the other parameters, keeping their values, so
        // sort=new comes first.
        assertEquals("http://host/v1/list?sort=new&page=2&per_page=5",
                new URLQuery("http://host/v1/list?page=2&per_page=5&sort=new").makeURL());
    }

    @Test
    public void wordsWithAnAmpersandAreSearchedAsTyped() throws Exception {
        String owner = CarJobsTest.user("search62owner");
        long car = CarJobsTest.car(owner, "Ford", "Mustang", 2010);
        // One caption holds the ampersand and the other only "black", so the results must hold
        // just the black&white photo and not the plain black one.
        long blackAndWhite = TestHost.photo(owner, "car_id", car, "caption", "black&white");
        TestHost.photo(owner, "car_id", car, "caption", "black");
        TestHost.signedInUser("search62viewer");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();

        assertEquals(List.of((int) blackAndWhite), ids(results(submit(search, "black&white"))));
    }

    // ---------------------------------------------------------------- helpers

    /** Types the words into the screen's search box and submits them as the keyboard's search key does. */
    private static SearchDeepActivity submit(Activity screen, String words) {
        EditText box = screen.findViewById(R.id.search_layout_search);
        box.setText(words);
        // The results screen is started by the editor action, not by setText, and is then opened
        // from the intent that action started.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return open(screen, SearchDeepActivity.class);
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started screen is opened
        // once; the class check fails early if some other screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The results list, once the first page has come. */
    private static AbsListView results(SearchDeepActivity screen) {
        // Both the view's type and its adapter are checked, since the view under android.R.id.list
        // may be of another type or lack an adapter until the first page arrives.
        TestHost.waitFor("results", () -> screen.findViewById(android.R.id.list) instanceof AbsListView
                && ((AbsListView) screen.findViewById(android.R.id.list)).getAdapter() != null);
        return screen.findViewById(android.R.id.list);
    }

    private static List<Integer> ids(AbsListView grid) {
        List<Integer> ids = new ArrayList<>();
        // Every item is cast to ThumbData, so ids works only on photo results, not on user rows.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.add(((ThumbData) grid.getAdapter().getItem(i)).id);
        return ids;
    }

    private static String path(String url) {
        return url.substring(url.indexOf("/v1") + 3);
    }
}
