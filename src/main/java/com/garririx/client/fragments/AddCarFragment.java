/*
 * Lets the user add or edit a car, built around five photo slots (quarter, front, rear, wheel,
 * optional) that show the inherited car's photos. Tapping an empty slot opens the camera; tapping
 * a filled one opens a retake/caption/delete menu. Each result comes back through
 * onActivityResult: it is stamped with its slot's orientation and merged into car, the thumbnails
 * are redrawn, and the next missing fixed angle is opened. After each change the host Listener is
 * told whether the car is ready. addCar and updateCar upload a copy of car behind a progress
 * dialog whose state survives view recreation. onAttach must run before onCreateView because
 * onCreateView calls the listener.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.LoadImage;
import com.garririx.client.R;
import com.garririx.client.activities.AddCarActivity;
import com.garririx.client.activities.AddMoreInformationActivity;
import com.garririx.client.activities.CameraActivity;
import com.garririx.client.activities.FanPhotoActivity;
import com.garririx.client.activities.PhotoConfirmActivity;
import com.garririx.client.data.CarData;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.views.Grid43ImageView;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCarFragment extends CarEditorFragment implements Networking.NetworkListener {

    private static final String TAG = "AddCarFragment";

    /**
     * The five photo request codes are consecutive (768 to 772), so onActivityResult can tell any
     * photo result with one range check; keep new photo codes inside that range and other codes
     * outside it.
     */
    private static final int REQUEST_OPTIONAL_IMAGE = 768;
    private static final int REQUEST_QUARTER_IMAGE = 769;
    private static final int REQUEST_FRONT_IMAGE = 770;
    private static final int REQUEST_REAR_IMAGE = 771;
    private static final int REQUEST_WHEEL_IMAGE = 772;
    private static final int REQUEST_MORE_INFORMATION = 773;
    private static final int REQUEST_CAPTION = 774;
    private static final int REQUEST_FAN_PHOTO = 775;

    private Grid43ImageView quarter;
    private Grid43ImageView front;
    private Grid43ImageView rear;
    private Grid43ImageView wheel;
    private Grid43ImageView optional;

    /**
     * Reported to Networking through isStillListening; it is false between onDestroyView and the
     * next onCreateView.
     */
    private boolean stillListening = true;
    private RelativeLayout fanPhoto, share;

    private Listener listener;
    private WeakReference<Activity> mActivity;

    /**
     * Keyed by a message string resource id; true means that dialog was dismissed by onDestroyView
     * before its work finished and should be shown again when the view is rebuilt.
     */
    private HashMap<Integer, Boolean> showingProgressDialog = new HashMap<>();
    private ProgressDialog progressDialog;
    /**
     * The last dialog's arguments, kept so the dialog can be rebuilt; -1 means no dialog has been
     * shown yet.
     */
    private int messageId = -1;
    private int titleId = -1;
    private boolean cancelable = true;

    // class used in activity must implement these callbacks
    public interface Listener {
        public void carIsNotReady();
        public void carIsReady();
        public void showCarIsNotReadyDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set back to true because onDestroyView cleared it, so a rebuilt view accepts network
        // results again.
        stillListening = true;

        // Shows again a dialog that was interrupted, but with the last remembered messageId,
        // titleId and cancelable, not with the map key.
        for (int message: showingProgressDialog.keySet()) {
            if (showingProgressDialog.get(message)) {
                showProgressDialog(messageId, titleId, cancelable);
            }
        }

        View v = inflater.inflate(R.layout.add_car, container, false);

        // Runs first so that car is set before the arguments, updatePhotos and the readiness check
        // below read it.
        initializeCar(savedInstanceState);
        initializeMakeModelYear(v);
        updateMakeModelYear(v);

        quarter = (Grid43ImageView)v.findViewById(R.id.addCar_quarter);
        front = (Grid43ImageView)v.findViewById(R.id.addCar_front);
        rear = (Grid43ImageView)v.findViewById(R.id.addCar_rear);
        wheel = (Grid43ImageView)v.findViewById(R.id.addCar_wheel);
        optional = (Grid43ImageView)v.findViewById(R.id.addCar_optional);

        quarter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onPhotoThumbnailClick(quarter, R.drawable.car_outline_quarter_big, REQUEST_QUARTER_IMAGE);
            }
        });

        front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onPhotoThumbnailClick(front, R.drawable.car_outline_front_big,
                        REQUEST_FRONT_IMAGE);
            }
        });

        rear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onPhotoThumbnailClick(rear, R.drawable.car_outline_rear_big,
                        REQUEST_REAR_IMAGE);
            }
        });

        wheel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onPhotoThumbnailClick(wheel, R.drawable.car_outline_wheel_big,
                        REQUEST_WHEEL_IMAGE);
            }
        });

        optional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Passing 0 as the outline means takePhoto adds no Overlay extra for the optional
                // slot.
                onPhotoThumbnailClick(optional, 0, REQUEST_OPTIONAL_IMAGE);
            }
        });

        Bundle arguments = getArguments();

        if (arguments != null) {

            // A missing Mode reads as 0; only MODE_EDIT marks the car active and relabels the
            // more-information button.
            int mode = arguments.getInt("Mode", 0);

            if (mode == AddCarActivity.MODE_EDIT) {
                if (car != null) {
                    car.active = true;
                }

                ((TextView) v.findViewById(R.id.addCar_addMoreInformation)).setText(R.string.edit_more_information_and_photos);
            }

            // An optional serialized CarPhotoData replaces any photo of the same orientation; if
            // parsing fails, the error is only logged and the photo is dropped.
            String carPhotoString = arguments.getString("Photo");
            if (carPhotoString != null && !carPhotoString.isEmpty()) {
                try {
                    JSONObject carPhotoJSON = new JSONObject(carPhotoString);
                    CarPhotoData data = new CarPhotoData(carPhotoJSON);
                    insertOrReplace(data);
                } catch (JSONException e) {
                    Log.e(TAG, "could not deserialize CarPhotoData", e);
                }
            }

        }

        updatePhotos();

        // listener was set in onAttach; a car that is still null counts as not ready.
        if (car != null && car.hasRequiredData()) {
            listener.carIsReady();
        }
        else {
            listener.carIsNotReady();
        }

        fanPhoto = (RelativeLayout)v.findViewById(R.id.addCar_fanPhoto);
        fanPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Acts as a toggle: with a plate set, one tap clears it; with none,
                // FanPhotoActivity is opened and its result fills licensePlate in
                // onActivityResult.
                if (Utils.hasContent(car.licensePlate)) {
                    car.licensePlate = "";
                    updateFanPhoto();
                } else {
                    Intent i = new Intent(getActivity(), FanPhotoActivity.class);
                    startActivityForResult(i, REQUEST_FAN_PHOTO);
                }
            }
        });

        share = (RelativeLayout)v.findViewById(R.id.addCar_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The activated state is the only share flag; addCar, updateCar and
                // addMoreInformation copy it into car.share.
                final boolean shareNow = !share.isActivated();
                share.setActivated(shareNow);
            }
        });

        updateFanPhoto();

        return v;
    }

    private void updateFanPhoto() {
        // The button is activated exactly when licensePlate has content.
        final boolean licensePlateExists = Utils.hasContent(car.licensePlate);
        fanPhoto.setActivated(licensePlateExists);
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = new WeakReference<Activity>(activity);

        // The cast throws ClassCastException if the host activity does not implement Listener.
        listener = (Listener) activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismisses any open dialog with progressCompleted false, so it is recorded as unfinished
        // and shown again by the next onCreateView.
        stillListening = false;
        stopShowingProgressDialog(false);
    }

    private void updatePhotos() {

        // Every slot is reset to its outline first, so a photo that is gone from car does not stay
        // on screen; the quarter slot uses the big outline.
        front.setImageResource(R.drawable.car_outline_front_small);
        rear.setImageResource(R.drawable.car_outline_rear_small);
        quarter.setImageResource(R.drawable.car_outline_quarter_big);
        wheel.setImageResource(R.drawable.car_outline_wheel_small);
        optional.setImageResource(R.drawable.car_outline_optional);

        boolean updatedFront = false;
        boolean updatedRear = false;
        boolean updatedWheel = false;
        boolean updatedQuarter = false;
        boolean updatedOptional = false;

        // The first photo of each orientation wins, and side photos or photos with no orientation
        // are skipped. Any other oriented photo goes to the optional slot if that slot is still
        // free. For example, with [front A, front B, optional C], A fills front, B fails the
        // front, rear, wheel and quarter tests and lands in optional, and C is ignored.
        for (CarPhotoData photo: car.getPhotoList()) {
            if (photo.hasOrientation() && !photo.isOrientationSide()) {

                if (!updatedFront && photo.isOrientationFront()) {
                    updatedFront = true;
                    front.setTag(photo);
                    LoadImage.run(getActivity(), front, photo);
                } else if (!updatedRear && photo.isOrientationRear()) {
                    updatedRear = true;
                    rear.setTag(photo);
                    LoadImage.run(getActivity(), rear, photo);
                } else if (!updatedWheel && photo.isOrientationWheel()) {
                    updatedWheel = true;
                    wheel.setTag(photo);
                    LoadImage.run(getActivity(), wheel, photo);
                } else if (!updatedQuarter && photo.isOrientationQuarter()) {
                    updatedQuarter = true;
                    quarter.setTag(photo);
                    // Without a large version the photo itself is loaded with the extra flag set;
                    // otherwise the large version's URL is loaded directly.
                    if (photo.large == null) {
                        LoadImage.run(getActivity(), quarter, photo, true);
                    } else {
                        Uri uri = Uri.parse(photo.large.url);
                        LoadImage.run(getActivity(), quarter, uri);
                    }
                } else if (!updatedOptional) {
                    updatedOptional = true;
                    optional.setTag(photo);
                    LoadImage.run(getActivity(), optional, photo);
                }

            }
        }

        // Paging starts only when the car reports media but holds no photos locally.
        // fetchingPhotos stops a second fetch from starting while one is running.
        if (car.getMediaCount() > 0 &&
                car.getPhotoList().size() == 0 &&
                !fetchingPhotos) {
            fetchingPhotos = true;

            showProgressDialog(R.string.loading_your_car_please_wait, R.string.loading_car, true);
            getAllPhotos(1, new ArrayList<CarPhotoData>());
        }
    }

    private boolean fetchingPhotos;

    /**
     * Saves its arguments so onCreateView can show the dialog again. If the user cancels a
     * cancelable dialog, it is marked finished and the host activity closes. getActivity() must be
     * non-null here.
     */
    public void showProgressDialog(int messageId, int titleId, boolean cancelable) {

        this.messageId = messageId;
        this.titleId = titleId;
        this.cancelable = cancelable;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(cancelable);
        progressDialog.setMessage(getString(messageId));
        progressDialog.setTitle(titleId);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                stopShowingProgressDialog(AddCarFragment.this.messageId, AddCarFragment.this.titleId, true);

                getActivity().finish();
            }
        });
        progressDialog.show();
    }

    /**
     * Only progressCompleted false with a dialog on screen marks the message for showing again;
     * every other case records it as false.
     */
    private void stopShowingProgressDialog(int messageId, int titleId, boolean progressCompleted) {

        if (progressDialog != null) {

            progressDialog.dismiss();
            progressDialog = null;

            if (progressCompleted) {
                showingProgressDialog.put(messageId, false);
            } else {
                showingProgressDialog.put(messageId, true);
            }

        } else {
            showingProgressDialog.put(messageId, false);
        }

    }

    /**
     * Uses the last dialog's ids and does nothing if no dialog has been shown yet.
     */
    private void stopShowingProgressDialog(boolean progressCompleted) {

        if (messageId != -1) {
            stopShowingProgressDialog(messageId, titleId, progressCompleted);
        }
    }

    /**
     * Fetches page after page, 24 photos per page, starting at 1, and collects the results into
     * photos until a page comes back empty or null. For example, 50 photos take four requests: 24,
     * 24, 2, then an empty page.
     */
    private void getAllPhotos(final int photosPage, final ArrayList<CarPhotoData> photos) {

        String url = Networking.URL_CAR_PHOTOS;
        // Fills the car id and page number into the URL template's placeholders.
        url = url.replace("##CARID##", String.valueOf(car.getId()));
        url = url.replace("##PAGENUMBER##", String.valueOf(photosPage));

        Networking.doGet(url, new WeakReference<Activity>(getActivity()), new Networking.JSONCallback(this) {
            @Override
            public void handleJSONArray(JSONArray jar) {
                // A null or empty page ends the paging. The collected photos then replace car's
                // photo list in one step.
                if (jar == null || jar.length() == 0) {
                    car.clearPhotoListAndStartFromArray(photos);

                    updatePhotos();
                    stopShowingProgressDialog(R.string.loading_your_car_please_wait, R.string.loading_car, true);
                    // Cleared only after updatePhotos has run, so that call cannot start another
                    // fetch when the server returned no photos while the media count is above
                    // zero.
                    fetchingPhotos = false;

                    if (car.hasRequiredData()) {
                        listener.carIsReady();
                    }
                    else {
                        listener.carIsNotReady();
                    }

                } else {
                    // A non-empty page is appended to the shared list, and the next page is
                    // requested.
                    ArrayList<CarPhotoData> newPhotos = (ArrayList<CarPhotoData>) CarPhotoData.getCarPhotoDataArray(jar);

                    photos.addAll(newPhotos);

                    getAllPhotos(photosPage + 1, photos);
                }
            }
        });
    }

    /**
     * Removes at most one existing photo whose orientation equals the new one, then appends the
     * new photo. The break ends the loop right after the deletion, so the loop never continues
     * over a list it has just changed.
     */
    private void insertOrReplace(CarPhotoData photo) {

        for (CarPhotoData currentPhoto: car.getPhotoList()) {
            if (currentPhoto.getOrientation().equals(photo.getOrientation())) {
                car.deletePhoto(currentPhoto);
                break;
            }
        }

        car.addPhoto(photo);
    }

    /**
     * The cases fall through on purpose to guide the user through quarter, front, wheel and then
     * rear. After one slot's result, the first later slot that has no photo is opened. For
     * example, after a quarter photo with a front photo already present, the wheel camera opens.
     * Rear, optional and other request codes end the chain.
     */
    private void takeNextPhoto(final int requestCode) {

        switch (requestCode) {

            case REQUEST_QUARTER_IMAGE: {

                if (!car.hasPhotoWithOrientation("front")) {
                    callOnClick(front);
                    return;
                }
            }

            case REQUEST_FRONT_IMAGE: {

                if (!car.hasPhotoWithOrientation("wheel")) {
                    callOnClick(wheel);
                    return;
                }
            }

            case REQUEST_WHEEL_IMAGE: {

                if (!car.hasPhotoWithOrientation("rear")) {
                    callOnClick(rear);
                    return;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            // Runs for every OK result; the switch ignores codes other than quarter, front and
            // wheel, and it only checks orientations later in the chain.
            takeNextPhoto(requestCode);

            if (requestCode == REQUEST_MORE_INFORMATION) {

                try {
                    // Replaces car with the whole object rebuilt from the JSON in the result's
                    // data Uri; if parsing fails, the old car stays.
                    car = new CarData(new JSONObject(data.getData().toString()));
                } catch (JSONException e) {
                    Log.e(TAG, "Could not parse updated car info from More Information", e);
                }
            }
            else if (requestCode == REQUEST_CAPTION) {
                // Only the caption is taken from the result; it is copied onto the object saved in
                // writeCaption, which is then listed as changed.
                CarPhotoData photo = CarPhotoData.fromIntent(data);
                pendingCaptionPhoto.caption = photo.caption;

                car.getChangedCaptionPhotos().add(pendingCaptionPhoto);
            }
            else if (requestCode == REQUEST_FAN_PHOTO) {
                car.licensePlate = data.getDataString();
                updateFanPhoto();
            }

            // The range covers exactly the five photo request codes (768 to 772).
            if (requestCode >= REQUEST_OPTIONAL_IMAGE && requestCode <= REQUEST_WHEEL_IMAGE) {

                CarPhotoData carPhoto = CarPhotoData.fromIntent(data);

                // A null result skips the insert, but the slots are still redrawn.
                if (carPhoto != null) {

                    if (requestCode == REQUEST_QUARTER_IMAGE) {
                        carPhoto.setOrientationQuarter();

                    } else if (requestCode == REQUEST_FRONT_IMAGE) {
                        carPhoto.setOrientationFront();

                    } else if (requestCode == REQUEST_REAR_IMAGE) {
                        carPhoto.setOrientationRear();

                    } else if (requestCode == REQUEST_OPTIONAL_IMAGE) {
                        carPhoto.setOrientationOptional();

                    } else if (requestCode == REQUEST_WHEEL_IMAGE) {
                        carPhoto.setOrientationWheel();
                    }

                    insertOrReplace(carPhoto);
                }

                updatePhotos();
            }
        }

        // Result code 2 from the more-information screen is passed on and this screen closes.
        // addCar and updateCar use the same code on success.
        if (resultCode == 2 && requestCode == REQUEST_MORE_INFORMATION) {
            getActivity().setResult(2);
            getActivity().finish();
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Readiness is checked again after every result, whatever the request or result code.
        if (car != null && car.hasRequiredData()) {
            listener.carIsReady();
        }
        else {
            listener.carIsNotReady();
        }
    }

    // Networking.NetworkListener
    @Override
    public boolean isStillListening() {
        return stillListening;
    }

    public void addCar() {

        if (!car.hasRequiredData()) {
            listener.showCarIsNotReadyDialog();
        }
        else {
            final Activity activity = getActivity();

            // The share toggle is copied into the car before it is serialized for upload.
            car.share = share.isActivated();

            try {

                // The upload object is a separate instance rebuilt from the serialized car, so the
                // callbacks work on a different object from the one being edited.
                CarData carUpload = new CarData(new JSONObject(car.toJSON()));
                Context context = activity.getApplicationContext();
                // On success, the cached user data is invalidated, the dialog is closed, result 2
                // is set and the activity finishes. On failure, the activity finishes without
                // setting a result.
                Networking.addCar(carUpload, mActivity, context, new Networking.JSONCallback(this) {
                    @Override
                    public void handleJSONObject(JSONObject job) {

                        UserData.invalidateMyUserData();
                        stopShowingProgressDialog(R.string.adding_your_car_please_wait, R.string.add_car, true);
                        activity.setResult(2);
                        activity.finish();
                    }

                    @Override
                    public void handleMajorFail() {
                        stopShowingProgressDialog(R.string.adding_your_car_please_wait, R.string.add_car, true);
                        activity.finish();
                    }
                });

                // Shown right after the request is started and not cancelable, so the user cannot
                // leave during the upload.
                showProgressDialog(R.string.adding_your_car_please_wait, R.string.add_car, false);

            } catch (JSONException e) {
                Log.e(TAG, "Could not turn CarData JSON back into CarData JSON");
                e.printStackTrace();
            }
        }
    }

    public void updateCar() {

        if (!car.hasRequiredData()) {
            listener.showCarIsNotReadyDialog();
        }
        else {
            final Activity activity = getActivity();

            car.share = share.isActivated();

            try {

                CarData carUpload = new CarData(new JSONObject(car.toJSON()));
                Context context = activity.getApplicationContext();
                Networking.editCar(carUpload, mActivity, context, new Networking.JSONCallback(this) {
                    @Override
                    public void handleJSONObject(JSONObject job) {

                        // The Handler posts to the looper of the thread running this callback.
                        // Caches are cleared and the activity finishes only after a 2000 ms delay.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                UserData.invalidateMyUserData();
                                CarPhotoData.clearCache();

                                stopShowingProgressDialog(R.string.updating_your_car_please_wait, R.string.update_car, true);
                                activity.setResult(2);
                                activity.finish();
                            }
                        }, 2000);
                    }

                    @Override
                    public void handleMajorFail() {
                        stopShowingProgressDialog(R.string.updating_your_car_please_wait, R.string.update_car, true);
                        activity.finish();
                    }
                });

                showProgressDialog(R.string.updating_your_car_please_wait, R.string.update_car, false);

            } catch (JSONException e) {
                Log.e(TAG, "Could not turn CarData JSON back into CarData JSON");
                e.printStackTrace();
            }
        }
    }

    public void addMoreInformation() {
        // The share toggle is saved into car first, so the JSON sent to the more-information
        // screen carries it.
        car.share = share.isActivated();

        int mode = 0;
        Bundle arguments = getArguments();

        // Without arguments the mode stays 0; the chosen mode is passed on so the next screen can
        // tell adding from editing.
        if (arguments != null && !arguments.isEmpty()) {
            mode = arguments.getInt("Mode", 0);
        }

        Intent intent = new Intent(getActivity(), AddMoreInformationActivity.class)
                .putExtra("Car", car.toJSON())
                .putExtra("Mode", mode);
        startActivityForResult(intent, REQUEST_MORE_INFORMATION);
    }

    /**
     * Holds the photo being captioned until the REQUEST_CAPTION result arrives, because the result
     * provides only the new caption.
     */
    private CarPhotoData pendingCaptionPhoto;
    private void writeCaption(CarPhotoData image) {

        Intent i = new Intent(getActivity(), PhotoConfirmActivity.class)
                .putExtra("ShowCaption", true)
                .putExtra("showFiltersImmediately", true)
                .putExtra("ShowBlur", false)
                .putExtra("ShowFilters", false)
                .putExtra("PhotoURI", image.toJSON());

        pendingCaptionPhoto = image;
        startActivityForResult(i, REQUEST_CAPTION);
    }

    private void onPhotoThumbnailClick(Grid43ImageView view, final int carOutlineResource,
                                       final int requestCode) {
        // updatePhotos sets the tag to the slot's photo, and a delete clears it; no tag means an
        // empty slot, so the camera opens directly.
        Object tag = view.getTag();

        if (tag == null) {
            takePhoto(carOutlineResource, requestCode);
        } else {
            showPhotoContextMenu(view, carOutlineResource, requestCode);
        }
    }

    private void takePhoto(int carOutlineResource, int requestCode) {
        Intent intent = new Intent(getActivity(), CameraActivity.class).putExtra("Share", false);

        // Video sharing is turned off for the four fixed angles but stays allowed for the optional
        // slot.
        if(requestCode == REQUEST_QUARTER_IMAGE || requestCode == REQUEST_FRONT_IMAGE
                || requestCode == REQUEST_REAR_IMAGE || requestCode == REQUEST_WHEEL_IMAGE) {
            intent.putExtra("DISABLE_VIDEO_SHARE", true);
        }

        if (carOutlineResource > 0) {
            intent.putExtra("Overlay", carOutlineResource);
        }

        startActivityForResult(intent, requestCode);

    }

    private void showPhotoContextMenu(
            final Grid43ImageView view, final int carOutlineResource, final int requestCode) {
        final CarPhotoData photo = (CarPhotoData) view.getTag();

        String[] items;

        // Only the optional slot's menu offers delete; the indices 0, 1 and 2 handled below must
        // match the order of the string array items.
        if (view == optional) {
            items = getResources().getStringArray(R.array.add_more_photos_context_menu_with_delete);
        }
        else {
            items = getResources().getStringArray(R.array.add_more_photos_context_menu_without_delete);
        }

        new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        switch (which) {
                            case 0:
                                takePhoto(carOutlineResource, requestCode);
                                break;
                            case 1:
                                writeCaption(photo);
                                break;
                            case 2:
                                // The optional image is reset by hand because updatePhotos is not
                                // called after a delete.
                                view.setTag(null);
                                car.deletePhoto(photo);
                                optional.setImageResource(R.drawable.car_outline_optional);
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_caps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void callOnClick(View view) {
        // View.callOnClick exists only from API 15; older releases use performClick. Either way
        // the slot's click listener runs as if tapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            view.callOnClick();
        } else {
            view.performClick();
        }
    }
}
