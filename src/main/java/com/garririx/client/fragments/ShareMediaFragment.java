package com.garririx.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.LoadImage;
import com.garririx.client.R;
import com.garririx.client.activities.AddCarActivity;
import com.garririx.client.activities.SelectCarActivity;
import com.garririx.client.activities.ShareMediaActivity;
import com.garririx.client.data.CarData;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.views.GridImageView;
import com.velosmobile.utils.Message;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for captioning a photo and linking it to a car or a license plate. Mode 0 uploads a new
 * photo and mode 1 saves edits. The host activity finishes with result 2 on success and
 * RESULT_CANCELED on failure.
 */
public class ShareMediaFragment extends CarEditorFragment implements Networking.NetworkListener {
	private static final String TAG = "ShareMediaFragment";
	
	/** The activity that created the fragment. */
	private WeakReference<Activity> mActivity;
	
	// Whether we are supposed to immediately share when done.
	private boolean extraAutoShare = true;
	
	/**
	 * Kept across view recreation by the retained instance, so onStart can show the dialog again
	 * while this is true.
	 */
	private boolean showingProgressDialog = false;
	
	private int mode; // the mode we should use (0 = new, 1 = edit)
	/**
	 * In new mode, type 0 saves through updateMediaData instead of uploading the photo.
	 */
	private int type; // the upload type
	
	private CarPhotoData photo; // the photo we are working with.
	
	private EditText carCaption;
	private View carLinked;
	private View linkToCar;
	private View linkedCar;
	private GridImageView carPhoto;
	private TextView carTitle;
	private RelativeLayout socialShare;
	private TextView carTitleMiddle;
	private TextView carTitleCaption;
	private View linkedLicensePlate;
	private TextView licenseContent;
	private TextView licenseDescription;
	private String licenseFormat;
	private String makeModelYearFormat;
	
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retained so that a running upload, the photo and the dialog flag survive a configuration
		// change instead of starting over in a fresh fragment.
		setRetainInstance(true);
    }
	
	/**
	 * Create the view! Load up the fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset here because a retained instance outlives onDestroyView, which clears it. Network
		// callbacks check isStillListening before touching the view.
		stillListening = true;
		
		Bundle arguments = getArguments();
		
		JSONObject json;
		Uri uri;
		View v;
		try {
			this.initializeCar(savedInstanceState);
			
			this.mode = arguments.getInt("Mode", 0);
			this.type = arguments.getInt("Type", -1);
			
			String photoJSON = arguments.getString("CarPhoto");
			json = new JSONObject(photoJSON);
			// A retained instance keeps its photo and car, with the user's links and choices,
			// when the view is made again.
			if (this.photo == null) {
				this.photo = new CarPhotoData(json);
				
				// Seed the editor's car from the photo so the photo's existing make, model, year
				// and color show up.
				car.make = photo.make;
				car.model = photo.model;
				car.year = photo.year;
				car.color = photo.color;
			}
			uri = Uri.parse(photo.original.getURL());

			v = inflater.inflate(R.layout.share_media, container, false);
			
			ImageView thumb = (ImageView) v.findViewById(R.id.sharePhoto_image);
			LoadImage.run(getActivity(), thumb, uri);
			
			// Editable car data
			initializeMakeModelYear(v);
			updateMakeModelYear(v);
			
			// Panels
			this.licenseFormat = this.getString(R.string.sharePhoto_firstDigitsFormat);
			this.makeModelYearFormat = this.getString(R.string.selectCar_makeModelYearFormat);
			
			socialShare = (RelativeLayout) v.findViewById(R.id.sharePhoto_share);
			socialShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					socialShare.setActivated(!socialShare.isActivated());
				}
			});
			
			carCaption = (EditText) v.findViewById(R.id.sharePhoto_caption);
			carCaption.setText(photo.caption); // keep any existing caption
			carCaption.setOnEditorActionListener(new TextView.OnEditorActionListener() {				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						Utils.hideKeyboard(v);
						return true;
					}
					
					return false;
				}
			});

			carLinked = v.findViewById(R.id.sharePhoto_carLinked);
			linkToCar = v.findViewById(R.id.sharePhoto_linkToCar);
			linkedCar = v.findViewById(R.id.sharePhoto_carLink);
			linkedLicensePlate = v.findViewById(R.id.sharePhoto_license);
			carPhoto = (GridImageView) v.findViewById(R.id.sharePhoto_carLinkImage);
			carTitle = (TextView) v.findViewById(R.id.sharePhoto_carLinkTitle);
			carTitleMiddle = (TextView) v.findViewById(R.id.sharePhoto_carLinkTitleMiddle);
			carTitleCaption = (TextView) v.findViewById(R.id.sharePhoto_carLinkCaption);
			licenseContent = (TextView) v.findViewById(R.id.sharePhoto_licenseContent);
			licenseDescription = (TextView) v.findViewById(R.id.sharePhoto_licenseDescription);
			
			// Edit mode hides car linking and sharing.
			if (this.mode == ShareMediaActivity.MODE_EDIT) {
				linkToCar.setVisibility(View.GONE);
				v.findViewById(R.id.sharePhoto_shareSection).setVisibility(View.GONE);
			}
			
			View unlink = v.findViewById(R.id.sharePhoto_unlinkCar);
			unlink.setOnClickListener(closeListener);
			
			unlink = v.findViewById(R.id.sharePhoto_unlinkPlate);
			unlink.setOnClickListener(closeListener);
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse car data", e);
			v = inflater.inflate(R.layout.error, container, false);
			TextView errorMessage = (TextView) v;
			errorMessage.setText(R.string.error_loading_car);
		}

		// onAttach runs before this, so extraAutoShare already holds the intent's "Share" extra,
		// which is true when absent.
		if (!extraAutoShare)
			v = new View(getActivity()); // Make fragment invisible if we need to have the dialog.
		return v;
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        mActivity = new WeakReference<Activity>(getActivity());
        // Defaults to true, so the editor stays visible unless the caller passes Share as false.
        this.extraAutoShare = getActivity().getIntent().getBooleanExtra("Share", true);
	}
	
	/**
	 * Start the upload if not auto sharing, and show the progress dialog
	 * again if it was showing.
	 */
	@Override
	public void onStart() {
		// With auto share off there is no editing step, and the upload begins as soon as the
		// fragment starts.
		super.onStart();
		
		// Fire off the update, once: the flag stays set while it runs.
		if (!extraAutoShare && !this.showingProgressDialog)
			startUpload();
		
		// onDestroyView dismisses the dialog but keeps the flag, so after recreation the dialog is
		// rebuilt here; one still showing (back from the background, or just shown by
		// startUpload) is kept.
		if (this.showingProgressDialog && !this.progressDialog.isShowing())
		   this.showProgressDialog();
	}
	
	/**
	 * Something bad happened. Make sure the user knows.
	 */
	private void photoUploadFailAndFinish() {
		// Passing true clears the flag so a later onStart does not bring the dialog back.
		stopShowingProgressDialog(true);
		getActivity().setResult(Activity.RESULT_CANCELED); // make it so we know it failed.
		getActivity().finish();
	}
	
	/**
	 * Photo is uploaded! Share it if requested, then close this activity
	 * with the photo as the result.
	 * 
	 * @param photo Photo that was uploaded.
	 */
	private void photoUploadSuccessAndFinish(CarPhotoData photo) {
		// Tapping the share panel flips its activated state, and that state decides whether to
		// share.
		boolean share = this.socialShare.isActivated();
		
		if (share) { // Share before we are done.
			Context context = getActivity().getApplicationContext();
			Networking.ShareListener shareListener = new Networking.ImmediateShare(context);
			Networking.getPhotoShareIntent(photo, mActivity, shareListener, Networking.alwaysListening);
		}
		
		// The photo's JSON travels as the result's data Uri.
		Intent result = new Intent().setData(Uri.parse(photo.toJSON()));
		
		stopShowingProgressDialog(true);
		// Result code 2 marks success. RESULT_OK is not used here.
		getActivity().setResult(2, result); // make it so we know it worked
		getActivity().finish();
	}
	
	/**
	 * Remove the progress dialog if it is active.
	 * 
	 * Call this if we are being detached from the UI to make sure we dont leak.
	 * 
	 * @param progressCompleted should we ultimately kill the progress dialog?
	 */
	private void stopShowingProgressDialog(boolean progressCompleted) {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		
		// False only when the view is going away, so onStart can show the dialog again.
		if (progressCompleted)
			this.showingProgressDialog = false;
	}
	
	/**
	 * Show the progress dialog for any upload and save changes functionality.
	 */
	private void showProgressDialog() {
		this.showingProgressDialog = true;
		this.progressDialog = new ProgressDialog(getActivity());
		// Not cancellable, so the screen stays blocked until the listener finishes the activity.
		this.progressDialog.setCancelable(false);
		this.progressDialog.setCanceledOnTouchOutside(false);
		if (this.mode == ShareMediaActivity.MODE_EDIT) {
			this.progressDialog.setMessage(this.getString(R.string.uploading_your_edits_please_wait));
			this.progressDialog.setTitle(R.string.photo_edit);
		}
		else {
			this.progressDialog.setMessage(this.getString(R.string.uploading_your_photo_please_wait));
			this.progressDialog.setTitle(R.string.photo_upload);
		}
		this.progressDialog.show();
	}
	
	/**
	 * The user is ready to upload from the UI. Do the networking!
	 */
	public void startUpload() {
		Utils.hideKeyboard(getView());

		// Show the progress dialog nicely.
		showProgressDialog();
		
		// Grab the rest of the data to put it on the photo. It should be all
		// here.
		this.photo.make = car.make;
		this.photo.model = car.model;
		this.photo.color = car.color;
		this.photo.year = car.year;
		// The caption is trimmed, e.g. "  Nice  " is sent as "Nice".
		this.photo.caption = carCaption.getText().toString().trim();
		
		Context context = getActivity().getApplicationContext();
		
		// Clear the photo's cache entry so we are up to date.
		CarPhotoData.removeEntryFromCache(photo.getId());
		
		Networking.MediaUploadListener listener = new Networking.MediaUploadListener() {
		 	  @Override
	          public void complete(final CarPhotoData photo) {
		 		  // A null photo means the request failed, and the error text depends on whether
		 		  // this was a new upload or an edit.
		 		  if (photo == null) {
		 			  int text = (mode == ShareMediaActivity.MODE_SHARE)
		 					     ? R.string.upload_error
		 					     : R.string.update_photo_error;
		 			  Message.post(text);
		 			  photoUploadFailAndFinish();
		 		  }
		 		  else {
		 			 // Keeps the dialog up for 2000 ms before sharing and finishing. The Handler
		 			 // uses the Looper of the thread calling complete.
		 			 Handler handler = new Handler();
					    handler.postDelayed(new Runnable() {
					    @Override
					    public void run() {
					    	photoUploadSuccessAndFinish(photo);
						}
					 }, 2000);
		 		  }
		 	  }
		};
		
		// New photos of type 0 only update data and other new photos upload. Edits always update.
		if (this.mode == ShareMediaActivity.MODE_SHARE) {
			if (this.type == ShareMediaActivity.VIDEO) {
				Networking.updateMediaData(mActivity, context, photo, listener);
			}
			else {
				Networking.uploadPhoto(mActivity, context, photo, listener);
			}
		}
		else { // update photo
			Networking.updateMediaData(mActivity, context, photo, listener);
		}
	}
	
	/**
	 * Link our photo to a car.
	 */
	public void linkToCar() {
		Intent i = new Intent(getActivity(), SelectCarActivity.class);
		// 517 identifies the car picker's result in onActivityResult.
		startActivityForResult(i, REQUEST_CAR);
	}
	
	/**
	 * Result from activities
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAR) {
			photo.caption = carCaption.getText().toString().trim(); // keep the caption the user typed
			
			if (data.hasExtra("AddNewCar")) {
				// Start AddCarActivity with this photo and the current car data.
				if (photo.key.equals("")) { // "new photos" do this.
					photo.setOrientationOptional();
				}
				else {
					photo.clearOrientation();
				}
				Intent intent = new Intent(getActivity(), AddCarActivity.class)
				                   .putExtra("Car", this.car.toJSON())
				                   .putExtra("Photo", photo.toJSON())
				                   .putExtra("Mode", AddCarActivity.MODE_ADD);
				
				// 518 identifies AddCarActivity, whose result also closes this screen.
				startActivityForResult(intent, REQUEST_ADD_NEW_CAR);
			}
			else if (data.hasExtra("Car")) { // car is passed along
				Log.i(TAG, "User selected a car.");
				
				try {
					String carJSON = data.getStringExtra("Car");
					
					JSONObject json = new JSONObject(carJSON);
					CarData car = new CarData(json);
					
					if (car.mainPhotoData != null
					    && car.mainPhotoData.smallPhoto != null) { // check the main photo is valid before displaying it
						carPhoto.syncWith(car.mainPhotoData.smallPhoto, mActivity);
					}
					
					// A car of the user's own with exactly 4 media makes the orientation optional.
					if (car.getMediaCount() == 4 && car.getOwnedById() == UserData.getMe().getId()) {
						photo.setOrientationOptional();
					}
					
					// Sync the views!
					photo.setCarId(car.getId());
					// A car link and a license plate exclude each other. Choosing a car clears the
					// plate, and choosing a plate sets the car id to 0.
					photo.licensePlate = "";
					linkToCar.setVisibility(View.GONE);
					linkedLicensePlate.setVisibility(View.GONE);
					carLinked.setVisibility(View.VISIBLE);
					linkedCar.setVisibility(View.VISIBLE);
					
					// A year of 0 or less leaves the year slot of the label empty.
					String year = car.year > 0 ? "" + car.year : "";
					String label = String.format(makeModelYearFormat, year, car.make, car.model);
					// A named car shows its name with the make, model and year label beneath it.
					// An unnamed car shows only the label, in the middle title view.
					if (car.hasName()) {
						carTitle.setVisibility(View.VISIBLE);
						carTitle.setText(car.name);
						carTitleMiddle.setVisibility(View.GONE);
						carTitleCaption.setVisibility(View.VISIBLE);
						carTitleCaption.setText(label);
					}
					else {
						carTitle.setVisibility(View.GONE);
						carTitleMiddle.setVisibility(View.VISIBLE);
						carTitleMiddle.setText(label);
						carTitleCaption.setVisibility(View.GONE);
					}
					
					// Linked car fields become read-only and take the car's values. closeListener
					// reverses this.
					colorText.setBackgroundResource(0);
					colorText.setEnabled(false);
					colorLayout.setEnabled(false);
					colorChevron.setVisibility(View.GONE);
					colorText.setText(car.color);
					this.car.color = car.color;
					
					makeText.setBackgroundResource(0);
					makeText.setEnabled(false);
					makeLayout.setEnabled(false);
					makeChevron.setVisibility(View.GONE);
					makeText.setText(car.make);
					this.car.make = car.make;
					
					modelText.setBackgroundResource(0);
					modelText.setEnabled(false);
					modelLayout.setEnabled(false);
					modelChevron.setVisibility(View.GONE);
					modelText.setText(car.model);
					this.car.model = car.model;
					
					yearText.setBackgroundResource(0);
					yearText.setEnabled(false);
					yearLayout.setEnabled(false);
					yearChevron.setVisibility(View.GONE);
					yearText.setText(String.valueOf(car.year));
					this.car.year = car.year;
				}
				catch (JSONException jse) {
					Log.e(TAG, "Could not parse json!", jse);
				}
			}
			else if (data.hasExtra("LicensePlate")) { // user decided to use a license plate.
				String license = data.getStringExtra("LicensePlate");
				// Formatted with the plate's length, e.g. "ABC123" gives 6.
				String licenseDescriptionText = String.format(licenseFormat, license.length());
				licenseContent.setText(license);
				licenseDescription.setText(licenseDescriptionText);
				
				linkedLicensePlate.setVisibility(View.VISIBLE);
				linkedCar.setVisibility(View.GONE);
				linkToCar.setVisibility(View.GONE);
				
				carLinked.setVisibility(View.VISIBLE);
				
				photo.licensePlate = license; // set license plate to photo content
				photo.setCarId(0); // ensure car id is 0. this is no car!
			}
		}
		else if ((resultCode == 2 || resultCode == Activity.RESULT_OK)
		         && requestCode == REQUEST_ADD_NEW_CAR) {
			getActivity().setResult(2); // we need to tell the caller to prompt the user.
			getActivity().finish();
		}
	}
	
	/**
	 * Unlink the car or license plate and make the car fields editable again.
	 */
	private final View.OnClickListener closeListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Clears both kinds of link and resets the fields to their placeholder labels, with
			// null car values and year 0.
			photo.licensePlate = "";
			photo.setCarId(0);
			linkedCar.setVisibility(View.GONE);
			linkedLicensePlate.setVisibility(View.GONE);
			carLinked.setVisibility(View.GONE);
			linkToCar.setVisibility(View.VISIBLE);
			
			colorText.setEnabled(true);
			colorText.setText(R.string.color);
			colorLayout.setEnabled(true);
			colorChevron.setVisibility(View.VISIBLE);
			car.color = null;
			
			makeText.setEnabled(true);
			makeText.setText(R.string.make);
			makeLayout.setEnabled(true);
			makeChevron.setVisibility(View.VISIBLE);
			car.make = null;
			
			modelText.setEnabled(true);
			modelText.setText(R.string.model);
			modelLayout.setEnabled(true);
			modelChevron.setVisibility(View.VISIBLE);
			car.model = null;
			
			yearText.setEnabled(true);
			yearText.setText(R.string.year);
			yearLayout.setEnabled(true);
			yearChevron.setVisibility(View.VISIBLE);
			car.year = 0;
		}
	};
	
	/**
	 * Read by network callbacks. It is false between onDestroyView and the next onCreateView.
	 */
	private boolean stillListening = true;
	
	@Override
	public boolean isStillListening() {
		return stillListening;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		stillListening = false;
		// Dismissing here keeps the dialog from outliving its window, and passing false keeps the
		// flag so onStart shows it again.
		stopShowingProgressDialog(false);
	}
}
