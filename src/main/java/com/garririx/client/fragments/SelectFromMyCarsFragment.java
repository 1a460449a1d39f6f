/*
 * Lists the current user's cars below a fixed first row for adding a new car, and returns the
 * choice to the host SelectCarActivity. The host is asked to paginate once when the list is set
 * up, and again whenever scrolling stops at the end of the list. Cars arrive through addCars,
 * which keeps only those owned by UserData.getMe() and refreshes the adapter. Selecting a row sets
 * RESULT_OK with either AddNewCar or the car's JSON and finishes the host.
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

public class SelectFromMyCarsFragment extends ListFragment {

    /**
     * The host, cast in onAttach; it must be a SelectCarActivity, or the cast throws
     * ClassCastException.
     */
    private SelectCarActivity activity;
    /**
     * Handed to image loading for each row.
     */
    private WeakReference<Activity> mActivity;
    private CarsAdapter adapter;
    /**
     * Stays null until the first addCars call; while it is null the list shows no rows, not even
     * the add row.
     */
    private List<CarData> cars;

    /**
     * Format string taking year, make and model in that order; it is read in onCreateView, before
     * any row is drawn.
     */
    private String labelFormat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        labelFormat = getString(R.string.selectCar_makeModelYearFormat);
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Remembers the latest scroll window, so the end-of-list check uses current numbers once
        // scrolling stops.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            private int firstVisibleItem, visibleItemCount, totalItemCount;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // True when the last visible row is the last row: for example, first 5,
                    // visible 6 and total 11 give 11 >= 11, which asks the host for more.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        activity.paginate();
                    }
                }
            }
        });
        adapter = new CarsAdapter();
        setListAdapter(adapter);
        // An empty list can't be scrolled, so the first page is requested directly.
        activity.paginate(); // scroll listener won't kick in because list is empty
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (SelectCarActivity) activity;
        mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        // Row 0 is always the add row; any other position maps to cars[position - 1].
        if (position == 0) {
            intent.putExtra("AddNewCar", true);
        } else {
            CarData car = (CarData) adapter.getItem(position);
            // A null car leaves the intent without an extra, yet the result is still RESULT_OK.
            if (car != null) {
                intent.putExtra("Car", car.toJSON());
            }
        }

        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    public void addCars(List<CarData> newCars) {
        if (cars == null) {
            cars = new ArrayList<CarData>();
        }

        // Cars owned by anyone else are dropped; the rest are appended in order, with no check for
        // duplicates.
        int id = UserData.getMe().getId();
        for (CarData car : newCars) {
            if (car.getOwnedById() == id) {
                cars.add(car);
            }
        }

        // addCars may run before the adapter exists; in that case the adapter reads cars when it
        // is first attached.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private final class CarsAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CarsAdapter() {
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            // One extra row for the add item, but only once cars exists: null gives 0, an empty
            // list gives 1 and three cars give 4.
            return cars == null ? 0 : (cars.size() + 1);
        }

        @Override
        public Object getItem(int position) {
            // Position 0, or a missing list, gives null; position 3 returns cars[2].
            return position == 0 || cars == null ? null : cars.get(position - 1);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the branches below reset each view's text, and for the add row
            // or a car also its visibility, rather than relying on earlier state.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.photo_list_item, parent, false);
                ViewHolder vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            if (position == 0) {
                vh.image.setImageResource(R.drawable.icon_plus_white_with_background);
                vh.caption.setVisibility(View.GONE);

                vh.titleMiddle.setVisibility(View.VISIBLE);
                vh.titleMiddle.setText(R.string.selectCar_addNewCar);

                vh.title.setVisibility(View.GONE);
            } else {
                CarData car = (CarData) getItem(position);
                if (car == null) {
                    vh.image.clearImage();
                    vh.caption.setText(null);
                    vh.titleMiddle.setText(null);
                    vh.title.setText(null);
                } else {
                    // A year of 0 or less passes an empty string in the first slot, while make and
                    // model still fill theirs.
                    String label = String.format(labelFormat, car.year > 0 ? "" + car.year : "", car.make, car.model);
                    // Named cars show the name as the title with the label as a caption; unnamed
                    // cars show the label alone in the middle.
                    if (car.hasName()) {
                        vh.caption.setVisibility(View.VISIBLE);
                        vh.caption.setText(label);

                        vh.titleMiddle.setVisibility(View.GONE);
                        vh.titleMiddle.setText(null);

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

                    // Without a small main photo the image is cleared, so a recycled row does not
                    // keep another car's picture.
                    if (car.mainPhotoData != null && car.mainPhotoData.smallPhoto != null) {
                        vh.image.syncWith(car.mainPhotoData.smallPhoto, mActivity);
                    } else {
                        vh.image.clearImage();
                    }
                }
            }

            return convertView;
        }

        private final class ViewHolder {
            private Grid43ImageView image;
            private TextView
                    caption,
                    titleMiddle,
                    title;

            private ViewHolder(View v) {
                image = (Grid43ImageView) v.findViewById(R.id.photoListItem_image);

                caption = (TextView) v.findViewById(R.id.photoListItem_caption);

                titleMiddle = (TextView) v.findViewById(R.id.photoListItem_titleMiddle);

                title = (TextView) v.findViewById(R.id.photoListItem_title);
            }
        }
    };
}
