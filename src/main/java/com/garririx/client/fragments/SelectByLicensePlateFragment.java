/*
 * Takes a license plate entry of at most four characters, passed through AlphaNumericFilter. On
 * Enter it returns the entry to the calling activity as the LicensePlate extra with RESULT_OK,
 * then closes that activity.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.garririx.client.R;

public class SelectByLicensePlateFragment extends Fragment {

    private EditText license;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View  v = inflater.inflate(R.layout.select_by_plate, container, false);

        license = (EditText) v.findViewById(R.id.selectByPlate_license);
        // The soft keyboard is forced visible only when the field actually takes focus.
        if (license.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Filters run in order: AlphaNumericFilter first, then the length limit of 4.
        license.setFilters(new InputFilter[] {new AlphaNumericFilter(), new InputFilter.LengthFilter(4)});

        license.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // An empty field is ignored, so Enter only finishes once at least one
                        // character has been entered.
                        if (license.getText().length() > 0 && license.getText().length() <= 4) {
                            Intent intent = new Intent();
                            intent.putExtra("LicensePlate", license.getText().toString());
                            Activity a = getActivity();
                            a.setResult(Activity.RESULT_OK, intent);
                            a.finish();
                        }
                    }

                }
                // Always false, so the key event still reaches the field's default handling.
                return false;
            }
        });

        return v;
    }

}
