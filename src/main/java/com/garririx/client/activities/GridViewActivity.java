/*
 * Shows a grid of thumbnails listed in the intent's data URI and opens either a car screen or a
 * photo screen when one is tapped. onCreate checks which of two URI prefixes the data starts with,
 * cuts off the prefix and one more path segment, and hands the rest to parseList. parseList builds
 * the thumbnail list and fills the ids field in the same order, so grid positions map straight to
 * ids in the click handlers. A missing URI, an unknown prefix or an empty list shows only the
 * empty view.
 */
package com.garririx.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.data.Networking;
import com.garririx.client.data.ThumbData;
import com.garririx.client.views.Grid43ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GridViewActivity extends BaseFragActivity {
	private static final String tag = "GridViewActivity";
	
	private static final String PATH_CAR_LIST = "cf://car_list/";
	private static final String PATH_PHOTO_LIST = "cf://photo_list/";
	
	/**
	 * Ids of the parsed entries in grid order; only parseList creates this list, and only when the
	 * text has at least one slash, and both click handlers read it by position.
	 */
	private ArrayList<Integer> ids;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_view_activity);
		
        GridView grid = (GridView) findViewById(R.id.grid);
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        TextView empty = (TextView) findViewById(android.R.id.empty);
        
        Uri uri = getIntent().getData();
        
        if(uri != null){
        	
        	String uriString = uri.toString();
        	
        	boolean carList = uriString.startsWith(PATH_CAR_LIST);
        	boolean photoList = uriString.startsWith(PATH_PHOTO_LIST);
        	
        	if(carList || photoList){
        		
        		if(carList){
        			// replace removes every occurrence of the prefix, not just the leading one.
        			uriString = uriString.replace(PATH_CAR_LIST, "");
        		}else{
        			uriString = uriString.replace(PATH_PHOTO_LIST, "");
        		}
            	
            	int startListIndex = uriString.indexOf('/');
            	uriString = uriString.substring(startListIndex+1);
            	
            	ArrayList<ThumbData> objects = parseList(uriString);
            	    	
            	if(objects != null && !objects.isEmpty()){
            		
            		grid.setVisibility(View.VISIBLE);
            		progress.setVisibility(View.GONE);
            		empty.setVisibility(View.GONE);
            		
                	GridAdapter adapter = new GridAdapter(objects);
                	grid.setAdapter(adapter);

                	if(carList){
                    	grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                			@Override
                			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                				// A car tile opens CarActivity with the tapped entry's id passed
                				// as a string extra.
                				String carId = String.valueOf(ids.get(position));
                				Bundle extras = new Bundle();
                				extras.putString("cid", carId);
                
                				Intent i = new Intent(GridViewActivity.this, CarActivity.class).putExtras(extras);
                				startActivity(i);
                			}
                    	});
                	}else{
                    	grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                			@Override
                			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                				// A photo tile passes the whole id list plus the tapped position
                				// rather than a single id.
                				Intent intent = new Intent(GridViewActivity.this, CarPhotoActivity.class)
                				.putIntegerArrayListExtra("com.garririx.client.activities.cpi", ids)
                				.putExtra("com.garririx.client.activities.cpsp", position);
                		
                				startActivity(intent);
                			}
                    	});
                	}
            	}else{
            		grid.setVisibility(View.GONE);
            		progress.setVisibility(View.GONE);
            		empty.setVisibility(View.VISIBLE);        		
            	}
            	
        	}else{
        		grid.setVisibility(View.GONE);
        		progress.setVisibility(View.GONE);
        		empty.setVisibility(View.VISIBLE);        		
        	}
        }else{
    		grid.setVisibility(View.GONE);
    		progress.setVisibility(View.GONE);
    		empty.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Each entry's id is the text before its first slash, parsed as an int, and its photo id
	 * starts two characters past that slash and runs to the next separator or the end. Example:
	 * 12/x5ab//34/x7cd becomes 12/x5ab#34/x7cd, which gives id 12 with photo 5ab and then id 34
	 * with photo 7cd. A non-numeric id makes parseInt throw NumberFormatException.
	 */
	private ArrayList<ThumbData> parseList(String list){
		
		ArrayList<ThumbData> objects = new ArrayList<ThumbData>();
		
		// "//" separates entries; each entry starts with a numeric id followed by '/'
		String workingString = list.replace("//", "#");
		int slashIndex = workingString.indexOf('/');
		int sharpIndex = workingString.indexOf('#');

		if(slashIndex != -1){
			ids = new ArrayList<Integer>();
		}
		
		// The loop ends once the remaining text has no slash, so trailing text without one is
		// ignored; empty input yields an empty list and does not create ids.
		while(slashIndex != -1){
			
			String photoID;
			
			if(sharpIndex == -1){
				photoID = workingString.substring(slashIndex+2, workingString.length());
			}else{
				photoID = workingString.substring(slashIndex+2, sharpIndex);
			}
			
			int id = Integer.parseInt(workingString.substring(0, slashIndex));
			String guid = Networking.getGUIDImageURL(photoID);
			
			ThumbData data = new ThumbData(id, guid);
			ids.add(id);
			objects.add(data);

			// The last entry has no separator after it, so the remaining text is cleared to end
			// the loop.
			if(sharpIndex == -1){
				workingString = "";
			}else{
				workingString = workingString.substring(sharpIndex+1);
			}
			
			slashIndex = workingString.indexOf('/');
			sharpIndex = workingString.indexOf('#');
		}
		
		return objects;
	}

    private final class GridAdapter extends BaseAdapter{
		private LayoutInflater inflater;
	    private ArrayList<ThumbData> list;
	    
	    /**
	     * Held weakly and passed to each image view's syncWith call.
	     */
	    private WeakReference<Activity> mActivity;
	    
	    private GridAdapter(ArrayList<ThumbData> list){
	        this.list = list;
	        this.inflater = getLayoutInflater();
	        this.mActivity = new WeakReference<Activity>(GridViewActivity.this);
	    }

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A row is inflated only when no recycled view is given, and its holder is attached
			// once and reused after that.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.grid_photo, parent, false);
				ViewHolder viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			
			ThumbData data = (ThumbData) getItem(position);
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.image.syncWith(data, mActivity, false);
			
			return convertView;
		}
		
		private final class ViewHolder{
			
			private Grid43ImageView image;
			
			private ViewHolder(View view){
				// The inflated grid_photo root is cast directly, so that layout's root must be a
				// Grid43ImageView or this throws ClassCastException.
				this.image = (Grid43ImageView) view;
			}
		}
    }
	@Override
	protected boolean showNotificationBadgesOnHomeLogoButton() { return true; }
	
	@Override
	protected boolean showHomeArrowButton() { return true; }
}
