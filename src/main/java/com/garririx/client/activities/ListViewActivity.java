/*
 * Shows a grid of user avatars and names parsed from a profile-list link in the intent's data URI,
 * and tapping a cell opens that user's profile. The search widgets of the shared layout are
 * hidden. The grid is hidden when the URI is missing, lacks the PATH_PROFILE_LIST prefix, or
 * yields no names. parseList fills both the ThumbData list shown by GridAdapter and the parallel
 * names list read by the click handler.
 */
package com.garririx.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.data.Networking;
import com.garririx.client.data.ThumbData;
import com.garririx.client.views.GridImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ListViewActivity extends BaseFragActivity {

    private static final String tag = "ListViewActivity";

    /**
     * After this prefix the link holds one path segment, a '/', then names each followed by "//".
     */
    private static final String PATH_PROFILE_LIST = "cf://profile_list/";

    /**
     * Kept parallel to the grid's items, so item position i belongs to names.get(i).
     */
    private ArrayList<String> names;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_list);

        final EditText searchBox = (EditText) findViewById(R.id.search_layout_search);
        final View searchLayout = findViewById(R.id.search_layout);
        final Button cancel = (Button) findViewById(R.id.search_layout_cancel);
        final AbsListView grid = (AbsListView) findViewById(android.R.id.list);
        final TextView empty = (TextView) findViewById(R.id.empty);

        searchBox.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);

        boolean hidGrid = false;

        Uri uri = getIntent().getData();
        if (uri != null) {

            String uriString = uri.toString();
            boolean gotListFromLink = uriString.startsWith(PATH_PROFILE_LIST);
            if (gotListFromLink) {

                uriString = uriString.replace(PATH_PROFILE_LIST, "");

                // Drop the leading path segment
                uriString = uriString.substring(uriString.indexOf('/') + 1);

                ArrayList<ThumbData> list = parseList(uriString);
                // An empty parse result hides the grid instead of showing an empty one.
                if (list == null || list.isEmpty()) {
                    hidGrid = true;
                } else {

                    grid.setVisibility(View.VISIBLE);
                    GridAdapter adapter = new GridAdapter(list);
                    grid.setAdapter(adapter);

                    if (gotListFromLink) {
                        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // Relies on parseList adding names and thumbs in the same order.
                                String name = names.get(position);

                                Uri uri = Uri.parse("cf://profile/owned/@" + name + "/" + 0);
                                Intent intent = new Intent(ListViewActivity.this, ProfileActivity.class).setData(uri);
                                startActivity(intent);
                            }
                        });
                    }

                }

            } else {
                hidGrid = true;
            }

        } else {
            hidGrid = true;
        }

        if (hidGrid) {
            grid.setVisibility(View.GONE);
        }
    }

    /**
     * Turns each "//" into '#' and takes every segment followed by a '#' as a name; text after the
     * last separator is not added. For example, "alice//bob" gives only alice. With no separator,
     * names is not reassigned and an empty list is returned.
     */
    private ArrayList<ThumbData> parseList(String list) {
        ArrayList<ThumbData> thumbs = new ArrayList<>();

        // Names are separated by "//"
        String s = list.replace("//", "#");

        int i = s.indexOf('#');
        if (i != -1) {
            names = new ArrayList<>();
        }

        while (i != -1) {
            String name = s.substring(0, i);
            names.add(name);
            String url = Networking.getAvatarThumbURL(name);
            // Id -1 with the avatar thumbnail URL; the caption is the text shown under the avatar.
            ThumbData thumb = new ThumbData(-1, url);
            thumb.caption = name;

            thumbs.add(thumb);

            if (i == -1) {
                s = "";
            } else {
                s = s.substring(i + 1);
            }

            i = s.indexOf('#');
        }

        return thumbs;
    }


    @Override
    protected boolean showHomeArrowButton() {
        return true;
    }

    @Override
    protected boolean showNotificationBadgesOnHomeLogoButton() {
        return true;
    }


    /**
     * Adapts the parsed ThumbData list to user_item cells, reusing recycled views through a
     * ViewHolder.
     */
    private final class GridAdapter extends BaseAdapter {

        private ArrayList<ThumbData> list;
        private LayoutInflater inflater;
        /**
         * Weak reference handed to GridImageView.syncWith for image loading.
         */
        private WeakReference<Activity> mActivity;


        private GridAdapter(ArrayList<ThumbData> list) {
            this.list = list;
            inflater = ListViewActivity.this.getLayoutInflater();
            mActivity = new WeakReference<Activity>(ListViewActivity.this);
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
            // The position doubles as the id, since the items carry no id used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Views are inflated and their children looked up only once; recycled views reuse the
            // holder stored in their tag.
            if (v == null) {

                v = inflater.inflate(R.layout.user_item, parent, false);

                ViewHolder vh = new ViewHolder();
                vh.avatar = (GridImageView) v.findViewById(R.id.iv_avatar);
                vh.username = (TextView) v.findViewById(R.id.tv_username);
                v.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) v.getTag();

            ThumbData item = (ThumbData) getItem(position);

            vh.username.setText(item.caption);

            // Loads the avatar only when a URL is present, passing R.drawable.default_avatar to
            // syncWith.
            if (item.url != null) {
                vh.avatar.syncWith(item, mActivity, R.drawable.default_avatar, true);
            }

            return v;
        }

        private final class ViewHolder {
            private GridImageView avatar;
            private TextView username;
        }
    }

}
