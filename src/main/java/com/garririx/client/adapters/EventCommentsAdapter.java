/*
 * Lists a user's event comments in one section under a profile header row, and lets the user post,
 * remove or report comments. Row 0 is built in customizeRow with the profile overlay, the tab bar,
 * the large photo and a comment field; sending from that field posts the text and then reloads the
 * list. Tapping a comment cell opens an action mode for that comment; its menu item sends a delete
 * or report request, and a shared callback reloads the list, refreshes the username completions
 * and hides the fragment's progress bar. The fields markedForDeath and mActionMode hold the
 * action-mode state between the tap, the menu choice and onDestroyActionMode.
 */
package com.garririx.client.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.data.CommentData;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.garririx.client.fragments.ProfileFragment;
import com.garririx.client.views.GridImageView;
import com.velosmobile.utils.SectionableAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCommentsAdapter extends SectionableAdapter
{
	private static final String tag = "EventCommentsAdapter";
	/**
	 * View tag keys must be resource ids, so existing ids are reused as keys; the two keys keep
	 * the holder and the bound comment apart on the same cell.
	 */
	private static final int KEY_VH = R.id.btn_follow;
	private static final int KEY_COMMENT_TAG = R.id.iv_thumbnail;
	private final static String KEY_COMMENT = "comment";

	/**
	 * Holds CommentData items; each reload replaces the whole list rather than editing it.
	 */
	protected List<?> list = new ArrayList<>();
	protected WeakReference<Activity> mActivity;
	protected UserData mUserData;
	protected GridImageView bigPicture;

	public RelativeLayout tabLeft;
	public RelativeLayout tabCenter;
	public RelativeLayout tabRight;

	private LinearLayout mTabLayout;
	protected StickyTabBarManager.StickyTabInterface mProfileFragment;
	private MultisourceUsernameCompletionAdapter muca;

	/**
	 * Usernames seen in reloaded comment lists, kept for the completion adapter; this class only
	 * adds to it, skipping duplicates.
	 */
	final List<String> usernames = new ArrayList<>();

	public EventCommentsAdapter(
		ProfileFragment.DataHolder d, LayoutInflater inflater, int rowLayoutID, int headerID,
		int itemHolderID
	) {
		super(inflater, rowLayoutID, headerID, itemHolderID);
		// When the user has no comment list yet, the empty list stays, so every count method
		// returns 0.
		if (d.mUserData.eventComments != null){
			list = d.mUserData.eventComments;
		}

		mUserData = d.mUserData;
		mActivity = d.mActivity;
		mProfileFragment = d.mProfileFragment;
	}

	/**
	 * The tapped view's tag holds a commenter's username, which is passed to the profile screen as
	 * the "u" extra.
	 */
	private View.OnClickListener avatar = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			String username = (String)v.getTag();
			mActivity.get().startActivity(
				new Intent(mActivity.get(), ProfileActivity.class).putExtra("u", username));
		}
	};

	@Override public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override protected int getDataCount()
	{
		return list.size();
	}

	@Override protected int getSectionsCount()
	{
		return 1;
	}

	/**
	 * The only section holds every comment, so this matches getDataCount.
	 */
	@Override protected int getCountInSection(int index)
	{
		return list.size();
	}

	@Override protected int getTypeFor(int position)
	{
		return 0;
	}

	@Override protected String getHeaderForSection(int section)
	{
		return null;
	}

	/**
	 * The holder is made on a cell's first bind only; since cells are reused, the click listener
	 * is attached once along with it.
	 */
	@Override protected void bindView(View cell, int position)
	{
		final CommentData cd = (CommentData)getItem(position);

		ViewHolder cvh = (ViewHolder) cell.getTag(KEY_VH);
		if (cvh == null)
		{
			cvh = new ViewHolder();
			cvh.avatar = (GridImageView) cell.findViewById(R.id.iv_thumbnail);
			cvh.username = (TextView) cell.findViewById(R.id.tv_username);
			cvh.date = (TextView) cell.findViewById(R.id.tv_date);
			cvh.comment = (TextView) cell.findViewById(R.id.tv_comment);
			// The original colors are saved so a cell once shown red for the action mode can be
			// restored when it is bound to another comment.
			cvh.commentColors = cvh.comment.getTextColors();
			cell.setTag(KEY_VH, cvh);

			cell.setOnClickListener(mStartActionMode);

		}

		cvh.avatar.syncWith(cd.avatar, mActivity, R.drawable.default_avatar);
		cvh.avatar.setTag(cd.commentorUsername);
		// The avatar and the username both open the commenter's profile through the same listener.
		cvh.avatar.setOnClickListener(avatar);

		cvh.username.setTag(cd.commentorUsername);
		cvh.username.setOnClickListener(avatar);
		cvh.username.setText(cd.commentorUsername);
		cvh.date.setText(cd.getRelativeDate(cell.getContext().getResources()));
		cvh.comment.setText(cd.comment);
		// Cells are recycled; only the comment the open action mode acts on stays red.
		if (cd != markedForDeath)
			cvh.comment.setTextColor(cvh.commentColors);
		// The bound comment is stored on the cell so a tap can tell the action mode which comment
		// it acts on.
		cell.setTag(KEY_COMMENT_TAG, cd);
	}

	/**
	 * Only row 0 is changed; any exception is logged and the rest of the header setup is skipped.
	 */
	@Override protected void customizeRow(int row, View view)
	{
		try
		{
			if (mUserData != null && row == 0)
			{
				mTabLayout = (LinearLayout)view.findViewById(R.id.layout_profile_tabs_scrollable);
				mProfileFragment.setScrollingTabViewListener(mTabLayout);

				ImageView iv = (ImageView) view.findViewById(R.id.iv_avatar);
				this.mUserData.avatar.setImageOrRegisterListener(mActivity, iv, true);

				RelativeLayout profileOverlay = (RelativeLayout)view.findViewById(R.id.layout_user_profile_overlay);
				profileOverlay.setVisibility(View.VISIBLE);
				((TextView)profileOverlay.findViewById(R.id.tv_username)).setText(this.mUserData.username);
				((TextView)profileOverlay.findViewById(R.id.tv_bio)).setText(this.mUserData.bio);

				if (mProfileFragment.getActiveTab() == StickyTabBarManager.ACTIVE_TAB_LEFT)
				{
					view.findViewById(R.id.layout_info).setVisibility(View.VISIBLE);
					WebView web = (WebView)view.findViewById(R.id.webview);
					web.setVisibility(View.VISIBLE);
					web.loadUrl(this.mUserData.infoUrl);
					((TextView)view.findViewById(R.id.tv_year_make)).setText(this.mUserData.username.toUpperCase());
					((TextView)view.findViewById(R.id.tv_model)).setText(this.mUserData.getFormattedDateString());
				}
				else
				{
					view.findViewById(R.id.layout_info).setVisibility(View.GONE);
				}

				final LinearLayout tabBar = (LinearLayout)view.findViewById(R.id.layout_profile_tabs_scrollable);
				tabLeft = (RelativeLayout)tabBar.findViewById(R.id.tab_left);
				tabCenter = (RelativeLayout)tabBar.findViewById(R.id.tab_center);
				tabRight = (RelativeLayout)tabBar.findViewById(R.id.tab_right);
				((TextView)tabBar.findViewById(R.id.tab_left_text)).setText(mProfileFragment.getLeftTabText());
				((TextView)tabBar.findViewById(R.id.tab_center_text)).setText(mProfileFragment.getCenterTabText());
				((TextView)tabBar.findViewById(R.id.tab_right_text)).setText(mProfileFragment.getRightTabText());
				tabLeft.setOnClickListener(mProfileFragment.getLeftOnClickListener());
				tabCenter.setOnClickListener(mProfileFragment.getCenterOnClickListener());
				tabRight.setOnClickListener(mProfileFragment.getRightOnClickListener());

				tabLeft.setBackgroundDrawable(mActivity.get().getResources().getDrawable(R.drawable.tab_left_default));
				tabCenter.setBackgroundDrawable(mActivity.get().getResources().getDrawable(R.drawable.tab_center_default));
				tabRight.setBackgroundDrawable(mActivity.get().getResources().getDrawable(R.drawable.tab_right_active));

				bigPicture = (GridImageView)view.findViewById(R.id.image_big_picture);
				bigPicture.syncWith(this.mUserData.largePhoto, mActivity, false);
				// The photo's height is 52% of the screen width, truncated; for example a 1080 px
				// wide screen gives (int) 561.6 = 561 px.
				bigPicture.getLayoutParams().height = (int) (.52 * view.getResources().getDisplayMetrics().widthPixels);
				view.findViewById(R.id.layout_new_comment).setVisibility(View.VISIBLE);
				MultiAutoCompleteTextView commentET = (MultiAutoCompleteTextView)view.findViewById(R.id.et_comment);

				// A new completion adapter is made and connected each time row 0 is customized;
				// the action-mode reload later gives it the thread's usernames.
				muca = new MultisourceUsernameCompletionAdapter(mActivity.get());
                MultisourceUsernameCompletionAdapter.connect(muca, commentET);

				commentET.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// On Send the field is cleared at once and the text is wrapped as
						// {"comment":{"comment":text}}; returning false lets the default editor
						// action still run.
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							String newComment = ((EditText)v).getText().toString();
							((EditText)v).setText("");
							JSONObject comment = new JSONObject();
							try {
								comment.put("comment", new JSONObject());
								comment.getJSONObject("comment").put("comment", newComment);
							} catch(JSONException je) {
								Log.e(tag, "failed to create json object to post comment", je);
							}
							// The same user-id URL serves both for posting and, below, for
							// fetching the list.
							String url =
								Networking.URL_EVENT_POST
									.replace("##USERID##", String.valueOf(mUserData.getId()));
							Networking.doPost(comment, url, mActivity, new Networking.JSONCallback((ProfileFragment)mProfileFragment) {
								@Override
								public void handleJSONObject(JSONObject job) {
									String url =
										Networking.URL_EVENT_POST
											.replace("##USERID##", String.valueOf(mUserData.getId()));
									// After the post replies, the list is fetched again and
									// replaces the shown comments; this path does not touch
									// usernames or the progress bar.
									Networking.doGet(url, mActivity, new Networking.JSONCallback((ProfileFragment)mProfileFragment) {
										@Override
										public void handleJSONArray(JSONArray jar) {
											mUserData.eventComments = CommentData.getCommentDataArray(jar);
											list = mUserData.eventComments;
											notifyDataSetChanged();
										}
									});
								}
							});
						}
						return false;
					}
				});
			}
		}
		catch (Exception e)
		{
			Log.e(tag, "failed to set up item 0", e);
		}
	}

	/**
	 * Marks the right tab active and rebinds the list.
	 */
	protected void setActiveTab()
	{
		tabRight.setBackgroundDrawable(mActivity.get().getResources().getDrawable(R.drawable.tab_right_active));
		tabLeft.setOnClickListener(mProfileFragment.getLeftOnClickListener());
		tabCenter.setOnClickListener(mProfileFragment.getCenterOnClickListener());
		notifyDataSetChanged();
	}

	private class ViewHolder
	{
		GridImageView avatar;
		TextView username, date, comment;
		ColorStateList commentColors;
	}

	/**
	 * The comment the open action mode acts on, or null when none is open; bindView keeps this one
	 * red.
	 */
	private CommentData markedForDeath;
	private ActionMode mActionMode;

	private View.OnClickListener mStartActionMode = new View.OnClickListener()
	{
		public void onClick(View view)
		{

			// Only one action mode is opened at a time; taps while one is open do nothing.
			if (mActionMode == null) {
				ViewHolder vh = (ViewHolder) view.getTag(KEY_VH);
				vh.comment.setTextColor(mActivity.get().getResources().getColor(R.color.red));
				markedForDeath = (CommentData) view.getTag(KEY_COMMENT_TAG);
				// markedForDeath must be set before this call, because onCreateActionMode reads it
				// to choose the menu.
				mActionMode = mActivity.get().startActionMode(mActionModeCallback);
			}
		}
	};

	/**
	 * One callback serves both the delete and the report request.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
	{
		// Reloads the comment list once a report or removal has gone through
		Networking.JSONCallback callback =
			new Networking.JSONCallback(new Networking.NetworkListener() {
				// Asks the fragment when a reply comes, since it is not yet set when this is made.
				@Override public boolean isStillListening() {
					return ((Networking.NetworkListener)mProfileFragment).isStillListening();
				}
			}) {
				// After a delete or report succeeds, the list is fetched again with this same
				// callback, so handleJSONArray receives the result. The list's own reply comes
				// with a null object here and fetches nothing more.
				@Override public void handleJSONObject(JSONObject job) {
					if (job == null)
						return;
					String url =
						Networking.URL_EVENT_POST
						.replace("##USERID##", String.valueOf(mUserData.getId()));
					Networking.doGet(url, mActivity, this);
				}

				@Override
				public void handleJSONArray(final JSONArray jar) {
					// The reply is applied on the UI thread, where the list and the adapter change
					// must happen.
					mActivity.get().runOnUiThread(
						new Runnable() {
							public void run() {
								mUserData.eventComments = CommentData.getCommentDataArray(jar);
								list = mUserData.eventComments;
								// Each commenter is added once, checked with contains.
								for (CommentData cd : mUserData.eventComments){
									if (!usernames.contains((cd.commentorUsername))){
										usernames.add(cd.commentorUsername);
									}
								}
								notifyDataSetChanged();
								muca.setThreadUsernameList(usernames);
								((ProfileFragment)mProfileFragment).hideProgressBar();
							}
						});
				}

				@Override
				public void handleMajorFail() {
					super.handleMajorFail();
					// A failed request, whether the action or the reload, is not repeated; the
					// progress bar is hidden.
					((ProfileFragment)mProfileFragment).hideProgressBar();
				}
			};

		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			// The current user's own comment gets the remove menu; anyone else's gets the report
			// menu.
			if (UserData.getMe().getId() == markedForDeath.commentorId)
				inflater.inflate(R.menu.remove, menu);
			else {
				inflater.inflate(R.menu.report_inappropriate, menu);
			}
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false means the menu is not changed after it is created.
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			//@formatter:off
				switch (item.getItemId()) {
					case R.id.menu_remove:
						((ProfileFragment)mProfileFragment).showProgressBar();
						// The comment id is read into the URL before finish, which leads to
						// onDestroyActionMode clearing markedForDeath.
						Networking.doDelete(Networking.URL_COMMENT_DELETE
								.replace("##COMMENTID##", ""+markedForDeath.id), mActivity, callback);
						mode.finish(); return true;
					case R.id.menu_report_inappropriate:
						((ProfileFragment)mProfileFragment).showProgressBar();
						// A report is sent as a PUT with an empty JSON body.
						Networking.doPut(new JSONObject(),
							Networking.URL_COMMENT_REPORT
								.replace("##COMMENTID##", ""+markedForDeath.id), mActivity, callback);
						mode.finish(); return true;
					default: return false;
				}
				//@formatter:on
		}

		public void onDestroyActionMode(ActionMode mode)
		{
			// Clearing the mark and rebinding lets bindView give the red comment its saved colors
			// back.
			markedForDeath = null;
			mActionMode = null;
			notifyDataSetChanged();
		}
	};
}
