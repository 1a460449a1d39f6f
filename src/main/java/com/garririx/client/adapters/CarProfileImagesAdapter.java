/*
 * Shows a car's photos as a grid of thumbnails. When the viewer owns the car, the first cell is an
 * add-photo button that opens the camera. A tap on any other thumbnail opens the full photo viewer
 * at that thumbnail's page. A photo whose small image locator is still missing shows a refresh
 * icon and is fetched again on a timer until it arrives or ten attempts have been made.
 */
package com.garririx.client.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.garririx.client.R;
import com.garririx.client.activities.CameraActivity;
import com.garririx.client.activities.CarActivity;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.Networking;
import com.garririx.client.data.SimpleInteger;
import com.garririx.client.views.GridImageView;

import java.util.ArrayList;

public class CarProfileImagesAdapter extends CarProfileAdapter {

    private static final String tag = CarProfileImagesAdapter.class.getSimpleName();

    /**
     * A string resource id used only as the View tag key under which each thumbnail stores its
     * photo page number; setTag(int, Object) needs an app resource id as its key.
     */
    public static final int PAGE = R.string.camera;

    /**
     * Created on first use by getRefreshHandler, which is called from bindView, so retries are
     * posted back to that thread's looper.
     */
    private Handler refreshHandler;

    /**
     * Handed whole to CarPhotoActivity so the viewer can page through every photo, not only the
     * one tapped.
     */
    private ArrayList<Integer> carPhotoIds;
    /**
     * When true, position 0 is the add-photo button rather than a photo.
     */
    private boolean isMine;
    private Networking.NetworkListener networkListener;

    public CarProfileImagesAdapter(CarProfileAdapter.DataHolder dataHolder, LayoutInflater inflater, int rowLayoutID,
                                   int headerID, int itemHolderID, ArrayList<Integer> carPhotoIds, boolean isMine, Networking.NetworkListener networkListener) {
        super(dataHolder, inflater, rowLayoutID, headerID, itemHolderID);

        this.carPhotoIds = carPhotoIds;
        this.isMine = isMine;
        this.networkListener = networkListener;
    }

    @Override
    protected void bindView(View cell, final int position) {
        final GridImageView car = (GridImageView) cell.findViewById(R.id.iv_thumbnail);

        // handle the first item as a special case when it is the add button
        if (isMine && position == 0) {
            car.setImageResource(R.drawable.icon_plus_white_with_background);
            car.setOnClickListener(addCarPhoto);
        } else {

            final CarPhotoData cpd = (CarPhotoData) list.get(position);
            // Clears any image left from the photo this recycled cell showed before.
            car.clearImage();

            // if the photo locator doesn't exist, show a refresh icon & retry loading
            if (cpd.small == null) {
                car.setImageResource(R.drawable.icon_refresh);
                car.setScaleType(ImageView.ScaleType.CENTER_CROP);
                car.setOnClickListener(null);

                // One counter shared by the runnable and every callback of this cell's retry
                // chain. Setting it to 10 anywhere ends the chain, because refreshAgain only
                // reposts while it is below 10.
                final SimpleInteger refreshCount = new SimpleInteger(0);

                final Runnable refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Keeps a reference to this runnable so refreshAgain can post the same
                        // runnable again from inside the anonymous callback.
                        final Runnable retryRunnable = this;
                        CarPhotoData.getCarPhotoData(cpd.getId(), mActivity, networkListener, new CarPhotoData.CarPhotoHandler() {
                            @Override
                            public void handleCarPhotoData(CarPhotoData cpd) {
                                // Continues only while the cell still shows the refresh icon. Once
                                // the cell has been rebound to something else, the counter is set
                                // to 10 and the chain stops.
                                if (car.getImageResource() == R.drawable.icon_refresh) {
                                    if (cpd.small == null) {
                                        // retry if we got a response but the small locator is null
                                        refreshAgain();
                                    } else {
                                        ((java.util.List<Object>) list).set(position, cpd);
                                        car.clearImage();
                                        car.syncWith(cpd.small, mActivity);
                                        car.setOnClickListener(openCarPhoto);
                                        car.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        refreshCount.setInteger(10);
                                    }
                                } else {
                                    refreshCount.setInteger(10);
                                }
                            }

                            @Override
                            public void handleMajorFail() {
                                if (car.getImageResource() == R.drawable.icon_refresh) {
                                    refreshAgain();
                                } else {
                                    refreshCount.setInteger(10);
                                }
                            }

                            private void refreshAgain() {
                                refreshCount.increment(); // increase the number of times we asked our server
                                // Trace: the first fetch runs 3 s after binding, and each failure
                                // raises the count. After the ninth failure the count is 9, so a
                                // tenth fetch is posted. If that one fails too, the count reaches
                                // 10 and nothing more is posted, giving at most ten fetches.
                                if (refreshCount.getInteger() < 10) {
                                    getRefreshHandler().postDelayed(retryRunnable, 3000L); // get the image again shortly
                                }
                            }
                        });
                    }
                };

                getRefreshHandler().postDelayed(refreshRunnable, 3000L); // get the image again shortly
            } else {
                car.syncWith(cpd.small, mActivity);
                car.setOnClickListener(openCarPhoto);
                car.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // The owner's grid tags the raw position, the other grid tags position + 1. For
            // example, the cell at position 2 is tagged 2 for the owner and 3 for anyone else;
            // openCarPhoto passes this tag on as the starting page.
            if (isMine) {
                car.setTag(PAGE, position);
            } else {
                car.setTag(PAGE, position + 1);
            }
        }
    }

    @Override
    protected void setActiveTab() {
        tabCenter.setBackgroundResource(R.drawable.tab_center_active);
        tabLeft.setOnClickListener(mCarFragment.getLeftOnClickListener());
        tabRight.setOnClickListener(mCarFragment.getRightOnClickListener());
        notifyDataSetChanged();
    }

    // **** add car photo & open car photo listeners ****

    private final View.OnClickListener addCarPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = mActivity.get();
            Intent camera = new Intent(activity, CameraActivity.class).putExtra("Share", false);
            // The result comes back to the hosting activity's onActivityResult under request code
            // 1025.
            activity.startActivityForResult(camera, 1025);
        }
    };

    private final View.OnClickListener openCarPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity a = mActivity.get();
            // Reads the page number that bindView stored under PAGE on the tapped thumbnail.
            Intent photo = new Intent(a, CarPhotoActivity.class)
                    .putIntegerArrayListExtra("com.garririx.client.activities.cpi", carPhotoIds)
                    .putExtra("com.garririx.client.activities.cpsp", (Integer) v.getTag(PAGE));
            // Uses CarActivity.REMAIN_ON_PHOTOS_TAB as the request code, so the result can be told
            // apart from other requests.
            a.startActivityForResult(photo, CarActivity.REMAIN_ON_PHOTOS_TAB);
        }
    };

    private Handler getRefreshHandler() {
        if (refreshHandler == null) {
            refreshHandler = new Handler();
        }
        return refreshHandler;
    }

}
