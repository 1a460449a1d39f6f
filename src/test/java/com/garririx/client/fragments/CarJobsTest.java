/*
 * Drives the car profile screen under Robolectric against a running server, seeding users, cars,
 * photos, comments and follows through HTTP calls before a different user signs in to view them.
 * Each test reaches the screen through open, which returns only once the info adapter has laid out
 * rows. It then clicks tabs, buttons, menus and long-presses, and checks both the texts on screen
 * (gathered by texts or found by withText) and the server's own records read back through api as
 * the owner. Seeding always happens as the owner before signIn, so the profile is seen as someone
 * else's. The share test first registers a receiving activity in the shadow package manager,
 * because the share submenu lists only apps that accept the send.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.CarActivity;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.adapters.CarProfileCommentAdapter;
import com.garririx.client.adapters.CarProfileImagesAdapter;
import com.garririx.client.adapters.CarProfileInfoAdapter;
import com.garririx.client.data.CarData;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.CommentData;
import com.garririx.client.data.UserData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.garririx.client.TestHost.api;
import static com.garririx.client.TestHost.photo;
import static com.garririx.client.TestHost.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-15: car profile, garage, car comments, share. Data is made through the server's HTTP API as users make it. */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {

    @Test
    public void carProfileShowsInfoPhotosAndCommentsFromTheServer() throws Exception {
        // user returns the name it was given, so owner serves both as the username and as the
        // credential key later passed to api.
        String owner = user("car12owner");
        // car returns the server's id for the new car; the profile shows year and make
        // upper-cased, e.g. 2010 and Porsche as "2010 PORSCHE".
        long carId = car(owner, "Porsche", "911", 2010);
        // Only this photo has the "3/4" orientation, and its id is kept so the browser's starting
        // photo can be checked against it.
        long main = photo(owner, "car_id", carId, "orientation", "3/4");
        // These 24 photos have an empty orientation, so none of them competes with main as the
        // starting photo.
        for (int i = 0; i < 24; i++) photo(owner, "car_id", carId, "orientation", "");
        // The comment is posted by the owner before the viewer signs in, so it reaches the
        // viewer's screen only through the server.
        api(owner, "POST", "/comments/cars/" + carId, "{\"comment\":{\"comment\":\"Fresh wax today\"}}");
        signIn("car12viewer");

        // The car id travels in the path of a view URI with a trailing 0 segment; the other tests
        // pass it as a "cid" string extra, so both ways in are exercised.
        CarActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("cf://car/info/" + carId + "/0")));
        ListView list = activity.findViewById(R.id.list_view);
        // containsAll ignores order and any extra texts, so the info row may show more than these
        // three values.
        assertTrue(texts(list).containsAll(List.of("2010 PORSCHE", "911", "car12owner")));

        // all 25 photos came, over two pages of 24; the browser opens at the main (3/4) one
        activity.findViewById(R.id.image_big_picture).performClick();
        // getNextStartedActivity consumes the recorded intent, so a second call would only see
        // later starts.
        Intent browse = shadowOf(activity).getNextStartedActivity();
        List<Integer> ids = browse.getIntegerArrayListExtra(CarPhotoActivity.KEY_CAR_PHOTO_IDS);
        assertEquals(25, ids.size());
        // The extra is an index into ids, not a photo id; the -1 default makes a missing extra
        // fail with an index error instead of passing by chance.
        assertEquals(main, (long) ids.get(browse.getIntExtra(CarPhotoActivity.KEY_CAR_PHOTO_STARTING_POSITION, -1)));

        // The tabs swap the adapter of the same ListView, which is why list stays valid after each
        // tab click.
        activity.findViewById(R.id.tab_center).performClick();
        assertTrue(list.getAdapter() instanceof CarProfileImagesAdapter);
        activity.findViewById(R.id.tab_right).performClick();
        assertTrue(list.getAdapter() instanceof CarProfileCommentAdapter);
        // The comment rows may arrive after the adapter switch, so this check polls rather than
        // asserting once.
        TestHost.waitFor("comment", () -> texts(list).contains("Fresh wax today"));
    }

    @Test
    public void garageAddFromTheProfileButtonAndRemoveFromThePhotoBrowserMenu() throws Exception {
        String owner = user("car13owner");
        long carId = car(owner, "Mazda", "MX-5", 2012);
        photo(owner, "car_id", carId, "orientation", "3/4");
        signIn("car13viewer");
        // The viewer's id is read after signIn because the server's garage lists are keyed by user
        // id.
        long me = UserData.getMe().getId();

        // The id is handed over as a string extra, not a long.
        CarActivity activity = open(new Intent().putExtra("cid", String.valueOf(carId)));
        Button garage = activity.findViewById(R.id.btn_garage);
        // Before any click the button is in the not-garaged state, and its label is compared
        // exactly as shown, in upper case.
        assertEquals("ADD TO GARAGE", garage.getText().toString());
        garage.performClick();
        // The label only changes once the server has answered, so the test waits on the text
        // instead of asserting straight away.
        TestHost.waitFor("in my garage", () -> garage.getText().toString().equals("IN MY GARAGE"));
        // The count beside the garage icon covers the single viewer who has garaged this car.
        assertEquals("(1)", ((TextView) activity.findViewById(R.id.frag_information_icon_garage_text)).getText().toString());
        // Read back with the owner's credentials, which proves the add reached the server and not
        // only the screen.
        assertEquals(me, api(owner, "GET", "/cars/" + carId + "/garaged_by", null).getJSONArray("list").getJSONObject(0).getLong("id"));
        // From the viewer's side the car is entry 0 of a list that holds nothing else, since the
        // viewer owns no cars.
        assertEquals(carId, api(owner, "GET", "/users/" + me + "/cars/owned_and_garaged", null).getJSONArray("list").getJSONObject(0).getLong("id"));

        activity.findViewById(R.id.image_big_picture).performClick();
        // Robolectric only records the started intent, so the test builds the photo browser from
        // it by hand.
        CarPhotoActivity browser = Robolectric.buildActivity(CarPhotoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The remove item may not be visible until the browser knows the car is garaged, so its
        // visibility is polled.
        TestHost.waitFor("garage menu", () -> menuItemVisible(browser, R.id.menu_remove_from_garage));
        shadowOf(browser).clickMenuItem(R.id.menu_remove_from_garage);
        // The toast is the only on-screen sign that the removal finished.
        TestHost.waitFor("removed", () -> "Car removed from your garage.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, api(owner, "GET", "/cars/" + carId + "/garaged_by", null).getJSONArray("list").length());
        // No extra wait here: the menu must already show the add item by the time the removal
        // toast has appeared.
        assertTrue(menuItemVisible(browser, R.id.menu_add_to_garage));
        // Clearing earlier toasts makes the count below cover only the add.
        ShadowToast.reset();
        shadowOf(browser).clickMenuItem(R.id.menu_add_to_garage);
        // A fixed idle gives any repeated toast time to appear, so a count of exactly one shows
        // the add fired once.
        TestHost.idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Car added to your garage.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentWithMentionOfAFollowedUserShowsAndMyCommentCanBeRemoved() throws Exception {
        String owner = user("car14owner");
        long carId = car(owner, "Honda", "Civic", 2009);
        photo(owner, "car_id", carId, "orientation", "3/4");
        // The pal is created with a raw sign-up body so its id comes back; it never signs in, so
        // its password need not follow the "secret-" pattern.
        long pal = api(null, "POST", "/users", "{\"user\":{\"email\":\"car14pal@example.com\",\"username\":\"car14pal\",\"password\":\"x\"}}").getLong("id");
        // The viewer account is created inline and follows the pal before signing in; this follow
        // is what feeds the mention suggestions.
        api(user("car14viewer"), "PUT", "/follows/" + pal, "{}");
        api(owner, "POST", "/comments/cars/" + carId, "{\"comment\":{\"comment\":\"Fresh wax\"}}");
        signIn("car14viewer");
        // The followed-user list loads after sign-in, and suggestions can only include the pal
        // once it is there.
        TestHost.waitFor("followed users", () -> UserData.getMe().getFollowedUsers().contains("car14pal"));

        CarActivity activity = open(new Intent().putExtra("cid", String.valueOf(carId)));
        activity.findViewById(R.id.tab_right).performClick();
        ListView list = activity.findViewById(R.id.list_view);
        // The comment box lives inside a row of the list, so it is searched within list and waited
        // for until the comments tab has rendered it.
        TestHost.waitFor("comment box", () -> list.findViewById(R.id.et_comment) != null);
        MultiAutoCompleteTextView box = list.findViewById(R.id.et_comment);
        // The first part of the text is set in one go, then the cursor is moved to the end so the
        // next typed character lands after "@car14".
        box.setText("Looks great @car14");
        box.setSelection(box.length());
        // Typing "p" as a separate change gives the completion filter a current token of "@car14p"
        // to match against.
        box.append("p");
        // the suggestions come from the followed users (the owner, also offered, does not match)
        TestHost.waitFor("completion", () -> box.getAdapter().getCount() == 1 && "@car14pal".equals(box.getAdapter().getItem(0)));
        // The name is finished by hand, without picking the suggestion, so the exact text sent is
        // "Looks great @car14pal".
        box.append("al");

        // The keyboard's send action posts the comment; no button is pressed.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestHost.waitFor("posted comment", () -> texts(list).contains("Looks great @car14pal"));
        // The server's list holds two comments here and the new one is at index 0, so the newest
        // comes first.
        assertEquals("Looks great @car14pal", api(owner, "GET", "/comments/cars/" + carId, null).getJSONArray("list").getJSONObject(0).getString("comment"));

        // findViewById returns the first tv_comment found depth-first, which with the newest
        // comment on top is the viewer's own.
        View cell = list.findViewById(R.id.tv_comment);
        while (!(cell.getTag(R.id.iv_thumbnail) instanceof CommentData)) cell = (View) cell.getParent();
        cell.performLongClick();
        // The Remove action is not part of the list, so the search starts from the window's decor
        // view.
        TestHost.waitFor("remove action", () -> withText(activity.getWindow().getDecorView(), "Remove") != null);
        withText(activity.getWindow().getDecorView(), "Remove").performClick();
        TestHost.waitFor("comment removed", () -> !texts(list).contains("Looks great @car14pal"));
        // The one comment left on the server is the owner's, so only the viewer's own comment was
        // removed.
        assertEquals(1, api(owner, "GET", "/comments/cars/" + carId, null).getJSONArray("list").length());
    }

    @Test
    public void shareMenusOfACarAndOfAPhotoHandOnTheServersTextAndTheImage() throws Exception {
        String owner = user("car15owner");
        long carId = car(owner, "Nissan", "GT-R", 2011);
        long photoId = photo(owner, "car_id", carId, "orientation", "3/4");
        signIn("car15viewer");
        // an app that takes shared images
        ActivityInfo compose = new ActivityInfo();
        compose.packageName = "org.example.mail";
        compose.name = "org.example.mail.Compose";
        // Exported so the app, from another package, may start it.
        compose.exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(compose);
        ComponentName mail = new ComponentName(compose.packageName, compose.name);
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter takes any image type, which covers the image/jpeg type that share checks on
        // the send intent.
        sends.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, sends);

        CarActivity activity = open(new Intent().putExtra("cid", String.valueOf(carId)));
        // The share item is polled for because the menu may only show it once the car has loaded.
        TestHost.waitFor("car share menu", () -> menuItemVisible(activity, R.id.car_fragment_menu_share));
        Intent send = share(activity, R.id.car_fragment_menu_share);
        // The text comes from the server, and its link is built on the test server's base URL, so
        // the expected string is assembled at run time.
        assertEquals("Check out the 2011 Nissan GT-R of @car15owner!\n\n" + TestHost.server().baseUrl() + "/share/car/" + carId,
                send.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.image_big_picture).performClick();
        CarPhotoActivity browser = Robolectric.buildActivity(CarPhotoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The photo browser builds its own menu, so its share item is waited for separately.
        TestHost.waitFor("photo share menu", () -> menuItemVisible(browser, R.id.menu_share));
        send = share(browser, R.id.menu_share);
        // The photo's text has the same shape as the car's, with the link path naming the photo id
        // instead.
        assertEquals("Check out a photo by @car15owner!\n\n" + TestHost.server().baseUrl() + "/share/photo/" + photoId,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void carsAndPhotosWhosePhotosAreStillProcessingAreListed() throws Exception {
        // A photo that is still processing has no photos object, so there are no sizes to read
        // yet.
        JSONObject processing = new JSONObject("{\"id\":7,\"processing\":true,\"photos\":null}");
        // Parsing must not throw on the null photos; the small size simply stays null.
        assertNull(CarPhotoData.getCarPhotoDataArray(new JSONArray().put(processing)).get(0).small);
        // The first car's main photo is still processing, and the second's has nothing but an id.
        List<CarData> cars = CarData.getCarDataArray(new JSONArray().put(new JSONObject().put("id", 1).put("main_photo", processing))
                .put(new JSONObject().put("id", 2).put("main_photo", new JSONObject().put("id", 8))));
        // Neither incomplete main photo may cause its car to be dropped from the list.
        assertEquals(2, cars.size());
        assertNull(cars.get(0).mainPhotoData.smallPhoto);
    }

    @Test
    public void profileOfACarWithNoPhotosOrOnlyAFrontPhotoOpens() throws Exception {
        String owner = user("car44owner");
        // This car has no photos at all.
        long bare = car(owner, "Ford", "Mustang", 2008);
        long front = car(owner, "BMW", "M3", 2009);
        // This car's only photo is a front view, with no "3/4" photo among its photos.
        photo(owner, "car_id", front, "orientation", "front");
        signIn("car44viewer");

        // open returns only after info rows are laid out, so reaching the assertion already shows
        // the profile opened; the text proves it is the right car.
        assertTrue(texts(activityList(open(new Intent().putExtra("cid", String.valueOf(bare))))).contains("2008 FORD"));
        assertTrue(texts(activityList(open(new Intent().putExtra("cid", String.valueOf(front))))).contains("2009 BMW"));
    }

    static ListView activityList(Activity activity) {
        return activity.findViewById(R.id.list_view);
    }

    @Test
    public void infoRowShownBeforeTheOwnersDetailsArrive() throws Exception {
        String owner = user("car6owner");
        long carId = car(owner, "Fiat", "500", 2015);
        photo(owner, "car_id", carId, "orientation", "3/4");
        signIn("car6viewer");

        CarActivity activity = open(new Intent().putExtra("cid", String.valueOf(carId)));
        // the owner's details come in a request of their own, which may answer after the row is shown
        ((CarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getCarData().owner = null;
        ListView list = activity.findViewById(R.id.list_view);
        // A null convertView forces a freshly built row rather than reuse of one already on
        // screen.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2015 FIAT", ((TextView) row.findViewById(R.id.tv_year_make)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the share item's list of apps, picks the one app there and returns what it was handed. */
    static Intent share(Activity activity, int id) {
        // The options menu the shadow recorded for the activity; the share item's app list hangs
        // off it as a submenu.
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(id, 0);
        SubMenu apps = menu.findItem(id).getSubMenu();
        // Item 0 is taken as the app to send to; in these tests only the registered mail activity
        // accepts image sends.
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
        // The send is read from the application's shadow, not the activity's, and is consumed by
        // the read.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("org.example.mail", send.getComponent().getPackageName());
        assertEquals("image/jpeg", send.getType());
        // The stream extra is a file Uri, and the file must exist with some content, which proves
        // the image was written before the send.
        java.io.File image = new java.io.File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.length() > 0);
        return send;
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals the given string
     * exactly, or null if none matches; contentEquals compares against the CharSequence, so styled
     * text still matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static boolean menuItemVisible(Activity activity, int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu is null until the activity has created it, and the item may be absent or
        // hidden, so all three are checked before reporting true.
        return menu != null && menu.findItem(id) != null && menu.findItem(id).isVisible();
    }

    static CarActivity open(Intent intent) {
        // setup drives the activity through create, start, resume and becoming visible.
        CarActivity activity = Robolectric.buildActivity(CarActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // Only rows from the info adapter count; waiting for at least one laid-out child means the
        // car data has arrived and been drawn.
        TestHost.waitFor("car profile", () -> list.getAdapter() instanceof CarProfileInfoAdapter && list.getChildCount() > 0);
        return activity;
    }

    /** Every text shown in the view's laid-out children. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is invisible or gone contributes nothing, and neither do its children, so
        // hidden rows never show up in the list.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** A user made through the server's sign-up call; returns the name. */
    static String user(String name) throws Exception {
        // Signs up with no credentials; the password always follows "secret-" plus the name, e.g.
        // "secret-car12owner".
        api(null, "POST", "/users", "{\"user\":{\"email\":\"" + name + "@example.com\",\"username\":\"" + name
                + "\",\"password\":\"secret-" + name + "\"}}");
        return name;
    }

    static long car(String owner, String make, String model, int year) throws Exception {
        // The car is created active, and only the id is taken from the server's answer.
        return api(owner, "POST", "/cars", "{\"car\":{\"make\":\"" + make + "\",\"model\":\"" + model + "\",\"year\":" + year
                + ",\"active\":true}}").getLong("id");
    }
}
