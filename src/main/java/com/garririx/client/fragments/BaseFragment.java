package com.garririx.client.fragments;

import android.support.v4.app.Fragment;

/**
 * A fragment that names itself for logging.
 */
public abstract class BaseFragment extends Fragment {

    /** The tag this fragment logs under. */
    public abstract String getMyTag();
}
