/*
 * Shows one of three settings menus, main, about or edit-profile, picked by an int argument. Each
 * menu is a list of Item rows with a label, click listener, caret flag and optional tag. The list
 * is built once in onCreate and rendered by an inner adapter. Main-menu rows open another instance
 * of this fragment in a different mode through SettingsActivity, and about rows open web pages or
 * email intents. Edit rows start the camera, and onActivityResult uploads the photo it returns
 * while a progress dialog shows. The instance is retained, so the list and the dialog flag last
 * while the activity is recreated, and onAttach shows the dialog again if needed.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.CameraActivity;
import com.garririx.client.activities.EditBioActivity;
import com.garririx.client.activities.HomeActivity;
import com.garririx.client.activities.NotificationSettingsActivity;
import com.garririx.client.activities.SearchDeepActivity;
import com.garririx.client.activities.SettingsActivity;
import com.garririx.client.activities.WebViewActivity;
import com.garririx.client.data.ImageDownloadManager;
import com.garririx.client.data.Login;
import com.garririx.client.data.Networking;
import com.garririx.client.data.SearchQuery;
import com.garririx.client.data.UserData;
import com.garririx.client.gcm.GCMManager;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsFragment extends Fragment 
{
	private static final String tag = "SettingsFragment";
	
	/**
	 * Argument key holding the mode; a missing argument or key means SETTINGS_MAIN.
	 */
	private static final String KEY_SETTINGS = "s";
	private static final String EMAIL_FEEDBACK = "feedback@appmaker.example";
	private static final String EMAIL_DELETE = "delete@appmaker.example";
	/**
	 * Resource ids used as keyed tags, so one row view can hold both its view holder and its
	 * item's tag.
	 */
	private static final int TAG_VIEW_HOLDER = R.id.settings_frag_tag_view_holder;
	private static final int TAG_OBJECT = R.id.settings_frag_tag_object;
	
	private static final int SETTINGS_MAIN = 0;
	private static final int SETTINGS_ABOUT = 1;
	private static final int SETTINGS_EDIT = 2;
	
	/**
	 * Request codes for the camera; onActivityResult maps each to an upload destination.
	 */
	private static final int REQUEST_PROFILE_PHOTO = 1;
	private static final int REQUEST_BACKGROUND_PHOTO = 2;

	private WeakReference<Activity> mActivity;

	/**
	 * Stays null until onCreate fills it; the null check there keeps a retained instance from
	 * building it twice.
	 */
	private List<Item> list = null;

	private ProgressDialog progressDialog;
	/**
	 * Stays true from showing the dialog until the upload callback dismisses it; onDetach leaves
	 * it unchanged so a new activity can show the dialog again.
	 */
	private boolean progressDialogShowing = false;

	/**
	 * The response JSON is not read; 2000 ms after it arrives the image cache and cached user data
	 * are cleared and the dialog is closed.
	 */
	private final Networking.JSONCallback photoUploadListener = new Networking.JSONCallback(Networking.alwaysListening) 
	{
		@Override
		public void handleJSONObject(JSONObject job) 
		{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					ImageDownloadManager.clearCache();
					UserData.invalidateMyUserData();
					
					Log.i(tag, "Photo uploaded successfully.");
					// Skips the dismissal if the fragment is detached or no dialog exists, leaving
					// the flag set.
					if (!isDetached() && progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialogShowing = false;
					}
				}
			}, 2000);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.list_view, container, false);
		ListView mListView = (ListView) view.findViewById(R.id.list_view);
		mListView.setAdapter(new SettingsListAdapter());
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its list and flags, while the activity is recreated.
		setRetainInstance(true);

		int mode = SETTINGS_MAIN;
		if (getArguments() != null)
		{
			mode = getArguments().getInt(KEY_SETTINGS, SETTINGS_MAIN);
		}
		
		// Captured once here; the logout and camera listeners build their intents from this
		// activity.
		final Activity activity = getActivity();

		if (list == null) 
		{
			list = new ArrayList<Item>();
			
			switch (mode)
			{
				case SETTINGS_MAIN:
				{
                    // Reads the target mode from the row's TAG_OBJECT tag, falling back to the
                    // main menu, and shows a new instance of this fragment in that mode.
                    OnClickListener showNewList = new OnClickListener() 
                    {
                        @Override
                        public void onClick(View v) 
                        {
                        	int i = SETTINGS_MAIN;
                        	if (v.getTag(TAG_OBJECT) != null)
                        	{
                        		i = (Integer) v.getTag(TAG_OBJECT);
                        	}
                        	
                        	Fragment fragment = new SettingsFragment();
            				Bundle b = new Bundle();
            				b.putInt(KEY_SETTINGS, i);
            				fragment.setArguments(b);
            				((SettingsActivity)getActivity()).showFragment(fragment, true);
                        }
                    };
                    
					OnClickListener showFriendSearch = new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
		                    GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.find_users_find_friends);
		                    
							// Account search listed by username or email, starting with no results
							// until the user types.
							SearchQuery searchQuery = new SearchQuery()
	                        	.setFullTitle(getString(R.string.search_by_username_or_email))
	                        	.setObjectListToAccount()
	                        	.setOutputStyleToList()
	                        	.setSearchModeToAll()
	                        	.setStartEmpty(true);
					        
					        Intent intent = new Intent(getActivity(), SearchDeepActivity.class).
					        		putExtra("SQ", searchQuery);
					
					        startActivity(intent);
						}
					};
					
					OnClickListener showNotificationSettings = new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Opens notification settings only when the Google Play services check
							// passes.
							if (GCMManager.checkGooglePlayServices(getActivity(), true))
							{
								startActivity(new Intent(getActivity(), NotificationSettingsActivity.class));
							}
						}
					};
                    
                    OnClickListener logOut = new OnClickListener() 
                    {
                        @Override
                        public void onClick(View v) 
                        {
            				// Clears the login and the stored current user before going home, so
            				// the home screen starts logged out.
            				Login.logOut();
            				UserData.removeMe();
            				
            				// CLEAR_TOP removes the activities above an existing HomeActivity in
            				// the task; this activity then finishes itself.
            				Intent intent = new Intent(activity, HomeActivity.class)
            						.putExtra("kldo", true)
            						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            				
            				startActivity(intent);
            				getActivity().finish();
                        }
                    };
                    
                    // These tags are the modes that showNewList reads back from the row.
                    list.add(new Item(R.string.about_car_fiend, showNewList).
                    		setTag(SETTINGS_ABOUT));
                    list.add(new Item(R.string.edit_my_profile, showNewList).
                    		setTag(SETTINGS_EDIT));
                    list.add(new Item(R.string.notifications, showNotificationSettings));
                    list.add(new Item(R.string.find_friends, showFriendSearch));
	                list.add(new Item(R.string.log_out, logOut));
					break;
				}
				case SETTINGS_ABOUT:
				{
					// Opens the URL in the row's tag, or the about page when the row has no tag.
					OnClickListener showWebView = new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							String url = Networking.URL_ABOUT;
							if (v.getTag(TAG_OBJECT) != null)
							{
								url = (String) v.getTag(TAG_OBJECT);
							}
							WebViewActivity.startActivity(getActivity(), false, true, url);
						}
					};
					
					OnClickListener sendEmail = new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// Every row using this listener is tagged with its prepared email
							// intent.
							Intent emailIntent = (Intent) v.getTag(TAG_OBJECT);
							startActivity(emailIntent);
						}
					};
					
					// ACTION_SENDTO with a mailto URI opens an email app with the address and
					// subject filled in.
					Uri emailFeedbackUri = Uri.fromParts("mailto", EMAIL_FEEDBACK, null);
					Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, emailFeedbackUri).
						putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
					
					Uri emailDeleteUri = Uri.fromParts("mailto", EMAIL_DELETE, null);
					Intent deleteAccountIntent = new Intent(Intent.ACTION_SENDTO, emailDeleteUri).
						putExtra(Intent.EXTRA_SUBJECT, getString(R.string.delete_my_account));
					
                    list.add(new Item(R.string.about, showWebView).
                    		setTag(Networking.URL_ABOUT));
                    list.add(new Item(R.string.privacy_policy, showWebView).
                    		setTag(Networking.URL_PRIVACY_POLICY));
                    list.add(new Item(R.string.terms_of_service, showWebView).
                    		setTag(Networking.URL_TERMS_OF_SERVICE));
                    list.add(new Item(R.string.send_feedback, sendEmail).
                    		setTag(feedbackIntent));
                    list.add(new Item(R.string.report_copyright_violation, showWebView).
                    		setTag(Networking.URL_VIOLATION));
                    list.add(new Item(R.string.delete_my_account, sendEmail).
                    		setTag(deleteAccountIntent));
                    
                    // The version row has no click listener and no caret, so it only shows text.
                    String versionName = Utils.getAppVersionName(getActivity());
                    list.add(new Item(getString(R.string.version_x, versionName)).
                    		setShowCaret(false));
					break;
				}
				case SETTINGS_EDIT:
				{
					// Both camera listeners send the same extras; only the request code differs,
					// and it decides the upload destination.
					OnClickListener openCameraForProfile = new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
			                GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.camera_profile_photo);
							Intent intent = new Intent(activity, CameraActivity.class);
							intent.putExtra("UserPhoto", true);
							startActivityForResult(intent, REQUEST_PROFILE_PHOTO);
						}
					};
					
					OnClickListener openCameraForBackground = new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
				            GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.camera_background_photo);
							Intent intent = new Intent(activity, CameraActivity.class);
							intent.putExtra("UserPhoto", true);
							startActivityForResult(intent, REQUEST_BACKGROUND_PHOTO);
						}
					};
					
					OnClickListener editBio = new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(activity, EditBioActivity.class);
							startActivity(intent);
						}
					};
					
					list.add(new Item(R.string.edit_bio, editBio));
					list.add(new Item(R.string.change_profile_picture, openCameraForProfile));
	                list.add(new Item(R.string.change_profile_background, openCameraForBackground));
					break;
				}
			}
			
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancelled camera result or any other request code skips the upload and the dialog.
		if (resultCode ==  Activity.RESULT_OK && (requestCode == REQUEST_BACKGROUND_PHOTO || requestCode == REQUEST_PROFILE_PHOTO)) 
		{
		    
			if (requestCode == REQUEST_BACKGROUND_PHOTO) 
			{
				// The picked photo's URI string is uploaded as the background; the profile branch
				// uses the profile destination.
				Networking.uploadUserPhoto(data.getDataString(), mActivity, getActivity().getApplication(), photoUploadListener, Networking.DESTINATION_BACKGROUND);
			}
			else if (requestCode == REQUEST_PROFILE_PHOTO) 
			{
				Networking.uploadUserPhoto(data.getDataString(), mActivity, getActivity().getApplication(), photoUploadListener, Networking.DESTINATION_PROFILE);
			}

			// The dialog appears once the upload has started, and the flag lets onAttach show it
			// again after recreation.
			progressDialog = createProgressDialog();
			progressDialog.show();
			progressDialogShowing = true;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		// Closes the dialog so it does not outlive the activity; the flag stays set for the next
		// onAttach.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private ProgressDialog createProgressDialog()
	{
		// Needs mActivity already set; cancelling is turned off, so the dialog closes only through
		// code.
		ProgressDialog progressDialog = new ProgressDialog(mActivity.get());
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(getString(R.string.uploading_your_photo_please_wait));
		progressDialog.setTitle(R.string.uploading_photo);
		return progressDialog;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Set before createProgressDialog runs below, because the dialog is built on this
		// activity.
		mActivity = new WeakReference<Activity>(activity);
		// Restore the upload dialog after the activity was recreated
		if (progressDialogShowing)
		{
			progressDialog = createProgressDialog();
			progressDialog.show();
			progressDialogShowing = true;
		}
	}

	private class SettingsListAdapter extends BaseAdapter 
	{
		private LayoutInflater inflater;

		public SettingsListAdapter() 
		{
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public int getCount() 
		{
			// The list is never null here, since onCreate runs before onCreateView creates this
			// adapter.
			return list.size();
		}

		@Override
		public Object getItem(int pos) 
		{
			return list.get(pos);
		}

		@Override
		public long getItemId(int position) 
		{
			// Ids are not used, so every row gets 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder vh;
			if (convertView == null) 
			{
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.text_list_item, parent, false);
				// Keyed tag, so the item tag stored under TAG_OBJECT does not overwrite the
				// holder.
				convertView.setTag(TAG_VIEW_HOLDER, vh);
				vh.text = (TextView) convertView.findViewById(R.id.tv_text);
			} 
			else 
			{
				vh = (ViewHolder) convertView.getTag(TAG_VIEW_HOLDER);
			}
			
			Item item = (Item) getItem(position);
			
			// Rows without a tag leave TAG_OBJECT as it was on the view.
			if (item.tag != null)
			{
				convertView.setTag(TAG_OBJECT, item.tag);
			}
			
			// The caret is hidden with INVISIBLE, not GONE, so it still takes its space.
			ImageView caret = (ImageView) convertView.findViewById(R.id.tv_text_caret);
			if (item.showCaret) 
			{
				caret.setVisibility(View.VISIBLE);
			}
			else 
			{
				caret.setVisibility(View.INVISIBLE);
			}
			
			// For the version row this sets a null listener.
			convertView.setOnClickListener(item.click);
			vh.text.setText(item.text);

			return convertView;
		}

		private class ViewHolder 
		{
			TextView text;
		}
		
	}
	
	/**
	 * One menu row; setShowCaret and setTag return the item so they can be chained after the
	 * constructor.
	 */
	private class Item
	{
		public String text;
		public OnClickListener click;
		public boolean showCaret;
		public Object tag;
		
		public Item(int t, OnClickListener c)	
		{
			// Resolves the label at once, so the fragment must be attached when items are built.
			this.text = getString(t);
			this.click = c;
			this.showCaret = true;
		}
		
		/**
		 * Text-only row with no click listener, used for the version line.
		 */
		public Item(String str)	
		{
			this.text = str;
			this.showCaret = true;
		}
		
		public Item setShowCaret(boolean showCaret)
		{
			this.showCaret = showCaret;
			return this;
		}
		
		public Item setTag(Object o)
		{
			this.tag = o;
			return this;
		}
	}
	
}
