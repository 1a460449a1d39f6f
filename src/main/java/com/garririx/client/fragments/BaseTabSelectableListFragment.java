/*
 * Adds multi-select removal to the paged tab lists. Tapping a row toggles its selection and keeps
 * markedForDeath in step; the first selection starts a contextual action mode, and deselecting the
 * last one ends it. Choosing remove hands the marked items to the subclass, which sends the server
 * requests. The shared remove callback counts the responses down, and after the last one it clears
 * cached user and photo data, empties the adapter and reloads from page 1.
 */
package com.garririx.client.fragments;

import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.ListItem;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.views.GridImageView;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseTabSelectableListFragment extends BaseTabListFragment implements ActionMode.Callback, AdapterView.OnItemClickListener {
	/**
	 * Subclasses must assign this, because the remove callback clears it after deletions.
	 */
	protected BaseTabSelectableListAdapter adapter;

	private ActionMode actionMode;
	private ArrayList<ListItem> markedForDeath;
	/**
	 * Responses still awaited; each success or failure lowers it by one.
	 */
	private int serverCallsToMake;
	private Networking.JSONCallback removeCallback;
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean retVal = true;
        switch (item.getItemId()) {
        case R.id.menu_remove: 
        	remove();
            break;
        default:
        	retVal = false;
        	break;
        }
		
		return retVal;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.remove, menu);
        return true;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode m) {
		// Ending the mode, by finish or by the user, deselects and forgets every marked item, then
		// redraws so no row stays highlighted.
		if (markedForDeath != null) {
			for (ListItem item : markedForDeath) {
				item.deselect();
			}
			markedForDeath.clear();
		}
		markedForDeath = null;

		actionMode = null;
		
		AbsListView list = getListView();
		BaseAdapter adapter = (BaseAdapter) list.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (markedForDeath == null) {
			markedForDeath = new ArrayList<ListItem>();
		}
		
		ListItem item = (ListItem) parent.getItemAtPosition(position);
		if (item.isSelected()) {
			item.deselect();
			markedForDeath.remove(item);
			view.setActivated(false);
		} else {
			item.select();
			markedForDeath.add(item);
			view.setActivated(true);
		}
		
		// The action mode exists only while at least one item is marked.
		if (markedForDeath.isEmpty() && actionMode != null) {
			actionMode.finish();
			actionMode = null;
		} else if (actionMode == null) {
			actionMode = getActivity().startActionMode(this);
		}
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false means the menu inflated in onCreateActionMode is never updated.
		return false;
	}
	
	/**
	 * Method called when all server calls from remove attempts are finished. Should be overriden by
	 * child classes if needed. 
	 */
	protected void allServerCallsFinished() {}
	
	protected Networking.JSONCallback getRemoveCallback() {
		if (removeCallback == null) {
			removeCallback = new Networking.JSONCallback(BaseTabSelectableListFragment.this) {
				
				private void handleCallback() {
					--serverCallsToMake;
					
					// Example: 3 marked items set the count to 3, and only the third response
					// reaches 0 and triggers the refresh. This assumes one response per marked
					// item through this callback.
					if (serverCallsToMake <= 0) {
						// Invalidate user data so that the absence of this item is reflected 
						// in the UserProfile's data
						UserData.invalidateMyUserData();
						CarPhotoData.clearCache();
						
						// Clearing first lets reload refill the adapter from page 1 with no
						// leftover rows.
						adapter.clear();
						reload(); // Reload to refresh the list
						allServerCallsFinished();
					}
				}

				@Override
				public void handleJSONObject(JSONObject job) {
					handleCallback();
				}

				@Override
				public void handleMajorFail() {
					handleCallback();
				}
			};


		}
		
		return removeCallback;
	}

    /**
     * Returns false when no request was sent, so the progress bar is hidden at once.
     */
    protected abstract boolean remove(ArrayList<ListItem> list);

    private void remove() {
		
		if (markedForDeath != null && !markedForDeath.isEmpty()) {
			showProgressBar();
			
			// Set before the subclass is called, so every response counts against the full total.
			serverCallsToMake = markedForDeath.size();
			
			if (!remove(markedForDeath)) {
				hideProgressBar();
			}
			
			// finish empties markedForDeath through onDestroyActionMode, so an implementation of
			// remove(list) must read the list before it returns.
			actionMode.finish();
		}

	}

	protected abstract class BaseTabSelectableListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Held by reference, so addToList and clear also change the caller's list.
		 */
		private ArrayList<ListItem> list;
		
		public BaseTabSelectableListAdapter(ArrayList<ListItem> list) {
			this.list = list;
			inflater = getActivity().getLayoutInflater();
		}
		
		protected void addToList(ArrayList<ListItem> itemsToAdd) {
			// Null or empty batches are ignored and cause no redraw.
			if (itemsToAdd != null && !itemsToAdd.isEmpty()) {
				list.addAll(itemsToAdd);
				notifyDataSetChanged();
			}
		}
		
		private void clear() {
			list.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		protected LayoutInflater getInflater() {
			return inflater;
		}
		
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}	

        /**
         * Row views for subclass getView code: the avatar image and the username text.
         */
        protected final class ViewHolder {
            private GridImageView image;
            private TextView text;

            protected ViewHolder(View view) {
                image = (GridImageView) view.findViewById(R.id.iv_avatar);
                text = (TextView) view.findViewById(R.id.tv_username);
            }

            protected GridImageView getImage() {
                return image;
            }

            protected TextView getText() {
                return text;
            }
        }
	}
}
