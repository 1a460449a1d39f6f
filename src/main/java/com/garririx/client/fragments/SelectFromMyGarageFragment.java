/*
 * Shows a paged list of cars from the hosting SelectCarActivity and returns the tapped car to that
 * activity as its result. onAttach stores the host, onActivityCreated installs the adapter and
 * asks for the first page, and each page comes back through addCars. addCars appends to a shared
 * list that the inner adapter reads, skipping cars owned by the current user. A scroll listener
 * asks the host for more pages when scrolling stops at the end of the list. A tap puts the car's
 * JSON in the result intent and finishes the host.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.SelectCarActivity;
import com.garririx.client.data.CarData;
import com.garririx.client.data.UserData;
import com.garririx.client.views.Grid43ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectFromMyGarageFragment extends ListFragment {
	
	/**
	 * Set in onAttach by casting the host, so a host that is not a SelectCarActivity fails there
	 * with ClassCastException; used for paging and for returning the result.
	 */
	private SelectCarActivity activity;
	private GarageAdapter adapter;
	/**
	 * Stays null until the first addCars call; the adapter counts a null list as empty.
	 */
	private List<CarData> cars;
	/**
	 * Loaded in onCreateView because getView formats every row label with it.
	 */
	private String labelFormat;
	/**
	 * Weak reference to the host, handed to the image view so loading a photo does not hold the
	 * activity.
	 */
	private WeakReference<Activity> mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		labelFormat = getString(R.string.selectCar_makeModelYearFormat);
		
		return inflater.inflate(R.layout.list, container, false);
	}
	
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) 
    { 
        super.onActivityCreated(savedInstanceState);
        
    	// onScroll only caches the latest positions; onScrollStateChanged reads them when the list
    	// settles.
    	getListView().setOnScrollListener(new AbsListView.OnScrollListener() 
    	{      
    		private int visibleItemCount;
    		private int firstVisibleItem;
    		private int totalItemCount;

    		@Override
    		public void onScroll(AbsListView view, 
    				int firstVisibleItem, 
    				int visibleItemCount, 
    				int totalItemCount) 
    		{
    			this.firstVisibleItem = firstVisibleItem;      
    			this.visibleItemCount = visibleItemCount;      
    			this.totalItemCount = totalItemCount;
    		}

    		@Override      
    		public void onScrollStateChanged(AbsListView view, int scrollState) 
    		{        
    			// Load the next page once scrolling stops at the end of the list
    			if (scrollState == SCROLL_STATE_IDLE) {          
    				// With an empty list all counts are 0, so 0 + 0 >= 0
    				// holds and a page is still requested. Each idle stop at the end calls
    				// paginate again.
    				if (((firstVisibleItem + visibleItemCount) >= totalItemCount)) { 
    					activity.paginate();
    				} 
    			} 
    		} 
		}); 

		// Built here because getActivity is set by now for the adapter's inflater, and before the
		// first paginate so that page's addCars can notify it.
		adapter = new GarageAdapter();
		setListAdapter(adapter);
		activity.paginate();
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		this.activity = (SelectCarActivity) activity;
		mActivity = new WeakReference<Activity>(activity);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		CarData selectedCar = (CarData) adapter.getItem(position);
		// The caller receives the car as JSON under the "Car" extra.
		Intent intent = new Intent().putExtra("Car", selectedCar.toJSON());
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	public void addCars(List<CarData> newCars)
	{
		if (cars == null) {
			cars = new ArrayList<CarData>();
		}
		// Keeps only cars whose owner id differs from the current user's id; with id 7, a page of
		// cars owned by 7 and 9 adds only the one owned by 9.
		int id = UserData.getMe().getId();
		for (CarData car : newCars) {
			if (car.getOwnedById() != id) {
				cars.add(car);
			}
		}
		// A page can arrive before onActivityCreated creates the adapter; the new adapter then
		// reads the filled list on its first count.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private final class GarageAdapter extends BaseAdapter 
	{
		private LayoutInflater inflater;
		
		public GarageAdapter() {
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public int getCount() {
			return cars == null ? 0 : cars.size();
		}

		@Override
		public Object getItem(int position) {
			return cars == null ? null : cars.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, not car ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.photo_list_item, parent, false);
				vh = new ViewHolder(convertView);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			CarData car = (CarData) getItem(position);
			// getItem returns null only while the list is still null.
			if (car == null) {
				vh.image.clearImage();
				vh.caption.setText(null);
				vh.titleMiddle.setText(null);
				vh.title.setText(null);
			} else {
				// A year of 0 or less is passed as an empty string, so the label then holds only
				// make and model.
				String label = String.format(labelFormat, car.year > 0 ? (""+car.year) : "", car.make, car.model);
				// Both branches set the visibility of all three text views because rows are reused
				// and may still show the other layout.
				if (car.hasName()) {
					vh.caption.setVisibility(View.VISIBLE);
					vh.caption.setText(label);
					
					vh.titleMiddle.setVisibility(View.GONE);
					
					vh.title.setText(null);
					vh.title.setVisibility(View.VISIBLE);
					vh.title.setText(car.name);
				} else {
					vh.caption.setVisibility(View.GONE);
					vh.caption.setText(null);
					
					vh.titleMiddle.setVisibility(View.VISIBLE);
					vh.titleMiddle.setText(label);
					
					vh.title.setVisibility(View.GONE);
					vh.title.setText(null);
				}
				
				// Clearing the image when there is no small photo stops a reused row from showing
				// the previous car's photo.
				if (car.mainPhotoData != null && car.mainPhotoData.smallPhoto != null) {
					vh.image.syncWith(car.mainPhotoData.smallPhoto, mActivity);
				} else {
					vh.image.clearImage();
				}
			}
			
			return convertView;
		}
		
		private final class ViewHolder {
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

}
