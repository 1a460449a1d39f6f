/*
 * Drives the real profile screens under Robolectric against the server that TestHost provides, and
 * checks what a signed-in user sees on their own profile, on other users' and events' profiles,
 * and on the followers and following lists. Each test first sets up server state as other users
 * through account, api and photo. It then calls launch, so the splash screen signs in from the
 * saved login with no cached user data, and only after that builds the screen under test. Profiles
 * load in the background, so checks on loaded content go through loaded or TestHost.waitFor.
 * Header checks read adapter row 0, and after a tab click they ask for it again to rebind it.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.CarActivity;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.activities.FollowersAndFollowingActivity;
import com.garririx.client.activities.HomeActivity;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.activities.SplashActivity;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.CommentData;
import com.garririx.client.data.UserData;
import com.garririx.client.views.Grid43ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.garririx.client.TestHost.api;
import static com.garririx.client.TestHost.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-11: own profile, another user's (and an event's) profile, follow, followers and following. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Test
    public void job8_profileTabShowsMyHeaderGaragePhotosAndVideos() throws Exception {
        TestHost.signedInUser("prof8_me");
        account("prof8_fan");
        api("prof8_me", "POST", "/me/update", "{\"bio\":\"Track days and coffee\"}");
        // The fan follows me, which makes my follower count 1 and my following count 0, as
        // asserted below.
        api("prof8_fan", "PUT", "/follows/" + id("prof8_me"), "{}");
        // The id in the server's reply is the car id, which the garage cell later passes as the
        // string extra cid.
        long car = api("prof8_me", "POST", "/cars", "{\"car\":{\"make\":\"Audi\",\"model\":\"TT\",\"year\":2010,\"active\":true}}").getLong("id");
        // The photo is attached to the car, so it is the only id expected in the photo screen's
        // list.
        long photo = photo("prof8_me", "car_id", car);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch()).setup().get();
        // Navigation item 3 is the profile tab in HomeActivity's action bar.
        home.getActionBar().setSelectedNavigationItem(3);
        ProfileFragment profile = fragment(home.getSupportFragmentManager().getFragments(), ProfileFragment.class);
        ListView list = loaded(profile);
        // Passing null as the convert view makes the adapter inflate and bind a fresh header row.
        View top = list.getAdapter().getView(0, null, list);

        assertEquals("prof8_me", text(top, R.id.tv_username));
        // On my own profile the follow button carries the edit cars and photos label instead.
        assertEquals(home.getString(R.string.edit_cars_and_photos_caps), text(top, R.id.btn_follow));
        assertEquals("Track days and coffee", text(top, R.id.tv_bio));
        assertEquals("1", text(top, R.id.tv_followers_digit));
        assertEquals("0", text(top, R.id.tv_following_digit));
        // Tab counts are garage 1 car, photos 1, videos 0.
        assertEquals("(1)", text(top, R.id.tab_left_number));
        assertEquals("(1)", text(top, R.id.tab_center_number));
        assertEquals("(0)", text(top, R.id.tab_right_number));

        // Garage: the add cell, then my car.
        cell(top, 1).performClick();
        // getNextStartedActivity consumes the intent, so the call further down sees only the photo
        // screen's intent.
        Intent carIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(CarActivity.class.getName(), carIntent.getComponent().getClassName());
        assertEquals(String.valueOf(car), carIntent.getStringExtra("cid"));

        top.findViewById(R.id.tab_center).performClick();
        // Passing the old header as the convert view rebinds it for the newly selected tab. top is
        // reassigned because getView may return a different view.
        top = list.getAdapter().getView(0, top, list);
        cell(top, 1).performClick();
        Intent photoIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(CarPhotoActivity.class.getName(), photoIntent.getComponent().getClassName());
        // The extra is an Integer list, so the long id is cast to int; a Long would never equal
        // it.
        assertEquals(List.of((int) photo), photoIntent.getIntegerArrayListExtra("com.garririx.client.activities.cpi"));

        top.findViewById(R.id.tab_right).performClick();
        top = list.getAdapter().getView(0, top, list);
        // With no videos, the cell after the add cell stays in the row but is INVISIBLE.
        assertEquals(View.INVISIBLE, cell(top, 1).getVisibility());
    }

    @Test
    public void job9_eventProfileShowsInfoPhotosAndComments() throws Exception {
        TestHost.signedInUser("prof9_me");
        account("prof9_show");
        api("prof9_show", "POST", "/me/update", "{\"bio\":\"Cars and coffee every Sunday\"}");
        // makeEvent turns the account into an event, which switches its profile to the event
        // layout.
        TestHost.server().makeEvent("prof9_show", "2024-06-02 09:00:00");
        // The photo is posted to the event account itself, not to a car.
        photo("prof9_me", "account_id", id("prof9_show"));
        api("prof9_me", "POST", "/comments/accounts/" + id("prof9_show"), "{\"comment\":{\"comment\":\"See you there\"}}");
        // The server's info_url is read here so the WebView's loaded URL can be compared with it.
        String infoUrl = api("prof9_me", "GET", "/users/@prof9_show", null).getString("info_url");
        launch();

        ProfileActivity activity = profileOf("prof9_show");
        ListView list = loaded(profileFragment(activity));
        View top = list.getAdapter().getView(0, null, list);
        assertEquals("prof9_show", text(top, R.id.tv_username));
        // On an event the year and make field shows the username in upper case.
        assertEquals("PROF9_SHOW", text(top, R.id.tv_year_make));
        assertEquals(infoUrl, shadowOf((WebView) top.findViewById(R.id.webview)).getLastLoadedUrl());
        // A positive height shows the header picture was sized, not left at a wrap or zero value.
        assertTrue("header picture has its height", top.findViewById(R.id.image_big_picture).getLayoutParams().height > 0);

        // Photos: the add tile, then the photo posted to the event.
        top.findViewById(R.id.tab_center).performClick();
        top = list.getAdapter().getView(0, top, list);
        assertEquals(View.VISIBLE, cell(top, 1).getVisibility());
        // Leaving the info tab hides the info layout that holds the WebView.
        assertEquals(View.GONE, top.findViewById(R.id.layout_info).getVisibility());

        top.findViewById(R.id.tab_right).performClick();
        // A null convert view here inflates a new header, so views from the photos tab cannot leak
        // into the comments check.
        top = list.getAdapter().getView(0, null, list);
        assertEquals("comment box of an event without background", View.VISIBLE, top.findViewById(R.id.layout_new_comment).getVisibility());
        View comment = top.findViewById(R.id.sectionable_row);
        assertEquals("prof9_me", text(comment, R.id.tv_username));
        assertEquals("See you there", text(comment, R.id.tv_comment));
    }

    @Test
    public void job9_unknownUsersProfileShowsAnErrorAndItsDownloadEnds() {
        TestHost.signedInUser("prof9u_me");
        launch();
        // Snapshot of download threads before the profile opens, so only the one it starts is
        // waited on.
        Set<Thread> before = downloadThreads();

        ProfileActivity activity = profileOf("prof9u_nobody");
        View error = profileFragment(activity).getView().findViewById(R.id.screen_list_view_error_loading_profile);
        // The unknown username makes the lookup fail, which shows the error view instead of the
        // list.
        TestHost.waitFor("error shown", () -> error.getVisibility() == View.VISIBLE);
        // containsAll is true only once every download thread now alive already existed before,
        // meaning the new one has ended.
        TestHost.waitFor("download thread ended", () -> before.containsAll(downloadThreads()));
    }

    @Test
    public void job10_anotherUsersProfileShowsAgainAfterRotation() {
        TestHost.signedInUser("prof10r_me");
        account("prof10r_star");
        launch();

        // A controller is kept instead of just the activity, so recreate can be called on it.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(Intent.ACTION_VIEW).setClassName("com.garririx.client", ProfileActivity.class.getName())
                        .putExtra("u", "prof10r_star")).setup();
        loaded(profileFragment(controller.get()));
        // recreate destroys and rebuilds the activity as on rotation, so profileFragment must be
        // called again for the new fragment.
        controller.recreate();
        ListView list = loaded(profileFragment(controller.get()));
        assertEquals("prof10r_star", text(list.getAdapter().getView(0, null, list), R.id.tv_username));
    }

    @Test
    public void job10_followButtonFollowsAndUnfollowsOnTheServer() throws Exception {
        TestHost.signedInUser("prof10_me");
        account("prof10_star");
        launch();

        ProfileActivity activity = profileOf("prof10_star");
        ListView list = loaded(profileFragment(activity));
        View top = list.getAdapter().getView(0, null, list);
        TextView follow = top.findViewById(R.id.btn_follow);
        assertEquals(activity.getString(R.string.follow_caps), follow.getText().toString());

        // The wait checks both the server's follower count and the rebound button label, since the
        // request runs in the background.
        follow.performClick();
        TestHost.waitFor("followed", () -> followers("prof10_star") == 1
                && activity.getString(R.string.following_caps).equals(follow(list, top).getText().toString()));
        // The header's follower digit follows the change without the profile being reloaded.
        assertEquals("1", text(top, R.id.tv_followers_digit));

        follow.performClick();
        TestHost.waitFor("unfollowed", () -> followers("prof10_star") == 0
                && activity.getString(R.string.follow_caps).equals(follow(list, top).getText().toString()));
        assertEquals("0", text(top, R.id.tv_followers_digit));
    }

    @Test
    public void job11_followersAndFollowingPageAndOpenProfiles() throws Exception {
        TestHost.signedInUser("prof11_me");
        account("prof11_star");
        // Thirty fans are more than the first page of 24 rows, so the followers list must fetch a
        // second page.
        for (int i = 0; i < 30; i++) {
            account("prof11_fan" + i);
            api("prof11_fan" + i, "PUT", "/follows/" + id("prof11_star"), "{}");
        }
        // The star follows only fan7, so the following list holds exactly one row.
        api("prof11_star", "PUT", "/follows/" + id("prof11_fan7"), "{}");
        launch();

        ProfileActivity profile = profileOf("prof11_star");
        ListView profileList = loaded(profileFragment(profile));
        // The followers counter on the profile opens the lists screen; its intent is taken from
        // the profile's started activities.
        profileList.getAdapter().getView(0, null, profileList).findViewById(R.id.tv_followers_container).performClick();
        Intent listsIntent = shadowOf(profile).getNextStartedActivity();
        FollowersAndFollowingActivity lists = Robolectric.buildActivity(FollowersAndFollowingActivity.class, listsIntent).setup().get();
        // The followers tab shows the count formatted into the followers_x string, here 30.
        assertEquals(lists.getString(R.string.followers_x, 30), ((TextView) lists.findViewById(R.id.tab_left_number)).getText().toString());
        assertEquals("title set in onCreate stays after resume", "prof11_star", text(lists.getActionBar().getCustomView(), R.id.action_bar_title_text));

        FollowersFragment followers = fragment(lists.getSupportFragmentManager().getFragments(), FollowersFragment.class);
        ListView list = followers.getListView();
        TestHost.waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 24);
        // First visible 20 with 4 visible out of 24 total puts row 23, the last, on screen. The
        // idle scroll state that follows is what requests the next page.
        followers.onScroll(list, 20, 4, 24);
        followers.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestHost.waitFor("second page", () -> list.getAdapter().getCount() == 30);

        // Row 29 is the last fan to follow, showing the list keeps the order in which the fans
        // followed, and that a row click opens that user's profile.
        list.getAdapter().getView(29, null, list).performClick();
        Intent next = shadowOf(lists).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("prof11_fan29", next.getStringExtra("u"));

        // The right tab switches to the following list, which is only then found among the
        // fragments.
        lists.findViewById(R.id.tab_right).performClick();
        FollowingFragment following = fragment(lists.getSupportFragmentManager().getFragments(), FollowingFragment.class);
        ListView followingList = following.getListView();
        TestHost.waitFor("following", () -> followingList.getAdapter() != null && followingList.getAdapter().getCount() == 1);
        assertEquals("prof11_fan7", text(followingList.getAdapter().getView(0, null, followingList), R.id.tv_username));
    }

    @Test
    public void job9_profileOpensWhileTheSignedInUserIsNotLoaded() {
        TestHost.signedInUser("prof9m_me");
        account("prof9m_star");
        launch();
        // as when the app comes back on a profile screen after its process was ended
        UserData.removeMe();

        // The profile must still load the other user even with no signed-in user data in memory.
        ListView list = loaded(profileFragment(profileOf("prof9m_star")));
        assertEquals("prof9m_star", text(list.getAdapter().getView(0, null, list), R.id.tv_username));
    }

    @Test
    public void userLookupsEndQuietlyWhenTheirScreenIsCollected() throws Exception {
        TestHost.signedInUser("prof16_me");
        account("prof16_star");
        launch();
        // A bare Activity serves as the screen each lookup is tied to.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The handler does nothing; the test only watches the weak references.
        UserData.UserDataHandler handler = new UserData.UserDataHandler() {
            @Override
            public void handleUserData(UserData ud) {
            }

            @Override
            public void handleError() {
            }
        };

        // each screen reference is let go as its reply comes in
        WeakReference<Activity> byId = new WeakReference<>(screen), byName = new WeakReference<>(screen);
        // The third argument runs as each reply arrives, clears its reference and returns true.
        // This call looks the user up by numeric id and the next by username, covering both
        // overloads.
        UserData.getUserData((int) id("prof16_star"), byId, () -> { byId.clear(); return true; }, handler);
        UserData.getUserData("prof16_star", byName, () -> { byName.clear(); return true; }, handler);
        // Both references are cleared only after both lookups have replied and run their lambdas.
        TestHost.waitFor("replies", () -> byId.get() == null && byName.get() == null);
    }

    @Test
    public void job9_photoOpensTheEventsOwnPhotosAfterAnotherEventWasShown() throws Exception {
        TestHost.signedInUser("prof38_me");
        account("prof38_show");
        account("prof38_meet");
        TestHost.server().makeEvent("prof38_show", "2024-06-02 09:00:00");
        TestHost.server().makeEvent("prof38_meet", "2024-07-07 09:00:00");
        // Only the show's photo id is kept; the meet's photo is there to differ from it.
        long photo = photo("prof38_me", "account_id", id("prof38_show"));
        photo("prof38_me", "account_id", id("prof38_meet"));
        launch();

        ProfileActivity show = profileOf("prof38_show");
        ListView list = loaded(profileFragment(show));
        list.getAdapter().getView(0, null, list).findViewById(R.id.tab_center).performClick();
        // A second event's profile loads its own photos in between, yet a click on the first list
        // must still give only the show's photo.
        loaded(profileFragment(profileOf("prof38_meet")));

        cell(list.getAdapter().getView(0, null, list), 1).performClick();
        assertEquals(List.of((int) photo), shadowOf(show).getNextStartedActivity().getIntegerArrayListExtra("com.garririx.client.activities.cpi"));
    }

    @Test
    public void job9_removingMyEventCommentReloadsTheCommentsOnce() throws Exception {
        TestHost.signedInUser("prof7_me");
        account("prof7_show");
        TestHost.server().makeEvent("prof7_show", "2024-06-02 09:00:00");
        api("prof7_show", "POST", "/comments/accounts/" + id("prof7_show"), "{\"comment\":{\"comment\":\"Gates open at nine\"}}");
        // My comment is posted last and is expected as the first cell in the comments tab.
        api("prof7_me", "POST", "/comments/accounts/" + id("prof7_show"), "{\"comment\":{\"comment\":\"See you there\"}}");
        launch();

        ProfileActivity activity = profileOf("prof7_show");
        ListView list = loaded(profileFragment(activity));
        list.getAdapter().getView(0, null, list).findViewById(R.id.tab_right).performClick();
        View mine = cell(list.getAdapter().getView(0, null, list), 0);
        assertEquals("See you there", text(mine, R.id.tv_comment));
        // Clicking my own comment offers a Remove action, found in the window by its text.
        mine.performClick();
        View decor = activity.getWindow().getDecorView();
        TestHost.waitFor("remove action", () -> CarJobsTest.withText(decor, "Remove") != null);
        CarJobsTest.withText(decor, "Remove").performClick();
        // Once the removal is done the show's own comment becomes the first item.
        TestHost.waitFor("comment removed", () -> list.getAdapter().getItem(0) instanceof CommentData
                && "Gates open at nine".equals(((CommentData) list.getAdapter().getItem(0)).comment));

        // The first item is held by identity; if it is the same object after a second of idling,
        // the list was not filled again.
        Object shown = list.getAdapter().getItem(0);
        TestHost.idleFor(java.time.Duration.ofSeconds(1));
        assertTrue("no further reload", shown == list.getAdapter().getItem(0));
    }

    @Test
    public void job8_photoStillProcessingShowsTheRefreshIconOnMyProfile() throws Exception {
        TestHost.signedInUser("prof9p_me");
        launch();
        // With no username extra the profile activity opens the signed-in user's own profile.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ListView list = loaded(profileFragment(activity));
        list.getAdapter().getView(0, null, list).findViewById(R.id.tab_center).performClick();

        // a photo just posted, whose small picture the server has not made yet
        UserData[] me = new UserData[1];
        // me[0] is read right after this call, so the test needs the handler to run before
        // getUserData returns.
        UserData.getUserData("prof9p_me", new java.lang.ref.WeakReference<>(activity), () -> true, new UserData.UserDataHandler() {
            @Override
            public void handleUserData(UserData ud) {
                me[0] = ud;
            }

            @Override
            public void handleError() {
            }
        });
        // The processing photo is added to the same list the photos tab shows, and the adapter is
        // then told to rebind.
        me[0].getMyPhotos().add(new CarPhotoData(new JSONObject("{\"id\":1,\"processing\":true}")));
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        View cell = cell(list.getAdapter().getView(0, null, list), 1);
        // A photo still processing shows the refresh icon in place of a thumbnail.
        assertEquals(R.drawable.icon_refresh, ((Grid43ImageView) cell.findViewById(R.id.iv_thumbnail)).getImageResource());
    }

    // ---- the app's own ways in

    /** Launches the app with the saved login as a user does; returns the intent it opens the home screen with. */
    static Intent launch() {
        // Dropping the in-memory user and cache makes the splash screen sign in from the saved
        // login as a cold start does.
        UserData.removeMe();
        UserData.clearCache();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peek waits without consuming the intent, so the following line can still return it.
        TestHost.waitFor("home", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** A profile as feeds, comments and user lists open it. */
    private static ProfileActivity profileOf(String username) {
        // The username travels in the extra u, which ProfileActivity reads to choose whose profile
        // to load.
        return Robolectric.buildActivity(ProfileActivity.class,
                new Intent(Intent.ACTION_VIEW).setClassName("com.garririx.client", ProfileActivity.class.getName())
                        .putExtra("u", username)).setup().get();
    }

    private static ProfileFragment profileFragment(ProfileActivity activity) {
        // The profile fragment is the one placed in the activity's container.
        return (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static ListView loaded(ProfileFragment profile) {
        ListView list = profile.getView().findViewById(R.id.list_view);
        // The list counts as loaded once it has an adapter and is visible; until then it stays
        // hidden.
        TestHost.waitFor("profile", () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The profile download threads alive now. */
    private static Set<Thread> downloadThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Download threads are recognized by their class, not by name.
            if (thread instanceof ProfileFragment.DataDownloadManager && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * Returns the first fragment of the given type. If none is present it fails the test with the
     * type's name.
     */
    private static <T> T fragment(List<?> fragments, Class<T> type) {
        for (Object f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static TextView follow(ListView list, View top) {
        // Rebinds the header with its current view before reading the button, so the label
        // reflects the latest state.
        return list.getAdapter().getView(0, top, list).findViewById(R.id.btn_follow);
    }

    private static View cell(View row, int index) {
        // Cells of a grid or list section are the children of sectionable_row; index 0 is the
        // first cell, such as the add cell.
        return ((ViewGroup) row.findViewById(R.id.sectionable_row)).getChildAt(index);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // ---- the server, as other users or other apps see it

    static void account(String username) {
        // Signs the user up straight on the server with a username-based email and password,
        // bypassing the app.
        Map<String, Object> form = new HashMap<>();
        form.put("email", username + "@example.com");
        form.put("username", username);
        form.put("password", "secret-" + username);
        TestHost.server().signUp(form);
    }

    static long id(String username) throws Exception {
        // Ids come from the server's user lookup by @username, made as that same user.
        return api(username, "GET", "/users/@" + username, null).getLong("id");
    }

    private static int followers(String username) {
        try {
            // The checked exception is wrapped so this can be called inside waitFor lambdas.
            return api(username, "GET", "/users/@" + username, null).getInt("follower_count");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
