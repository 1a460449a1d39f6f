/*
 * Shows a car photograph described by a CarPhotoData JSON string and lets the user apply an image
 * filter from filters.zip, blur the plate in ResizeActivity, and edit a caption. LoadImage
 * delivers the decoded bitmap to getImageBitmap, which stores it as the original and re-clicks the
 * saved filter button. Each filter click starts a FilterPhotoTask on its own thread that
 * composites the filter's layers and posts the result to the UI thread. originalPhotograph and
 * filteredPhotograph are shared between that thread and the UI. The host activity must implement
 * Listener, and reads the edits back through getCarPhoto and getPhotographUri.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garririx.client.App;
import com.garririx.client.LoadImage;
import com.garririx.client.R;
import com.garririx.client.activities.ResizeActivity;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.ImageDownloadManager;
import com.garririx.client.data.Networking;
import com.garririx.client.data.PhotoFilter;
import com.garririx.client.data.PhotoFilterLayer;
import com.garririx.client.data.PhotoFilters;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.velosmobile.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoConfirmFragment extends Fragment implements LoadImage.GetImageBitmapListener {
	
	/**
	 * Implemented by the host activity, which onAttach casts to this type.
	 */
	public static interface Listener {
		
		/**
		 * Called when the caption is confirmed and the host intent's ShowNext extra is true or
		 * absent.
		 */
		public void doneEditing ();
		/**
		 * Called when the caption editor opens as soon as the fragment starts.
		 */
		public void hideActionBarButtons ();
		
	}
	
	private static final String TAG = "PhotoConfirmFragment";
	
	private static final String KEY_CAPTION_LAYOUT_WAS_SHOWING = "clws";
	private static final String KEY_CURRENT_SELECTED_FILTER    = "csf";
	
	/**
	 * Request code for the plate-blur screen; onActivityResult acts only on results carrying this
	 * code.
	 */
	private static final int REQUEST_BLUR = 512;
	
	/**
	 * Because the instance is retained, this flag outlives the dialog that onPause drops, and
	 * onActivityCreated uses it to rebuild the dialog while an upload is still running.
	 */
	private boolean showingProgressDialog = false;
	private ImageView photographView;
	private Bitmap originalPhotograph; // The unfiltered photograph.
	private Bitmap filteredPhotograph; // What is presented to the user when they select a photograph filter.
	private CarPhotoData carPhoto;
	/**
	 * Passed to Networking and read with get() when the upload completes.
	 */
	private WeakReference<Activity> mActivity;
	private Listener listener;
	private ProgressDialog progressDialog;
	private Button normalFilter;
	private LinearLayout filtersLayout, captionLayout;
	private EditText captionText;
	/**
	 * The task whose result may still reach the screen; set to null on cancel, and cleared by the
	 * task itself when it finishes.
	 */
	private FilterPhotoTask filterPhotoTask;
	/**
	 * Static, so every instance shares the filters once they have loaded; loadFilters reads the
	 * zip again only while this is null or has no filters.
	 */
	private static PhotoFilters photoFilters;
	/**
	 * 0 means the normal filter and i+1 means the i-th loaded filter; selectFilter uses it as a
	 * child position in the filters layout.
	 */
	private int currentSelectedFilter;

	/**
	 * Optional entry in the filters zip that replaces the built-in normal-filter thumbnail.
	 */
	private static final String NORMAL_FILTER_THUMBNAIL = "thumbs/default.png";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.photo_confirm, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A retained instance keeps carPhoto, both bitmaps and the dialog flag across
		// configuration changes, so this method runs again on the same object with a new view.
		this.setRetainInstance(true);

		Bundle args = this.getArguments();
		String carPhotoString = null;

		boolean showFilters = args.getBoolean("ShowFilters", false);
		boolean showBlur = args.getBoolean("ShowBlur", true);
		boolean showCaption = args.getBoolean("ShowCaption", true);
		boolean showCaptionImmediately = args.getBoolean("showFiltersImmediately", false);

		mActivity = new WeakReference<Activity>(this.getActivity());
		// Must run before the next two calls, which both read photoFilters.
		loadFilters();

		prepareNormalFilter();
		addFiltersToLayout();

		View view = this.getView();
		// INVISIBLE rather than GONE keeps the buttons' space in the layout.
		view.findViewById(R.id.photoConfirm_buttons).setVisibility(showBlur ? View.VISIBLE : View.INVISIBLE);

		// Retrieve show filters bundle. If the filter file failed to load, do not show filters.
		View filtersContainer = view.findViewById(R.id.photoConfirm_filters);

		// The filter strip appears only when the caller asks for it and at least one filter loaded
		// from the zip.
		if (showFilters && (photoFilters != null) && photoFilters.hasFilters()) {
			filtersContainer.setVisibility(View.VISIBLE);
		} else {
			filtersContainer.setVisibility(View.GONE);
		}

		captionLayout = (LinearLayout)view.findViewById(R.id.photoConfirm_caption_layout);
		captionText = (EditText)view.findViewById(R.id.photoConfirm_caption_text);
		Button captionDoneButton = (Button)view.findViewById(R.id.photoConfirm_caption_done);
		Button blurPlate = (Button)view.findViewById(R.id.photoConfirm_blur_plate);
		Button addCaption = (Button)view.findViewById(R.id.photoConfirm_caption_add);
		// Assigned directly so a view kept from an earlier onCreateView is replaced by the current
		// one.
		photographView = (ImageView)this.getView().findViewById(R.id.photoConfirm_photograph);

		blurPlate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the current photo, including any caption already set, to ResizeActivity;
				// the blurred image comes back through onActivityResult.
				Intent intent = new Intent(getActivity(), ResizeActivity.class)
				.putExtra("Mode", ResizeActivity.MODE_PLATE_BLUR_ZOOM)
				.putExtra("PhotoURI", carPhoto.toJSON());
				startActivityForResult(intent, REQUEST_BLUR);
			}
		});

		addCaption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.camera_caption);

				captionLayout.setVisibility(View.VISIBLE);
			}
		});

		captionDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(v);
				captionLayout.setVisibility(View.GONE);
				// The trimmed caption is stored even when the screen is not being closed.
				carPhoto.setCaption(captionText.getText().toString().trim());

				// Caption editing started on PhotoConfirm: the photo browser (ShowNext false) saves to
				// the server; other callers take the edited photo back as the result.
				if (showCaption && showCaptionImmediately) {
					if (getActivity().getIntent().getBooleanExtra("ShowNext", true))
						listener.doneEditing();
					else
						finishedEditing();
				}
			}
		});

		// The keyboard's Done action does the same work as the done button.
		captionText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean actionConsumed = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Utils.hideKeyboard(v);

					captionLayout.setVisibility(View.GONE);
					carPhoto.setCaption(captionText.getText().toString().trim());

					actionConsumed = true;

					// Caption editing started on PhotoConfirm: the photo browser (ShowNext false) saves to
					// the server; other callers take the edited photo back as the result.
					if (showCaption && showCaptionImmediately) {
						if (getActivity().getIntent().getBooleanExtra("ShowNext", true))
							listener.doneEditing();
						else
							finishedEditing();
					}
				}

				// Only Done is consumed, so the EditText handles every other action itself.
				return actionConsumed;
			}
		});

		//show the caption button, and the caption editing layout right away if requested
		if (showCaption) {
			addCaption.setVisibility(View.VISIBLE);

			if (showCaptionImmediately) {
				captionLayout.setVisibility(View.VISIBLE);
				// In this mode the caption editor takes over, so the listener hides the action bar
				// buttons.
				listener.hideActionBarButtons();
			}
		} else {
			addCaption.setVisibility(View.GONE);
			captionLayout.setVisibility(View.GONE);
		}

		boolean captionLayoutWasShowing = false;
		// A missing filter index reads as 0, which selects the normal filter.
		if ((savedInstanceState != null) && !savedInstanceState.isEmpty()) {
			captionLayoutWasShowing = savedInstanceState.getBoolean(KEY_CAPTION_LAYOUT_WAS_SHOWING, false);
			currentSelectedFilter = savedInstanceState.getInt(KEY_CURRENT_SELECTED_FILTER);

			carPhotoString = savedInstanceState.getString("PhotoURI");
		}

		//parse CarPhotoData object
		try {
			// JSON saved by onSaveInstanceState takes priority, so a blurred URL or a new caption
			// survives recreation; a null or empty value falls back to the arguments.
			if ((carPhotoString == null) || carPhotoString.isEmpty()) {
				carPhotoString = args.getString("PhotoURI");
			}

			// If parsing fails, only a warning is logged, carPhoto keeps its earlier value and no
			// image is loaded.
			JSONObject carPhotoJSON = new JSONObject(carPhotoString);
			this.carPhoto = new CarPhotoData(carPhotoJSON);

			String photoUriStr = this.carPhoto.original.getURL();
			Uri photoURI = Uri.parse(photoUriStr);
			// When decoding finishes, LoadImage calls getImageBitmap on this fragment.
			LoadImage.run(this.getActivity(), getPhotographView(), photoURI, this);
		} catch (JSONException e) {
			Log.w(TAG, "Could not parse CarPhotoData object in PhotoConfirmFragment.", e);
		}

		if (showCaption && (carPhoto != null) && !TextUtils.isEmpty(carPhoto.caption)) {
			captionText.setText(carPhoto.caption);
		}

		// Runs after the showCaption branch, so an editor that was open before recreation opens
		// again even if that branch hid it.
		if (captionLayoutWasShowing) {
			captionLayout.setVisibility(View.VISIBLE);
		} 

		// onPause dismisses and drops the dialog, so while an upload from finishedEditing is still
		// pending a new dialog is built for the new activity.
		if (showingProgressDialog) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = buildProgressDialog();
				progressDialog.show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_BLUR) {
				final Uri uri = data.getData();
				Log.d(TAG, "User blurred image " + uri.toString());
				// From here on, the blurred file's URI replaces the original URL, so saving or
				// uploading carPhoto uses the blurred image.
				carPhoto.original.setURL(uri.toString());
				// Reloading runs getImageBitmap again, which reapplies the current filter to the
				// blurred bitmap.
				LoadImage.run(this.getActivity(), getPhotographView(), uri, PhotoConfirmFragment.this);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement Listener.
		this.listener = (Listener) activity;
	}

	@Override
	public void onDestroyView() {
		// Cancelling first keeps a filter that is still running from posting its bitmap to a view
		// that is being destroyed.
		cancelAnyRunningApplyFilter();
		// The retained instance gets a new view; the getters find these in it again.
		filtersLayout = null;
		normalFilter = null;

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the editor's visibility is saved; the typed text is saved only after it has been
		// stored in carPhoto.
		if ((captionLayout != null) && (captionLayout.getVisibility() == View.VISIBLE)) {
			outState.putBoolean(KEY_CAPTION_LAYOUT_WAS_SHOWING, true);
		} else {
			outState.putBoolean(KEY_CAPTION_LAYOUT_WAS_SHOWING, false);
		}

		outState.putInt(KEY_CURRENT_SELECTED_FILTER, currentSelectedFilter);
		outState.putString("PhotoURI", carPhoto.toJSON());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void getImageBitmap(Bitmap bitmap) {
		// The image may finish loading after the fragment has been detached, and then the bitmap
		// is ignored.
		if (isAdded()) {
			// Every button is cleared and the normal one is marked selected. selectFilter then
			// clicks the button at currentSelectedFilter. For 0, the normal button's handler
			// returns at once because it is selected, so the loaded image stays on screen. For a
			// filter index that button is now unselected, so its click starts a new
			// FilterPhotoTask on the new bitmap.
			clearSelectedPhotoFilters();
			getNormalFilterButton().setSelected(true);
			this.originalPhotograph = bitmap;
			selectFilter();
		}
	}

	private void addFiltersToLayout() {
		if ((photoFilters != null) && photoFilters.hasFilters()) {
			// Called for its side effect of filling the filtersLayout field, which the loop below
			// uses directly.
			getFiltersLayout();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			List<PhotoFilter> photoFiltersList = photoFilters.getFilters();

			for (int i = 0; i < photoFiltersList.size(); i++) {
				final PhotoFilter photoFilter = photoFiltersList.get(i);

				// Retrieve a button for presenting filter choice.
				Button filterButton = (Button) inflater.inflate(R.layout.photo_confirm_filter, null);

				// Set button click listener.
				final int filterIndex = i+1; // Add one because we also have a "normal" filter 0.
				// Ignores a click on the already-selected button. Otherwise it records the index,
				// cancels any running task and starts a new one, so only the newest selection can
				// post a result.
				filterButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only allow one filter to be selected at a time.
						if (v.isSelected()) {
							return;
						}

						clearSelectedPhotoFilters();

						currentSelectedFilter = filterIndex;

						v.setSelected(true);
						cancelAnyRunningApplyFilter();

						filterPhotoTask = new FilterPhotoTask(photoFilter);
						filterPhotoTask.run();
					}
				});

				// Add the filter thumbnail to the button.
				filterButton.setCompoundDrawablesWithIntrinsicBounds(null, roundCorners(photoFilter.getThumb()), null, null);

				// Add the filter title to the button.
				filterButton.setText(photoFilter.getTitle());

				filtersLayout.addView(filterButton);
			}
		}
	}

	/**
	 * Returns null on any failure, including a missing entry or photoFilters being null;
	 * prepareNormalFilter then uses the bundled raw resource.
	 */
	private Drawable checkForNormalFilterThumbnail() {
		Drawable thumbnail = null;
		try {
			ZipFile filtersZip = photoFilters.getFiltersZip();
			ZipEntry normalFilterFile = filtersZip.getEntry(NORMAL_FILTER_THUMBNAIL);
			if (normalFilterFile == null)
				throw new FileNotFoundException("Could not find "+ NORMAL_FILTER_THUMBNAIL +" in the photo filters zip file!");

			InputStream thumbnailStream = filtersZip.getInputStream(normalFilterFile);
			thumbnail = Drawable.createFromResourceStream(getResources(), null, thumbnailStream, NORMAL_FILTER_THUMBNAIL);
			// Reached only when decoding succeeds; when an exception is thrown the stream is left
			// open.
			thumbnailStream.close();
		} catch (FileNotFoundException e) {
			Log.w(TAG, "An overriding image for the normal filter was not found.", e);
		} catch (IOException e) {
			Log.w(TAG, "IOException when trying to read from the \""+ NORMAL_FILTER_THUMBNAIL +"\" file.", e);
		} catch (NullPointerException e) {
			Log.w(TAG, "NullPointerException when trying to read from the \""+ NORMAL_FILTER_THUMBNAIL +"\" file.", e);
		} catch (Exception e) {
			Log.w(TAG, "Some other crazy exception happened when trying to read from the \""+ NORMAL_FILTER_THUMBNAIL +"\" file.", e);
		}

		return thumbnail;
	}

	/**
	 * Clears every child of the filters layout, including the normal button if it sits there.
	 */
	private void clearSelectedPhotoFilters() {
		// Loop through the children of the filters layout and set them unselected.
		int childCount = getFiltersLayout().getChildCount();
		for (int i=0; i<childCount; i++) {
			((Button)getFiltersLayout().getChildAt(i)).setSelected(false);
		}
	}


	public CarPhotoData getCarPhoto() {
		// If the caption editor is still open, the text typed so far is copied into carPhoto, so
		// callers get it without the user pressing done.
		if ((captionLayout != null) && (captionLayout.getVisibility() == View.VISIBLE)) {
			carPhoto.setCaption(captionText.getText().toString().trim());
		}

		return carPhoto;
	}

	/**
	 * Looked up once per view; onDestroyView resets the field so the next call finds the button in
	 * the new view.
	 */
	private LinearLayout getFiltersLayout() {
		if (filtersLayout == null) {
			filtersLayout = (LinearLayout)this.getView().findViewById(R.id.photoConfirm_filters_linearlayout);
		}

		return filtersLayout;
	}

	private Button getNormalFilterButton() {
		if (normalFilter == null) {
			normalFilter = (Button)this.getView().findViewById(R.id.photoConfirm_filters_normal_filter);
		}

		return normalFilter;
	}

	/**
	 * Saves the filtered bitmap if one is showing, otherwise the original, to a new JPEG in the
	 * app cache directory. A random UUID gives each call its own file, named like
	 * filtered_photograph_<uuid>.jpg. Throws IOException when the save reports failure.
	 */
	public Uri getPhotographUri() throws IOException {
		Bitmap workingPhoto;
		if (filteredPhotograph == null) {
			workingPhoto = originalPhotograph;
		} else {
			workingPhoto = filteredPhotograph;
		}

		File cacheDir = App.getCacheDirectory();
		File cacheFile = new File(cacheDir, "filtered_photograph_"+ UUID.randomUUID().toString() +".jpg");

		if (!Utils.saveToPath(workingPhoto, cacheFile)) {
			throw new IOException("Unable to save photograph to disk!");
		}

		return Uri.fromFile(cacheFile);
	}

	private ImageView getPhotographView() {
		if (photographView == null) {
			photographView = (ImageView)this.getView().findViewById(R.id.photoConfirm_photograph);
		}

		return photographView;
	}

	/**
	 * Cancelling only sets the task's flag; its thread stops at its next check and does not post
	 * its result.
	 */
	private void cancelAnyRunningApplyFilter() {
		if (filterPhotoTask != null) {
			filterPhotoTask.cancel();
			filterPhotoTask = null;
		}
	}

	private void loadFilters() {
		// After a failed load the static field keeps its earlier value (null the first time), and
		// the filter strip stays hidden.
		if ((photoFilters == null) || !photoFilters.hasFilters()) {
			File filtersFile = new File(App.getFilesDirectory(), "filters.zip");
			try {
				photoFilters = new PhotoFilters(filtersFile, getResources());
			} catch (IOException e) {
				Log.e(TAG, "IOException when trying to read from filters zip file \"filters.zip\"!", e);
			} catch (JSONException e) {
				Log.e(TAG, "JSONException when trying to read from filters json file in \"filters.zip\"!", e);
			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException when trying to read from filters json file in \"filters.zip\"!", e);
			}
		}
	}

	/**
	 * Sets up the normal-filter button's thumbnail, initial selection and click handler.
	 */
	private void prepareNormalFilter() {
		// Determine if the normal filter's thumbnail is custom.
		Drawable normalFilterThumbnail = checkForNormalFilterThumbnail();
		if (normalFilterThumbnail == null) {
			// If not, simply use the default local image.
			InputStream normalFilterStream = getResources().openRawResource(R.raw.photo_confirm_filter_normal_thumbnail);
			normalFilterThumbnail = Drawable.createFromResourceStream(getResources(), null, normalFilterStream, null);

			try {
				normalFilterStream.close();
			} catch (IOException e) {
				Log.w(TAG, "Closing the InputStream in prepareNormalFilter() caused an IOException.", e);
			}
		}

		// Add the normal filter to the button.
		getNormalFilterButton().setCompoundDrawablesWithIntrinsicBounds(null, roundCorners(normalFilterThumbnail), null, null);
		// Selected by default, so the unfiltered image counts as the current choice until another
		// button is clicked.
		getNormalFilterButton().setSelected(true);

		// Set a click listener on the normal filter button that removes all filters and shows the original image.
		getNormalFilterButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check to see the normal filter is already selected. If so, do nothing.
				if (v.isSelected()) {
					return;
				}

				// Mark the normal filter as selected.
				currentSelectedFilter = 0;

				// If a filter is being applied at the moment, cancel it so it doesn't show up.
				cancelAnyRunningApplyFilter();

				// Clear existing photo filter choices.
				clearSelectedPhotoFilters();

				// Select the normal filter.
				v.setSelected(true);

				// Display the original, unfiltered photograph.
				getPhotographView().setImageBitmap(originalPhotograph);
				// Clearing this makes getPhotographUri save the original photograph.
				filteredPhotograph = null;
			}
		});
	}

	/**
	 * Simulates a click on the button at currentSelectedFilter so that its own handler applies
	 * that filter.
	 */
	private void selectFilter() {
		getFiltersLayout();

		// An index outside the layout, such as 5 saved from a zip with more filters when there are
		// now 3 children, is reset to 0.
		int childCount = this.filtersLayout.getChildCount();

		// Validate current selected filter.
		if (currentSelectedFilter >= childCount || currentSelectedFilter < 0) currentSelectedFilter = 0;

		for (int i=0; i<childCount; i++) {
			if (i == currentSelectedFilter) {
				Button button = (Button)this.filtersLayout.getChildAt(i); 

				// callOnClick exists from API 15 on and invokes only the listener; older versions
				// use performClick, which also plays the click sound and sends an accessibility
				// event.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					button.callOnClick();
				} else {
					button.performClick();
				}

				// Setting i to childCount ends the loop after the one click.
				i = childCount;
			}
		}
	}

	/**
	 * Gives filter thumbnails the rounded corners used elsewhere in the app, through
	 * ImageDownloadManager.
	 */
	private BitmapDrawable roundCorners(Drawable d) {
		return ImageDownloadManager.getRoundedCorners(d);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is tied to the paused activity, so it is dismissed here;
		// showingProgressDialog stays set so onActivityCreated can show a new one.
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		progressDialog = null;
	}

	/**
	 * Shows a progress dialog, uploads the edited photo data, then closes the host activity with
	 * result code 2.
	 */
	private void finishedEditing() {
		progressDialog = buildProgressDialog();
		progressDialog.show();
		showingProgressDialog = true;

		//clear cache before update
		CarPhotoData.removeEntryFromCache(this.carPhoto.getId());

		// The upload receives the activity both as a weak reference and as a direct reference;
		// only complete is handled here.
		Networking.updateMediaData(mActivity, mActivity.get(), carPhoto, new Networking.MediaUploadListener() {
			@Override
			public void complete(CarPhotoData photo) {
				// Delay closing the activity briefly.
				Handler handler = new Handler();
				// Runs 2000 ms after completion on a Handler created on the calling thread, then
				// dismisses the dialog, clears the flag and finishes the activity.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if ((progressDialog != null) && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						showingProgressDialog = false;

						// Report the edit result and close the activity.
						mActivity.get().setResult(2);
						mActivity.get().finish();
					}
				}, 2000);
			}
		});
	}

	private ProgressDialog buildProgressDialog() {
		ProgressDialog progressDialog = new ProgressDialog(mActivity.get());
		// Neither back nor an outside touch can close it while the upload runs.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(getString(R.string.uploading_changes_please_wait));
		progressDialog.setTitle(R.string.editing_photo);
		
		return progressDialog;
	}
	
	/**
	 * Applies one filter to originalPhotograph on a background thread. Cancelling is cooperative:
	 * isCancelled is checked between layers, before each step and on every pixel of the mask
	 * blend.
	 */
	private final class FilterPhotoTask {
		
		private PhotoFilter photoFilter;
		private boolean isCancelled;
		
		private FilterPhotoTask(PhotoFilter photoFilter) {
			this.photoFilter = photoFilter;
		}
		
		private void cancel() {
			isCancelled = true;
		}
		
		/**
		 * Loads the filter's resources from the zip, draws each layer onto a new bitmap the size
		 * of the original, unloads the filter, and posts the result only when the task was not
		 * cancelled.
		 */
		private void execute () {			
			Bitmap filteredPhotograph; 
			
			long begin = System.currentTimeMillis();

			try {
				photoFilter.load(photoFilters.getFiltersZip());
				// Initiate a new mutable bitmap to draw the filter layers onto.
				int height = originalPhotograph.getHeight();
				int width = originalPhotograph.getWidth();
				// ARGB_8888 makes the bitmap mutable, so each layer can draw onto it through a
				// Canvas.
				filteredPhotograph = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				List<PhotoFilterLayer> layers = photoFilter.getLayers();
				Iterator<PhotoFilterLayer> iterator = layers.iterator();
				// Layers are drawn in list order, each on top of what earlier layers left in the
				// bitmap.
				while (iterator.hasNext() && !isCancelled) {
					PhotoFilterLayer layer = iterator.next();

					if (layer.hasColorMatrix() && !isCancelled) {
						Paint paint = new Paint();
						paint.setColorFilter(new ColorMatrixColorFilter(layer.getColorMatrix()));
						Canvas canvas = new Canvas(filteredPhotograph);
						// Draws the whole original through the layer's color matrix onto the
						// working bitmap.
						canvas.drawBitmap(originalPhotograph, 0f, 0f, paint);
					
						if (layer.hasMask() && !isCancelled) {
							// The mask is stretched to the photo's exact size so that pixel
							// indexes line up in all three arrays.
							Bitmap alpha = Bitmap.createScaledBitmap(layer.getMask(), width, height, true);

							Bitmap manual = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

							// The pixel arrays hold width*height ints each, stored row by row with
							// a stride of width.
							int[] backerPixels = new int[width*height];
							filteredPhotograph.getPixels(backerPixels, 0, width, 0, 0, width, height);

							
							int[] manualPixels = new int[width*height];
							int[] originalPixels = new int[width*height];
							originalPhotograph.getPixels(originalPixels, 0, width, 0, 0, width, height);
							
							int[] alphaPixels = new int[width*height];
							alpha.getPixels(alphaPixels, 0, width, 0, 0, width, height);

							// Blend the original over the color-filtered image, weighted by the mask.
							for (int j=0; j<height && !isCancelled; j++) {
								for (int k=0; k<width && !isCancelled; k++) {
									// Row-major position: pixel (k, j) sits at j*width+k.
									int index = j*width+k;

									// Only the mask's lowest 8 bits (blue) are read as the weight,
									// from 0 to 255.
									int alphaAmount = alphaPixels[index] & 0xFF;
									int originalRed = (originalPixels[index] & 0xFF0000) >> 16;
									int originalGreen = (originalPixels[index] & 0xFF00) >> 8;
									int originalBlue = originalPixels[index] & 0xFF;
									int backerRed = (backerPixels[index] & 0xFF0000) >> 16;
									int backerGreen = (backerPixels[index] & 0xFF00) >> 8;
									int backerBlue = backerPixels[index] & 0xFF;

									// Weighted mix of the original and the color-filtered pixel.
									// With weight 128, original 200 and filtered 100: 200*128/256
									// = 100 plus 128*100/256 = 50, giving 150. With weight 0 the
									// result is the filtered value. With weight 255 it is 199,
									// just under 200, because 256 is the divisor.
									int blendedRed = originalRed * alphaAmount / 256 + (256 - alphaAmount) * backerRed / 256;
									int blendedGreen = originalGreen * alphaAmount / 256 + (256 - alphaAmount) * backerGreen / 256;
									int blendedBlue = originalBlue * alphaAmount / 256 + (256 - alphaAmount) * backerBlue / 256;
									
									// Alpha is forced to 0xFF, so the blended pixel is fully
									// opaque.
									int finala = 0xFF;
									// Packs alpha, red, green and blue into one ARGB int, eight
									// bits each from the top.
									int finalc = finala;
									finalc = (finalc << 8) | blendedRed;
									finalc = (finalc << 8) | blendedGreen;
									finalc = (finalc << 8) | blendedBlue;

									manualPixels[index] = finalc;
								}
							}

							manual.setPixels(manualPixels, 0, width, 0, 0, width, height);

							// The opaque blend is drawn over the working bitmap through the same
							// canvas, replacing this layer's color-filtered result.
							canvas.drawBitmap(manual, 0f, 0f, new Paint());
						}
					}

					if (layer.hasOverlay() && !isCancelled) {
						// The overlay is stretched to the photo's size and then drawn with
						// filtering and dithering on top of the current result.
						Bitmap overlay = Bitmap.createScaledBitmap(layer.getOverlay(), width, height, true);
						Paint paint = new Paint();
						paint.setAntiAlias(true);
						paint.setDither(true);
						paint.setFilterBitmap(true);
						Canvas canvas = new Canvas(filteredPhotograph);
						canvas.drawBitmap(overlay, 0f, 0f, paint);
					}
				}
				photoFilter.unload();
			} catch (IOException e) {
				Log.e(TAG, "IOException in doInBackground() of ApplyFilter AsyncTask!", e);

				// If any errors occur, just return a copy of the original photograph.
				filteredPhotograph = originalPhotograph.copy(Bitmap.Config.ARGB_8888, false);
			}

			// Logs the elapsed time whether or not the filter succeeded.
			long end = System.currentTimeMillis();
			Log.i(TAG, "Photo filtering took "+ (end-begin) +"ms.");

			// A cancelled task posts nothing, so a newer selection or a destroyed view is never
			// overwritten.
			if (!isCancelled) {
				final Bitmap bitmapToShow = filteredPhotograph;
				Runnable postToView = new Runnable() {
					@Override
					public void run() {
						getPhotographView().setImageBitmap(bitmapToShow);
						PhotoConfirmFragment.this.filteredPhotograph = bitmapToShow;
					}
				};
				// The view and the filteredPhotograph field are both updated on the UI thread, so
				// they change together.
				getActivity().runOnUiThread(postToView);
			}

			// A later selection may already have replaced this task; its reference is kept.
			if (filterPhotoTask == this)
				filterPhotoTask = null;
		}
		
		/**
		 * Each call starts a new thread that runs execute.
		 */
		private void run () {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					execute();
				}
			};

			Thread thread = new Thread(runnable);
			thread.start();
		}
		
		
	};

}
