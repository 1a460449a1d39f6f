/*
 * Lists a car's extra photos for editing. The rows are an optional add row, a fixed side-view row,
 * then one row per photo that has no orientation. Rows come from two fields, sideImage and
 * otherImages, which updateImageData rebuilds from the car's photo list after every change. A tap
 * either opens the camera or shows a menu to replace, caption or delete a photo. Results come back
 * through onActivityResult, which edits the car's photos, rebuilds both fields and refreshes the
 * adapter, using the pending fields to carry the target photo across the round trip.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.AddCarActivity;
import com.garririx.client.activities.AddMoreInformationActivity;
import com.garririx.client.activities.CameraActivity;
import com.garririx.client.activities.PhotoConfirmActivity;
import com.garririx.client.data.CarData;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.views.Grid43ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AddMorePhotosFragment extends ListFragment {

	private static final String TAG = "AddMorePhotosFragment";
	/**
	 * Taken from the host activity in onCreateView; every add or delete here changes that object
	 * directly.
	 */
	private CarData car;
	private AddMorePhotosAdapter adapter;
	private List<CarPhotoData> otherImages;
	private CarPhotoData sideImage;
	
	public static final int REQUEST_ADDITIONAL_PHOTO = 1025;
	private static final int REQUEST_CAPTION = 1027;
	private static final int REQUEST_SIDE_PHOTO = 1026;
	/**
	 * Outside edit mode, once this many unoriented photos exist the add row is hidden and every
	 * list position shifts by one.
	 */
	private static final int MAX_EXTRA_PHOTOS = 5;
	private int mode;
	
	/**
	 * Set by writeCaption and read when the caption result returns, so the result replaces that
	 * exact photo.
	 */
	private CarPhotoData pendingCaptionPhoto;
	/**
	 * Set only by the replace menu entry and cleared after every activity result, whether or not
	 * the camera succeeded, so a later plain add deletes nothing.
	 */
	private CarPhotoData pendingReplacePhoto;
    private WeakReference<Activity> mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list, container, false);
		
		// The host must be AddMoreInformationActivity, or this cast throws.
		car = ((AddMoreInformationActivity) getActivity()).getCarData();
		mode = getArguments().getInt("Mode", 0);
		// Must run before the adapter is created, because getCount reads otherImages.
		updateImageData();
		
		adapter = new AddMorePhotosAdapter();
		setListAdapter(adapter);
		
		return v;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Side-oriented photos go to sideImage, and the last one wins if there are several. Photos
     * with no orientation go to otherImages, and photos with any other orientation appear in
     * neither.
     */
    private void updateImageData() {
		otherImages = new ArrayList<CarPhotoData>();
		sideImage = null;
	
		for (CarPhotoData photo : car.getPhotoList()) {
			if (photo.isOrientationSide()) {
				sideImage = photo;
			} else if (!photo.hasOrientation()) {
				otherImages.add(photo);
			}
		}
	}
	
	/**
	 * Example: outside edit mode with 5 unoriented photos, 5 < 5 is false, so the add row is
	 * hidden; in edit mode it always shows.
	 */
	private boolean showingAddPhoto() {
		return (mode == AddCarActivity.MODE_EDIT) || 
			   (otherImages == null) || 
			   (otherImages.size() < MAX_EXTRA_PHOTOS);
	}
	
	/**
	 * Opens the photo confirm screen with only the caption editor and passes the photo as JSON;
	 * the edited copy returns under REQUEST_CAPTION.
	 */
	private void writeCaption(CarPhotoData image) {
		Intent i = new Intent(getActivity(), PhotoConfirmActivity.class)
		.putExtra("ShowCaption", true)
		.putExtra("showFiltersImmediately", true)
		.putExtra("ShowBlur", false)
		.putExtra("ShowFilters", false)
		.putExtra("PhotoURI", image.toJSON());
		pendingCaptionPhoto = image;
		startActivityForResult(i, REQUEST_CAPTION);
	}

	private void takePicture(int position) {
		Intent i = new Intent(getActivity(), CameraActivity.class);
		i.putExtra("Share", false);
		
		int request;
		// Position 1 is the side-view row, so it gets the side outline overlay and its own request
		// code; every other position counts as an additional photo.
		if (position == 1) {
			i.putExtra("Overlay", R.drawable.car_outline_side_big);
			request = REQUEST_SIDE_PHOTO;
		} else {
			request = REQUEST_ADDITIONAL_PHOTO;
		}
		startActivityForResult(i, request);
	}
	
	private void deleteImage(CarPhotoData toDelete) {
		car.deletePhoto(toDelete);
		// The lists are rebuilt before notifying, so getCount and getView no longer see the
		// deleted photo.
		updateImageData();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SIDE_PHOTO && resultCode == Activity.RESULT_OK) {
			// The old side photo is removed before the new result is parsed; if parsing yields
			// null, the side slot is left empty.
			if (sideImage != null) {
				car.deletePhoto(sideImage);
			}
			sideImage = CarPhotoData.fromIntent(data);
			if (sideImage != null) {
				sideImage.setOrientationSide();
				car.addPhoto(sideImage);
			}
			updateImageData();
		} else if (requestCode == REQUEST_ADDITIONAL_PHOTO && resultCode == Activity.RESULT_OK) {
			if (pendingReplacePhoto != null) {
				car.deletePhoto(pendingReplacePhoto);
			}
			CarPhotoData image = CarPhotoData.fromIntent(data);
			if (image != null) {
				// Clearing the orientation makes updateImageData file the new photo among
				// otherImages.
				image.clearOrientation();
				car.addPhoto(image);
			}
			updateImageData();
		} else if (requestCode == REQUEST_CAPTION && resultCode == Activity.RESULT_OK && pendingCaptionPhoto != null) {
			// Only that single entry is removed, and the returned copy carrying the new caption is
			// added in its place.
			car.deleteSinglePhoto(pendingCaptionPhoto);
			CarPhotoData image = CarPhotoData.fromIntent(data);
			if (image != null) {
				car.addChangedCaptionPhoto(image);
				updateImageData();
			}
		}
		// Runs for every result, cancelled ones included, so the list always matches the car's
		// current photos.
		adapter.notifyDataSetChanged();
		pendingReplacePhoto = null;
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onListItemClick(ListView l, View v, int p, long id) {
		// With the add row hidden, list row 0 is the side view. The click is shifted into the
		// adapter's logical numbering, where 0 is add, 1 is side and 2 upward are extras.
		if (!showingAddPhoto()) {
			p = p + 1;
		}
		final int position = p;
		if (position == 0) {
			Intent	intent = new Intent(getActivity(), CameraActivity.class)
				.putExtra("Share", false);
			
			// The add row always uses the additional-photo request with no overlay, and
			// pendingReplacePhoto stays null, so nothing is deleted when it returns.
			startActivityForResult(intent, REQUEST_ADDITIONAL_PHOTO);
		} else if (position == 1) {
			// An empty side slot goes straight to the camera; a filled one shows the menu.
			if (sideImage == null) {
				takePicture(position);
			} else {
				showDialogMenu(position);
			}
		} else {
			showDialogMenu(position);
		}
	}

	private void showDialogMenu(final int position) {
		String[] items = getResources().getStringArray(R.array.add_more_photos_context_menu_with_delete);
		
		new AlertDialog.Builder(getActivity())
		.setItems(items, 
				  new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Menu index 0 replaces, 1 captions and 2 deletes. Extras sit at
						// otherImages[position - 2], so position 3 is otherImages.get(1).
						switch (which) {
						case 0:
							if (position == 1) {
								// For the side row the side-photo result already deletes the old
								// side image itself, and this value is then simply cleared.
								pendingReplacePhoto = sideImage;
							} else {
								pendingReplacePhoto = otherImages.get(position - 2);
							}
							takePicture(position);
							break;
						case 1:
							if (position == 1) {
								writeCaption(sideImage);
							} else {
								writeCaption(otherImages.get(position - 2));
							}
							break;
						case 2: 
							if (position == 1) {
								deleteImage(sideImage);
							} else {
								deleteImage(otherImages.get(position - 2));
							}
						}
					}
				  })
		.setNegativeButton(R.string.cancel_caps, 
						   new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						   })
						   .show();
	}


	
	private class AddMorePhotosAdapter extends BaseAdapter {
		
		
		private LayoutInflater inflater;
		
		private AddMorePhotosAdapter() {
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public int getCount() {
			// Example: 2 extras outside edit mode give 2 + 1 + 1 = 4 rows, while 5 extras give 5 +
			// 1 + 0 = 6.
			return otherImages.size() + 1 + (showingAddPhoto() ? 1 : 0);
		}

		@Override
		public Object getItem(int p) {
			if (!showingAddPhoto()) {
				p = p + 1;
			}
			final int position = p;
			// The add row has no backing item, so position 0 yields null.
			return position == 0 ? null : position == 1 ? sideImage : otherImages.get(position - 2);
		}

		@Override
		public long getItemId(int p) {
			return p;
		}

		@Override
		public View getView(int p, View convertView, ViewGroup parent) {
			if (!showingAddPhoto()) {
				p = p + 1;
			}
			final int position = p;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.photo_list_item, parent, false);
				ViewHolder holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			if (position == 0) {
				// Each branch resets every holder view, because a recycled row may have shown a
				// different kind of item.
				holder.image.setImageResource(R.drawable.icon_plus_white_with_background);
				holder.caption.setVisibility(View.GONE);
				holder.titleMiddle.setVisibility(View.VISIBLE);
				holder.titleMiddle.setText(null);
				holder.title.setVisibility(View.GONE);
			} else {
				holder.caption.setVisibility(View.GONE);
				holder.titleMiddle.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.GONE);
			
				if (position == 1) {
					holder.titleMiddle.setText(R.string.side_view);
					if (sideImage == null) {
						// A placeholder outline is shown until a side photo exists.
						holder.image.setImageResource(R.drawable.car_outline_side_small);
					} else {
						holder.image.syncWith(sideImage.original, mActivity, false);
					}
				} else {
					holder.titleMiddle.setText(R.string.additional_photo);
					CarPhotoData data = otherImages.get(position - 2);
					holder.image.syncWith(data.original, mActivity, false);
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Caches a row's view lookups so getView does not repeat findViewById on recycled rows.
	 */
	private class ViewHolder {
		private Grid43ImageView image;
		private TextView caption;
		private TextView titleMiddle;
		private TextView title;
		
		private ViewHolder(View view) {
			image = (Grid43ImageView) view.findViewById(R.id.photoListItem_image);
			caption = (TextView) view.findViewById(R.id.photoListItem_caption);
			titleMiddle = (TextView) view.findViewById(R.id.photoListItem_titleMiddle);
			title = (TextView) view.findViewById(R.id.photoListItem_title);	
		}
	}
}
