/*
 * Shows the welcome screen and decides where the user goes next. On every resume it asks UserData
 * to resolve the current user. When a user is found, it starts either the home screen or the share
 * screen and finishes. The share screen is chosen when the launching intent carried a valid shared
 * text URL. When no user is found, it reveals the login options, whose buttons open LoginActivity
 * for a result. The stillListening flag is cleared in onDestroy and reported through
 * isStillListening. Cached image files are deleted on a background thread at creation.
 */
package com.garririx.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garririx.client.R;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.fragments.LoginFragment;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SplashActivity extends ActionBarActivity implements UserData.FoundMe, Networking.NetworkListener {

    public static String TAG = "SplashActivity";

    WeakReference<Activity> mActivity;

    private LinearLayout loginOptions;
    private Button signUp;
    private Button login;
    private boolean stillListening = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_splash_welcome);
        mActivity = new WeakReference<Activity>(this);

        loginOptions = (LinearLayout) findViewById(R.id.ll_login_options);

        signUp = (Button) findViewById(R.id.button_sign_up);
        login = (Button) findViewById(R.id.button_login);

        // Runs on its own thread so the UI thread is not blocked. The thread is not joined, so the
        // cleanup may still be running after the next screen starts.
        new Thread() {
            @Override
            public void run() {
                Utils.deleteCacheImageFiles();
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so the lookup repeats when the user comes back from
        // LoginActivity. This activity implements UserData.FoundMe, whose notifyMeFound and
        // notifyMeNotFound drive the next step.
        UserData.setMe(this, mActivity, this);
    }

    /**
     * Returns a URL only for an ACTION_SEND intent with a text MIME type, and only when
     * Utils.extractUrl yields a string that URLUtil.isValidUrl accepts. Every other case returns
     * the empty string, which callers test with equals("").
     */
    protected String getSharedUrl() {
        String sharedUrl = "";
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (action != null && action.equals(Intent.ACTION_SEND) && type != null &&
                type.contains("text/")) {
            sharedUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
            sharedUrl = Utils.extractUrl(sharedUrl);
            if (sharedUrl != null && URLUtil.isValidUrl(sharedUrl)) {
                return sharedUrl;
            }
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one the login and sign-up buttons use. On success the splash
        // closes. On any other result it closes only when a shared URL is pending; otherwise it
        // stays so the user can choose again.
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case LoginFragment.RESULT_LOGIN_SUCCESS:
                        finish();
                        return;
                    default:
                        if (!getSharedUrl().equals("")) {
                            finish();
                            return;
                        }
                        return;
                }
        }
    }

    @Override
    public void notifyMeFound(JSONObject job) {
        Intent nextIntent;
        String url = getSharedUrl();
        // The job argument is not used. With no shared URL the user lands on the home tab. A
        // shared URL is forwarded as EXTRA_TEXT to ShareVideoUrlActivity. Finishing afterwards
        // keeps the splash out of the back stack.
        if (url.equals("")) {
            nextIntent = new Intent(this, HomeActivity.class).putExtra(HomeActivity.KEY_STARTING_TAB, HomeActivity.TAB_HOME);
        } else {
            nextIntent = new Intent(this, ShareVideoUrlActivity.class);
            nextIntent.putExtra(Intent.EXTRA_TEXT, url);
        }
        startActivity(nextIntent);
        finish();
    }

    @Override
    public void notifyMeNotFound(String message) {
        loginOptions.setVisibility(View.VISIBLE);
        // Listeners are attached only here, so the buttons do nothing until a lookup has failed.
        signUp.setOnClickListener(click);
        login.setOnClickListener(click);
    }

    private View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
            // Only the sign-up button sets a start mode; the login button leaves LoginActivity to
            // its default mode.
            if (v.getId() == R.id.button_sign_up) {
                intent.putExtra(LoginActivity.KEY_START_MODE, LoginActivity.MODE_SIGN_UP);
            }
            String sharedUrl = getSharedUrl();
            // Forwards the shared URL through login so it is not lost when the user has to sign in
            // first.
            if(!sharedUrl.equals("")) {
                intent.putExtra(Intent.EXTRA_TEXT, sharedUrl);
            }
            startActivityForResult(intent, 0);
        }
    };

    @Override
    public boolean isStillListening() {
        return stillListening;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destruction, isStillListening reports false to whatever checks the
        // NetworkListener.
        stillListening = false;
    }

    @Override
    protected boolean disableResetTimer() {
        return true;
    }

    @Override
    protected boolean hideActionBar() {
        return true;
    }
}
