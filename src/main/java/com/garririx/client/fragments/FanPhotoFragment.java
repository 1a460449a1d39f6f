/*
 * Shows one plate field and opens the keyboard on it. When the user finishes a non-empty entry,
 * the host activity is finished with RESULT_OK and the plate as the result data. The fragment
 * itself returns nothing.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garririx.client.R;

/**
 * Asks for the licence plate of a car the user photographed as a fan. Done on the keyboard
 * returns the plate to the caller as the result intent's data string (read with getDataString).
 */
public class FanPhotoFragment extends Fragment {

    /**
     * Kept so the editor listener can read the current text.
     */
    private EditText licensePlate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fan_photo, container, false);

        licensePlate = (EditText) v.findViewById(R.id.fanPhoto_licensePlate);
        // The keyboard is forced open only if the field actually took focus.
        if (licensePlate.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // The same plate filter as the plate search: letters and digits only.
        licensePlate.setFilters(new InputFilter[] {new AlphaNumericFilter()});

        licensePlate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The keyboard's Done action, or Enter from a hardware keyboard.
                boolean done = actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
                // An empty field does nothing, and returning false leaves the action to the view's
                // default handling.
                if (done && licensePlate.getText().length() > 0) {
                    Intent intent = new Intent();
                    // The plate goes in as a Uri. Uri.parse keeps the given string, so
                    // getDataString reads back the same letters and digits.
                    intent.setData(Uri.parse(licensePlate.getText().toString()));
                    // The result belongs to the host activity, which closes at once.
                    Activity a = getActivity();
                    a.setResult(Activity.RESULT_OK, intent);
                    a.finish();
                    return true;
                }
                return false;
            }
        });

        return v;
    }
}
