/*
 * Abstract base for the two feed lists. It pages through activity items with a server cursor
 * instead of page numbers. Each item renders as a row with an avatar, a name, a linked
 * description, a date and an evenly split strip of images. Subclasses supply only the base URL
 * through getURL. Each parsed page creates the adapter or appends to it, then stores the last
 * item's _next_cursor for the next request. reload empties the list and resets the cursor to 0,
 * while clear empties the list only.
 */
package com.garririx.client.fragments;

import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.data.ActivityData;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.garririx.client.views.Grid43ImageView;
import com.garririx.client.views.GridImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeedTabListFragment extends BaseTabListFragment {
	private static String TAG = "FeedTabListFragment";
	private FeedTabListAdapter adapter;
	private final static int RESULTS_PER_PAGE = 12;
	private long cursor;
	
	@Override
	protected boolean enableImmediateLoad() {
		// Nothing is loaded on creation. Loading waits for reload, which FeedTabFragment calls
		// from its badges-cleared listener.
		return false;
	}

	@Override
	protected String makeURL(String page) {
		// ignore page and use cursor instead
		String url = getURL() + "&cursor=" + cursor;
		
		// For example, ##COUNT## becomes 12.
		url = url.replace("##COUNT##", String.valueOf(RESULTS_PER_PAGE));
		
		return url;
	}
	
	@Override
	protected void parseResults(JSONArray jar) throws JSONException {
		ArrayList<ActivityData> list = ActivityData.getActivityDataList(jar);
		
		// An empty page throws before the cursor is read, so the cursor stays where it was.
		if (list == null || list.isEmpty()) {
			throw new JSONException("Empty list created from JSONArray!");
		}

		if (adapter == null) {
			adapter = new FeedTabListAdapter(list);
			ListView listView = getListView();
			
			listView.setAdapter(adapter);
		} else {
			adapter.addToList(list);
		}
		
		// The next cursor is read from the last element: with 12 items, index 11. getLong throws
		// JSONException if _next_cursor is missing.
		JSONObject last = jar.getJSONObject(jar.length() - 1);
		cursor = last.getLong("_next_cursor");
	}
	
	@Override public void reload() {
		// The cursor is reset before super.reload so that the next request starts from the
		// beginning of the feed.
		cursor = 0;
		if (adapter != null) {
			adapter.clear();
		}
		super.reload();
	}
	
	@Override
	protected boolean useParentFragmentForListeners() {
		return true;
	}
	
	/**
	 * Empties the rows but keeps the cursor, and shows the progress bar until new results arrive.
	 */
	public void clear() {
		if (adapter != null) {
			adapter.clear();
		}
		showProgressBar();
	}
	
	protected abstract String getURL();
	
	private final class FeedTabListAdapter extends BaseAdapter {
		private ArrayList<ActivityData> list;
		private LayoutInflater inflater;
		private View.OnClickListener followLink;
		private View.OnClickListener showUser;
		
		private FeedTabListAdapter(ArrayList<ActivityData> list) {
			this.list = list;
			// Requires an attached activity when the adapter is created.
			inflater = getActivity().getLayoutInflater();
			followLink = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the image's link, stored in the view tag, with an ACTION_VIEW intent.
					GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.photo_browser_photo);
					String tag = (String)v.getTag();
					Uri uri = Uri.parse(tag);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			};
			showUser = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String username = (String)v.getTag();
					Intent intent = new Intent(getActivity(), ProfileActivity.class);
					
					// A tag equal to "you", in any case, opens ProfileActivity without the "u"
					// extra. Any other name is passed as "u".
					if (!username.equalsIgnoreCase("you")) {
						intent.putExtra("u", username);
					}
					
					startActivity(intent);
				}
			};
		}
		
		private void addToList(ArrayList<ActivityData> itemsToAdd) {
			// A null or empty batch is ignored, so no redundant notifyDataSetChanged is sent.
			if (itemsToAdd != null && !itemsToAdd.isEmpty()) {
				list.addAll(itemsToAdd);
				notifyDataSetChanged();
			}
		}
		
		private void clear() {
			list.clear();
			notifyDataSetChanged();
		}
		
		@Override public int getCount() {
			return list.size();
		}

		@Override public Object getItem(int position) {
			return list.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			
			// Click listeners are attached once at inflation. The tags are rewritten on every
			// bind, so a recycled row's listeners read the current item.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.feed_item, parent, false);
				convertView.setTag(vh);
				
				vh.avatar = (GridImageView)convertView.findViewById(R.id.iv_user_icon);
				vh.avatar.setOnClickListener(showUser);
				vh.username = (TextView)convertView.findViewById(R.id.tv_username_thumb);
				vh.username.setOnClickListener(showUser);
				vh.activityDescription = (TextView)convertView.findViewById(R.id.tv_description);
				vh.activityDescription.setMovementMethod(LinkMovementMethod.getInstance());
				vh.date = (TextView)convertView.findViewById(R.id.tv_date);
				vh.images = (LinearLayout)convertView.findViewById(R.id.image_view_container);
			}
			
			vh = (ViewHolder)convertView.getTag();
			
			ActivityData item = (ActivityData)getItem(position);
			
			vh.avatar.syncWith(item.activityTitle, getActivityReference(), R.drawable.default_avatar, false);
			vh.avatar.setTag(item.activityTitle.title);
			vh.username.setText(item.activityTitle.title);
			vh.username.setTag(item.activityTitle.title);
			vh.activityDescription.setText(item.activityText);
			vh.date.setText(item.createdAtAgo);
			// Recycled rows may still hold the previous item's images, so the strip is rebuilt
			// from scratch.
			vh.images.removeAllViews();
			
			int imageCount = item.activityImages.size();
			
			if (imageCount < 1) {
				vh.images.setVisibility(View.GONE);
			} else {
				vh.images.setVisibility(View.VISIBLE);
				
				// generate an even split
				int feedBuffer = (int)getResources().getDimension(R.dimen.feed_buffer);
				
				// Each image gets width 0 and weight 1, which splits the strip evenly. Every image
				// except the last gets feed_buffer as a right margin: with 3 images, the first two
				// get it.
				for (int i = 0; i < imageCount; i++) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.weight = 1.0f;
					
					if ((i + 1) < imageCount) {
						params.rightMargin = feedBuffer;
					}
					
					Grid43ImageView iv = new Grid43ImageView(getActivity());
					ActivityData.ActivityImage image = item.activityImages.get(i);
					iv.setLayoutParams(params);
					iv.setOnClickListener(followLink);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setTag(image.link);
					iv.syncWith(image, getActivityReference(), false);
					vh.images.addView(iv);
				}
			}

			return convertView;
		}
		
		/**
		 * Caches a row's views in its tag so that findViewById runs only once per inflated row.
		 */
		private final class ViewHolder {
			public GridImageView avatar;
			public TextView date;
			public TextView username;
			public TextView activityDescription;
			public LinearLayout images;
		}
	}
}
