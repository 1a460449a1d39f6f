/*
 * Lists the comments on a car, and each cell shows avatar, username, relative date and linkified
 * text. The header row adds the viewer's avatar and a comment box that autocompletes usernames.
 * Those names come from the fragment's thread and the car owner. Sending posts
 * {"comment":{"comment":text}} to the car's comment URL, and on success prepends the returned
 * comment. A long press marks a cell and opens a contextual action mode offering remove or report.
 * markedForDeath and mActionMode are the selection state shared by the long-click listener,
 * bindView and the action-mode callback.
 */
package com.garririx.client.adapters;

import android.content.Intent;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.data.CommentData;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.fragments.CarFragment;
import com.garririx.client.utils.TextLinker;
import com.garririx.client.views.GridImageView;
import com.velosmobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CarProfileCommentAdapter extends CarProfileAdapter {
    private static final String tag = "CarProfileCommentAdapter";

    // view tag keys
    private static final int KEY_COMMENT_TAG = R.id.iv_thumbnail;
    /**
     * setTag(int, Object) requires keys that are resource ids, so these ids serve only as unique
     * keys.
     */
    private static final int KEY_VH = R.id.btn_follow;

    private static final String KEY_COMMENT = "comment";

    /**
     * Grants the remove action on other people's comments, and makes a successful report also
     * delete the comment.
     */
    private boolean isMine;
    private ActionMode mActionMode;
    private CommentData markedForDeath; // used to coordinate between long click and context menu

    private final TextLinker textLinker;
    private MultisourceUsernameCompletionAdapter muca;

    /**
     * Starts empty and is compared with the fragment's usernames, so autocomplete is only reset
     * when that list changes.
     */
    private List<String> username_cache = new ArrayList<String>();


    public CarProfileCommentAdapter(CarProfileAdapter.DataHolder d, LayoutInflater inflater, int rowLayoutID, int
            headerID, int itemHolderID, boolean isMine) {
        super(d, inflater, rowLayoutID, headerID, itemHolderID);
        this.isMine = isMine;
        textLinker = new TextLinker(d.mActivity);
        muca = new MultisourceUsernameCompletionAdapter(mActivity.get());
    }

    private class ViewHolder {
        GridImageView avatar;
        TextView username;
        TextView date;
        TextView comment;
    }

    @Override
    protected void bindView(View cell, int position) {
        LinearLayout parent = (LinearLayout)cell.getParent();
        // Reads the right tab count set during header setup, so row 0 must be customized before
        // any cell is bound.
        CharSequence tabInfo = tabRightNumber.getText();
        // Hides the divider when the second character of the count is '0'. Text shorter than two
        // characters keeps the end divider.
        if (tabInfo != null && tabInfo.length() >= 2 && tabInfo.charAt(1) == '0') {
            parent.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        } else {
            parent.setShowDividers(LinearLayout.SHOW_DIVIDER_END);
        }

        CommentData comment = (CommentData) getItem(position);
        // The holder is cached on the reused cell. The long-click listener is attached only when
        // the holder is first created, since the same cell keeps it across rebinding.
        ViewHolder cvh = (ViewHolder) cell.getTag(KEY_VH);
        if(cvh == null) {
            cvh = new ViewHolder();
            cvh.avatar = (GridImageView) cell.findViewById(R.id.iv_thumbnail);
            cvh.username = (TextView) cell.findViewById(R.id.tv_username);
            cvh.date = (TextView) cell.findViewById(R.id.tv_date);
            cvh.comment = (TextView) cell.findViewById(R.id.tv_comment);
            cell.setTag(KEY_VH, cvh);

            cell.setOnLongClickListener(mStartActionMode);
        }
        cvh.avatar.syncWith(comment.avatar, mActivity, R.drawable.default_avatar);
        // The username is stored as the tag because the shared avatar listener reads it to open
        // the profile.
        cvh.avatar.setTag(comment.commentorUsername);
        cvh.avatar.setOnClickListener(avatar);
        cvh.username.setText(comment.commentorUsername);
        cvh.username.setTag(comment.commentorUsername);
        cvh.username.setOnClickListener(avatar);
        cvh.date.setText(comment.getRelativeDate(cell.getContext().getResources()));
        cvh.comment.setText(textLinker.linkifyText(comment.comment, cvh.comment));
        // Lets the long-click listener recover the comment from the reused cell.
        cell.setTag(KEY_COMMENT_TAG, comment);
        // Compares ids because cells are reused. The marked comment stays highlighted after
        // scrolling, and other cells are cleared.
        if (markedForDeath != null && markedForDeath.id == comment.id){
            cell.setActivated(true);
        } else {
            cell.setActivated(false);
        }
    }

    /**
     * These three methods only forward to the autocomplete adapter that feeds the comment box.
     */
    public void regenerateList() {
        muca.regenerateWorkingList();
    }

    public void setCommentThreadUsernameList(List<String> thread_username_list) {
        muca.setThreadUsernameList(thread_username_list);
    }

    public void setCarOwner(String owner_username) {
        muca.setMediaOwner(owner_username);
    }

    @Override
    protected void customizeRow(int rowIndex, View row) {
        // The base setup only acts on row 0, but the steps below run for every row index passed
        // in.
        super.customizeRow(rowIndex, row);
        row.findViewById(R.id.layout_new_comment).setVisibility(View.VISIBLE);
        final GridImageView avatar = (GridImageView) row.findViewById(R.id.iv_user);
        avatar.syncWith(UserData.getMe().avatar, mActivity, R.drawable.default_avatar, true);
        final MultiAutoCompleteTextView commentView = (MultiAutoCompleteTextView) row.findViewById(R.id.et_comment);

        // List.equals compares element by element, so the autocomplete thread list is replaced
        // only when its content changes.
        if (!username_cache.equals(((CarFragment)mCarFragment).getUsernames())) {
            username_cache = ((CarFragment)mCarFragment).getUsernames();
            setCommentThreadUsernameList(username_cache);
        }

        MultisourceUsernameCompletionAdapter.connect(muca, commentView);

        commentView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_SEND is handled. The listener returns true for every action, so
                // other editor actions are consumed as well.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEND:
                        String postedComment = commentView.getText().toString().trim();
                        // Whitespace-only input trims to empty and sends nothing; the progress bar
                        // is not shown in that case.
                        if(!postedComment.isEmpty()) {
                            ((CarFragment)mCarFragment).showProgressBar();
                            try {

                                Utils.hideKeyboard(commentView);
                                // The box is cleared before the request, so the typed text is gone
                                // even if the post fails.
                                commentView.setText(null);

                                JSONObject comment = new JSONObject();
                                comment.put(KEY_COMMENT, new JSONObject());
                                comment.getJSONObject(KEY_COMMENT).put("comment", postedComment);

                                String url = Networking.URL_CAR_COMMENT_POST;
                                // The ##CARID## placeholder takes the car id; car 42 gives that
                                // URL with 42 in place of the placeholder.
                                url = url.replace("##CARID##", String.valueOf(mCarData.getId()));

                                Networking.doPost(comment, url, mActivity, new Networking.JSONCallback((CarFragment)mCarFragment) {
                                    @Override
                                    public void handleJSONObject(JSONObject job) {
                                        try {
                                            CommentData comment = new CommentData(job);

                                            mCarData.commentsCount++;
                                            // The new comment goes to index 0 and the count is
                                            // raised. The progress bar is hidden even when the
                                            // response cannot be parsed.
                                            mCarData.getComments().add(0, comment);
                                            notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            Log.e(tag, "Unable to add user-typed comment to the list!", e);
                                        }
                                        ((CarFragment)mCarFragment).hideProgressBar();
                                    }

                                });
                            } catch (JSONException e) {
                                Log.e(tag, "failed to create json object to post comment", e);
                            }
                        }
                }
                return true;
            }

        });
    }

    @Override
    protected void setActiveTab() {
        // This adapter owns the right tab. It highlights that tab and gives the left and center
        // tabs the fragment's navigation listeners.
        tabRight.setBackgroundResource(R.drawable.tab_right_active);
        tabLeft.setOnClickListener(mCarFragment.getLeftOnClickListener());
        tabCenter.setOnClickListener(mCarFragment.getCenterOnClickListener());
        notifyDataSetChanged();
    }

    private View.OnClickListener avatar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String username = (String) v.getTag();
            // Opens the profile of the username stored in the clicked view's tag, passed under the
            // "u" extra.
            mActivity.get().startActivity(new Intent(mActivity.get(), ProfileActivity.class).putExtra("u", username));
        }
    };

    private final View.OnLongClickListener mStartActionMode = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            CommentData comment = (CommentData) v.getTag(KEY_COMMENT_TAG);
            // If not null, then there's already an action mode.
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
            return true;
        }

    };

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.comment_adapter, menu);

            // Your own comment loses both report items but keeps remove. Someone else's comment
            // keeps the report items, and keeps remove only when isMine is true.
            if (UserData.getMe().getId() == markedForDeath.commentorId) {
                menu.removeItem(R.id.menu_report_inappropriate);
                menu.removeItem(R.id.menu_report_spam);
            } else {
                if (!isMine) {
                    menu.removeItem(R.id.menu_remove);
                }
            }
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is fixed in onCreateActionMode, so there is nothing to update here.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_remove:
                    // The id is read before finishing, because onDestroyActionMode sets
                    // markedForDeath to null.
                    remove(markedForDeath.id);
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.menu_report_inappropriate:
                case R.id.menu_report_spam:
                    // The menu id is passed along so report can choose the report code.
                    report(markedForDeath.id, item.getItemId());
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing both fields lets a new long press start a mode. notifyDataSetChanged makes
            // bindView drop the highlight.
            markedForDeath = null;
            mActionMode = null;

            notifyDataSetChanged();
        }
    };

    private void remove(final int commentId) {
        ((CarFragment)mCarFragment).showProgressBar();
        String url = Networking.URL_COMMENT_DELETE;
        url = url.replace("##COMMENTID##", String.valueOf(commentId));
        Networking.doDelete(url, mActivity, false, new Networking.JSONCallback((CarFragment)mCarFragment) {
            @Override
            public void handleJSONObject(JSONObject job) {
                // After the server deletes the comment, the local list is emptied and the fragment
                // reloads comments from the start instead of removing one entry.
                list.clear();
                notifyDataSetChanged();
                mCarData.commentsCount--;
                ((CarFragment)mCarFragment).downloadCommentsFromBeginning(true);
            }
        });
    }

    private void report(final int commentId, int menuId) {
        ((CarFragment)mCarFragment).showProgressBar();
        // The code is 0 for inappropriate and 1 for spam. Reporting comment 7 as spam gives
        // URL_BASE + "/comments/7/report/1".
        String url = Networking.URL_BASE + "/comments/##COMMENTID##/report/##REPORTCODE##";
        url = url.replace("##COMMENTID##", String.valueOf(commentId));
        if (menuId == R.id.menu_report_inappropriate) {
            url = url.replace("##REPORTCODE##", String.valueOf(0));
        } else {
            url = url.replace("##REPORTCODE##", String.valueOf(1));
        }
        Networking.doPut(new JSONObject(), url, mActivity, new Networking.JSONCallback((CarFragment)mCarFragment) {
            @Override
            public void handleJSONObject(JSONObject job) {
                // For the owner the report is followed by remove, which then drives the progress
                // and reload. Other users just see the progress bar hidden.
                if (isMine) {
                    remove(commentId);
                } else {
                    ((CarFragment) mCarFragment).hideProgressBar();
                }
            }
        });
    }
}
