/*
 * Lists comments newest first, binds each through a recycled ViewHolder, and lets a long press on
 * a comment open a contextual action bar to remove or report it. markedForDeath and mActionMode
 * together track the single comment selected by that long press, and onDestroyActionMode clears
 * them both. editorActionListener posts the typed comment and prepends the server's copy to the
 * list. Progress and completion go out through Listener.
 */
package com.garririx.client.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.CommentData;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.utils.TextLinker;
import com.garririx.client.views.GridImageView;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {

    /**
     * Existing view ids reused only as keys for View.setTag(int, Object), which needs app resource
     * ids.
     */
    private static final int KEY_VH = R.id.btn_follow;
    private static final int KEY_COMMENT_TAG = R.id.iv_thumbnail;

    private static final String KEY_COMMENT = "comment";
    private static final String tag = CommentAdapter.class.getSimpleName();

    private ActionMode mActionMode;

    private WeakReference<Activity> mActivity;
    private Networking.NetworkListener mNetworkListener;

    private List<CommentData> list = new ArrayList<CommentData>();

    /**
     * The comment chosen by the current long press. It is null when no action bar is open, and it
     * drives both the menu contents and the highlighted row.
     */
    private CommentData markedForDeath;

    /**
     * True when the viewer owns the commented item. Such a viewer may remove anyone's comment, and
     * reporting also removes it.
     */
    private boolean isMine;
    private Listener listener;
    private String postCommentsUrl;
    private final TextLinker textLinker;

    public CommentAdapter(WeakReference<Activity> activity, Networking.NetworkListener networkListener, Object source,
                          boolean isMine, Listener listener) {
        mActivity = activity;
        mNetworkListener = networkListener;
        this.isMine = isMine;
        this.listener = listener;
        this.textLinker = new TextLinker(mActivity);

        // Only photo sources get a posting URL, with the photo id placed into the endpoint
        // template.
        if (source instanceof CarPhotoData) {
            String id = String.valueOf(((CarPhotoData) source).getId());
            postCommentsUrl = Networking.URL_CAR_PHOTO_COMMENT_POST.replace("##PHOTOID##", id);
        }
    }

    public void addToList(CommentData comment) {
        // Inserted at index 0 so a new comment shows at the top.
        list.add(0, comment);
        notifyDataSetChanged();
    }

    public void addToList(List<CommentData> list) {
        // When empty, this adopts the given list object itself rather than copying it, so later
        // inserts and clears act on the caller's list.
        if (this.list.isEmpty()) {
            this.list = list;
        } else {
            this.list.addAll(list);
        }
        notifyDataSetChanged();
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
        // Every row reports id 0, so adapter ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        CommentData commentData = (CommentData) getItem(position);
        ViewHolder cvh;

        if (cell == null) {
            cvh = new ViewHolder();
            cell = ((LayoutInflater) mActivity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comment_item, parent, false);
            cell.setTag(KEY_VH, cvh);
            // Attached only on inflation; recycled cells keep the listener, which finds the
            // current comment through the KEY_COMMENT_TAG tag.
            cell.setOnLongClickListener(mStartActionMode);
            cvh.avatar = (GridImageView) cell.findViewById(R.id.iv_thumbnail);
            cvh.username = (TextView) cell.findViewById(R.id.tv_username);
            cvh.date = (TextView) cell.findViewById(R.id.tv_date);
            cvh.comment = (TextView) cell.findViewById(R.id.tv_comment);
        } else {
            cvh = (ViewHolder) cell.getTag(KEY_VH);
        }

        cvh.avatar.syncWith(commentData.avatar, mActivity, R.drawable.default_avatar);
        cvh.avatar.setTag(commentData.commentorUsername);
        cvh.avatar.setOnClickListener(openUserProfile);
        cvh.username.setTag(commentData.commentorUsername);
        cvh.username.setOnClickListener(openUserProfile);
        cvh.username.setText(commentData.commentorUsername);
        cvh.date.setText(commentData.getRelativeDate(cell.getContext().getResources()));
        cvh.comment.setText(textLinker.linkifyText(commentData.comment, cvh.comment));

        // Lets the long-press listener learn which comment this recycled cell currently shows.
        cell.setTag(KEY_COMMENT_TAG, commentData);

        // Matched by id and reset otherwise, so a recycled cell does not keep another comment's
        // highlight.
        if (markedForDeath != null && markedForDeath.id == commentData.id)
            cell.setActivated(true);
        else
            cell.setActivated(false);

        return cell;
    }

    private final View.OnClickListener openUserProfile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String username = (String) v.getTag();
            mActivity.get().startActivity(new Intent(mActivity.get(), ProfileActivity.class)
                    .putExtra("u", username));
        }
    };

    static class ViewHolder {
        GridImageView avatar;
        TextView username;
        TextView date;
        TextView comment;
    }

    // **** Action mode raw

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.comment_adapter, menu);
            // Requires markedForDeath to be set before startActionMode. Your own comment loses
            // both report items; otherwise a viewer who does not own the item loses "remove". An
            // owner looking at someone else's comment sees all three items.
            if (UserData.getMe().getId() == markedForDeath.commentorId) {
                menu.removeItem(R.id.menu_report_inappropriate);
                menu.removeItem(R.id.menu_report_spam);
            } else if (!isMine) {
                menu.removeItem(R.id.menu_remove);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;	// return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            boolean success = true;
            int id = menuItem.getItemId();
            switch (id) {
                case R.id.menu_remove:
                    // The id is read before finish(), because finishing triggers
                    // onDestroyActionMode, which clears markedForDeath.
                    remove(markedForDeath.id);
                    mode.finish();        // Action picked, so close the CAB
                    break;
                case R.id.menu_report_spam:
                case R.id.menu_report_inappropriate:
                    report(markedForDeath.id, id);
                    mode.finish();        // Action picked, so close the CAB
                    break;
                default:
                    success = false;    // the menu item was not handled by us.
                    break;
            }
            return success;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection and rebinding removes the highlight from the selected row.
            markedForDeath = null;
            mActionMode = null;
            notifyDataSetChanged();
        }
    }

    private final View.OnLongClickListener mStartActionMode = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            CommentData comment = (CommentData) v.getTag(KEY_COMMENT_TAG);

            // Opens the bar only when nothing is selected. A long press on the selected comment
            // closes it, and a long press on a different comment while one is selected does
            // nothing.
            if (mActionMode == null && markedForDeath == null) {
                v.setActivated(true);
                markedForDeath = comment;
                mActionMode = mActivity.get().startActionMode(mActionModeCallback);
            } else if (comment == markedForDeath) {
                v.setActivated(false);
                markedForDeath = null;
                if (mActionMode != null) {
                    mActionMode.finish();
                    mActionMode = null;
                }
            }
            // Returning true consumes the long press even when nothing changed.
            return true;    // if true no call to onItemClick
        }
    };

    /**
     * Used only when a long press happens, after construction, so its place after mStartActionMode
     * does no harm.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionModeCallback();

    // ***** stand-alone send comment stuff ****

    public final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                EditText et = (EditText) v;
                String comment = et.getText().toString().trim();
                // A comment that is empty after trimming is dropped silently and the field keeps
                // its whitespace.
                if (!comment.isEmpty()) {
                    listener.showProgressBar();
                    try {
                        Utils.hideKeyboard(et);
                        // The field is cleared and the keyboard hidden before the request is sent,
                        // so a failed post loses the typed text.
                        et.setText(null);
                        JSONObject postData = new JSONObject();
                        // The request body is {"comment":{"comment":text}}.
                        postData.put(KEY_COMMENT, new JSONObject());
                        postData.getJSONObject(KEY_COMMENT).put("comment", comment);
                        Networking.doPost(postData, postCommentsUrl, mActivity, new Networking.JSONCallback(mNetworkListener) {
                            @Override
                            public void handleJSONObject(JSONObject job) {
                                try {
                                    // The server's response is parsed into a comment and prepended
                                    // to the list. If parsing fails, the error is only logged and
                                    // the listener is still notified.
                                    CommentData comment = new CommentData(job);
                                    addToList(comment);
                                } catch (JSONException e) {
                                    Log.e(tag, "Unable to add user-typed comment to the list!", e);
                                }
                                listener.commentSent();
                                listener.hideProgressBar();
                            }
                        });
                    } catch (JSONException e) {
                        Log.e(tag, "failed to create json object to post comment", e);
                    }
                }
            }
            // Returns true for every IME action, not only Send.
            return true;
        }
    };

    // **** delete comment ****

    private void remove(final int commentId) {
        listener.showProgressBar();
        String deleteUrl = Networking.URL_COMMENT_DELETE.replace("##COMMENTID##", String.valueOf(commentId));
        Networking.doDelete(deleteUrl, mActivity, false, new Networking.JSONCallback(mNetworkListener) {
            @Override
            public void handleJSONObject(JSONObject job) {
                // Empties the entire local list, not just the deleted comment, and then signals
                // commentDeleted.
                list.clear();
                listener.commentDeleted();
            }
        });
    }

    // **** report comment ****

    private void report(final int commentId, int menuId) {
        listener.showProgressBar();

        // Method calls bind tighter than +, so replace works on the path literal before URL_BASE
        // is prepended.
        String reportUrl = Networking.URL_BASE + "/comments/##COMMENTID##/report/##REPORTCODE##"
                .replace("##COMMENTID##", String.valueOf(commentId));

        // Inappropriate maps to report code 0 and spam to 1. For example, reporting comment 42 as
        // spam puts the id 42 and code 1 into the path
        // "/comments/##COMMENTID##/report/##REPORTCODE##" after URL_BASE.
        if (menuId == R.id.menu_report_inappropriate) {
            reportUrl = reportUrl.replace("##REPORTCODE##", String.valueOf(0));
        } else {
            reportUrl = reportUrl.replace("##REPORTCODE##", String.valueOf(1));
        }

        Networking.doPut(new JSONObject(), reportUrl, mActivity, new Networking.JSONCallback(mNetworkListener) {
            @Override
            public void handleJSONObject(JSONObject job) {
                // For an owner, a successful report goes straight on to deleting the comment, and
                // the progress bar stays up through remove.
                if (isMine) {
                    remove(commentId);
                } else {
                    listener.hideProgressBar();
                }
            }
        });
    }

    /**
     * Callbacks through which the host shows progress and reacts once a comment is sent or
     * deleted.
     */
    public interface Listener {

        void showProgressBar();

        void commentDeleted();

        void commentSent();

        void hideProgressBar();
    }


}
