/*
 * Lists the signed-in user's car photos one page at a time and deletes the selected ones on the
 * server, unless the selection holds a photo required for a car profile. makeURL builds each page
 * request, and parseResults turns the returned JSON array into list items. parseResults creates
 * the adapter for the first page and appends every later page to it. remove either shows a dialog
 * and returns false, or starts one DELETE request per selected photo and returns true.
 * reload(true) drops the adapter so that the next page starts a new list.
 */
package com.garririx.client.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garririx.client.R;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.ListItem;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class EditMyVideosFragment extends BaseTabSelectableListFragment {
	private AlertDialog requiredPhotoDialog;
	private String userId;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The id is set before super.onActivityCreated, so makeURL has it if the superclass
		// requests a page from there.
		userId = String.valueOf(UserData.getMe().getId());
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected String makeURL(String page) {
		String url = Networking.URL_USER_VIDEOS;
		// For example, userId "42" and page "3" fill ##USERID## and ##PAGENUMBER## in
		// URL_USER_VIDEOS.
		url = url.replace("##USERID##", userId);
		url = url.replace("##PAGENUMBER##", page);
		return url;
	}
	
	@Override
	protected void parseResults(JSONArray jar) throws JSONException {
		List<CarPhotoData> list = CarPhotoData.getCarPhotoDataArray(jar);
		// A null or empty result is thrown as a JSONException, so an empty page is treated like a
		// parse failure by whatever called parseResults.
		if (list == null || list.isEmpty()) {
			throw new JSONException("Empty list created from JSONArray!");
		}
		
		ArrayList<ListItem> listItems = ListItem.makeList(list);
		
		// A null adapter means this is the first page or reload(true) has just run. The new
		// adapter is attached with this fragment as the click listener, and later pages are
		// appended to it instead.
		if (adapter == null) {
			adapter = new MyVideosAdapter(listItems);
			ListView listView = getListView();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		} else {
			adapter.addToList(listItems);
		}
	}
	
	@Override
	protected boolean remove(ArrayList<ListItem> markedForDeath) {
		boolean containsRequiredPhoto = false;
		// The scan stops at the first blocking photo. A photo blocks deletion only when it is both
		// necessary and garageable.
		for (int i = 0; i < markedForDeath.size() && !containsRequiredPhoto; i++) {
			ListItem item = markedForDeath.get(i);
			ListItem<CarPhotoData> casted = (ListItem<CarPhotoData>)item;
			CarPhotoData photo = casted.get();
			if (photo.isNecessaryPhoto() && photo.isCarGarageable()) {
				containsRequiredPhoto = true;
			}
		}
		
		boolean success = false;
		
		// Deletion is all-or-nothing: a single required photo cancels the whole batch and makes
		// the method return false.
		if (containsRequiredPhoto) {
			// The dialog is built on first use and reused for every later refusal.
			if (requiredPhotoDialog == null) {
				requiredPhotoDialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.this_photo_is_required_for_a_car_profile)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setTitle(R.string.required)
					.create();
			}
			requiredPhotoDialog.show();
		} else {
			// success only records that no required photo was selected. It is set before any
			// request is made, and each request's outcome goes to getRemoveCallback().
			success = true;
			
			for (ListItem item : markedForDeath) {
				ListItem<CarPhotoData> casted = (ListItem<CarPhotoData>)item;
				CarPhotoData photo = casted.get();
				String photoId = String.valueOf(photo.getId());
				String url = Networking.URL_CAR_PHOTO_DATA;
				// The photo's id fills the ##CARID## placeholder of URL_CAR_PHOTO_DATA.
				url = url.replace("##CARID##", photoId);
				
				Networking.doDelete(url, getActivityReference(), false, getRemoveCallback());
			}
		}
		
		return success;
	}
	
	@Override
	public void reload() {
		reload(false);
	}
	
	/**
	 * With true, the adapter is nulled before reloading, so parseResults builds a new adapter and
	 * sets it on the ListView instead of appending. reload() passes false and keeps the current
	 * adapter.
	 */
	public void reload(boolean startFromScratch) {
		if (startFromScratch) {
			adapter = null;
		}
		super.reload();
	}
	
	private final class MyVideosAdapter extends BaseTabSelectableListAdapter {
		private MyVideosAdapter(ArrayList<ListItem> list) {
			super(list);
		}
		
		/**
		 * Rows are inflated only when no recycled view is given, and the ViewHolder is kept in the
		 * view's tag. The activated state mirrors the item's selection, and the image falls back
		 * to default_avatar.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getInflater().inflate(R.layout.user_item, parent, false);
				ViewHolder viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			
			ListItem<CarPhotoData> photo = (ListItem<CarPhotoData>)getItem(position);
			
			if (photo.isSelected()) {
				convertView.setActivated(true);
			} else {
				convertView.setActivated(false);
			}
			
			ViewHolder viewHolder = (ViewHolder)convertView.getTag();
			
			viewHolder.getImage().syncWith(photo.get().small, getActivityReference(), R.drawable.default_avatar);
			viewHolder.getText().setText(photo.get().getReadableName(getResources()));
			
			return convertView;
		}
	}
}
