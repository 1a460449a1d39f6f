/*
 * Shows the current user's bio in an edit box. update() stores the text on UserData.getMe() at
 * once, posts it to the server and blocks the screen with a non-cancelable progress dialog. On
 * success the dialog stays up two more seconds, then user data is invalidated and the activity
 * finishes. On failure the data is invalidated and the dialog dismissed. showingProgressDialog
 * remembers that a request is pending so onStart can show the dialog again after the view is
 * rebuilt, and stillListening is what isStillListening reports to the network layer.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garririx.client.R;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class EditBioFragment extends Fragment implements Networking.NetworkListener
{
  private static final String tag = "EditBioFragment";
  private EditText mEditText;
  private ProgressDialog progressDialog;

  private boolean stillListening;

  private boolean showingProgressDialog = false;

  @Override public View onCreateView( LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState )
  {
    // Set on every view creation and cleared in onDestroyView, so isStillListening is true only
    // while a view exists.
    stillListening = true;
    View rootView = inflater.inflate( R.layout.edit_bio, container, false );
    mEditText = (EditText) rootView.findViewById( R.id.et_bio );
    mEditText.setText( UserData.getMe().bio );
    setRetainInstance( true );
    return rootView;
  }

  @Override public boolean isStillListening()
  { return stillListening; }

  @Override public void onStart()
  {
    super.onStart();
    // The flag lives on the retained instance, so a new dialog is built for the new activity while
    // the request is still pending.
    if ( showingProgressDialog )
    { showProgressDialog(); }
  }

  @Override public void onDestroyView()
  {
    stillListening = false;
    // Passing false dismisses the old dialog but keeps the flag set, so onStart shows it again if
    // the view comes back.
    stopShowingProgressDialog( false );
    super.onDestroyView();
  }

  public void update()
  {
    showProgressDialog();
    final String newBio = mEditText.getText().toString();
    // The local copy changes before the server answers; both callbacks later invalidate the user
    // data.
    UserData.getMe().bio = newBio;
    final JSONObject json = new JSONObject();
    try
    { json.put( "bio", newBio ); }
    catch ( final JSONException e )
    { Log.i( tag, "unable to put new bio data into json object", e ); }
    Networking.doPost( json, Networking.URL_ME_UPDATE,
                       new WeakReference< Activity >( getActivity() ), new Networking.JSONCallback( this )
    {
        @Override public void handleJSONObject( JSONObject job )
        {
          // The 2000 ms delay keeps the dialog visible before user data is invalidated and the
          // activity is finished.
          Handler handler = new Handler();
          handler.postDelayed( new Runnable()
          {
              @Override public void run()
              {
                UserData.invalidateMyUserData();
                stopShowingProgressDialog( true );
                getActivity().finish();
              }
          }, 2000 );
        }

        @Override public void handleMajorFail()
        {
          UserData.invalidateMyUserData();
          stopShowingProgressDialog( true );
        }
    } );
  }

  private void stopShowingProgressDialog( final boolean progressCompleted )
  {
    if ( progressDialog != null )
    { progressDialog.dismiss(); }
    if ( progressCompleted )
    { showingProgressDialog = false; }
  }

  private void showProgressDialog()
  {
    showingProgressDialog = true;
    progressDialog = new ProgressDialog( getActivity() );
    progressDialog.setCancelable( false );
    progressDialog.setCanceledOnTouchOutside( false );
    progressDialog.setMessage( getString( R.string.updating_your_bio_please_wait ) );
    progressDialog.setTitle( R.string.update_bio );
    progressDialog.show();
  }
}
