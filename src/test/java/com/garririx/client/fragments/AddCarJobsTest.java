/*
 * Robolectric tests of adding and editing a car, adding a photo from a car's profile, the add
 * screen's checks, picker search, form recreation and unzipping of downloaded files. Most flows
 * drive one screen, build whatever it started for a result with `next`, finish that screen, and
 * return its result with `answer`. `answerCamera` stands in for the camera by answering the
 * pending request with a freshly written JPEG. Results are checked against the test server through
 * `TestHost.api`. The public static helpers are reused by other job tests, such as the select-car
 * tests.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.garririx.client.App;
import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.AddCarActivity;
import com.garririx.client.activities.AddMoreInformationActivity;
import com.garririx.client.activities.CameraActivity;
import com.garririx.client.activities.CarActivity;
import com.garririx.client.activities.FanPhotoActivity;
import com.garririx.client.activities.MakeActivity;
import com.garririx.client.data.CarData;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.ConfigFile;
import com.garririx.client.data.PhotoData;
import com.garririx.client.data.UserData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21-23: add a car, edit it, add a photo from its profile; with the add screen's checks. */
@RunWith(RobolectricTestRunner.class)
public class AddCarJobsTest {

    @Test
    public void addCarThroughThePickersPhotosPlateAndMoreInformation() throws Exception {
        TestHost.signIn("addcar21");
        waitForCarDatabase();
        AddCarActivity add = Robolectric.buildActivity(AddCarActivity.class, new Intent()).setup().get();

        // adding before the required data is given
        add.findViewById(R.id.add_car_ios_action_bar_button_add).performClick();
        // Until make, model and year are picked, tapping Add shows this message in a dialog
        // instead of saving.
        assertEquals(add.getString(R.string.necessary_car_info_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissing it keeps the dialog from covering the screen during the picks that follow.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        pickRow(add, R.id.sharePhoto_make, "Audi");
        pickRow(add, R.id.sharePhoto_model, "TT");
        pickRow(add, R.id.sharePhoto_year, "2010");
        pickRow(add, R.id.sharePhoto_color, "Black");

        // the quarter slot, then each next empty fixed slot the screen opens by itself
        add.findViewById(R.id.addCar_quarter).performClick();
        // Four camera answers: the quarter slot, then three fixed slots the screen opens on its
        // own; together they give the photo count of 4 checked below.
        for (int i = 0; i < 4; i++) answerCamera(add);

        add.findViewById(R.id.addCar_fanPhoto).performClick();
        FanPhotoActivity fan = next(add, FanPhotoActivity.class);
        EditText plate = fan.findViewById(R.id.fanPhoto_licensePlate);
        // The plate is stored as "AB123", as the final assertion shows: the hyphen and the space
        // are removed and all the characters are kept.
        plate.setText("AB-12 3");
        plate.onEditorAction(EditorInfo.IME_ACTION_DONE);
        answer(add, fan);

        add.findViewById(R.id.addCar_addMoreInformation).performClick();
        AddMoreInformationActivity more = next(add, AddMoreInformationActivity.class);
        ((EditText) more.findViewById(R.id.addMoreInformation_name)).setText("Red Baron");
        // The back button finishes the more-information screen with the name in its result, which
        // `answer` then returns.
        more.findViewById(R.id.add_car_ios_action_bar_button_back).performClick();
        answer(add, more);

        add.findViewById(R.id.add_car_ios_action_bar_button_add).performClick();
        TestHost.waitFor("car added", add::isFinishing);
        assertEquals(2, shadowOf(add).getResultCode());

        JSONObject car = myGarage().getJSONObject(0);
        // The fields are joined into one string so that a single mismatch shows the whole car in
        // the failure message.
        assertEquals("Audi TT 2010 Black Red Baron AB123 4", car.getString("make") + " " + car.getString("model") + " "
                + car.getInt("year") + " " + car.getString("color") + " " + car.getString("name") + " "
                + car.getString("license_plate") + " " + car.getInt("photo_count"));
        assertTrue(car.getBoolean("active"));
    }

    @Test
    public void aYearOutOfRangeIsRefused() {
        TestHost.signIn("addcar21year");
        waitForCarDatabase();
        AddCarActivity add = Robolectric.buildActivity(AddCarActivity.class, new Intent()).setup().get();
        pickRow(add, R.id.sharePhoto_make, "Audi");

        add.findViewById(R.id.sharePhoto_year).performClick();
        // The picker's concrete class does not matter here, so it is built as a plain `Activity`.
        Activity years = next(add, Activity.class);
        EditText typed = years.findViewById(R.id.selections_edit);
        typed.setText("1850");
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        answer(add, years);

        // An 1850 year is refused with a toast, and the year row keeps its placeholder label.
        assertEquals(add.getString(R.string.invalid_year), ShadowToast.getTextOfLatestToast());
        assertEquals(add.getString(R.string.year), ((TextView) add.findViewById(R.id.sharePhoto_year_text)).getText().toString());
    }

    @Test
    public void pickerSearchReplacedByAnotherListsItsOwnMatches() {
        // The options menu is created by hand on a `RoboMenu` to reach the search view in its
        // action.
        MakeActivity makes = Robolectric.buildActivity(MakeActivity.class, new Intent()).setup().get();
        RoboMenu menu = new RoboMenu(makes);
        makes.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        ListAdapter list = ((ListView) makes.findViewById(R.id.selections_list)).getAdapter();

        search.setQuery("au", false);
        // Filtering is asynchronous, so the test polls until the adapter holds just the one match.
        TestHost.waitFor("Audi alone", () -> list.getCount() == 1 && "Audi".equals(list.getItem(0)));
        // a query of the same length that does not extend the last one
        search.setQuery("bm", false);
        TestHost.waitFor("BMW alone", () -> list.getCount() == 1 && "BMW".equals(list.getItem(0)));
    }

    @Test
    public void moreInformationKeepsOneFormOnItsTabWhenRecreated() throws Exception {
        Intent intent = new Intent(App.getAppContext(), AddMoreInformationActivity.class)
                .putExtra("Car", new JSONObject().put("make", "Audi").put("model", "TT").put("year", 2010).toString());
        ActivityController<AddMoreInformationActivity> controller = Robolectric.buildActivity(AddMoreInformationActivity.class, intent).setup();
        controller.recreate();
        // Idling lets the fragment transactions restored by the recreation complete before the
        // fragments are counted.
        shadowOf(Looper.getMainLooper()).idle();

        List<android.support.v4.app.Fragment> forms = new ArrayList<>(), photos = new ArrayList<>();
        for (android.support.v4.app.Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof AddMoreInformationFragment) forms.add(f);
            if (f instanceof AddMorePhotosFragment) photos.add(f);
        }
        // Exactly one of each fragment is expected: the recreation must reuse the restored
        // fragments rather than add new ones beside them.
        assertEquals(1, forms.size());
        assertEquals(1, photos.size());
        // the information tab it was on
        assertTrue(forms.get(0).isVisible() && photos.get(0).isHidden());
    }

    @Test
    public void editCarUpdatesTheServersCar() throws Exception {
        TestHost.signIn("addcar22");
        long carId = myCarWithFourPhotos("addcar22");
        waitForCarDatabase();
        // Edit mode is chosen by the "Mode" extra and fed the server's car as `CarData` JSON.
        Intent edit = new Intent(App.getAppContext(), AddCarActivity.class).putExtra("Mode", 1)
                .putExtra("Car", new CarData(TestHost.api("addcar22", "GET", "/cars/" + carId, null)).toJSON());
        AddCarActivity add = Robolectric.buildActivity(AddCarActivity.class, edit).setup().get();
        // the edit bar set up in onCreate is still shown once resumed
        assertEquals(View.VISIBLE, add.findViewById(R.id.add_car_ios_action_bar_button_cancel).getVisibility());
        // The rear slot gets a tag once the car's existing photos are loaded into the slots.
        TestHost.waitFor("the car's photos", () -> add.findViewById(R.id.addCar_rear).getTag() != null);
        // a photo put in the optional slot and deleted again before saving is not uploaded
        add.findViewById(R.id.addCar_optional).performClick();
        answerCamera(add);
        add.findViewById(R.id.addCar_optional).performClick();
        // The third item of the slot's dialog removes the photo that was just added.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        pickRow(add, R.id.sharePhoto_color, "Blue");
        add.findViewById(R.id.add_car_ios_action_bar_button_add).performClick();
        // The update goes out through delayed posts, so the clock has to move while the test
        // waits.
        waitWithClock("car updated", add::isFinishing);

        assertEquals(2, shadowOf(add).getResultCode());
        assertEquals("Blue", TestHost.api("addcar22", "GET", "/cars/" + carId, null).getString("color"));
        // The count stays at 4, showing that the added-then-removed photo was never uploaded.
        assertEquals(4, photoCount(carId));
    }

    @Test
    public void addAPhotoFromTheCarsProfile() throws Exception {
        TestHost.signIn("addcar23");
        long carId = myCarWithFourPhotos("addcar23");
        // The deep link opens the car's profile on its photos; the center tab then shows the photo
        // list, whose first thumbnail starts the camera.
        CarActivity profile = CarJobsTest.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cf://car/photos/" + carId + "/0")));
        profile.findViewById(R.id.tab_center).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View plus = profile.findViewById(R.id.list_view).findViewById(R.id.iv_thumbnail);
        plus.performClick();
        answerCamera(profile);

        // The new photo is posted after a delay, so the test polls the server count with the clock
        // moving until it reaches 5.
        waitWithClock("photo posted", () -> photoCount(carId) == 5);
    }

    @Test
    public void aDownloadedZipWithAFolderIsUnzippedInFull() throws Exception {
        File zip = new File(App.getAppContext().getCacheDir(), "nested.zip");
        // The directory entry comes first, so unzipping must create the folder and still write the
        // file inside it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("db/"));
            out.putNextEntry(new ZipEntry("db/cars.sqlite3"));
            out.write(new byte[]{1, 2, 3});
        }
        // The file is unzipped into a folder named after the archive without ".zip", so the test
        // checks the 3-byte file under "nested/db/".
        new ConfigFile("nested.zip", new JSONObject().put("md5", "x").put("transport", "any").put("url", zip.toURI().toString()))
                .download(true);
        File unzipped = new File(App.getFilesDirectory(), "nested/db/cars.sqlite3");
        TestHost.waitFor("unzipped file", () -> unzipped.length() == 3);
    }

    // ---------------------------------------------------------------- helpers

    /** An active car with its 3/4 photo (lists drop cars without a main photo). */
    public static long carWithPhoto(String owner, String make, String model, int year) throws Exception {
        // The car is created by `CarJobsTest.car`, and the added 3/4 photo gives it the main photo
        // that lists need to show it.
        long carId = CarJobsTest.car(owner, make, model, year);
        TestHost.photo(owner, "car_id", carId, "orientation", "3/4");
        return carId;
    }

    static long myCarWithFourPhotos(String me) throws Exception {
        long carId = CarJobsTest.car(me, "BMW", "M3", 2012);
        // One photo for each orientation the add screen has a fixed slot for, giving the car a
        // photo count of 4.
        for (String orientation : new String[]{"3/4", "front", "rear", "wheel"}) TestHost.photo(me, "car_id", carId, "orientation", orientation);
        return carId;
    }

    static int photoCount(long carId) {
        try {
            // The count is read as the current user; checked exceptions become `AssertionError` so
            // this can be called inside the `BooleanSupplier` lambdas of the wait helpers.
            return TestHost.api(UserData.getMe().username, "GET", "/cars/" + carId, null).getInt("photo_count");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits while the scheduler clock moves on, for the app's delayed posts. */
    static void waitWithClock(String what, java.util.function.BooleanSupplier condition) {
        TestHost.waitFor(what, () -> {
            // Each poll advances the main looper's clock by 250 ms before the condition is checked
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /** The car database the server's files descriptor names, downloaded and unzipped in full. */
    static void waitForCarDatabase() {
        SharedPreferences prefs = App.getAppContext().getSharedPreferences("ConfigFile_SharedPreferences", 0);
        File db = new File(App.getFilesDirectory(), "carsdb/makes_models_years.sqlite3");
        TestHost.waitFor("car database", () -> {
            String info = prefs.getString("carsdb.zip", null);
            try {
                // The download is done once the preferences hold the archive's descriptor and the
                // database file has the descriptor's "unzippedsize"; a missing entry just means
                // not yet.
                return info != null && db.length() == new JSONObject(info).getLong("unzippedsize");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Taps the row of the add screen, then the picker's row with that text. */
    static void pickRow(Activity add, int row, String text) {
        add.findViewById(row).performClick();
        Activity picker = next(add, Activity.class);
        // Idling lets the picker fill its list before the row is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        View item = find(picker.getWindow().getDecorView(), text);
        assertNotNull(text + " in the picker", item);
        item.performClick();
        answer(add, picker);
    }

    /** The camera screen's answer as its callers read it: the photo's CarPhotoData JSON as the data string. */
    static void answerCamera(Activity caller) throws Exception {
        Intent camera = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // `System.nanoTime()` gives each answer its own file name, so repeated camera answers in
        // one test do not overwrite each other.
        File file = new File(caller.getCacheDir(), "photo-" + System.nanoTime() + ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        CarPhotoData photo = new CarPhotoData();
        photo.original = new PhotoData();
        photo.original.setURL(Uri.fromFile(file).toString());
        // The photo's JSON is passed as the result's data URI, which is where callers read it
        // from.
        shadowOf(caller).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.parse(photo.toJSON())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen the caller started for a result. */
    public static <T extends Activity> T next(Activity caller, Class<T> type) {
        // Peeking leaves the request pending, so the matching `answer` call can take it; skipping
        // `answer` would leave this request in front of any later one.
        Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return type.cast(Robolectric.buildActivity(screen, intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the finished screen's result back to the caller. */
    public static void answer(Activity caller, Activity finished) {
        // The finished screen must already be finishing; otherwise its result code and intent are
        // not final.
        assertTrue(finished.isFinishing());
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Idling runs any work that the caller's result handling posts before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first in child order and returns the first `TextView` whose text exactly
     * equals the given text, or null if none matches.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The cars of my garage as the server lists them, newest first. */
    static JSONArray myGarage() throws Exception {
        UserData me = UserData.getMe();
        // Only the first page, of 24, of owned and garaged cars is read.
        return TestHost.api(me.username, "GET", "/users/" + me.getId() + "/cars/owned_and_garaged?page=1&per_page=24", null)
                .getJSONArray("list");
    }
}
