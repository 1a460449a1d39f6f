/*
 * Drives the login screen, whose integer mode, taken from the fragment arguments, sets both which
 * fields onCreateView shows and what the submit button does: log in, request a password reset, or
 * sign up. Login first authenticates with UserData.authMe, then loads the user with
 * UserData.setMe; the callbacks from these steps either show an error or start the next activity.
 * Sign-up posts the new account, stores the credentials and then loads the user the same way. The
 * instance is retained, so the progress-bar flag and the listening flag carry network state across
 * view rebuilds.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.activities.HomeActivity;
import com.garririx.client.activities.LoginActivity;
import com.garririx.client.activities.ShareVideoUrlActivity;
import com.garririx.client.activities.WebViewActivity;
import com.garririx.client.data.Login;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;
import com.velosmobile.utils.Message;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements UserData.FoundMe, UserData.AuthedMe, Networking.NetworkListener {
	
	/**
	 * Argument keys: KEY_MODE selects one of the MODE_ values below, and KEY_MESSAGE holds text
	 * for the error line in the incorrect-login and bad-sign-up modes.
	 */
	public static final String KEY_MODE = "mode";
	public static final String KEY_MESSAGE = "message";
	
	/**
	 * Each mode picks a layout branch in onCreateView and a case in the submit listener; the
	 * incorrect and bad variants differ from their base modes only by showing the passed message.
	 */
	public static final int MODE_DEFAULT_LOGIN = 0;
	public static final int MODE_INCORRECT_LOGIN = 1;
	public static final int MODE_PASSWORD_RESET = 2;
	public static final int MODE_SIGN_UP = 3;
	public static final int MODE_NEW_PASSWORD = 4;
	public static final int MODE_BAD_SIGN_UP = 5;

	/**
	 * Set as the host activity's result once the user is loaded and no shared URL is pending.
	 */
	public static final int RESULT_LOGIN_SUCCESS = 1;
	
	private static final String tag = "LoginFragment"; 
	
	/**
	 * Defaults to plain login, but onCreateView overwrites it from the arguments on every view
	 * creation.
	 */
	private int mMode = MODE_DEFAULT_LOGIN;
	
	private EditText mEmailEditText;
	private EditText mUsernameEditText;
	private EditText mPasswordEditText;
	private EditText mConfirmPasswordEditText;
	private TextView mLoginErrorTextView;
	private ImageView mForgotPassword;
	private Button mCancel;
	private Button mAffirmative;
	private ProgressBar mProgressBar;
	/**
	 * True when the view was destroyed while a request was still running, so the rebuilt view
	 * shows the progress bar again.
	 */
	private boolean resume_progress_bar;
	/**
	 * Reported through isStillListening; it is false between onDestroyView and the next
	 * onCreateView.
	 */
	private boolean stillListening = true;
	/**
	 * Weak reference to the host, set in onAttach and handed to every network and user-data
	 * request.
	 */
	private WeakReference<Activity> mActivity;
	
	/**
	 * Attached to the last visible field of each mode, so the keyboard's Go key submits the form.
	 */
	private final TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener(){
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			
			// this corresponds to the "go" action from the soft keyboard
			if(actionId == EditorInfo.IME_ACTION_GO){
				
				// hide the keyboard immediately
				Utils.hideKeyboard(getView());
				
				// trigger the main submit button
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					mAffirmative.callOnClick();
				else
					mAffirmative.performClick();
			}
			
			// Returns true for every action id, so the field consumes all editor actions, not just
			// Go.
			return true;
		}
	};
	
	private View.OnClickListener forgotPasswordClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			((LoginActivity)getActivity()).showLoginFragment(MODE_PASSWORD_RESET, true);
		}		
	};
	
	private View.OnClickListener cancel = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			getActivity().finish();
		}
	};
	
	private View.OnClickListener affirmative = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			Utils.hideKeyboard(getView());
			
			switch(mMode){
				case MODE_DEFAULT_LOGIN:
				case MODE_INCORRECT_LOGIN:
					String loginUsername = mUsernameEditText.getText().toString().trim();
					final String loginPassword = mPasswordEditText.getText().toString().trim();
					// Both values are trimmed first, so a field holding only spaces counts as
					// empty.
					if(loginUsername.isEmpty() || loginPassword.isEmpty()){
						mLoginErrorTextView.setText(R.string.please_enter_a_username_and_password);
						mLoginErrorTextView.setVisibility(View.VISIBLE);
					} else {
						// A visible progress bar means a request is already running, so a repeated
						// tap or Go press sends nothing more.
						if (!isProgressBarShowing()) {
							showProgressBar();
							UserData.authMe(loginUsername, loginPassword, LoginFragment.this, mActivity, LoginFragment.this);
						}
					}
					
					break;
				case MODE_PASSWORD_RESET:
					final String resetEmail = mEmailEditText.getText().toString().trim();
					// The address must match the platform email pattern; otherwise the dialog says
					// whether it was blank or malformed.
					if(Patterns.EMAIL_ADDRESS.matcher(resetEmail).matches()) {
						try {
							JSONObject job = new JSONObject();
							job.put("email", resetEmail);
							// Sends {"email": address}; on a JSON reply the user is told the reset
							// email was sent and the activity closes.
							Networking.doPut(job, Networking.URL_USER_RESET, mActivity, false, new Networking.JSONCallback(LoginFragment.this){
								@Override
								public void handleJSONObject(JSONObject job) {
									Message.post(R.string.password_reset_email_sent);
									getActivity().finish();
								}
							});
						} catch (JSONException e) {
							Log.e(tag, "failed to populate JSON elements", e);
						}
					} else {
						new AlertDialog.Builder(getActivity()).setMessage(resetEmail.isEmpty() ? R.string.email_not_provided : R.string.invalid_email_address).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setTitle(R.string.error).show();
					}
					break;
				case MODE_SIGN_UP:
				case MODE_BAD_SIGN_UP:
					final String signUpEmail = mEmailEditText.getText().toString().trim();
					final String signUpUsername = mUsernameEditText.getText().toString().trim();
					final String signUpPassword = mPasswordEditText.getText().toString().trim();
					String confirmedPassword = mConfirmPasswordEditText.getText().toString().trim();
					if(signUpEmail.isEmpty() || signUpUsername.isEmpty() || signUpPassword.isEmpty() || confirmedPassword.isEmpty()) {
						mLoginErrorTextView.setText(R.string.please_enter_an_email_username_password);
						mLoginErrorTextView.setVisibility(View.VISIBLE);
						break;
					}
					// Reached only when all four fields are filled; the two passwords must match
					// exactly after trimming.
					if(signUpPassword.equals(confirmedPassword) == false) {
						mLoginErrorTextView.setText(R.string.passwords_do_not_match);
						mLoginErrorTextView.setVisibility(View.VISIBLE);
						break;
					}
					if (!isProgressBarShowing()) {
						// When an email is given, a confirmation dialog runs first: No clears the
						// email field, Yes starts signUp.
						if (signUpEmail.isEmpty())
							signUp(signUpEmail, signUpUsername, signUpPassword);
						else
							new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.is_this_email_address_correct, signUpEmail)).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									mEmailEditText.setText(null);
								}
							}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									signUp(signUpEmail, signUpUsername, signUpPassword);
								}
							}).setTitle(R.string.verify_email_address).show();
					}
					break;
			}
			
			
		}	
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = new WeakReference<Activity>(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Reset on each new view, since onDestroyView clears it and the instance is retained.
		stillListening = true;

		final View view = inflater.inflate(R.layout.frag_login, container, false);
		
		// retrieve the login mode and optional message
		Bundle arguments = getArguments();
		// getArguments must not be null here; a missing mode falls back to plain login.
		mMode = arguments.getInt(KEY_MODE, MODE_DEFAULT_LOGIN);
		String message = arguments.getString(KEY_MESSAGE, null);
		
		// initialize common buttons

		mCancel = (Button) view.findViewById(R.id.button_cancel);
		mCancel.setOnClickListener(cancel);
		
		mAffirmative = (Button) view.findViewById(R.id.button_affirmative);
		mAffirmative.setOnClickListener(affirmative);
		
		mForgotPassword = (ImageView) view.findViewById(R.id.iv_forgot_password);
		mForgotPassword.setOnClickListener(forgotPasswordClick);

		// initialize text boxes
		mUsernameEditText = (EditText) view.findViewById(R.id.editxt_username);
		mPasswordEditText = (EditText) view.findViewById(R.id.editxt_password);
		mEmailEditText = (EditText) view.findViewById(R.id.editxt_email);
		mConfirmPasswordEditText = (EditText) view.findViewById(R.id.editxt_password_confirm);
		
		// and error text box
		mLoginErrorTextView = (TextView) view.findViewById(R.id.text_login_error);
		
		// this font stays the same whether clear or obfuscated
		mPasswordEditText.setTypeface(Typeface.DEFAULT);
		mConfirmPasswordEditText.setTypeface(Typeface.DEFAULT);
		
		// Each mode shows its own fields and assigns the Go listener to its last field; the other
		// modes use Next on the password so focus moves on.
		switch(mMode){
		case MODE_DEFAULT_LOGIN:
			// clear any composing text
			mUsernameEditText.clearComposingText();
			mUsernameEditText.setBackgroundResource(R.drawable.login_edittext_top);
			mPasswordEditText.clearComposingText();
			mPasswordEditText.setBackgroundResource(R.drawable.login_edittext_bottom);
			mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
			mPasswordEditText.setOnEditorActionListener(actionListener);
			mAffirmative.setBackgroundResource(R.drawable.btn_cyan);
			break;
		case MODE_INCORRECT_LOGIN:
			mLoginErrorTextView.setText(message);
			mLoginErrorTextView.setVisibility(View.VISIBLE);
			// clear any composing text
			mUsernameEditText.clearComposingText();
			mUsernameEditText.setBackgroundResource(R.drawable.login_edittext_top);
			mPasswordEditText.clearComposingText();
			mPasswordEditText.setBackgroundResource(R.drawable.login_edittext_bottom);
			mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
			mPasswordEditText.setOnEditorActionListener(actionListener);
			mAffirmative.setBackgroundResource(R.drawable.btn_cyan);
			break;
		case MODE_PASSWORD_RESET:
			view.findViewById(R.id.text_reset_password).setVisibility(View.VISIBLE);
			mEmailEditText.setBackgroundResource(R.drawable.login_edittext);
			mEmailEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
			mEmailEditText.setOnEditorActionListener(actionListener);
			mEmailEditText.setVisibility(View.VISIBLE);
			mUsernameEditText.setVisibility(View.GONE);
			view.findViewById(R.id.rl_password_container).setVisibility(View.GONE);
			mAffirmative.setText(R.string.reset_password_caps);
			break;
		case MODE_NEW_PASSWORD:
			view.findViewById(R.id.text_new_password).setVisibility(View.VISIBLE);
			mUsernameEditText.setVisibility(View.GONE);
			mForgotPassword.setVisibility(View.GONE);
			mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			mConfirmPasswordEditText.setBackgroundResource(R.drawable.login_edittext);
			mConfirmPasswordEditText.setOnEditorActionListener(actionListener);
			mConfirmPasswordEditText.setVisibility(View.VISIBLE);
			mAffirmative.setText(R.string.reset_password_caps);
			break;
		// Falls through on purpose: bad sign-up shows the message and then sets up the same form
		// as sign-up.
		case MODE_BAD_SIGN_UP:
			mLoginErrorTextView.setText(message);
			mLoginErrorTextView.setVisibility(View.VISIBLE);
		case MODE_SIGN_UP:
			mEmailEditText.setVisibility(View.VISIBLE);
			mAffirmative.setText(R.string.sign_up_caps);
			mAffirmative.setBackgroundResource(R.drawable.btn_orange);
			mUsernameEditText.setBackgroundResource(R.drawable.login_edittext_middle);
			mUsernameEditText.setHint(R.string.hint_create_username);
			mPasswordEditText.setBackgroundResource(R.drawable.login_edittext_middle);
			mPasswordEditText.setHint(R.string.hint_create_password);
			mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			mConfirmPasswordEditText.setVisibility(View.VISIBLE);
			mConfirmPasswordEditText.setOnEditorActionListener(actionListener);
			mForgotPassword.setVisibility(View.GONE);
			TextView tos = (TextView) view.findViewById(R.id.text_privacy_tos);
			tos.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					WebViewActivity.startActivity(getActivity(), false, false, Networking.URL_PRIVACY_POLICY);
				}
			});
			tos.setVisibility(View.VISIBLE);
			break;
		}
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		
		// Restores the spinner when the view was torn down mid-request.
		if(resume_progress_bar)
			showProgressBar();
		
		return view;
	}
	
	@Override
	public void notifyMeAuthed(JSONObject me) {
		// Authentication succeeded; the bar stays up while setMe loads the user, which answers
		// through notifyMeFound or notifyMeNotFound.
		showProgressBar();
		UserData.setMe(this, mActivity, this);
	}

	@Override
	public void notifyMeUnauthed(String message) {
		// Passing false clears the resume flag, so a rebuilt view will not show the bar again.
		hideProgressBar(false);
		mLoginErrorTextView.setText(message);
		mLoginErrorTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public void notifyMeFound(JSONObject me) {
		Activity activity = getActivity();
		// The fragment may already be detached when the callback arrives; then nothing happens.
		if(activity != null) {
			String sharedUrl = activity.getIntent().getStringExtra(Intent.EXTRA_TEXT);
			// A URL shared into the login activity goes straight to the share screen after login
			// instead of home.
			if(sharedUrl != null) {
				Intent shareIntent = new Intent(activity,ShareVideoUrlActivity.class);
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedUrl);
				startActivity(shareIntent);
				activity.finish();
			} else {
				// Starts home with the extra "kst" set to 0, then finishes with the success
				// result.
				Intent intent = new Intent(activity,HomeActivity.class).putExtra("kst", 0);
				activity.startActivity(intent);
				activity.setResult(RESULT_LOGIN_SUCCESS);
				activity.finish();
			}
		}
	}

	@Override
	public void notifyMeNotFound(String message) {
		hideProgressBar(false);
		mLoginErrorTextView.setText(message);
		mLoginErrorTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean isStillListening() {
		return stillListening;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Passing true keeps the resume flag set, so onCreateView shows the bar again if the
		// request is still running.
		if (isProgressBarShowing())
			hideProgressBar(true);
		stillListening = false;
	}
	
	/**
	 * Posts {"user": {"email", "username", "password"}}; the progress bar is shown before the
	 * request starts.
	 */
	private void signUp(final String email, final String username, final String password) {
		showProgressBar();
		try {
			JSONObject job = new JSONObject();
			job.put("email", email);
			job.put("username", username);
			job.put("password", password);
			JSONObject user = new JSONObject();
			user.put("user", job);
			Networking.doPost(user, Networking.URL_USER_SIGN_UP, mActivity, false, new Networking.JSONCallback(this){
				@Override
				public void handleJSONObject(JSONObject job) {
					try {
						// A reply without "username" throws, and its "message" text is shown as
						// the error instead.
						String username = job.getString("username");
						// Stores the username the server returned together with the password typed
						// here, then loads the user with them.
						Login.storeLoginData(username, password);
						UserData.setMe(username, password, LoginFragment.this, mActivity, LoginFragment.this);
					} catch (JSONException e) {
						String message = job.optString("message");
						mLoginErrorTextView.setText(message);
						mLoginErrorTextView.setVisibility(View.VISIBLE);
					}
					// Runs on success and on error, so the bar is hidden before setMe reports
					// back.
					hideProgressBar(false);
				}
			});
		} catch (JSONException e) {
			Log.e(tag, "failed to populate JSON elements for user sign up", e);
		}
	}
	
	private void hideProgressBar(boolean hide_only) {
		mProgressBar.setVisibility(View.GONE);
		// The flag records whether the bar must come back when the view is rebuilt.
		resume_progress_bar = hide_only;
	}
	
	private boolean isProgressBarShowing() {
		return mProgressBar.getVisibility() == View.VISIBLE;
	}
	
	private void showProgressBar() {
		resume_progress_bar = false;
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
}
