/*
 * Keeps this install's GCM registration ID, and the app version code it was obtained under, in
 * static fields backed by a private SharedPreferences file. start fills the fields from
 * preferences when they are empty. It then launches a background registration when either value is
 * missing or the app's version code has changed. The AsyncTask stores both values on success and
 * clears both on IOException, so the next start tries again. The static task reference allows one
 * registration in flight at a time.
 */
package com.garririx.client.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velosmobile.utils.Utils;

import java.io.IOException;

public final class GCMManager
{
	private static final String tag = "GCMManager";

	private static final String KEY_REGISTRATION_ID = "KEY_REGISTRATION_ID";
	private static final String KEY_REGISTRATION_VERSION_CODE = "KEY_REGISTRATION_VERSION_CODE";

	private static final String PREFERENCES_NAME = "GCMManager_Preferences";

	private static final String GCM_PROJECT_ID = "YOUR_GCM_SENDER_ID";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static AsyncGCMRegister asyncGCMRegister;

	private static String registrationId;
	/**
	 * 0 marks an unknown version code, both before loading and after a failed registration.
	 */
	private static int registrationVersionCode;


	private static final class AsyncGCMRegister extends AsyncTask<Void, Void, Void>
	{
		private Context context;


		private AsyncGCMRegister(@NonNull final Context _context)
		{
			context = _context;
		}


		@Override
		protected Void doInBackground(@NonNull final Void... nothing)
		{
			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			final SharedPreferences.Editor editor = getPreferences(context).edit();
			try
			{
				registrationId = gcm.register(GCM_PROJECT_ID);
				registrationVersionCode = Utils.getAppVersionCode(context);

				editor.putString(KEY_REGISTRATION_ID, registrationId).putInt(KEY_REGISTRATION_VERSION_CODE, registrationVersionCode);
			}
			catch(final IOException e)
			{
				Log.e(tag, "IOException during GCMManager's register()!", e);
				registrationId = null;
				registrationVersionCode = 0;

				editor.remove(KEY_REGISTRATION_ID).remove(KEY_REGISTRATION_VERSION_CODE);
			}
			// A single apply commits whichever branch ran, either storing the new pair or removing
			// both keys.
			editor.apply();
			return null;
		}


		@Override
		protected void onPreExecute()
		{
			Log.d(tag, "GCM registration starting now...");
		}


		@Override
		protected void onPostExecute(final Void aVoid)
		{
			// Cleared on the main thread after doInBackground finishes, which lets register start
			// a new task again.
			asyncGCMRegister = null;
			Log.d(tag, "GCM registration finished!");
		}
	}


	/**
	 * Returns true only on ConnectionResult.SUCCESS. On failure, a resolution dialog appears only
	 * when showErrorDialog is set and the error is user recoverable, with
	 * PLAY_SERVICES_RESOLUTION_REQUEST as its request code.
	 */
	public static boolean checkGooglePlayServices(@NonNull final Activity activity, final boolean showErrorDialog)
	{
		boolean areGooglePlayServicesAvailable;
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
		if(resultCode == ConnectionResult.SUCCESS)
		{
			areGooglePlayServicesAvailable = true;
		}
		else
		{
			areGooglePlayServicesAvailable = false;

			if(showErrorDialog)
			{
				if(GooglePlayServicesUtil.isUserRecoverableError(resultCode))
				{
					GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				}
				else
				{
					Log.i(tag, "This device does not support GCM. Not even one bit!");
				}
			}
		}
		return areGooglePlayServicesAvailable;
	}


	/**
	 * Returns the cached ID and reads preferences only when that ID is null or empty; the result
	 * is null when no ID was ever stored.
	 */
	@Nullable
	public static String getRegistrationId(@NonNull final Context context)
	{
		if(registrationId == null || registrationId.isEmpty())
		{
			registrationId = getPreferences(context).getString(KEY_REGISTRATION_ID, null);
		}
		return registrationId;
	}


	private static void getRegistrationVersionCode(@NonNull final Context context)
	{
		if(registrationVersionCode == 0)
		{
			registrationVersionCode = getPreferences(context).getInt(KEY_REGISTRATION_VERSION_CODE, 0);
		}
	}


	private static SharedPreferences getPreferences(@NonNull final Context context)
	{
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}


	private static void register(@NonNull final Context context)
	{
		if(asyncGCMRegister == null)
		{
			asyncGCMRegister = new AsyncGCMRegister(context);
			asyncGCMRegister.execute();
		}
	}


	public static void start(@NonNull final Context context)
	{
		if(registrationId == null || registrationId.isEmpty() || registrationVersionCode == 0)
		{
			getRegistrationId(context);
			getRegistrationVersionCode(context);
		}
		final int appVersionCode = Utils.getAppVersionCode(context);
		// For example, an ID stored under version code 12 triggers a new registration once the app
		// reports 13.
		if(registrationId == null || registrationId.isEmpty() || registrationVersionCode == 0 || appVersionCode != registrationVersionCode)
		{
			register(context);
		}
	}
}
