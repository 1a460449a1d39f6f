/*
 * Takes a video URL, either from the EXTRA_TEXT of a share intent or pasted from the clipboard,
 * and asks the server's video validator about it. setUrl encodes the URL into the validator query.
 * The JSON callback copies video_guid, image_url, title and message into fields and then calls
 * vvl, which fills a CarPhotoData and writes the URL back into the read-only text view.
 * setGUIState enables Next only while that view holds a valid URL. Next opens ShareMediaActivity
 * in video mode with the built data, and that activity's result is passed back as this activity's
 * result before it finishes.
 */
package com.garririx.client.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garririx.client.R;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.Networking;
import com.garririx.client.data.PhotoData;
import com.garririx.client.data.UserData;
import com.velosmobile.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareVideoUrlActivity extends Activity {
    /**
     * Request code for the ShareMediaActivity launch; onActivityResult does not check it.
     */
    public static final int REQUEST_EDIT_CAPTION_AND_INFO = 257;
    private static final String TAG = "ShareVideoUrlActivity";

    private ClipboardManager clipboard;

    private Button pasteButton;
    private Button nextButton;
    /**
     * The URL being validated; an empty string means none has been given yet.
     */
    private String rawUrl="";
    private boolean urlViaSharing=false;
    private boolean extraAutoShare=true;
    private TextView videoUrl;
    /**
     * These four fields are filled from the latest server reply by handleJSONObject and read by
     * vvl.complete. optString turns a missing key into "", so an empty value means the reply
     * lacked it.
     */
    private String video_guid="";
    private String image_url="";
    private String title="";
    private String server_message="";

    private Networking.VideoValidationListener vvl = null;
    private CarPhotoData mCarPhotoData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.paste_video_url );

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        pasteButton = (Button) findViewById( R.id.paste_button );
        nextButton = (Button) findViewById( R.id.next_button );
        videoUrl = (TextView) findViewById( R.id.tv_video_url );

        Intent intent = getIntent();
        rawUrl = intent.getStringExtra( Intent.EXTRA_TEXT );
        // With no shared text the paste path is used. With shared text the paste button is hidden,
        // and urlViaSharing keeps setGUIState from enabling paste.
        if( rawUrl==null ) {
            rawUrl = "";
            urlViaSharing = false;
        } else {
            pasteButton.setVisibility(View.GONE);
            urlViaSharing = true;
        }

        extraAutoShare = intent.getBooleanExtra( "Share", true );

        videoUrl.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setGUIState();
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {};
            @Override public void afterTextChanged(Editable s) {};
        } );
        // A null key listener stops typing into the field, so its text changes only from code, and
        // each change reruns setGUIState.
        videoUrl.setKeyListener( null );

        // the video validation listener runs when the GET from the server comes back.
        vvl = new Networking.VideoValidationListener() {
            @Override
            public void complete(CarPhotoData video) {
                // Cleared first, so Next stays off unless this reply passes the checks below.
                videoUrl.setText("");
                // The account id comes from the current user, not from the server reply.
                mCarPhotoData = video;
                mCarPhotoData.accountId = String.valueOf(UserData.getMe().getId());

                // The checks run in order: message, guid, image URL, title. The first empty value
                // logs and toasts a server failure and leaves the field empty, so Next stays off.
                // For example, a reply with guid and image_url but no title sets the original
                // photo but no caption. A non-empty message is only logged, with no toast.
                if( server_message.equals( "" ) ) {
                    if( video_guid.equals( "" ) ) {
                        Log.e( TAG, "server responded with JSON missing video_guid value" );
                        informUser( R.string.server_failure, rawUrl );
                    } else {
                        mCarPhotoData.key = video_guid;
                        if( image_url.equals( "" ) ) {
                            Log.e( TAG, "server responded with JSON missing image_url value" );
                            informUser( R.string.server_failure, rawUrl );
                        } else {
                            mCarPhotoData.original = new PhotoData();
                            mCarPhotoData.original.setURL(image_url);
                            // While the server still processes the video, the photo is told to
                            // wait on this item's id.
                            if( mCarPhotoData.processing ) {
                                mCarPhotoData.original.setWaitOnProcessDone( mCarPhotoData.getId() );
                            }
                            if( title.equals( "" ) ) {
                                Log.e( TAG, "server responded with JSON missing title value" );
                                informUser( R.string.server_failure, rawUrl );
                            } else {
                                mCarPhotoData.setCaption( title );
                                // Only a reply that passes every check writes the URL back and
                                // enables Next.
                                videoUrl.setText(rawUrl);
                                setGUIState();
                            }
                        }
                    }
                } else {
                    Log.e( TAG, "server responded with an error message: "+server_message );
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a shared URL is validated again each time the activity returns
        // to the front.
        if( rawUrl.equals( "" ) ) {
            videoUrl.setText("");
        } else {
            try {
                setUrl();
            } catch( Exception e ) {
                informUser(R.string.server_failure, rawUrl);
                e.printStackTrace();
            }
        }

        setGUIState();
    }

    private void setGUIState() {
        TextView instructions = (TextView) findViewById( R.id.paste_video_url_instructions );
        // Next is enabled exactly when the text is a valid URL by URLUtil; paste is then disabled.
        boolean enabled = URLUtil.isValidUrl(videoUrl.getText().toString());
        nextButton.setEnabled( enabled );
        if( enabled ) {
            pasteButton.setEnabled( false );
            instructions.setText( R.string.share_video_from_another_app );
        } else {
            instructions.setText(R.string.paste_video_url_step1);
            enabled = false;
            // Paste is enabled only when the field is empty, the URL did not come by sharing, and
            // the clipboard holds a primary clip with a first item. For example, a shared URL that
            // failed validation leaves the field empty, but paste stays off.
            if( videoUrl.getText().toString().equals("") && !urlViaSharing ) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    if( item != null ) {
                        enabled = true;
                    }
                }
            }
            pasteButton.setEnabled( enabled );
        }
    }

    private void informUser(int resid, String details) {
        // The details go after one space, for example the invalid-URL text followed by the URL
        // itself.
        String message = getString(resid) + " " + details;
        informUser(message);
    }

    private void informUser(String message) {
        Log.w(TAG, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void setUrl() throws Exception {
        if( !URLUtil.isValidUrl( rawUrl ) ) {
            informUser( R.string.invalid_url, rawUrl );
        } else {
            try {
                String escapedUrl = URLEncoder.encode( rawUrl, "utf-8" );
                String queryUrl = Networking.URL_VIDEO_VALIDATOR;
                queryUrl = queryUrl.replace( "##VIDEOURL##", escapedUrl );
                Log.d(TAG, "asking server if the video URL is usable via query "+queryUrl );
                Networking.doGet( queryUrl, new WeakReference<Activity>( this ),
                        new Networking.JSONCallback( vvl ) {
                            @Override
                            public void handleJSONObject( JSONObject job ) {
                                if( job==null ) {
                                    Log.e(TAG, "server responded with null JSON to query");
                                } else {
                                    // The fields are set before complete runs, so the listener
                                    // sees this reply's values.
                                    video_guid = job.optString("video_guid" );
                                    image_url = job.optString("image_url");
                                    title = job.optString("title");
                                    server_message = job.optString("message");
                                    vvl.complete( new CarPhotoData(job) );
                                }
                            }

                            @Override
                            public void handleJSONArray( JSONArray jar ) {
                                if( jar == null ) {
                                    // expected path.
                                } else {
                                    Log.w(TAG, "JSON array was unexpectedly non-null");
                                }
                            }
                        } );
            } catch( UnsupportedEncodingException e ) {
                Log.e( TAG, "unable to escape URL "+rawUrl );
                e.printStackTrace();
                informUser( R.string.invalid_url, rawUrl );
            }
        }
    }

    public void next(View trigger) {
        Intent intent = new Intent(this, ShareMediaActivity.class);
        // Serializes the CarPhotoData that vvl built. MODE_SHARE and VIDEO decide the labels
        // ShareMediaActivity shows, and the Share flag passes through unchanged.
        intent.putExtra(ShareMediaActivity.EXTRA_CAR_PHOTO, mCarPhotoData.toJSON());
        intent.putExtra(ShareMediaActivity.EXTRA_MODE, ShareMediaActivity.MODE_SHARE);
        intent.putExtra(ShareMediaActivity.EXTRA_TYPE, ShareMediaActivity.VIDEO);
        intent.putExtra( "Share", extraAutoShare );

        startActivityForResult( intent, REQUEST_EDIT_CAPTION_AND_INFO );
    }

    /**
     * Takes the first clipboard item and pulls a URL out of its text (an address or intent item
     * as text) before validating it.
     */
    public void paste(View trigger) {
        ClipData clip = clipboard.getPrimaryClip();
        ClipData.Item item = clip.getItemAt(0);
        try {
            // coerceToText turns a non-text item into text. The URL pulled from it replaces rawUrl
            // and is validated; on any exception the toast shows the clipboard text.
            rawUrl = Utils.extractUrl(item.coerceToText(this).toString());
            setUrl();
        } catch( Exception e ) {
            informUser( R.string.server_failure, item.coerceToText(this).toString() );
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes ShareMediaActivity's result code and data on unchanged and finishes, so the
        // caller sees the outcome of the whole flow.
        setResult( resultCode, data );
        finish();
    }
}
