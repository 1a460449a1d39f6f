/*
 * Hosts one fragment at a time in R.id.container on top of ActionBarActivity. onCreate installs
 * the container layout, showFragment swaps fragments with an optional back-stack entry, and
 * grabFragment reads back the current one. The home button goes to goHome only when the logo
 * carries notification badges.
 */
package com.garririx.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.garririx.client.R;

/**
 * Base of the screens that show one fragment at a time in R.id.container. onCreate sets the
 * screen_fragment_container layout; subclasses with a layout of their own set it after calling
 * this onCreate.
 */
public class BaseFragActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base requests its window features first; they must come before any content.
        super.onCreate(savedInstanceState);

        // A subclass that calls setContentView after this replaces the layout, so its own layout
        // must also hold a view with id container for showFragment and grabFragment to work.
        setContentView(R.layout.screen_fragment_container);
    }

    /**
     * Replaces whatever R.id.container shows with the given fragment. With addToBackStack, Back
     * returns to the fragment shown before.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        if (addToBackStack) {
            // The entry has no name, so it can only be popped in order, never looked up by name.
            fragmentTransaction.addToBackStack(null);
        }
        // commit runs later on the main thread and throws IllegalStateException after
        // onSaveInstanceState. A grabFragment call straight after it still returns the old
        // fragment.
        fragmentTransaction.commit();
    }

    /**
     * The fragment in R.id.container, for example one restored after recreation; null if none.
     */
    protected Fragment grabFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With notification badges the home button is the logo icon, not a back arrow: it leads
        // to the home screen.
        if (item.getItemId() == android.R.id.home && showNotificationBadgesOnHomeLogoButton()) {
            goHome();
            return true;
        }
        // Every other item, and home without badges, gets ActionBarActivity's handling.
        return super.onOptionsItemSelected(item);
    }
}
