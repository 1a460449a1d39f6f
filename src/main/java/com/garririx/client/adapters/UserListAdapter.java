/*
 * Shows a list of users as rows with avatar and username, and opens ProfileActivity for a tapped
 * row. Row views are recycled through a ViewHolder kept in each view's tag, and one shared click
 * listener reads the username back from that holder.
 */
package com.garririx.client.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.data.UserData;
import com.garririx.client.views.GridImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {

    /**
     * The lists given to the constructor or showUserList replace this list rather than being
     * copied into it, so addToList appends to the caller's own list.
     */
    List<UserData> current = new ArrayList<>();

    private LayoutInflater inflater;
    private WeakReference<Activity> mActivity;

    public UserListAdapter(List<UserData> users, WeakReference<Activity> activity) {
        if (users != null)  current = users;
        mActivity = activity;
        // The activity reference must still be live here, since get() is dereferenced at once.
        inflater = activity.get().getLayoutInflater();
    }

    public void addToList(List<UserData> list)
    {
        current.addAll(list);
        notifyDataSetChanged();
    }

    public void showUserList(List<UserData> users) {
        // A null argument keeps the current rows but still tells the list to redraw.
        if (users != null)   current = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return current.size();
    }

    @Override
    public Object getItem(int position) {
        return current.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.user_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(convertView);
            // The listener and holder are attached only when a row is first inflated, and recycled
            // rows keep both. Because the listener reads the holder at click time, it opens
            // whichever user the row shows at that moment.
            convertView.setOnClickListener(showUser);
            convertView.setTag(viewHolder);
        }

        UserData user = (UserData)getItem(position);
        ViewHolder viewHolder = (ViewHolder)convertView.getTag();
        viewHolder.avatar.syncWith(user.avatar, mActivity, R.drawable.default_avatar);
        viewHolder.username.setText(user.username);

        return convertView;
    }

    private class ViewHolder {

        public TextView username;
        public GridImageView avatar;

        private ViewHolder(View view) {
            avatar = (GridImageView) view.findViewById(R.id.iv_avatar);
            username = (TextView) view.findViewById(R.id.tv_username);
        }
    }

    private View.OnClickListener showUser = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder vh = (ViewHolder)v.getTag();
            // The extra "u" carries the displayed username text, not the UserData object.
            mActivity.get().startActivity(new Intent(mActivity.get(), ProfileActivity.class).putExtra("u", vh.username.getText()));
        }
    };

}
