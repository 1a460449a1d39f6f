/*
 * Displays one car photo as a page inside a CarPhotoPagerFragment and routes everything else on
 * screen through that parent, which owns the shared controls, overlay list and progress bar. An
 * inner DownloadManager chains requests: photo data first, then the owner and share intent, then
 * car data when the car is garageable. It calls setupScreen on the UI thread once isAllDataReady()
 * holds. The options menu, like button and the comments, likes and garaged-users overlays read the
 * loaded fields, so they act only after that download has finished. Network callbacks share fields
 * with the UI code and are cut off through isStillListening().
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ShareActionProvider;

import com.garririx.client.R;
import com.garririx.client.activities.CarActivity;
import com.garririx.client.activities.PhotoConfirmActivity;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.activities.ShareMediaActivity;
import com.garririx.client.adapters.CommentAdapter;
import com.garririx.client.adapters.UserListAdapter;
import com.garririx.client.data.CarData;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.CommentData;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.utils.GoogleAnalyticsWrapper;
import com.garririx.client.views.PhotoBrowserImageView;
import com.velosmobile.utils.Message;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NetworkListener so it can be passed as the listener of its own requests;
 * isStillListening() is the one method it supplies.
 */
public class CarPhotoFragment extends Fragment implements Networking.NetworkListener {
    private static final String KEY_CAR_PHOTO_ID = "cpi";
    private static final String TAG = "CarPhotoFragment";

    /**
     * Request codes passed to startActivityForResult by the two edit actions and matched again in
     * onActivityResult; they must stay distinct (256 and 257).
     */
    public static final int REQUEST_EDIT_CAPTION = 256;
    public static final int REQUEST_EDIT_CAPTION_AND_INFO = REQUEST_EDIT_CAPTION + 1;

    private PhotoBrowserImageView mBigPicture;
    private CarData mCarData;
    private CarPhotoData mCarPhotoData;
    /**
     * Cached by getParent() and possibly supplied by set(); most methods dereference it without a
     * null check, so the fragment must live inside a CarPhotoPagerFragment.
     */
    private CarPhotoPagerFragment parent;
    private CommentAdapter commentsAdapter;
    private DownloadManager downloadManager;
    private UserListAdapter garagedAdapter;
    /**
     * Adapter shown in the parent's overlay list; paginate() compares it by reference to pick
     * which list to extend.
     */
    private ListAdapter currentAdapter;
    private Intent shareIntent;
    private Runnable invalidateOptionsMenu;
    private UserData owner;
    private UserListAdapter likesAdapter;
    /**
     * Handed to every request and adapter as a weak reference, so holding it does not keep the
     * activity from being collected.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Each is reset to true when its page counter is 0 and set to false on an empty page or a
     * major failure, which stops further paging.
     */
    private boolean moreCommentsToDownload, moreGaragesToDownload, moreLikesToDownload;
    private boolean stillListening;
    private int carPhotoId;
    /**
     * Page counters start at 0, meaning "not fetched yet"; each request increments first, so the
     * first request asks for page 1. operationDescription holds the string resource that
     * onGarageCallback shows when the response has no message.
     */
    private int commentsPage, garagedPage, likesPage, operationDescription;
    /**
     * Likes count without the current user's like, set in readCarPhotoData.
     */
    private int originalLikesCount;
    /**
     * Unique commentor usernames collected across all comment pages and passed to the parent
     * whenever a new one appears.
     */
    private final List<String> usernames = new ArrayList<>();

    /**
     * Followed-users list last passed on to the parent; null until the first comment page finds no
     * new commentor.
     */
    private List<String> following =  null;


    /**
     * The id travels in the arguments bundle so it survives recreation; onCreateView reads it
     * back.
     */
    public static CarPhotoFragment newInstance(int carPhotoId) {
        Bundle args = new Bundle();
        args.putInt(KEY_CAR_PHOTO_ID, carPhotoId);
        CarPhotoFragment carPhotoFragment = new CarPhotoFragment();
        carPhotoFragment.setArguments(args);
        return carPhotoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set true here and false in onDestroyView, so callbacks arriving while no view exists
        // skip setupScreen.
        stillListening = true;

        // Overwrites any id given through set() with the one from the arguments.
        carPhotoId = getArguments().getInt(KEY_CAR_PHOTO_ID);
        View view = inflater.inflate(R.layout.car_photo_fragment, container, false);
        mBigPicture = (PhotoBrowserImageView) view.findViewById(R.id.car_photo_fragment_photo);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CarPhotoPagerFragment parent = getParent();

        // Only the page the pager was opened on loads itself here, and only once; every other page
        // waits for an explicit load() call.
        if (parent.isStartingCarPhotoId(carPhotoId) && !parent.hasStartingCarAlreadyLoaded())
            load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 2 is accepted as well as RESULT_OK; for either edit request the photo is
        // refetched so the new caption or info shows.
        if (resultCode == Activity.RESULT_OK || resultCode == 2) {
            switch(requestCode) {
                case REQUEST_EDIT_CAPTION:
                case REQUEST_EDIT_CAPTION_AND_INFO:
                    refresh();
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Replaces any earlier reference, so set() no longer takes over once the fragment is
        // attached.
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.car_photo_fragment, menu);

        MenuItem share = menu.findItem(R.id.menu_share);
        MenuItem reportInappropriate = menu.findItem(R.id.menu_report_inappropriate);
        MenuItem reportSpam = menu.findItem(R.id.menu_report_spam);
        MenuItem editCaption = menu.findItem(R.id.menu_edit_caption);
        MenuItem editCaptionAndInfo = menu.findItem(R.id.menu_edit_caption_and_info);
        MenuItem deletePhoto = menu.findItem(R.id.menu_delete_photo);
        MenuItem addToGarage = menu.findItem(R.id.menu_add_to_garage);
        MenuItem removeFromGarage = menu.findItem(R.id.menu_remove_from_garage);

        // Items are only ever made visible here; nothing is shown while the download runs or
        // before the photo and its owner are loaded.
        if (downloadManager != null && !downloadManager.isRunning() && mCarPhotoData != null && owner != null) {
            if (shareIntent != null) {
                share.setVisible(true);
                ShareActionProvider mShareActionProvider = (ShareActionProvider) share.getActionProvider();
                mShareActionProvider.setShareIntent(shareIntent);
            }

            // mCarData stays null for a photo whose car is not garageable or whose car request
            // failed; then ownership is judged by the photo owner and not the car owner.
            if (mCarData == null) {
                if (owner.getId() == UserData.getMe().getId()) {
                    editCaptionAndInfo.setVisible(true);
                    deletePhoto.setVisible(true);
                } else {
                    reportInappropriate.setVisible(true);
                    reportSpam.setVisible(true);
                }
            } else {
                // Owner of the car: may edit the caption, and may delete only optional photos.
                // Anyone else may report and toggle the garage state.
                if (mCarData.getOwnedById() == UserData.getMe().getId()) {
                    editCaption.setVisible(true);

                    if (mCarPhotoData.isOptionalPhoto())
                        deletePhoto.setVisible(true);
                } else {
                    reportInappropriate.setVisible(true);
                    reportSpam.setVisible(true);

                    // garagedByUser is flipped at once by addToGarage/removeFromGarage, so after a
                    // menu rebuild the opposite action is offered without waiting for the server.
                    if (mCarData.garagedByUser)
                        removeFromGarage.setVisible(true);
                    else
                        addToGarage.setVisible(true);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view goes, so a DownloadManager still running cannot call setupScreen
        // against a destroyed view.
        stillListening = false;
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnStatus = true;

        switch(item.getItemId()) {
            // Codes passed to report(): 1 marks spam, 0 marks inappropriate.
            case R.id.menu_report_spam:
                report(1);
                break;

            case R.id.menu_report_inappropriate:
                report(0);
                break;

            case R.id.menu_edit_caption:
                editCaption();
                break;

            case R.id.menu_edit_caption_and_info:
                editCaptionAndInfo();
                break;

            case R.id.menu_delete_photo:
                deletePhoto();
                break;

            case R.id.menu_add_to_garage:
                addToGarage();
                // Rebuilds the menu so the garage item just flipped by
                // addToGarage/removeFromGarage is swapped.
                invalidateOptionsMenu();
                break;

            case R.id.menu_remove_from_garage:
                removeFromGarage();
                invalidateOptionsMenu();
                break;

            default:
                returnStatus = super.onOptionsItemSelected(item);
        }

        return returnStatus;
    }

    @Override
    public void onResume() {
        super.onResume();

        CarPhotoPagerFragment parent = getParent();

        // After the parent deletes a photo, the page that becomes current reloads itself on
        // resume.
        if (parent.wasPhotoDeleted() && parent.isCurrentCarPhotoId(carPhotoId))
            load();
    }

    @Override
    public boolean isStillListening() {
        return stillListening;
    }

    /**
     * Records the adapter for paginate() before showing it, and ends the progress bar that each
     * pagination request started.
     */
    private void activateListViewOverlay(ListAdapter adapter) {
        currentAdapter = adapter;
        CarPhotoPagerFragment parent = getParent();
        parent.setLvOverlayAdapter(adapter);
        parent.hideProgressBar();
    }

    private void addToGarage() {
        // Set before the request so onGarageCallback can fall back to this text; the field is
        // shared with removeFromGarage, so the last action started decides the text.
        this.operationDescription = R.string.added_to_garage;

        String url = Networking.URL_GARAGE_ADD;
        url = url.replace("##CARID##", String.valueOf(mCarData.getId()));

        Networking.doPut(new JSONObject(), url, mActivity, false, onGarageCallback);
        // The garaged flag is set as soon as the request is sent, not when it succeeds, so the
        // menu flips at once.
        mCarData.garagedByUser = true;
        UserData.invalidateMyUserData();
    }

    private void removeFromGarage() {
        this.operationDescription = R.string.removed_from_garage;

        String url = Networking.URL_GARAGE_REMOVE;
        url = url.replace("##CARID##", String.valueOf(mCarData.getId()));

        // Flagged before the request is sent, so a failed request still leaves the menu showing
        // "add".
        mCarData.garagedByUser = false;

        Networking.doDelete(url, mActivity, false, onGarageCallback);
    }

    private void deletePhoto() {
        final CarPhotoPagerFragment parent = getParent();

        // Deletion only happens after the user confirms; cancelling just dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.you_cannot_undo_this_action)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        parent.showProgressBar(false);

                        // On success the parent is told the current photo is gone.
                        Networking.JSONCallback callback = new Networking.JSONCallback(CarPhotoFragment.this) {
                            @Override
                            public void handleJSONObject(JSONObject job) {
                                parent.currentPhotoDeleted();
                            }
                        };

                        // The photo id, not a car id, fills the ##CARID## placeholder of this URL.
                        String url = Networking.URL_CAR_PHOTO_DATA;
                        url = url.replace("##CARID##", String.valueOf(carPhotoId));

                        Networking.doDelete(url, mActivity, callback);

                        UserData.invalidateMyUserData();
                    }
                })
                .setTitle(R.string.delete_photo_q)
                .show();
    }

    /**
     * Returns true only when a new DownloadManager was started. With force false, an existing
     * manager is kept, finished or not. For example, a second load() after a completed download
     * gets false and goes straight to setupScreen.
     */
    private boolean downloadData(boolean force) {
        boolean downloading = false;

        // force replaces the manager, which is how refresh() restarts every request even while an
        // older download exists.
        if (force || downloadManager == null) {
            getParent().showProgressBar(true);
            downloadManager = new DownloadManager();
            downloadManager.start();
            downloading = true;
        }

        return downloading;

    }

    
    /**
     * Opens the photo editor with only the caption shown, no blur, filters or next step; the photo
     * travels as JSON.
     */
    private void editCaption() {
        Intent intent = new Intent(getActivity(), PhotoConfirmActivity.class)
                .putExtra("PhotoURI", mCarPhotoData.toJSON())
                .putExtra("ShowBlur", false)
                .putExtra("ShowCaption", true)
                .putExtra("showFiltersImmediately", true)
                .putExtra("ShowFilters", false)
                .putExtra("ShowNext", false);

        // Started on the activity with REQUEST_EDIT_CAPTION, the code onActivityResult checks
        // before refreshing.
        getActivity().startActivityForResult(intent, REQUEST_EDIT_CAPTION);
    }

    private void editCaptionAndInfo() {
        Intent intent = new Intent(getActivity(), ShareMediaActivity.class)
                .putExtra("CarPhoto", mCarPhotoData.toJSON())
                .putExtra("Mode", ShareMediaActivity.MODE_EDIT);

        getActivity().startActivityForResult(intent, REQUEST_EDIT_CAPTION_AND_INFO);
    }

    public void unZoomPhotoBrowserImageView() {
        if (mBigPicture != null)
            mBigPicture.resetImageScale();
    }

    private CarPhotoPagerFragment getParent() {
        // Looked up lazily because getParentFragment() is only meaningful once attached; the
        // result is cached in the field.
        if (parent == null)
            parent = (CarPhotoPagerFragment) getParentFragment();

        return parent;
    }

    private void invalidateOptionsMenu() {
        final Activity activity = getActivity();

        if (activity != null) {
            // One Runnable is created and reused for every rebuild request.
            if (invalidateOptionsMenu == null) {
                invalidateOptionsMenu = new Runnable() {
                    @Override
                    public void run() {
                        CarPhotoPagerFragment parent = getParent();

                        if (parent != null)
                            parent.invalidateChildsOptionsMenu(CarPhotoFragment.this);

                    }
                };
            }

            // Callbacks can arrive off the UI thread, and runOnUiThread runs the Runnable now when
            // already on it or posts it otherwise; with no activity attached nothing happens.
            activity.runOnUiThread(invalidateOptionsMenu);
        }
    }

    public void load() {
        // Starts a download the first time. If a finished manager exists, the loaded data is shown
        // again right away. While a download is still running nothing is done here, since ready()
        // will call setupScreen.
        if (!downloadData(false) && !downloadManager.isRunning())
            setupScreen();
    }

    public void paginate() {
        // Reference comparison; when several adapters are null the first matching branch wins. For
        // example, with no overlay shown yet and no comments adapter, comments are paginated.
        if (currentAdapter == commentsAdapter) {
            paginateComments();
        } else if (currentAdapter == garagedAdapter) {
            paginateGaraged();
        } else paginateLikes();
    }

    private void paginateComments() {
        // A counter of 0 means a fresh start, such as after a deleted comment, so paging is
        // allowed again even if it had stopped.
        if (commentsPage == 0)
            moreCommentsToDownload = true;

        if (moreCommentsToDownload) {
            final CarPhotoPagerFragment parent = getParent();

            if (commentsAdapter == null) {
                // Created once, with a flag telling whether the current user owns the photo; it
                // needs owner, which is set before setupScreen installs the comment listeners.
                commentsAdapter = new CommentAdapter(mActivity, this, mCarPhotoData,  UserData.getMe().getId() == owner.getId(), new CommentAdapter.Listener() {
                    @Override
                    public void commentDeleted() {
                        mCarPhotoData.commentsCount--;
                        parent.setTvCommentsText(mCarPhotoData.commentsCount);
                        // Rewinds to page 1 and fetches again so the list matches the server after
                        // a deletion.
                        commentsPage = 0;
                        paginateComments();
                    }

                    @Override
                    public void commentSent() {
                        mCarPhotoData.commentsCount++;
                        parent.setTvCommentsText(mCarPhotoData.commentsCount);
                    }

                    @Override
                    public void hideProgressBar() {
                        parent.hideProgressBar();
                    }

                    @Override
                    public void showProgressBar() {
                        parent.showProgressBar(false);
                    }
                });
            }

            parent.showProgressBar(false);

            // Incremented before the request: the first call asks for page 1, the next for page 2,
            // and so on.
            commentsPage++;
            String url = Networking.URL_CAR_PHOTO_COMMENTS;
            url = url.replace("##PHOTOID##", String.valueOf(mCarPhotoData.getId()));
            url = url.replace("##PAGENUMBER##", String.valueOf(commentsPage));

            Networking.doGet(url, mActivity, false, new Networking.JSONCallback(this) {
                @Override
                public void handleJSONArray(JSONArray jar) {
                    boolean commentorListUpdated = false;

                    List<CommentData> commentsList = CommentData.getCommentDataArray(jar);

                    // An empty page ends comment paging; later calls do nothing until commentsPage
                    // is reset to 0.
                    if (commentsList.isEmpty()) {
                        moreCommentsToDownload = false;
                    }
                    else {
                        for (CommentData cd : commentsList) {
                            // A linear search keeps usernames unique, so repeated commentors are
                            // added once and only a first-time name marks the list as updated.
                            if (!usernames.contains(cd.commentorUsername)) {
                                usernames.add(cd.commentorUsername);
                                commentorListUpdated = true;
                            }
                        }
                    }

                    parent.setIvUserAvatar(UserData.getMe(), openUserProfileListener);
                    parent.showLlNewComment();
                    parent.setEtCommentEditorActionListener(commentsAdapter.editorActionListener);

                    commentsAdapter.addToList(commentsList);

                    activateListViewOverlay(commentsAdapter);

                    // When no new commentor arrived, the parent's list is regenerated only if the
                    // user's followed list differs from the one last passed on.
                    if (commentorListUpdated)
                        parent.setCommentThreadUsernameList(usernames);
                   else if (following == null || !following.equals(UserData.getMe().getFollowedUsers())) {
                       parent.regenerateList();
                       following =  UserData.getMe().getFollowedUsers();
                   }
                }

                @Override
                public void handleMajorFail() {
                    moreCommentsToDownload = false;
                    activateListViewOverlay(commentsAdapter);
                }
            });
        }
    }

    private void paginateGaraged() {
        if (garagedPage == 0)
            moreGaragesToDownload = true;

        if (moreGaragesToDownload) {
            getParent().showProgressBar(false);

            garagedPage++;
            // The garaged-by URL is built here with 24 users per page, keyed by the photo's car
            // id.
            String url = Networking.URL_BASE + "/cars/##CARID##/garaged_by?page=##PAGENUMBER##&per_page=24";
            url = url.replace("##CARID##", String.valueOf(mCarPhotoData.getCarId()));
            url = url.replace("##PAGENUMBER##", String.valueOf(garagedPage));

            Networking.doGet(url, mActivity, new Networking.JSONCallback(this) {
                @Override
                public void handleJSONArray(JSONArray jar) {
                    List<UserData> garagedList = UserData.getUserDataArray(jar);

                    // An empty first page leaves garagedAdapter null, and the overlay is then
                    // given a null adapter.
                    if (garagedList.isEmpty())
                        moreGaragesToDownload = false;
                    else {
                        // The adapter is built from the first non-empty page; later pages are
                        // appended to it.
                        if (garagedAdapter == null)
                            garagedAdapter = new UserListAdapter(garagedList, mActivity);
                        else
                            garagedAdapter.addToList(garagedList);
                    }

                    // Runs for empty pages too, so the progress bar shown above is always hidden.
                    activateListViewOverlay(garagedAdapter);
                }

                @Override
                public void handleMajorFail() {
                    moreGaragesToDownload = false;
                    activateListViewOverlay(garagedAdapter);
                }
            });
        }
    }

    private void paginateLikes() {
        if (likesPage == 0)
            moreLikesToDownload = true;

        if (moreLikesToDownload) {
            getParent().showProgressBar(false);

            likesPage++;
            String url = Networking.URL_CAR_PHOTO_LIKES;
            url = url.replace("##PHOTOID##", String.valueOf(mCarPhotoData.getId()));
            url = url.replace("##PAGENUMBER##", String.valueOf(likesPage));

            Networking.doGet(url, mActivity, new Networking.JSONCallback(this) {
                @Override
                public void handleJSONArray(JSONArray jar) {
                    List<UserData> likesList = UserData.getUserDataArray(jar);

                    // Same paging rule as for garaged users; the like button resets likesAdapter
                    // and likesPage so the next opening starts at page 1.
                    if (likesList.isEmpty())
                        moreLikesToDownload = false;
                    else {
                        if (likesAdapter == null)
                            likesAdapter = new UserListAdapter(likesList, mActivity);
                        else
                            likesAdapter.addToList(likesList);
                    }

                    activateListViewOverlay(likesAdapter);
                }

                @Override
                public void handleMajorFail() {
                    moreLikesToDownload = false;
                    activateListViewOverlay(likesAdapter);
                }
            });
        }
    }

    private void photoDoesNotExist() {
        CarPhotoPagerFragment parent = getParent();

        // Losing the page the pager was opened with closes the whole activity; any other missing
        // photo is treated like a deletion so the pager moves on.
        if (parent.isStartingCarPhotoId(carPhotoId)) {
            getActivity().finish();
        } else {
            parent.currentPhotoDeleted();
        }
    }

    public void refresh() {
        // The cached entry is dropped so the new download fetches the photo again.
        CarPhotoData.removeEntryFromCache(carPhotoId);
        // Cleared so isAllDataReady() is false until fresh photo data arrives.
        mCarPhotoData = null;
        downloadData(true);
    }

    // reportCode: 0 = inappropriate, 1 = spam
    private void report(int reportCode) {
        int message, title;
        // Any code other than 0 gets the spam texts.
        if (reportCode == 0) {
            message = R.string.are_you_sure_that_you_want_to_report_this_photo_as_inappropriate;
            title = R.string.report_inappropriate;
        }
        else {
            message = R.string.are_you_sure_that_you_want_to_report_this_photo_as_spam;
            title = R.string.report_spam;
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String url = Networking.URL_CAR_PHOTO_REPORT;
                        url = url.replace("##PHOTOID##", String.valueOf(mCarPhotoData.getId()));
                        // reportCode fills the URL so the server receives which kind of report it
                        // is.
                        url = url.replace("##REPORTCODE##", String.valueOf(reportCode));

                        // The callback overrides nothing, so the response goes through
                        // JSONCallback's default handling.
                        Networking.doPut(new JSONObject(), url, mActivity, new Networking.JSONCallback(CarPhotoFragment.this) {

                        });
                    }
                })
                .setTitle(title)
                .show();
    }

    public void set(WeakReference<Activity> mActivity, CarPhotoPagerFragment parent, int carPhotoId) {
        // Only fills the activity when none is held or the old one was collected; an attached
        // activity wins.
        if (this.mActivity == null || this.mActivity.get() == null)
            this.mActivity = mActivity;

        // Prefers the real parent fragment and uses the argument only when getParentFragment()
        // yields none.
        if (this.parent == null) {
            getParent();
            if (this.parent == null)
                this.parent = parent;
        }

        // Always overwritten; onCreateView later replaces it with the id from the arguments.
        this.carPhotoId = carPhotoId;
    }

    private void setupScreen() {
        // Requires mCarPhotoData and owner to be loaded and the view created; it is only called
        // after isAllDataReady() or from load() on a finished download.
        mBigPicture.syncWith(mCarPhotoData.original, mActivity);

        CarPhotoPagerFragment parent = getParent();

        // A null id or "0" means no video, signalled to the parent by an empty URL.
        if (mCarPhotoData.videoId == null || mCarPhotoData.videoId.equals("0"))
            parent.setVideoUrl("");

        else {
            // Any failure building the video URL is logged and falls back to no video instead of
            // stopping the screen setup.
            try {
                String videoUrl = Utils.getVideoURLFromId(mCarPhotoData.videoId, mCarPhotoData.videoSource);
                parent.setVideoUrl(videoUrl);
            } catch (Exception e) {
                Log.e(TAG, "Unable to get URL for video with ID " + mCarPhotoData.videoId + " and source " + mCarPhotoData.videoSource);
                parent.setVideoUrl("");
                e.printStackTrace();
            }
        }

        parent.setCarPhotoViewListeners(mBigPicture);

        // The car profile button is offered only when car data was loaded.
        if (mCarData == null)
            parent.hideBtnCarProfile();
        else {
            parent.setCarProfileListener(openCarProfileListener);
            parent.showBtnCarProfile();
        }

        parent.setUser(owner.avatar, owner.username, openUserProfileListener);
        parent.setDate(mCarPhotoData.getRelativeDate(getResources()));
        parent.setBtnLikeBackground(mCarPhotoData.isLikedByUser());
        parent.setBtnLikeListener(btnLikeListener);
        parent.setTvLikesListener(openLikesListener);
        parent.setTvLikesText(mCarPhotoData.likesCount);
        parent.setBtnCommentListener(commentListener);
        parent.setTvCommentsListener(commentListener);
        parent.setTvCommentsText(mCarPhotoData.commentsCount);
        parent.setCarDetails(mCarPhotoData.getFullFormatedTitle(), mCarPhotoData.getCaption());
        parent.hideProgressBar();
        // The menu is rebuilt last, once all the data it checks is in place.
        invalidateOptionsMenu();
    }

    /**
     * Created with the fragment and shared by both garage actions. It shows the server's "message"
     * text, or operationDescription when the field is missing.
     */
    private Networking.JSONCallback onGarageCallback = new Networking.JSONCallback(this) {
        @Override
        public void handleJSONObject(JSONObject job) {
            try {
                // job.getString throws JSONException when "message" is absent, which leads to the
                // fallback below.
                Message.post(job.getString("message"));
            } catch (JSONException e) {
                Message.post(operationDescription);
            }
        }
    };

    /**
     * Opens the car profile, passing the car id and the photo creator's id as strings.
     */
    private final View.OnClickListener openCarProfileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), CarActivity.class)
                    .putExtra("cid", String.valueOf(mCarPhotoData.getCarId()))
                    .putExtra("oid", String.valueOf(mCarPhotoData.createdById));

            startActivity(intent);
        }
    };

    /**
     * Sends unlike or like depending on the current state, and on success sets the count from
     * originalLikesCount instead of adding or subtracting.
     */
    private final View.OnClickListener btnLikeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CarPhotoPagerFragment parent = getParent();
            parent.showProgressBar(false);

            UserData.invalidateMyUserData();

            // The liked state decides the request. A failed request leaves the state and count as
            // they were but still drops the cached likes list.
            if (mCarPhotoData.isLikedByUser()) {
                String url = Networking.URL_CAR_PHOTO_UNLIKE;
                url = url.replace("##PHOTOID##", String.valueOf(mCarPhotoData.getId()));

                Networking.doDelete(url, mActivity, false, new Networking.JSONCallback(CarPhotoFragment.this) {
                    @Override
                    public void handleJSONObject(JSONObject job) {
                        mCarPhotoData.setLikedByUser(false);
                        // Example: the server reported 10 likes including mine, so
                        // originalLikesCount is 9; unliking shows 9, and liking again shows 9 + 1
                        // = 10, however many times it is toggled.
                        mCarPhotoData.likesCount = originalLikesCount;

                        // The likes list changed, so the loaded pages are thrown away and the next
                        // opening refetches from page 1.
                        likesAdapter = null;
                        likesPage = 0;

                        parent.setTvLikesText(mCarPhotoData.likesCount);
                        parent.hideProgressBar();
                        parent.setBtnLikeBackground(mCarPhotoData.isLikedByUser());
                    }

                    @Override
                    public void handleMajorFail() {
                        // The default failure handling runs first, then the same reset as on
                        // success.
                        super.handleMajorFail();
                        likesAdapter = null;
                        likesPage = 0;
                        parent.hideProgressBar();
                    }
                });
            } else {
                String url = Networking.URL_CAR_PHOTO_LIKE;
                url = url.replace("##PHOTOID##", String.valueOf(mCarPhotoData.getId()));

                Networking.doPut(new JSONObject(), url, mActivity, false, new Networking.JSONCallback(CarPhotoFragment.this) {
                    @Override
                    public void handleJSONObject(JSONObject job) {
                        mCarPhotoData.setLikedByUser(true);
                        // Always baseline plus one, so repeated successful likes cannot push the
                        // count above the real value.
                        mCarPhotoData.likesCount = originalLikesCount + 1;

                        likesAdapter = null;
                        likesPage = 0;

                        parent.setTvLikesText(mCarPhotoData.likesCount);
                        parent.hideProgressBar();
                        parent.setBtnLikeBackground(mCarPhotoData.isLikedByUser());
                    }

                    @Override
                    public void handleMajorFail() {
                        super.handleMajorFail();
                        likesAdapter = null;
                        likesPage = 0;
                        parent.hideProgressBar();
                    }
                });
            }
        }
    };

    private final View.OnClickListener commentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.photo_browser_comments);

            final CarPhotoPagerFragment parent = getParent();
            parent.showRlOverlay();
            parent.setTvOverlayTitleText(R.string.comments);

            // The first opening fetches page 1. Later openings reuse the loaded comments and only
            // show the editor again, which the first page's callback otherwise does.
            if (commentsAdapter == null) {
                paginateComments();
            } else {
                parent.showLlNewComment();
                activateListViewOverlay(commentsAdapter);
            }
        }
    };

    private final View.OnClickListener openLikesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GoogleAnalyticsWrapper.reportScreenView(getActivity(), R.string.photo_browser_liked_users);

            final CarPhotoPagerFragment parent = getParent();
            parent.showRlOverlay();
            parent.setTvOverlayTitleText(R.string.likes);

            // Likes are fetched only when no adapter exists, which is also the case after a like
            // toggle.
            if (likesAdapter == null)
                paginateLikes();
            else
                activateListViewOverlay(likesAdapter);
        }
    };

    /**
     * Always opens the photo owner's profile; owner must already be loaded.
     */
    private final View.OnClickListener openUserProfileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ProfileActivity.class)
                    .putExtra("u", owner.username);

            startActivity(intent);
        }
    };

    /**
     * Manages one load of a photo. start() fetches the photo; its arrival starts the owner and
     * share-intent requests; an owner whose car is garageable starts the car request. Every step
     * calls resumeIfReady(), and whichever finds all data present triggers setupScreen.
     */
    private final class DownloadManager {
        private boolean haveCarData, haveGaragedData, isRunning;
        /**
         * The fragment is the listener for every request, so they all see isStillListening().
         */
        private Networking.NetworkListener networkListener = CarPhotoFragment.this;

        /**
         * Asks for the car as seen by the current user; a failed request still counts as done,
         * with mCarData left unchanged.
         */
        private void downloadCarData() {
            Networking.JSONCallback carCallback = new Networking.JSONCallback(networkListener) {
                @Override
                public void handleJSONObject(JSONObject job) {
                    readCarData(job);
                }

                @Override
                public void handleMajorFail() {
                    readCarData(null);
                }
            };

            String carProfileUrl = Networking.URL_CAR_DATA;
            carProfileUrl = carProfileUrl.replace("##CARID##", String.valueOf(mCarPhotoData.getCarId()));
            carProfileUrl = carProfileUrl.replace("##USERID##", String.valueOf(UserData.getMe().getId()));

            // resumeIfReady() is called right after the request is sent, in case everything is
            // already present.
            Networking.doGet(carProfileUrl, mActivity, carCallback);
            resumeIfReady();
        }
        
        private void downloadCarPhotoData() {
            // A failed photo lookup is handled as a photo that no longer exists.
            CarPhotoData.CarPhotoHandler handler = new CarPhotoData.CarPhotoHandler() {
                @Override
                public void handleCarPhotoData(CarPhotoData carPhotoData) {
                    readCarPhotoData(carPhotoData);
                }

                @Override
                public void handleMajorFail() {
                    photoDoesNotExist();
                }
            };

            // The photo id comes from the fragment field, which onCreateView or set() filled.
            CarPhotoData.getCarPhotoData(carPhotoId, mActivity, networkListener, handler);
            resumeIfReady();
        }
        
        private void downloadShareIntent() {
            Networking.ShareListener shareListener = new Networking.ShareListener() {
                @Override
                public void shareFailed() {
                    shareIntent = null;
                    invalidateOptionsMenu();
                }

                @Override
                public void shareSucceeded(Intent intent) {
                    shareIntent = intent;
                    invalidateOptionsMenu();
                }
            };

            // The share intent is not part of isAllDataReady(); it only updates the menu when it
            // arrives or fails.
            Networking.getPhotoShareIntent(mCarPhotoData, mActivity, shareListener, networkListener);
            resumeIfReady();
        }

        private void downloadUserData() {
            UserData.UserDataHandler handler = new UserData.UserDataHandler() {
                @Override
                public void handleError() {
                    readOwnerData(null);
                }

                @Override
                public void handleUserData(UserData owner) {
                    readOwnerData(owner);
                }
            };

            UserData.getUserData(mCarPhotoData.createdById, mActivity, networkListener, handler);
            resumeIfReady();
        }

        private boolean isAllDataReady() {
            // Ready needs the photo, the owner and the car step; the garaged part is waived for
            // cars that are not garageable, for which readOwnerData sets haveCarData directly.
            return mCarPhotoData != null && owner != null && (!mCarPhotoData.isCarGarageable() || haveGaragedData) && haveCarData;
        }
        
        private boolean isRunning() {
            return isRunning;
        }

        private void readCarData(JSONObject job) {
            // Null here means the request failed. A JSON error while parsing also leaves mCarData
            // as it was, and the step is still marked done.
            if (job != null) {
                try {
                    mCarData = new CarData(job);
                } catch (JSONException ignored) {

                }
            }
            
            // Both flags are set on success and on failure, so a missing car never blocks the
            // screen.
            haveCarData = true;
            haveGaragedData = true;
            resumeIfReady();
        }

        private void readCarPhotoData(CarPhotoData carPhotoData) {
            mCarPhotoData = carPhotoData;
            // Baseline for the like counter: the count without my like. The like callbacks derive
            // the shown count from it instead of incrementing.
            originalLikesCount = mCarPhotoData.likesCount - (mCarPhotoData.isLikedByUser() ? 1 : 0);
            // Both requests depend on mCarPhotoData, so they can only start after it has been
            // stored.
            downloadShareIntent();
            downloadUserData();
            
            resumeIfReady();
        }

        /**
         * Runs before the car request. Without an owner (a failed request) the screen keeps
         * waiting, as isAllDataReady() needs one.
         */
        public void readOwnerData(UserData owner) {
            if (owner == null)
                return;

            parent.setCarOwner(owner.username);
            CarPhotoFragment.this.owner = owner;

            if (mCarPhotoData.isCarGarageable()) {
                downloadCarData();
            } else {
                haveCarData = true;
            }

            resumeIfReady();
        }

        private void ready() {
            // Skipped when the view is gone. isRunning is still cleared below, so a later load()
            // can show the data without downloading again.
            if (isStillListening()) {
                Activity activity = getActivity();

                if (activity != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the view may be destroyed between posting and
                            // running this Runnable.
                            if (isStillListening())
                                setupScreen();
                        }
                    };

                    activity.runOnUiThread(runnable);

                }
            }

            // Cleared even when nothing was shown, which the options menu and load() both check.
            isRunning = false;
        }

        private void resumeIfReady() {
            // The menu is rebuilt on every step; it stays empty while isRunning is true.
            invalidateOptionsMenu();

            if (isAllDataReady()) {
                ready();
            }
        }

        /**
         * isRunning is set before the first request so a callback that completes early still sees
         * a running manager.
         */
        private void start() {
            isRunning = true;
            downloadCarPhotoData();
        }
    }
}
