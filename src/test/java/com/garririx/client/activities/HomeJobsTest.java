/*
 * Drives the home screen's HOME, FEED and NEW tabs end to end under Robolectric, against the test
 * server that TestHost runs. Each test first creates users, follows and photos through the
 * server's API, then signs a viewer in and reaches HomeActivity the way a launch does, through the
 * intent SplashActivity starts. homeController also waits until the server's configuration is
 * stored, so every test starts with the home page, banner and badge data already known. Lists are
 * read by asking their adapters for row views directly. Paging is set off by calling the
 * fragments' scroll listeners, because Robolectric neither draws nor scrolls.
 */
package com.garririx.client.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.data.Configuration;
import com.garririx.client.data.UserData;
import com.garririx.client.fragments.FeedTabFragment;
import com.garririx.client.fragments.FeedTabListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.garririx.client.TestHost.api;
import static com.garririx.client.TestHost.photo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5-7: the HOME, FEED and NEW tabs of the home screen, with data other users made through the server's API. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    // ---- job 5: home page and banner

    @Test
    public void homePageLoadsAndBannerTapOpensFeeds() throws Exception {
        Map<String, Object> poster = signUp("home_poster");
        TestHost.signedInUser("home_viewer");
        // Following the poster is what puts the poster's photo into the viewer's news, which the
        // end of this test checks on the feeds screen.
        api("home_viewer", "PUT", "/follows/" + poster.get("id"), "{}");
        long photo = photo("home_poster", "caption", "Sunset run");
        HomeActivity home = openHome();

        WebView page = home.findViewById(R.id.webview_home);
        // The home tab's web view must have loaded the server's /home page, so the address is
        // compared against the test server's base URL.
        assertEquals(TestHost.server().baseUrl() + "/home", shadowOf(page).getLastLoadedUrl());
        // a cf:// link of the page opens its screen: the photo browser
        String link = "cf://photo/photos/" + photo;
        // Calling the web view client by hand stands in for a tap on a link of the page, since the
        // shadow web view renders nothing that could be tapped.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(link, opened.getDataString());
        assertEquals(CarPhotoActivity.class.getName(), opened.resolveActivity(home.getPackageManager()).getClassName());

        View banner = home.findViewById(R.id.rl_banner);
        WebView bannerPage = home.findViewById(R.id.webview_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(TestHost.server().baseUrl() + "/banner", shadowOf(bannerPage).getLastLoadedUrl());
        // The same link tapped inside the banner has a different effect: the banner hides and its
        // stored URL is emptied, so it does not come back.
        shadowOf(bannerPage).getWebViewClient().shouldOverrideUrlLoading(bannerPage, link);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("", Configuration.getBannerUrl());

        // the feeds screen hosts the feed fragment: the followed poster's photo is in the news
        Intent feedsIntent = shadowOf(home).getNextStartedActivity();
        // The photo browser's intent was already taken off the queue above, so the next one is
        // what the banner tap started: the feeds screen, whatever link was tapped.
        assertEquals(FeedsActivity.class.getName(), feedsIntent.getComponent().getClassName());
        // Robolectric starts no activity by itself, so the intent is replayed into a new one;
        // setup runs it through create, start and resume.
        FeedsActivity feeds = Robolectric.buildActivity(FeedsActivity.class, feedsIntent).setup().get();
        FeedTabFragment feedTab = (FeedTabFragment) feeds.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView news = feedList(feedTab, 0);
        // The adapter is set only after the news reply arrives on another thread, so both a null
        // and an empty adapter are waited out.
        TestHost.waitFor("news rows", () -> news.getAdapter() != null && news.getAdapter().getCount() > 0);
        assertEquals("posted a photo", text(row(news, 0), R.id.tv_description));
    }

    @Test
    public void bannerClosesWithItsButton() throws Exception {
        // Unlike the test above, there is no follow here: the banner shows for the viewer without
        // one.
        signUp("banner_poster");
        photo("banner_poster", "caption", "Track day");
        TestHost.signedInUser("banner_viewer");
        HomeActivity home = openHome();

        View banner = home.findViewById(R.id.rl_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The close button leaves the same state as a link tap in the banner: the view gone and
        // the stored banner URL empty.
        home.findViewById(R.id.button_close_banner).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("", Configuration.getBannerUrl());
    }

    // ---- job 6: news and activity feeds with badges

    @Test
    public void feedsListServerActivityPageAndClearBadges() throws Exception {
        Map<String, Object> friend = signUp("feed_friend");
        Map<String, Object> me = TestHost.signedInUser("feed_reader");
        // The reader follows feed_friend first, so that what feed_friend does afterwards reaches
        // the reader's news.
        api("feed_reader", "PUT", "/follows/" + friend.get("id"), "{}");
        // 13 follows of me: more than one page (12) of both feeds
        for (int i = 0; i < 13; i++) {
            // Each round leaves one "started following you" event. The unfollow right after lets
            // the same follow be made again in the next round.
            api("feed_friend", "PUT", "/follows/" + me.get("id"), "{}");
            api("feed_friend", "DELETE", "/follows/" + me.get("id"), null);
        }
        // The photo is posted last, so it is the newest news row, above all the follows.
        photo("feed_friend", "caption", "Night drive");
        HomeActivity home = openHome();

        // badges from the configuration: 14 news by others, 13 about me (more than 9 shows "9+")
        ActionBar bar = home.getActionBar();
        // The FEED tab's badge lives in the tab's custom view, not in the activity's layout, so it
        // is found through the action bar tab.
        TextView feedBadge = bar.getTabAt(HomeActivity.TAB_FEED).getCustomView().findViewById(R.id.badge);
        TestHost.waitFor("feed tab badge", () -> feedBadge.getVisibility() == View.VISIBLE);
        assertEquals("9+", feedBadge.getText().toString());
        TextView newsBadge = home.findViewById(R.id.tab_left_badge), mineBadge = home.findViewById(R.id.tab_right_badge);
        TestHost.waitFor("feed sub-tab badges", () -> newsBadge.getVisibility() == View.VISIBLE);
        assertEquals("9+", newsBadge.getText().toString());
        assertEquals("9+", mineBadge.getText().toString());

        // Selecting the tab hides its own badge at once. The sub-tab badges wait until their lists
        // are seen.
        bar.selectTab(bar.getTabAt(HomeActivity.TAB_FEED));
        assertEquals(View.GONE, feedBadge.getVisibility());
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", and that
        // tag is the only handle to the FEED page fragment here.
        FeedTabFragment feedTab = (FeedTabFragment) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + HomeActivity.TAB_FEED);
        ListView news = feedList(feedTab, 0);
        // Exactly 12 rows: one page, although 14 news items by others exist.
        TestHost.waitFor("first news page", () -> news.getAdapter() != null && news.getAdapter().getCount() == 12);
        View newest = row(news, 0);
        assertEquals("feed_friend", text(newest, R.id.tv_username_thumb));
        assertEquals("posted a photo", text(newest, R.id.tv_description));
        assertEquals(1, ((LinearLayout) newest.findViewById(R.id.image_view_container)).getChildCount());
        // Row 1 is the latest of the 13 follows, which are all older than the photo.
        assertEquals("started following you", text(row(news, 1), R.id.tv_description));
        // news seen: its badge clears through clearbadges/1
        TestHost.waitFor("news badge cleared", () -> newsBadge.getVisibility() == View.GONE);
        // Only the news list has been seen, so the badge of the activity about me still shows.
        assertEquals(View.VISIBLE, mineBadge.getVisibility());

        // scrolled to the end: the next page comes from the last item's cursor
        scrollToEnd(feedTab, 0, news);
        // 15 = the photo + the 13 follows of me + my own follow of feed_friend. The last one is
        // the oldest and is not counted in the badge of 14 news by others.
        TestHost.waitFor("second news page", () -> news.getAdapter().getCount() == 15);
        assertEquals("started following @feed_friend", text(row(news, 14), R.id.tv_description));
        // My own action is labelled "you", not with my username.
        assertEquals("you", text(row(news, 14), R.id.tv_username_thumb));

        // a tap on the avatar opens that user's profile
        row(news, 0).findViewById(R.id.iv_user_icon).performClick();
        // The avatar tap on row 0 starts the profile screen with feed_friend's username in the "u"
        // extra.
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("feed_friend", profile.getStringExtra("u"));

        // my own activity: what others did to me; its badge clears through clearbadges/2
        home.findViewById(R.id.tab_right).performClick();
        // The sub-tab click shows the second child fragment. Index 1 is the list of my activity.
        ListView mine = feedList(feedTab, 1);
        // 12 rows: a full first page of the 13 "started following you" events.
        TestHost.waitFor("my activity", () -> mine.getAdapter() != null && mine.getAdapter().getCount() == 12);
        assertEquals("started following you", text(row(mine, 0), R.id.tv_description));
        TestHost.waitFor("my badge cleared", () -> mineBadge.getVisibility() == View.GONE);
    }

    // ---- job 7: NEW tab

    @Test
    public void newTabShowsNewestPhotosAndOpensTheTappedOne() throws Exception {
        signUp("new_poster");
        // older is posted before newer, so a newest-first grid lists newer at 0 and older at 1.
        long older = photo("new_poster", "caption", "Older");
        long newer = photo("new_poster", "caption", "Newer");
        TestHost.signedInUser("new_viewer");
        HomeActivity home = openHome();

        home.getActionBar().selectTab(home.getActionBar().getTabAt(HomeActivity.TAB_NEW));
        GridView grid = home.findViewById(R.id.grid);
        // At least the two photos above; only the first two ids are compared below.
        TestHost.waitFor("newest photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 2);

        // Position 1 is tapped, which is older in this newest-first order.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent browser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CarPhotoActivity.class.getName(), browser.getComponent().getClassName());
        // The browser gets the grid's ids in grid order plus a start position, so it can open at
        // the tapped photo and move to its neighbours.
        List<Integer> ids = browser.getIntegerArrayListExtra("com.garririx.client.activities.cpi");
        assertEquals(List.of((int) newer, (int) older), ids.subList(0, 2));
        // The start position is the tapped index, 1, which points at older in the id list.
        assertEquals(1, browser.getIntExtra("com.garririx.client.activities.cpsp", -1));

        // the browser asks for a reload (a photo was deleted): the tab and the home screen both reload, once
        int shown = grid.getAdapter().getCount();
        // The refresh result reaches home as if the browser had finished. After a second of idling
        // the count must equal the rows shown before, so the reload replaced the rows rather than
        // adding a second copy.
        shadowOf(home).receiveResult(browser, CarPhotoActivity.RESULT_REFRESH_NEEDED, null);
        TestHost.idleFor(Duration.ofSeconds(1));
        assertEquals(shown, grid.getAdapter().getCount());
    }

    @Test
    public void newTabLoadsAgainAfterRotationPastItsLastPage() throws Exception {
        signUp("newr_poster");
        photo("newr_poster", "caption", "Only");
        TestHost.signedInUser("newr_viewer");
        ActivityController<HomeActivity> controller = homeController();
        ActionBar bar = controller.get().getActionBar();
        bar.selectTab(bar.getTabAt(HomeActivity.TAB_NEW));
        GridView grid = controller.get().findViewById(R.id.grid);
        TestHost.waitFor("newest photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // scrolled to the end until a page brings nothing more
        for (int shown = -1; shown != grid.getAdapter().getCount(); ) {
            // Each round reports the last row as visible and then the scroll as stopped, which
            // asks for the next page. The loop ends on the first round that adds no row, so the
            // tab has gone past its last page.
            shown = grid.getAdapter().getCount();
            // First visible 0, visible count = total count: every row is on screen.
            shadowOf(grid).getOnScrollListener().onScroll(grid, 0, shown, shown);
            shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            TestHost.idleFor(Duration.ofMillis(100));
        }

        // recreate destroys the activity and builds a new one from its saved state, as a rotation
        // does, so the tab's end-of-list state can carry over.
        controller.recreate();
        bar = controller.get().getActionBar();
        // Switching to FEED and back to NEW selects the NEW tab again on the new activity, which
        // must set off a fresh load despite the earlier last page.
        bar.selectTab(bar.getTabAt(HomeActivity.TAB_FEED));
        bar.selectTab(bar.getTabAt(HomeActivity.TAB_NEW));
        // The grid is looked up again because recreate builds a new view tree, and the old
        // reference belongs to the destroyed activity.
        GridView again = controller.get().findViewById(R.id.grid);
        TestHost.waitFor("newest photos again", () -> again.getAdapter() != null && again.getAdapter().getCount() > 0);
    }

    // ---- helpers

    /** From the launcher with the saved login, as the user does: the splash screen's intent opens the home screen. */
    private static HomeActivity openHome() {
        return homeController().get();
    }

    /** As openHome, with the controller that can recreate the screen. */
    private static ActivityController<HomeActivity> homeController() {
        UserData.removeMe();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen starts home only after its own work, so the test waits for the started
        // intent instead of reading it at once.
        TestHost.waitFor("HomeActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // the configuration of the server's reply is stored on a thread of its own
        TestHost.waitFor("configuration", () -> !Configuration.getHomePageURL().isEmpty());
        // Home is built from the splash screen's own intent, so it gets whatever that intent
        // carries on a real launch.
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** The news (0) or my activity (1) list of the feed tab. */
    private static ListView feedList(FeedTabFragment feedTab, int which) {
        // Child fragments are listed in the order they were added: news at 0, my activity at 1.
        // Each holds a list_view.
        return (ListView) feedTab.getChildFragmentManager().getFragments().get(which).getView().findViewById(R.id.list_view);
    }

    /** The list's own scroll listener sees the last row on screen and the scrolling stop. */
    private static void scrollToEnd(FeedTabFragment feedTab, int which, ListView list) {
        // The list fragment itself is the list's scroll listener, so calling it directly runs the
        // same paging a real scroll would.
        AbsListView.OnScrollListener listener = (FeedTabListFragment) feedTab.getChildFragmentManager().getFragments().get(which);
        int count = list.getAdapter().getCount();
        // Visible count equal to the total count from the first row means the last row is on
        // screen.
        listener.onScroll(list, 0, count, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static View row(ListView list, int position) {
        // getView with no recycled view builds a fresh row from the adapter's data, so rows can be
        // checked even though nothing is laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Creates the user on the server only, without signing in on the device, and returns the
     * server's reply, whose "id" the follow calls use.
     */
    private static Map<String, Object> signUp(String username) {
        Map<String, Object> form = new HashMap<>();
        form.put("email", username + "@example.com");
        form.put("username", username);
        form.put("password", "secret-" + username);
        return TestHost.server().signUp(form);
    }
}
