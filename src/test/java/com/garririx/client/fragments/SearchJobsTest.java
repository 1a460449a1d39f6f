package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.ModelActivity;
import com.garririx.client.activities.SearchActivity;
import com.garririx.client.activities.SearchDeepActivity;
import com.garririx.client.data.SearchQuery;
import com.garririx.client.data.ThumbData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 27-28: search by menu and by text, with the search link rules they rest on. Data is made through the server's HTTP API. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Test
    public void menuCategoryNestedMenuAndModelPickerLeadToResults() throws Exception {
        String owner = CarJobsTest.user("search27owner");
        long photo = TestHost.photo(owner, "car_id", CarJobsTest.car(owner, "Porsche", "911", 2008), "orientation", "3/4");
        TestHost.signedInUser("search27viewer");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ListView menu = search.findViewById(android.R.id.list);
        TestHost.waitFor("search menu", () -> menu.getAdapter() != null && menu.getAdapter().getCount() > 0);
        AddCarJobsTest.waitForCarDatabase();

        shadowOf(menu).clickFirstItemContainingText("Cars by");
        SearchDeepActivity carsBy = open(search, SearchDeepActivity.class);
        shadowOf((ListView) carsBy.findViewById(android.R.id.list)).clickFirstItemContainingText("Model");
        ModelActivity models = open(carsBy, ModelActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        CarJobsTest.withText(models.getWindow().getDecorView(), "911").performClick();
        // the picker stays open for another choice
        assertTrue(!models.isFinishing());

        assertTrue(ids(results(open(models, SearchDeepActivity.class))).contains((int) photo));
    }

    @Test
    public void typedTextShowsPagesRefinesAndIsKept() throws Exception {
        String owner = CarJobsTest.user("search28owner");
        long car = CarJobsTest.car(owner, "Toyota", "Supra", 1995);
        long front = TestHost.photo(owner, "car_id", car, "orientation", "front");
        for (int i = 0; i < 24; i++) TestHost.photo(owner, "car_id", car, "orientation", "rear");
        TestHost.signedInUser("search28viewer");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();

        SearchDeepActivity found = submit(search, "search28owner");
        AbsListView grid = results(found);
        assertEquals(24, grid.getAdapter().getCount());
        // scrolling to the end asks for the next page
        AbsListView.OnScrollListener scroll = shadowOf(grid).getOnScrollListener();
        scroll.onScroll(grid, 0, 24, 24);
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestHost.waitFor("page 2", () -> grid.getAdapter().getCount() == 25);

        // refining adds the word to the search shown
        assertEquals(List.of((int) front), ids(results(submit(found, "front"))));

        // the search is kept: a new search screen lists it on a tap of the field
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        again.findViewById(R.id.search_layout_search).performClick();
        assertTrue(shadowOf((ListView) again.findViewById(android.R.id.list)).findIndexOfItemContainingText("search28owner") >= 0);
    }

    @Test
    public void searchLinksKeepTheirPartsAndUserSearchesGoToUserSearch() {
        SearchQuery link = new SearchQuery("cf://search/popular/Car/list/view?make=Mazda&q=red%20roadster&_title=Red");
        assertEquals("/search/link/popular/Car/list/view?page=1&per_page=24&make=Mazda&_title=Red&q=red%20roadster",
                path(link.makeURL()));
        // a copy carries the terms and the page the results are at
        link.incrementPage();
        assertEquals("/search/link/popular/Car/list/view?page=2&per_page=24&make=Mazda&_title=Red&q=red%20roadster",
                path(link.copy().makeURL()));

        SearchQuery people = new SearchQuery("cf://search/all/Account/list/view?_startempty=1").addQuery("@ann").setStartEmpty(false);
        assertEquals("/users/search?page=1&per_page=24&username=%40ann&_comments=0", path(people.makeURL()));
    }

    // ---------------------------------------------------------------- helpers

    /** Types the words into the screen's search box and submits them as the keyboard's search key does. */
    private static SearchDeepActivity submit(Activity screen, String words) {
        EditText box = screen.findViewById(R.id.search_layout_search);
        box.setText(words);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return open(screen, SearchDeepActivity.class);
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The results list, once the first page has come. */
    private static AbsListView results(SearchDeepActivity screen) {
        TestHost.waitFor("results", () -> screen.findViewById(android.R.id.list) instanceof AbsListView
                && ((AbsListView) screen.findViewById(android.R.id.list)).getAdapter() != null);
        return screen.findViewById(android.R.id.list);
    }

    private static List<Integer> ids(AbsListView grid) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.add(((ThumbData) grid.getAdapter().getItem(i)).id);
        return ids;
    }

    private static String path(String url) {
        return url.substring(url.indexOf("/v1") + 3);
    }
}
