/*
 * Shows a car's info page: year, make and model, owner name and avatar, linkified description, and
 * a garage count. The main button either edits the car, when the viewer owns it, or adds or
 * removes the car from the viewer's garage. A garage change is sent to the server, and only when
 * the response arrives does the updateGaragedStates Runnable flip the local flag, adjust the count
 * and redraw the button. The button and count views are captured in customizeRow, so that method
 * must run before any redraw.
 */
package com.garririx.client.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.AddCarActivity;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.fragments.CarFragment;
import com.garririx.client.utils.TextLinker;
import com.garririx.client.views.GridImageView;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CarProfileInfoAdapter extends CarProfileAdapter {

    private static final String tag = CarProfileInfoAdapter.class.getSimpleName();

    /**
     * Held weakly so the adapter does not keep the fragment alive; every get() here assumes the
     * fragment still exists.
     */
    private WeakReference<CarFragment> carFragment;

    private final TextLinker textLinker;

    private TextView garageCount;
    private Button garageButton;
    /**
     * Fixed once in the constructor by comparing the car's owner id with the current user's id.
     */
    private boolean ownedByMe;

    /**
     * A field initializer, so it runs after the superclass constructor and can use the
     * mCarFragment that constructor has set. The server's reply is ignored; only the UI-thread
     * toggle runs.
     */
    private Networking.JSONCallback onGarageCallback = new Networking.JSONCallback((CarFragment) mCarFragment) {
        @Override
        public void handleJSONObject(JSONObject job) {
            mActivity.get().runOnUiThread(updateGaragedStates);
        }
    };

    public CarProfileInfoAdapter(CarProfileAdapter.DataHolder dataHolder, LayoutInflater inflater, int rowLayoutID,
                                 int headerID, int itemHolderID, CarFragment carFragment) {
        super(dataHolder, inflater, rowLayoutID, headerID, itemHolderID);

        this.carFragment = new WeakReference<>(carFragment);

        ownedByMe = mCarData.getOwnedById() == UserData.getMe().getId();

        textLinker = new TextLinker(dataHolder.mActivity);
    }

    @Override
    protected void customizeRow(final int row, View v) {
        super.customizeRow(row, v);

        // show the info & hide the sectionable row
        v.findViewById(R.id.layout_info).setVisibility(View.VISIBLE);
        v.findViewById(R.id.sectionable_row).setVisibility(View.GONE);

        ((TextView) v.findViewById(R.id.tv_year_make)).setText((mCarData.year + " " + mCarData.make).toUpperCase());
        ((TextView) v.findViewById(R.id.tv_model)).setText(mCarData.model);

        if (mCarData.owner != null && mCarData.owner.username != null) {
            ((TextView) v.findViewById(R.id.frag_information_user_name)).setText(mCarData.owner.username);
        } else {
            ((TextView) v.findViewById(R.id.frag_information_user_name)).setText("");
        }

        // Kept in a field because the updateGaragedStates method rewrites this text after every
        // garage change.
        garageCount = (TextView) v.findViewById(R.id.frag_information_icon_garage_text);
        View garageContainer = v.findViewById(R.id.frag_information_icon_garage_container);

        garageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carFragment.get().garageButtonClicked();
            }
        });

        TextView desc = (TextView) v.findViewById(R.id.tv_info_description);
        // A missing or empty description hides the view instead of showing a blank line.
        if (Utils.hasContent(mCarData.description)) {
            desc.setText(textLinker.linkifyText(mCarData.description, desc));
        } else {
            desc.setVisibility(View.GONE);
        }

        garageButton = (Button) v.findViewById(R.id.btn_garage);
        garageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner's button opens AddCarActivity in edit mode with the car's JSON and
                // request code 1. Anyone else toggles garage membership on the server.
                if (ownedByMe) {
                    // edit car
                    Activity activity = mActivity.get();
                    Intent intent = new Intent(activity, AddCarActivity.class)
                            .putExtra(AddCarActivity.EXTRA_MODE, AddCarActivity.MODE_EDIT)
                            .putExtra(AddCarActivity.EXTRA_CAR, mCarData.toJSON());
                    activity.startActivityForResult(intent, 1);
                } else {
                    // a garage button clicked, the car may or maynot be in our garage
                    if (mCarData.garagedByUser) {
                        // it is in our garage. Get it out.
                        String garageUrl = Networking.URL_GARAGE_REMOVE.replace("##CARID##", String.valueOf(mCarData.getId()));
                        Networking.doDelete(garageUrl, mActivity, false, onGarageCallback);
                    } else {
                        // it is not in our garage, put it in
                        String garageUrl = Networking.URL_GARAGE_ADD.replace("##CARID##", String.valueOf(mCarData.getId()));
                        Networking.doPut(new JSONObject(), garageUrl, mActivity, onGarageCallback);
                    }
                    // Runs right after the request is sent, without waiting for the response.
                    UserData.invalidateMyUserData();
                }
            }
        });

        // Sets the button and count from the current data each time the row is built.
        updateGaragedStates();

        GridImageView userImage = (GridImageView) v.findViewById(R.id.frag_information_user_image);
        // With no owner yet, a null locator is passed, so the default avatar drawable is used.
        userImage.syncWith(mCarData.owner != null ? mCarData.owner.avatar : null, mActivity, R.drawable.default_avatar, false);

        // The owner's details come in a request of their own and can arrive after the row is shown.
        if (mCarData.owner == null) {
            return;
        }

        RelativeLayout userLayout = (RelativeLayout) v.findViewById(R.id.frag_information_user);
        // The username travels as the view's tag and is read back in the click listener below.
        userLayout.setTag(mCarData.owner.username);
        carFragment.get().setCarOwner(mCarData.owner.username);

        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity.get(), ProfileActivity.class)
                        .putExtra("u", (String) v.getTag());
                mActivity.get().startActivity(intent);
            }
        });
    }

    /**
     * Redraws only and changes no data. The owner always sees "edit"; otherwise the garaged flag
     * chooses between the cyan "in my garage" style and the light "add to garage" style.
     * garageButton and garageCount must already be set by customizeRow.
     */
    private void updateGaragedStates() {
        if (ownedByMe) {
            garageButton.setText(R.string.edit_car_caps);
            garageButton.setBackgroundResource(R.drawable.btn_light);
        } else if (mCarData.garagedByUser) {
            // it is in our garage
            garageButton.setText(R.string.in_my_garage_caps);
            garageButton.setBackgroundResource(R.drawable.btn_cyan);
        } else {

            // it is not in our garage
            garageButton.setText(R.string.add_to_garage_caps);
            garageButton.setBackgroundResource(R.drawable.btn_light);
        }

        // The count is formatted by the utility and placed into the paren_x_paren string resource.
        String garagedCountString = Utils.makeSimplifiedNumberString(mActivity.get(), mCarData.garagedRecordsCount);
        garageCount.setText(mActivity.get().getString(R.string.paren_x_paren, garagedCountString));
    }

    @Override
    protected void bindView(View cell, int position) {

    }

    @Override
    protected void setActiveTab() {
        tabLeft.setBackgroundResource(R.drawable.tab_left_active);
        tabCenter.setOnClickListener(mCarFragment.getCenterOnClickListener());
        tabRight.setOnClickListener(mCarFragment.getRightOnClickListener());
        notifyDataSetChanged();
    }

    // **** execution objects ****

    private final Runnable updateGaragedStates = new Runnable() {
        @Override
        public void run() {
            // Flips rather than copying server state, so it assumes each response answers exactly
            // one toggle. A count of 4 becomes 5 after adding and 3 after removing.
            mCarData.garagedByUser = !mCarData.garagedByUser;
            if (mCarData.garagedByUser) {
                mCarData.garagedRecordsCount++;
            } else {
                mCarData.garagedRecordsCount--;
            }
            // Clears the fragment's garaged list after membership changes, and then the button is
            // redrawn.
            carFragment.get().clearGaragedList();

            updateGaragedStates();
        }
    };

}
