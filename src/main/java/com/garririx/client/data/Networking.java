/*
 * Central HTTP layer for the client: it fills API URL templates by replacing stub tokens, sends
 * JSON GET, POST, PUT and DELETE requests on background threads, and returns the unwrapped result
 * through callback objects. Every JSON request goes through getResponse, which adds identifying,
 * authorization and cookie headers, decompresses and parses the body. onPostExecute then splits
 * the reply into its "c" configuration part and its "r" response part for a JSONCallback. Image
 * downloads share one in-flight download per URL through a synchronized callback map, and file
 * uploads post multipart data to a storage bucket and report the generated key to a PostCallback.
 * Car and photo creation and editing chain these calls: car request first, then photos one at a
 * time, then activation or sharing.
 */
package com.garririx.client.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.garririx.client.App;
import com.garririx.client.R;
import com.garririx.client.gcm.GCMManager;
import com.velosmobile.utils.Message;
import com.velosmobile.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. Callers fill a URL template with String.replace on its STUB_ value,
 * for example URL_USER.replace(STUB_USERID, "42") gives URL_BASE + "/users/42". They then pass it
 * to a do method together with a callback whose NetworkListener decides whether the result is
 * still delivered.
 */
public class Networking
{
	/**
	 * The system property that points the app at another API server, e.g. "http://127.0.0.1:8080/v1".
	 * It is read once, when this class loads, so set it before then.
	 */
	public static final String PROPERTY_URL_BASE = "garririx.api";

	/**
	 * The base API server's URL
	 */
	public static final String URL_BASE = System.getProperty(PROPERTY_URL_BASE, "https://api.motorclub.example/v1");

	/**
	 * Generic string to replace with the car id
	 */
	public final static String STUB_CARID = "##CARID##";

	/**
	 * Generic string to replace with the report code
	 */
	public final static String STUB_REPORT_CODE = "##REPORTCODE##";

	/**
	 * Generic string to replace with a number
	 */
	public final static String STUB_NUMBER = "##NUMBER##";

	/**
	 * Generic string to replace with the count
	 */
	public final static String STUB_COUNT = "##COUNT##";

	/**
	 * Generic string to replace with the photo id
	 */
	public final static String STUB_PHOTOID = "##PHOTOID##";

	/**
	 * Generic string to replace with the comment id
	 */
	public final static String STUB_COMMENTID = "##COMMENTID##";

    /**
     * Generic string to replace with the video URL
     */
    public final static String STUB_VIDEO_URL = "##VIDEOURL##";

	/**
	 * Generic string to replace with the user id
	 */
	public final static String STUB_USERID = "##USERID##";

	/**
	 * Generic string to replace with the username
	 */
	public final static String STUB_USERNAME = "##USERNAME##";

	/**
	 * Generic string to replace with the page number
	 */
	public final static String STUB_PAGE_NUMBER = "##PAGENUMBER##";

	/**
	 * Generic string to replace with the account name in the avatar thumb URL
	 */
	public final static String STUB_ACCOUNT_NAME = "ACCOUNT_NAME";

	/**
	 * Generic string to replace with a media GUID
	 */
	public final static String STUB_GUID = "GUID";

	/**
	 * The URL to get the activity list
	 */
	public static final String URL_ACTIVITY = URL_BASE + "/activity?count=" + STUB_COUNT;
	
	/**
	 * The URL to get the car's data for the majority of car pages
	 */
	public static final String URL_CAR_DATA = URL_BASE + "/cars/" + STUB_CARID + "?garaged_by_user=" + STUB_USERID;

    /**
     * The URL to validate a video URL
     */
    public static final String URL_VIDEO_VALIDATOR = URL_BASE + "/car_photos/video_info?url=" + STUB_VIDEO_URL;

	/**
	 * The URL to post a new car
	 */
	public static final String URL_CAR = URL_BASE + "/cars/";

	/**
	 * The URL to get the user's menus
	 */
	public static final String URL_ME_MENUS = URL_BASE + "/me/menus";

	/**
	 * The URL to get the search menu
	 */
	public static final String URL_SEARCH_MENU = URL_BASE + "/search/menu";

	/**
	 * The URL to get the car's photos
	 */
	public static final String URL_CAR_PHOTOS = URL_BASE + "/cars/" + STUB_CARID + "/photos?page=" + STUB_PAGE_NUMBER + "&per_page=24";

	/**
	 * The URL to get the car's likes
	 */
	public static final String URL_CAR_LIKES = URL_BASE + "/likes/" + STUB_CARID + "?";

	/**
	 * The URL to add a car to your garage
	 */
	public static final String URL_GARAGE_ADD = URL_BASE + "/garages/" + STUB_CARID;

	/**
	 * The URL to remove a car from your garage
	 */
	public static final String URL_GARAGE_REMOVE = URL_BASE + "/garages/" + STUB_CARID + "?";

	/**
	 * The URL to get the user's data
	 */
	public static final String URL_USER = URL_BASE + "/users/" + STUB_USERID;

	/**
	 * The URL to get the "garaged_by" list
	 */
	public static final String URL_GARAGED_BY = URL_BASE + "/cars/" + STUB_CARID + "/garaged_by?page=1&per_page=24";

	/**
	 * The URL to get the users the user is following
	 */
	public static final String URL_FOLLOWING = URL_BASE + "/users/" + STUB_USERID + "/following?page=" + STUB_PAGE_NUMBER + "&per_page=24";

	/**
	 * The URL to get the user's followers
	 */
	public static final String URL_FOLLOWERS = URL_BASE + "/users/" + STUB_USERID + "/followers?page=" + STUB_PAGE_NUMBER + "&per_page=24";

	/**
	 * The URL to get the user's garage
	 */
	public static final String URL_USER_GARAGED = URL_BASE + "/users/" + STUB_USERID + "/cars/owned_and_garaged?page=" + STUB_PAGE_NUMBER + "&per_page=24";

	/**
	 * The URL to get the user's photos
	 */
	public static final String URL_USER_PHOTOS = URL_BASE + "/users/" + STUB_USERID + "/media/1?page=" + STUB_PAGE_NUMBER + "&per_page=24";

	/**
	 * The URL to get the user's videos
	 */
	public static final String URL_USER_VIDEOS = URL_BASE + "/users/" + STUB_USERID + "/media/2?page=" + STUB_PAGE_NUMBER + "&per_page=24";

	/**
	 * The URL to get the user's likes
	 */
	public static final String URL_USER_PHOTO_LIKES = URL_BASE + "/users/" + STUB_USERID + "/likes?page=" + STUB_PAGE_NUMBER + "&per_page=24";

	/**
	 * The URL to get your user data
	 */
	public static final String URL_ME = URL_BASE + "/me/?";

	/**
	 * The URL to see if you follow a user
	 */
	public static final String URL_ME_IS_FOLLOWING = URL_BASE + "/me/is_following/users/" + STUB_USERID + "?";

	/**
	 * The URL to see if you liked a car photo
	 */
	public static final String URL_ME_LIKED_CARPHOTO = URL_BASE + "/me/has_liked/car_photos/" + STUB_CARID + "?";

	/**
	 * The URL to update your user data
	 */
	public static final String URL_ME_UPDATE = URL_BASE + "/me/update";

	/**
	 * The URL to upload your profile photo
	 */
	public static final String URL_ME_PROFILE_PHOTO = URL_BASE + "/me/avatar";

	/**
	 * The URL to upload your user background photo
	 */
	public static final String URL_ME_BACKGROUND_PHOTO = URL_BASE + "/me/background_photo";

	/**
	 * The URL to follow a user
	 */
	public static final String URL_FOLLOW_UNFOLLOW = URL_BASE + "/follows/" + STUB_USERID + "?";

	/**
	 * The URL to post a comment to a user's account
	 */
	public static final String URL_EVENT_POST = URL_BASE + "/comments/accounts/" + STUB_USERID;

	/**
	 * The URL to initially load a user's messages list.
	 */
	public static final String URL_EVENT_COMMENTS = URL_BASE + "/comments/accounts/" + STUB_USERID + "?page=1&per_page=24";

	/**
	 * The URL to delete a comment
	 */
	public static final String URL_COMMENT_DELETE = URL_BASE + "/comments/" + STUB_COMMENTID + "?";

	/**
	 * The URL to get the car's comments
	 */
	public static final String URL_CAR_COMMENTS = URL_BASE + "/comments/cars/" + STUB_CARID + "?page=" + STUB_PAGE_NUMBER + "&per_page=24";

	/**
	 * The URL to post comments
	 */
	public static final String URL_CAR_COMMENT_POST = URL_BASE + "/comments/cars/" + STUB_CARID;

	/**
	 * The URL to share a car to facebook
	 */
	public static final String URL_SHARE_FB = URL_BASE + "/me/share/facebook/Car/" + STUB_CARID;

	/**
	 * The URL to share a photo to facebook
	 */
	public static final String URL_SHARE_PHOTO_FB = URL_BASE + "/me/share/facebook/CarPhoto/" + STUB_PHOTOID;

	/**
	 * The URL to report a car
	 */
	public static final String URL_CAR_REPORT = URL_BASE + "/cars/" + STUB_CARID + "/report/0";

    /**
     * The URL to update a car
     */
    public static final String URL_CAR_UPDATE = URL_BASE + "/cars/" + STUB_CARID;

	/**
	 * The URL to remove a car
	 */
	public static final String URL_CAR_REMOVE = URL_BASE + "/cars/" + STUB_CARID + "?";

	/**
	 * The URL to report a user
	 */
	public static final String URL_USER_REPORT = URL_BASE + "/users/" + STUB_USERID + "/report/0";

	/**
	 * The URL to get a user's profile by username
	 */
	public static final String URL_USER_PROFILE = URL_BASE + "/users/@" + STUB_USERNAME + "?";

	/**
	 * The URL to report a comment
	 */
	public static final String URL_COMMENT_REPORT = URL_BASE + "/comments/" + STUB_COMMENTID + "/report/0";

	/**
	 * The URL to a car photo data
	 */
	public static final String URL_CAR_PHOTO_DATA = URL_BASE + "/car_photos/" + STUB_CARID;

	/**
	 * The URL to get a list of car photo comments
	 */
	public static final String URL_CAR_PHOTO_COMMENTS = URL_BASE + "/comments/car_photos/" + STUB_PHOTOID + "?page=" + STUB_PAGE_NUMBER + "&per_page=24";

	/**
	 * The URL to post a car photo comment
	 */
	public static final String URL_CAR_PHOTO_COMMENT_POST = URL_BASE + "/comments/car_photos/" + STUB_PHOTOID;

	/**
	 * The URL to report a car photo
	 */
	public static final String URL_CAR_PHOTO_REPORT = URL_BASE + "/car_photos/" + STUB_PHOTOID + "/report/" + STUB_REPORT_CODE;

    /**
     * The URL to like a car photo
     */
    public static final String URL_CAR_PHOTO_LIKE = URL_BASE + "/likes/" + STUB_PHOTOID;

	/**
	 * The URL to unlike a car photo
	 */
	public static final String URL_CAR_PHOTO_UNLIKE = URL_BASE + "/likes/" + STUB_PHOTOID + "?";

	/**
	 * The URL to get a list of car photo likes
	 */
	public static final String URL_CAR_PHOTO_LIKES = URL_BASE + "/car_photos/" + STUB_PHOTOID + "/liked?page=" + STUB_PAGE_NUMBER + "&per_page=24";

	/**
	 * The URL to get the news feed
	 */
	public static final String URL_NEWS_FEED = URL_BASE + "/feed?count=" + STUB_COUNT;

    /**
     * The URL to clear badges
     */
    public static final String URL_CLEAR_BADGES = URL_BASE + "/clearbadges/" + STUB_NUMBER;

	/**
	 * The main site URL
	 */
	public static final String URL_MAIN = "http://motorclub.example";

	/**
	 * The URL to get the in-app About page
	 */
	public static final String URL_ABOUT = "http://motorclub.example/about/";

	/**
	 * The URL to get the terms of service page
	 */
	public static final String URL_TERMS_OF_SERVICE = "http://motorclub.example/terms-of-service/";

	/**
	 * The URL for users to report inappropriate content.
	 */
	public static final String URL_VIOLATION = "http://motorclub.example/violation/";

	/**
	 * The URL for users to sign up for an account
	 */
	public static final String URL_USER_SIGN_UP = URL_BASE + "/users/";

	/**
	 * The URL for users to reset their password
	 */
	public static final String URL_USER_RESET = URL_BASE + "/users/reset";

	/**
	 * The URL to get the in-app Privacy Policy page
	 */
	public static final String URL_PRIVACY_POLICY = "http://motorclub.example/privacy/";

	/**
	 * The key for the JSON object containing a response object.
	 */
	public final static String JSON_KEY_RESPONSE = "r";

	/**
	 * The key for the JSON object containing a message to be displayed to
	 * the user.
	 */
	public final static String JSON_KEY_MESSAGE = "message";

	/**
	 * The key for the JSON object containing a social networking link to be used
	 * in accompanying a message above to be shared with external services.
	 */
	public final static String JSON_KEY_LINK = "link";

	/**
	 * The key for the JSON object containing the message title to be used
	 * in accompanying a link and message above passed to external services to
	 * be shared.
	 */
	public final static String JSON_KEY_TITLE = "title";

	/**
	 * The key for the JSON object containing a URL linking to an image.
	 */
	public final static String JSON_KEY_PICTURE = "picture";

	/**
	 * The key for the JSON object containing a URL linking to an image.
	 */
	public final static String JSON_KEY_IMAGE_URL = "image_url";

	/**
	 * The key for the JSON object containing a URL linking to a video.
	 */
	public final static String JSON_KEY_VIDEO_GUID = "video_guid";

	/**
	 * The key for the JSON object containing the configuration object.
	 */
	public final static String JSON_KEY_CONFIGURATION = "c";

	/**
	 * This key constant entry for the JSON object, containing sharing data
	 * to be passed to Facebook.
	 */
	public final static String JSON_KEY_FACEBOOK = "facebook";

    /**
     * Report code for Inappropriate content.
     */
    public final static int REPORT_CODE_INAPPROPRIATE = 0;

    /**
     * Report code for Spam content.
     */
    public final static int REPORT_CODE_SPAM = 1;

	/**
	 * The maximum number of car refreshes.
	 */
	public final static int MAX_CAR_REFRESHES = 10;

    /**
     * The default number of items requested from the server by the client.
     */
    public final static int DEFAULT_PER_PAGE = 24;

    /**
     * The wait time in milliseconds between attempts to download media from the server.
     */
    public final static long WAIT_FOR_SERVER_DELAY = 2000;

    /**
     * The wait time in milliseconds between attempts to download car images from the server.
     */
    public final static long WAIT_FOR_CAR_DELAY = 3000;

    /**
     * Badge group for clearing the feed and home badges.
     */
    public final static String CLEAR_BADGES_FEED_AND_HOME = "0";

    /**
     * Badge group for clearing the news badges.
     */
    public final static String CLEAR_BADGES_NEWS = "1";

    /**
     * Badge group for clearing the username badges.
     */
    public final static String CLEAR_BADGES_USERNAME = "2";

	/**
	 * Last Set-Cookie value starting with "AWSELB" seen by getResponse, kept as a Cookie header
	 * and added to every later getResponse request from any thread. It stays null until such a
	 * response arrives, and doPostFile never sends it.
	 */
	private static Header cookie = null;

	/**
	 * The HashMap containing the callbacks associated with each URL that is currently being downloaded.
	 */
	private static HashMap<String, Vector<ImageCallback>> callbackHash = new HashMap<String, Vector<ImageCallback>>();
	
	/**
	 * a NetworkListener that's always going to be listening.
	 */
	public static NetworkListener alwaysListening = new NetworkListener() {
		// Returning true unconditionally means callbacks built on this listener run even after the
		// activity is gone; editCar, addCar and the delete steps of PhotoSetUploader use it so a
		// multi-step upload is not cut off halfway.
		@Override
		public boolean isStillListening() {
			return true;
		}
	};
	
	/**
	 * Request kinds understood by the switch in getResponse; any other value leaves the request
	 * null, so getResponse fails inside its try and returns null.
	 */
	protected static final int CONN_TYPE_GET = 0;
	protected static final int CONN_TYPE_POST = 1;
	protected static final int CONN_TYPE_PUT = 2;
	protected static final int CONN_TYPE_DELETE = 3;

	/**
	 * Connection-establishment timeout in milliseconds, applied in getResponse and doPostFile and
	 * to their fallback clients; no socket read timeout is set alongside it.
	 */
	private static final int TIMEOUT = 10000;

	
	/**
	 * Compared case-insensitively in getResponse; its value must equal deflate or gzip as a whole,
	 * ignoring case, to select a decoder.
	 */
	private static final String HEADER_NAME_ENCODING = "Content-Encoding";
	/**
	 * Request header whose value getXCFHermesHTTPHeader builds; it is added only when a live
	 * Activity is available.
	 */
	private static final String HEADER_X_CF_HERMES = "X-CF-HERMES";


    /**
     * the value to user as the X-CF-HERMES server.
     */
    private static final String HERMES_SERVER = "1";

    /**
     * the value to user as the X-CF-HERMES device.  Will only ever be 1 for android.
     */
    private static final String HERMES_DEVICE_ANDROID = "1";

    /**
     * The tag for log messages
     */
    private static final String tag = "Networking";

	/**
	 * The constant value to identify a deflate encoding
	 */
	private static final String HEADER_VALUE_DEFLATE = "deflate";

	/**
	 * The constant value to identify a gzip encoding
	 */
	private static final String HEADER_VALUE_GZIP = "gzip";

    /**
     * The media id meaning there is no media to check for readiness before downloading.
     */
    public static final int NO_MEDIA_ID = -1;

    /**
     * The constant value for the destination to indicate that the webservice request is for a background image update
     */
    public static final int DESTINATION_BACKGROUND = 1;

    /**
     * The constant value for the destination to indicate that the webservice request is for a profile photo update
     */
    public static final int DESTINATION_PROFILE = 2;


    /**
	 * Whether all server interactions should be logged.
	 */
	private static final boolean LOG_ALL_SERVER_INTERACTIONS = false;
	
	/**
	 * Used to download JSON content from the Server using a GET method.
	 */
	public static void doGet(String url, WeakReference<Activity> activityRef, JSONCallback caller) {
		// Delegates with showResponseMessage true, so any non-empty "message" in an object reply
		// is posted to the user.
		doGet(url, activityRef, true, caller);
	}


	/**
	 * Used to download JSON content from the Server using a GET method.
	 */
	public static void doGet(final String url, final WeakReference<Activity> activityRef, final boolean showResponseMessage, final JSONCallback caller){    	
    	// One new thread per call. getResponse blocks until the reply is read and returns null
    	// instead of throwing, so a network failure reaches the callback as handleMajorFail.
    	new Thread() {
        	public void run() {
        		try {
					final JSONObject response = getResponse(url, null, CONN_TYPE_GET, activityRef);

					// The activity is read only after the response arrives, so one that closed
					// during the request is seen as null here.
					Activity activity = activityRef.get();

					Runnable uiAction = new Runnable() {
						@Override
						public void run() {
							// Unlike the other request methods, doGet checks isStillListening only
							// at delivery time, not before posting the runnable.
							if(caller.mNetworkListener.isStillListening()) {
								onPostExecute(response, caller, url, showResponseMessage);
							}
						}
					};

					// With a live activity the result is handled on the UI thread; otherwise the
					// runnable runs on another background thread, so callbacks must not assume the
					// UI thread when the activity may be gone.
					if (activity != null) {
						activity.runOnUiThread(uiAction);
					} else {
						new Thread(uiAction).start();
					}
				} catch(Exception e) {
					// activityRef must not be null here. A null reference throws at
					// activityRef.get(), is logged here, and the callback is never called, even
					// though getResponse itself accepts null.
					Log.e(tag, "failed to GET URL " + url, e);
				}
        	}
        }.start();
    }


	/**
	 * This method should be used in instances when a deletion is performed
	 * WITHOUT a request body.
	 * @param url The URL where to trigger a deletion
	 */
	public static void doDelete(String url, WeakReference<Activity> activityRef, JSONCallback callback) {
		// Delegates with showResponseMessage true.
		doDelete(url, activityRef, true, callback);
	}

	
	/**
	 * This method should be used in instances when a deletion is performed
	 * WITHOUT a request body.
	 * @param url The URL where to trigger a deletion
	 */
	public static void doDelete(final String url, final WeakReference<Activity> activityRef, final boolean showResponseMessage, final JSONCallback caller) {
    	new Thread() {
        	public void run() {
				final JSONObject response;
				try {
					// No body is sent: getResponse attaches a JSON entity only for PUT and POST.
					response = getResponse(url, null, CONN_TYPE_DELETE, activityRef);

					// isStillListening is checked before posting and again inside the runnable,
					// because the listener can stop listening while the runnable waits for the UI
					// thread.
					if(caller.mNetworkListener.isStillListening()) {
						Runnable uiAction = new Runnable() {
							@Override
							public void run() {
								if (caller.mNetworkListener.isStillListening()) {
									onPostExecute(response, caller, url, showResponseMessage);
								}
							}
						};

						// A null or cleared activity sends delivery to a plain background thread.
						Activity activity = activityRef.get();

						if(activity != null) {
							activity.runOnUiThread(uiAction);
						} else {
							new Thread(uiAction).start();
						}
					}
				} catch(Exception e) {
                    // As in doGet, a null activityRef ends up here and no callback runs.
                    Log.e(tag, "failed to download response", e);
				}
        	}
        }.start();
    }

	
	/**
	 * This method should be used in instances when an update is performed.
	 * @param response the response object that will be sent to the server.
	 * @param url 		the URL where the request will be sent.
	 */
	public static void doPut(JSONObject response, String url, WeakReference<Activity> activityRef, JSONCallback caller) {
		// Delegates with showResponseMessage true.
		doPut(response, url, activityRef, true, caller);
	}
	
	/**
	 * This method should be used in instances when an update is performed.
	 * @param job 					the object that will be sent to the server.
	 * @param url		 			the URL where the request will be sent.
	 * @param activityRef 			the activity to be used to generate the toast message.
	 * @param showResponseMessage 	A flag to toggle whether the toast message should be shown or not.
	 */
	public static void doPut(final JSONObject job, final String url, final WeakReference<Activity> activityRef, final boolean showResponseMessage, final JSONCallback caller) {
		new Thread() {
        	public void run() {
				try {
					// job is serialized with toString and sent as a UTF-8 application/json body; a
					// null job sends a PUT with no body.
					final JSONObject response = getResponse(url, job, CONN_TYPE_PUT, activityRef);

					// Same double listener check as doDelete.
					if(caller.mNetworkListener.isStillListening()) {
						Runnable uiAction = new Runnable() {
							@Override
							public void run() {
								if (caller.mNetworkListener.isStillListening()) {
									onPostExecute(response, caller, url, showResponseMessage);
								}
							}
						};

						Activity activity = activityRef.get();

						if (activity != null) {
							activity.runOnUiThread(uiAction);
						} else {
							new Thread(uiAction).start();
						}
					}
				} catch(Exception e) {
                    Log.e(tag, "failed to download response", e);
				}
        	}
        }.start();
	}
	
	
	/**
	 * Sends the job data to the URL using a POST method.
	 * @param job 					the job data to be used for the request.
	 * @param url 					the url where the request will be sent.
	 * @param activityRef 				a weak reference to the activity so it can be referenced to generate the toast message.
	 * @param caller 				the JSONCallback object that will be used for callbacks.
	 */
	public static void doPost(final JSONObject job, final String url, final WeakReference<Activity> activityRef, final JSONCallback caller) {
		// Delegates with showResponseMessage true.
		doPost(job, url, activityRef, true, caller);
	}

	
	/**
	 * Sends the job data to the URL using a POST method.
	 * @param job 					the job data to be used for the request.
	 * @param url 					the url where the request will be sent.
	 * @param activityRef 				a weak reference to the activity so it can be referenced to generate the toast message.
	 * @param showResponseMessage 	a flag to toggle whether the result needs a toast message.
	 * @param caller 				the JSONCallback object that will be used for callbacks.
	 */
	public static void doPost(final JSONObject job, final String url, final WeakReference<Activity> activityRef, final boolean showResponseMessage, final JSONCallback caller) {
		new Thread() {
        	public void run() {
				try {
					// Same flow as doPut, with HttpPost instead of HttpPut.
					final JSONObject response = getResponse(url, job, CONN_TYPE_POST, activityRef);
					if(caller.mNetworkListener.isStillListening()) {
						Runnable uiAction = new Runnable() {
							@Override
							public void run() {
								if (caller.mNetworkListener.isStillListening()) {
									onPostExecute(response, caller, url, showResponseMessage);
								}
							}
						};

						Activity activity = activityRef.get();

						if (activity != null) {
							activity.runOnUiThread(uiAction);
						} else {
							new Thread(uiAction).start();
						}
					}
				} catch(Exception e) {
                    Log.e(tag, "failed to download response", e);
				}
        	}
        }.start();
	}

	/**
	 * Utility method used to check if a URL has to be requested over SSL
	 * @param url the url to check
	 * @return true if it does, false otherwise
	 */
	public static boolean urlNeedsToBeSecure(String url) {
		// The scheme decides: an address in the query (video_info?url=https%3A...) does not.
		return url.startsWith("https");
	}

	/**
	 * Uploads a file as a multipart POST, such as to the bucket from getPhotoUploadBucketURL,
	 * under a freshly generated key. It then tells the PostCallback whether the status was 2xx and
	 * passes the key as data, so the caller can register the upload with the API. The callback
	 * runs even when the upload throws, with successful false.
	 */
	public static void doPostFile(final File file, final String url, final WeakReference<Activity> act, final PostCallback caller) {
		
		new Thread() {
        	public void run() {
        		boolean success = false;
        		// A random UUID plus ".jpg" names the stored object. It is generated before the
        		// try, so the callback receives it even on failure.
        		final String s3Key = UUID.randomUUID().toString() + ".jpg";
        		// Read once, up front; it decides both whether the X-CF-HERMES header is sent and
        		// which thread runs the callback.
        		Activity activity = act.get();
        		try {

        			HttpClient httpClient;
        			
        			// For an https URL, the connection manager's registry holds only the https
        			// scheme on port 443 with the default SSL socket factory; any other URL gets a
        			// default client.
        			if (Networking.urlNeedsToBeSecure(url)) {
						SchemeRegistry schemeRegistry = new SchemeRegistry();
						schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

						final HttpParams params = new BasicHttpParams();
						final ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, schemeRegistry);
						httpClient = new DefaultHttpClient(mgr, params);
					} else {
						httpClient = new DefaultHttpClient();
					}

	    			// build connection
	    			HttpParams httpParams = httpClient.getParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);

					Log.i(tag, "URL: " + url);
					
					HttpRequestBase conn = new HttpPost(url);

			        // Multipart fields are an acl of public-read, the object key, a content type
			        // of image/jpeg and the file itself as the binary part named "file"; the
			        // content type field is fixed whatever the file holds.
			        HttpEntity entity = MultipartEntityBuilder.create()
			                .addTextBody("acl", "public-read")
							.addTextBody("key", s3Key)
							.addTextBody("Content-Type", "image/jpeg")
			                .addBinaryBody("file", file)
			                .build();
			        
			  	 	((HttpPost) conn).setEntity(entity);

			  	 	// Same identifying headers as getResponse, but with no Authorization header
			  	 	// and no stored load-balancer cookie.
			  	 	conn.setHeader("User-Agent", App.getUserAgent());
					conn.setHeader("Accept-Language", App.getLanguageCode());
					conn.setHeader( "Accept", "*/*" );
					conn.setHeader("Accept-Encoding", "gzip, deflate");

					conn.setHeader(Configuration.getCookieHeader());

					if (activity != null) {
						String encodedHeaderValue = getXCFHermesHTTPHeader(activity);
						conn.setHeader(HEADER_X_CF_HERMES, encodedHeaderValue);
					}

			  	 	// beam data into ether
			  	 	HttpResponse response;
			  	 	try {
				  	 	// If execute throws IllegalStateException, the same request object is
				  	 	// retried once on a new default client with the same connection timeout;
				  	 	// any other exception goes to the outer catch.
				  	 	response = httpClient.execute(conn);
			  	 	} catch (IllegalStateException e) {
						Log.w(tag, "had to connect to " + url + " via HTTP, not HTTPS as planned");
						DefaultHttpClient freshHttpClient = new DefaultHttpClient();
						HttpParams freshHttpParams = freshHttpClient.getParams();
						HttpConnectionParams.setConnectionTimeout(freshHttpParams, TIMEOUT);
						response = freshHttpClient.execute(conn);
					}
					
					// did we fail?
					if (response != null) {	
						int code = response.getStatusLine().getStatusCode();
						// Success means a status from 200 to 299; the response body is never read.
						success = code >= 200 && 300 > code;
					}
				} catch(Exception e) {
                    Log.e(tag, "failed to post binary data", e);
				}

				// Copied into a final local so the runnable can capture it.
				final boolean succeeded = success;
				if(caller.mNetworkListener.isStillListening()) {
					Runnable uiAction = new Runnable() {
						@Override
						public void run() {
							if (caller.mNetworkListener.isStillListening()) {
								caller.handleResponse(succeeded, s3Key);
							}
						}
					};

					// Delivery falls back to a background thread when there is no activity, as in
					// doGet.
					if (activity == null) {
						new Thread(uiAction).start();
					} else {
						activity.runOnUiThread(uiAction);
					}
				}
        	}
		}.start();
	}
	
	/**
	 * Unwraps a parsed reply for a JSONCallback. A null reply, meaning getResponse failed, calls
	 * only handleMajorFail; finished is not called in that case.
	 */
	private static void onPostExecute(JSONObject job, JSONCallback caller, String originalURL, boolean showResponseMessage ) {
    	JSONObject rJob = null;
    	JSONArray rJar = null;
		if(job == null) {
			caller.handleMajorFail();
		} else {
			if (job != null) {
	    		try {
					// A "c" object, when present, is handed to Configuration on every reply before
					// the callback sees the data; when absent, the exception is only logged.
					Configuration.handleConfigObject(job.getJSONObject(Networking.JSON_KEY_CONFIGURATION));
				} catch (Exception e ) {
                    Log.i(tag, "config file not provided");
				}
	    		
	    		// grab response, avoiding null pointer exception
				try {
	    			// "r" is read first as an object and, failing that, as an array, so at most
	    			// one of rJob and rJar is non-null.
	    			rJob = job.getJSONObject(JSON_KEY_RESPONSE);
	    		} catch(JSONException e) {
	    			try {
	    				rJar = job.getJSONArray(JSON_KEY_RESPONSE);
	    			} catch(JSONException e2) {
                        Log.e(tag, "failed to find jsonobject or jsonarray for r", e2);
	    			}
	    		}
				
				try {
		    		// When "r" is an array, rJob is null and this throws; the empty catch also
		    		// covers a missing or non-string message, so a message is only ever shown from
		    		// an object reply.
		    		String message = rJob.getString(JSON_KEY_MESSAGE);
		    		
		    		// Example: {"r":{"message":"Saved"}} with showResponseMessage true posts
		    		// "Saved" to the user and still passes the object on to the callback.
		    		if(showResponseMessage && message != null && message.length() >= 1) {
                        Message.post(message);
                    }
				} catch (Exception ignore) {}
			}
			
			// A reply with neither form of "r" counts as a failure; here, unlike the null-reply
			// path, finished follows handleMajorFail.
			if(rJob == null && rJar == null) {
				caller.handleMajorFail();
				caller.finished();
			} else {
				if(caller != null) {
					// Both handlers are always called, one of them with null, so overrides must
					// accept null. For example, an array reply calls handleJSONObject(null) and
					// then handleJSONArray(array).
					caller.handleJSONObject(rJob);
					caller.handleJSONArray(rJar);
					caller.finished();
				}
			}
		}
    }
	
	/**
	 * Handy callback superclass
	 */
	private static abstract class NetworkCallback {
		/**
		 * Consulted before each result is delivered. It is public, so other code can build further
		 * callbacks with the same lifetime, as uploadUserPhoto does.
		 */
		public NetworkListener mNetworkListener;
		
		public NetworkCallback(NetworkListener nl) {
			this.mNetworkListener = nl;
		}
	}
	
	/**
	 * Receives the results of doGet, doPost, doPut and doDelete through onPostExecute; subclasses
	 * override only the handlers they need.
	 */
	public static abstract class JSONCallback extends NetworkCallback {
		
		public JSONCallback(NetworkListener nl) {
			super(nl); 
		}

		/**
		 * The default logs an unhandled non-null object at error level; null is ignored, so the
		 * empty half of each reply stays silent.
		 */
		public void handleJSONObject(JSONObject job) {
			if(job != null) {
				try {
                    Log.e(tag, "JSONObject not handled by subclass: \n" + job.toString(2));
				} catch (JSONException e) {
					
				}
			}
		}
		
		public void handleJSONArray(JSONArray jar) {
			if(jar != null) {
				try {
                    Log.e(tag, "JSONArray not handled by subclass: \n" + jar.toString(2));
				} catch (JSONException e) {
				}
			}
		}
		
		/**
		 * The default failure action shows the generic network error through Message.
		 */
		public void handleMajorFail() {
			// subclass if you have something fancy planned!
            Message.showNetworkError();
		}
		
		/**
		 * a method which is only called once the result is retrieved,
		 * whether there were major failures or not.  Used to prevent
		 * redundant synchronization efforts.
		 */
		public void finished() {}
	}

	/**
	 * Result type for doPostFile: handleResponse gets the success flag and, as data, the generated
	 * storage key String.
	 */
	public static abstract class PostCallback extends NetworkCallback {
		
		public PostCallback(NetworkListener nl) {
			super(nl);
		}

		/**
		 * called once a response from the server exists
		 */
		public abstract void handleResponse(boolean successful, Object data);
	}

	
	/**
	 * getImage calls handleImage on the download thread, not the UI thread. The Drawable is null
	 * when the status was not 2xx or the body could not be decoded.
	 */
	public static abstract class ImageCallback extends NetworkCallback {
		
		public ImageCallback(NetworkListener nl) {
			super(nl);
		}

		public abstract void handleImage(Drawable d);
	}
	
	/**
	 * All implementers must declare whether they should still be listened to,
	 * which can be dependent upon things like "isStopping" in an activity.
	 */
	public static interface NetworkListener {
		/**
		 * should still receive callbacks from the Networking class
		 * at present time
		 */
		public boolean isStillListening();
	}
	
	/**
	 * Adds a callback to the waiting list for url, creating the list on first use. The presence of
	 * the map key is what marks a URL as being downloaded.
	 */
	private static void registerUrl(String url, ImageCallback icb) {
		synchronized(callbackHash) {
			if(callbackHash.get(url) == null) {
				callbackHash.put(url, new Vector<ImageCallback>());
			}
			Vector<ImageCallback> icbs = callbackHash.get(url);
			icbs.add(icb);
			callbackHash.put(url, icbs);			
		}
	}
	
	/**
	 * Drops the whole list, so any callback still waiting for this URL is never called; getImage
	 * does this when the download throws IOException.
	 */
	private static void unRegisterUrl(String url) {
		synchronized(callbackHash) {
			callbackHash.remove(url);
		}
	}
	
	private static boolean urlBeingDownloaded(String url) {
		synchronized(callbackHash) {
			return callbackHash.containsKey(url);
		}
	}
	
	/**
	 * Runs every waiting callback while holding the map lock, so a getImage call for the same URL
	 * waits until delivery ends and then starts a fresh download. The lock is reentrant, so the
	 * nested unRegisterUrl does not deadlock.
	 */
	private static void callThenClearCallbacks(String url, Drawable d) {
		synchronized(callbackHash) {
			Vector<ImageCallback> icbs = callbackHash.get(url);
			for(ImageCallback icb : icbs) {
				icb.handleImage(d);
			}
			unRegisterUrl(url);
		}
	}
	
	/**
	 * Downloads without first waiting for media processing.
	 */
	public static void getImage(final String url, ImageCallback icb) {
		getImage(url, NO_MEDIA_ID, icb);
    }

	
	/**
     * Downloads an image from the Server using a GET method, optionally waiting first for the
     * server to finish processing the media.  Callbacks for a URL that is already being
     * downloaded are queued and called together.
     * @param url The path to deliver a GET to.
	 * @param media_id The Media ID of an image to verify the status of before downloading from the server.
     * @param icb The image callback to be sent on completion.
     */
    public static void getImage(final String url, final int media_id, ImageCallback icb) {
    	
    	// The first caller for a URL registers and starts the download thread; later callers only
    	// join the list and are served by that same thread.
    	if(urlBeingDownloaded(url)) {
    		// this URL is already being downloaded, so just add it to
    		// the registered list of interested callbacks
    		registerUrl(url, icb);
    	} else {
    		registerUrl(url, icb);
            
            new Thread() {

            		// Store the number of tries remaining to resolve the media object.
            		int tries_remaining = 5;

                	// Fixed pause between readiness checks; with five retries the thread sleeps up
                	// to 5 × 2000 = 10000 ms before downloading anyway.
                	long wait_time_in_ms = WAIT_FOR_SERVER_DELAY;


                	public void run() {
                		try { 
		        			// Only a real media id, greater than NO_MEDIA_ID (-1), is polled. The
		        			// image is downloaded once the server reports it is no longer
		        			// processing or the retries run out.
		        			if(media_id > NO_MEDIA_ID) {
		        				boolean ready = false;

								ready = checkMediaReady(media_id);

		        				// The post-decrement allows exactly five more checks after the
		        				// first: tries_remaining passes the test as 5, 4, 3, 2 and 1, and
		        				// the sixth test sees 0.
		        				while (!ready && tries_remaining-- > 0 ) {

			        				try {
			        					Thread.sleep(wait_time_in_ms);
			        				} catch (InterruptedException e) {
		                                // An interrupted sleep only shortens this wait; the loop
		                                // goes on checking.
		                                Log.w(tag, "getImage() Thread woke up prematurely or couldn't sleep: " + e);
			        				}
			        				if (!ready) {
                                        ready = checkMediaReady(media_id);
			        				}
			        			}
		        			}
                		} catch (JSONException e) {
                            // Either exception from checkMediaReady ends polling at once, and the
                            // download below still runs.
                            Log.w(tag, "getImage() Thread [" + Thread.currentThread().getName() +  "] Potential Server Issue.  Unable to resolve JSON in checkMediaReady.  Continuing to process.");
                		} catch (IllegalArgumentException e) {
                            Log.e(tag, "getImage() Recieved an InvalidParameterException.  Potential Server Issue.  The Media ID isn't resolving to valid JSON. Continuing to process");
                		}

                		try {
	    	                // A null Drawable, from a non-2xx status or an undecodable body, is
	    	                // still delivered to every waiting callback.
	    	                Drawable d = downloadImage(url);
	    	                callThenClearCallbacks(url, d);
                		} catch(IOException e) {
	    	                // On IOException the waiting callbacks are discarded without being
	    	                // called, so callers get no notice of this failure.
	    	                unRegisterUrl(url);
	    	                Log.w(tag, "Failed to download image from URL: \"" + url + "\".", e);
                		}
    	            }
    	        }.start();
    	}
    }

    /**
     * Downloads an image from the server, or throws an exception if there is
     * a problem.
     * @param sUrl The URL where to locate the image.
     * @return A drawable image, or null if it couldn't be downloaded or decoded.
     * @throws IOException An IOException is thrown when the image is unable to be downloaded.
     */
    private static Drawable downloadImage(String sUrl) throws IOException {
    	URL url = new URL(sUrl);
    	// A plain HttpURLConnection carries none of the API headers, authorization or cookie that
    	// getResponse adds; cached responses are allowed.
    	HttpURLConnection conn = (HttpURLConnection) url.openConnection();

    	conn.setRequestMethod("GET");
    	conn.setDoInput(true);
    	conn.setUseCaches(true);
    	conn.connect();

        Drawable d = null;

        try {
            // A FileNotFoundException, which HttpURLConnection throws for a missing resource, is
            // caught below and gives null; other IOExceptions propagate to getImage.
            InputStream is = conn.getInputStream();
            // Any status that still yields a stream but lies outside 200 to 299 is logged and
            // gives null.
            if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
                Log.e(tag, "Received error response code when attempting to download an image!\n"+
                        "url: \""+sUrl+"\"\n"+
                        "response code: \""+conn.getResponseCode()+"\"\n"+
                        "response message: \""+conn.getResponseMessage()+"\".");
            } else {
                Bitmap bitmap = BitmapFactory.decodeStream(is);

                if (bitmap == null) {
                    Log.e(tag, "Failed to decode input stream at " + sUrl);
                } else {
                    // Density 0 is Bitmap.DENSITY_NONE, so the bitmap is not rescaled for screen
                    // density when drawn.
                    bitmap.setDensity(0);
                    d = new BitmapDrawable(bitmap);

                    is.close();
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(tag, "Resource not found on the server: " + url);
        }

        return d;
    }
    
	
	/**
	 * Performs one blocking request and returns the whole parsed reply, or null on any failure; it
	 * never throws, because every step after client setup sits in one try. activityRef may be
	 * null, as in checkMediaReady; then no X-CF-HERMES header is sent.
	 */
	protected static JSONObject getResponse(String url, JSONObject job, int connectionType, WeakReference<Activity> activityRef) {
        JSONObject jo = null;
        HttpClient httpClient;

		// Same client choice as doPostFile; every call builds a new client and connection manager,
		// and none is reused.
		if (urlNeedsToBeSecure(url)) {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			final HttpParams params = new BasicHttpParams();
			final ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, schemeRegistry);
			httpClient = new DefaultHttpClient(mgr, params);
		} else {
			httpClient = new DefaultHttpClient();
		}

        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        
        try {   		
        	HttpRequestBase conn = null;
        	switch(connectionType) {
        	case CONN_TYPE_GET:
        		conn = new HttpGet(url);
        		break;
        		
        	case CONN_TYPE_POST:
        		conn = new HttpPost(url);
        		break;
        		
        	case CONN_TYPE_PUT:
        		conn = new HttpPut(url);
        		break;
        		
        	case CONN_TYPE_DELETE:
        		conn = new HttpDelete(url);
        		break;
        	}
        	
        	// A body is attached only for PUT and POST with a non-null job; GET and DELETE ignore
        	// job.
        	if(job != null && (connectionType == CONN_TYPE_PUT || connectionType == CONN_TYPE_POST)) {
        		StringEntity se = new StringEntity(job.toString(), "utf-8");
        		se.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
        		if(conn instanceof HttpPut) {
        			((HttpPut)conn).setEntity(se);
        		} else if(conn instanceof HttpPost) {
        			((HttpPost)conn).setEntity(se);
        		}
        	}
        	
        	conn.setHeader("User-Agent", App.getUserAgent());
			conn.setHeader("Accept-Language", App.getLanguageCode());
        	conn.setHeader( "Accept", "*/*");
        	conn.setHeader("Accept-Encoding", "gzip, deflate");
			// Basic authorization is "username:password" in Base64. NO_WRAP keeps the encoded
			// value on one line, since a wrapped value would put a line break inside the header.
			conn.setHeader("Authorization", "Basic " +  Base64.encodeToString((Login.getUsername() + ":" + Login.getPassword()).getBytes(), Base64.NO_WRAP));
        	
        	// setHeader replaces an earlier header of the same name, so if Configuration's header
        	// is also named Cookie, the stored load-balancer cookie set below takes its place.
        	conn.setHeader(Configuration.getCookieHeader());

			Activity activity;

			// Unlike in the do methods, a null reference is accepted here.
			if (activityRef != null) {
				activity = activityRef.get();
			} else {
				activity = null;
			}

			if (activity != null) {
				String encodedHeaderValue = getXCFHermesHTTPHeader(activity);
				conn.setHeader(HEADER_X_CF_HERMES, encodedHeaderValue);
			}

        	if(cookie != null) {
        		conn.setHeader(cookie);
        	}
        	
        	// beam data into ether
        	HttpResponse response = null;
        	try {
        		// Same IllegalStateException fallback as doPostFile: one retry on a fresh default
        		// client.
        		response = httpClient.execute(conn);
        	} catch (IllegalStateException e) {
                Log.w(tag, "had to connect to " + url + " via HTTP, not HTTPS as planned");
        		DefaultHttpClient freshHttpClient = new DefaultHttpClient();
                HttpParams freshHttpParams = freshHttpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(freshHttpParams, TIMEOUT);
                response = freshHttpClient.execute(conn);
        	}
        	
        	boolean deflate = false;
        	boolean gzip = false;
        	
        	Header[] headers = response.getAllHeaders();
        	// Response headers are scanned once. Content-Encoding picks the decoder, and a
        	// Set-Cookie value beginning with AWSELB replaces the shared cookie for all later
        	// requests.
        	for(int c = 0; c < headers.length; c++) {
        		Header h = headers[c];

	        	if(h.getName().equalsIgnoreCase(HEADER_NAME_ENCODING) && h.getValue().equalsIgnoreCase(HEADER_VALUE_DEFLATE)) {
					deflate = true;
					
				} else if(h.getName().equalsIgnoreCase(HEADER_NAME_ENCODING) && h.getValue().equalsIgnoreCase(HEADER_VALUE_GZIP)) {
					gzip = true;
					
				} else if(h.getName().equalsIgnoreCase("Set-Cookie")) {
					// only the AWSELB cookie is kept and sent with later requests
					String value = h.getValue();
					
					if(value != null && value.startsWith("AWSELB")) {
						cookie = new BasicHeader("Cookie", value);
					}
				}
        	}

        	final int statusCode = response.getStatusLine().getStatusCode();

        	if(response != null) { 
				// A 401 body is not parsed. It is replaced by {"r":{"message": <localized
				// incorrect-credentials text>}}, so onPostExecute shows that text and passes the
				// object to handleJSONObject rather than handleMajorFail.
				if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
					JSONObject r = new JSONObject();
					r.put("message", App.getAppContext().getString(R.string.your_username_or_password_is_incorrect));

					jo = new JSONObject();
					jo.put("r", r);

				} else {
					String input = null;
					InputStream inputStream = response.getEntity().getContent();

					// Deflate bodies are raw deflate streams read by deflateStreamToString, gzip
					// goes through GZIPInputStream, and anything else is read as is.
					if (deflate) {
						input = deflateStreamToString(inputStream);
					} else if (gzip) {
						input = convertStreamToString(new GZIPInputStream(inputStream));
					} else {
						input = convertStreamToString(inputStream);
					}

					try {
						// A body that is not a JSON object, such as a top-level array or
						// unparseable text, leaves jo null, which onPostExecute treats as a major
						// failure.
						jo = new JSONObject(input);
					} catch (Exception e) {
						Log.e(tag, "failed isolate response JSONObject", e);
					}
				}
			}
        } catch (Exception e) {
            Log.e(tag, "failed to receive JSON response", e);
        }
        return jo;
    }

	/**
	 * Reads the whole stream to a string.
	 */
	public static String convertStreamToString(InputStream is) {
	    // The \A delimiter matches only at the start of input, so the first token is the entire
	    // stream, and the hasNext check turns an empty stream into "". Closing the Scanner also
	    // closes is.
	    java.util.Scanner s = new java.util.Scanner(is);
	    s.useDelimiter("\\A");
	    String result = s.hasNext() ? s.next() : "";
	    s.close();
	    return result;
	}
	
	/**
	 * Inflates a raw deflate stream and reads it to a string.
	 * @throws IOException 
	 */
	public static String deflateStreamToString(InputStream inputStream) throws IOException {		
		String result = null;

		Inflater inflater = null;
		InputStream inflaterInputStream = null;
		ByteArrayOutputStream baos = null;

		IOException ioe = null;
		
		try {
			// true selects nowrap mode: the input is raw deflate data with no zlib header or
			// checksum.
			inflater = new Inflater(true);
			inflaterInputStream = new InflaterInputStream(inputStream, inflater);
			
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];

			int read = 0;
			// read returns -1 at end of input; the loop also stops on a 0 return.
			while ((read = inflaterInputStream.read(buf)) > 0) {
			    baos.write(buf, 0, read);
			}
			
			byte[] resultData = baos.toByteArray();
			// Bytes are decoded with the platform default charset.
			result = new String(resultData);
		} catch (IOException e) {
			// The exception is held until every stream is closed and the Inflater's native memory
			// is released, then rethrown; the caller's inputStream is closed as well.
			ioe = e;
		} finally {
			Utils.close(baos);
			Utils.close(inflaterInputStream);
			if (inflater != null) { inflater.end(); }
			Utils.close(inputStream);
		}

		if (ioe != null) {
			throw ioe;
		}

		return result;
	}
	
	/**
	 * Builds headers for requests made outside this class: login entries, then configuration
	 * cookie entries, then User-Agent, each later put overriding an equal key. The entries are
	 * added straight into the map that Login.getAuthMap returns.
	 */
	public static Map<String, String> getHeaderMap() {
		Map<String, String> headers = Login.getAuthMap();
		headers.putAll(Configuration.getCookieMap());
		headers.put("User-Agent", App.getUserAgent());
		
		return headers;
	}
	
	/**
	 * Adds nothing to MediaUploadListener.
	 */
	public static abstract class VideoValidationListener extends MediaUploadListener {}

	/**
	 * Always listening, so an upload chain is never cut off by the UI lifecycle; complete receives
	 * the server's version of the photo, or null on failure.
	 */
	public static abstract class MediaUploadListener implements NetworkListener {
		public boolean isStillListening() {
			return true;
		}
		
		/**
		 * Run once upload/modification of car photos has completed
		 * @param carPhoto the latest car photo from the server, or null if failure occurred
		 */
		public abstract void complete(CarPhotoData carPhoto);
	}

    /**
     * The method that is used to update the media data for uploading media objects server side.
     * @param carPhoto The car photo PhotoList object that is used for the media upload.
     */
    public static void updateMediaData(final WeakReference<Activity> context, final Context applicationContext, final CarPhotoData carPhoto, final MediaUploadListener listener) {
        JSONObject object = new JSONObject();
        try {
            // toJSON is parsed into a new object, so removing "share" leaves carPhoto unchanged;
            // the request body becomes {"car_photo": {...}}.
            object = new JSONObject(carPhoto.toJSON());

            // the share flag isn't sent with the photo data
            object.remove("share");

            JSONObject job = new JSONObject();
            job.put("car_photo", object);

            // Adapts listener. A reply object becomes a new CarPhotoData passed to complete; a
            // failure shows the upload error from any thread and completes with null, which stops
            // a PhotoSetUploader chain.
            final JSONCallback finalCallback = new JSONCallback(listener) {
                public void handleJSONObject(JSONObject job) {
                    Log.i(tag, "Posted photo: " + job);
                    listener.complete(new CarPhotoData(job));
                }

                public void handleMajorFail() {
                    Networking.showToastOnMainThread(applicationContext, R.string.upload_error);
                    Log.w(tag, "Could not upload photo.");
                    listener.complete(null);
                }
            };

            String url;
            // An existing photo is updated with PUT to car_photos/<id>. A new one is created with
            // POST; the stub is replaced by an empty string there, so that URL ends in
            // "/car_photos/".
            if (carPhoto.isExistingPhoto()) {
                url = URL_CAR_PHOTO_DATA.replace(STUB_CARID, String.valueOf(carPhoto.getId()));
                doPut(job, url, context, finalCallback);
            } else {
                url = URL_CAR_PHOTO_DATA.replace(STUB_CARID, "");
                doPost(job, url, context, finalCallback);
            }
        } catch (JSONException e) {
            Log.e(tag, "Could not add photo to MotorClub due to JSON exception", e);
            // Building the body failed, so no request is sent and complete(null) is called right
            // away.
            Toast.makeText(applicationContext, R.string.upload_error, Toast.LENGTH_LONG).show();
            listener.complete(null);
        }
    }

	/**
	 * Two-step profile image upload: the file is posted to the storage bucket, then the generated
	 * key is sent with PUT to the matching /me endpoint, and listener receives that PUT's result.
	 */
	public static void uploadUserPhoto(final String selectedImageURL, final WeakReference<Activity> context, final Context applicationContext, final JSONCallback listener, final int destination) {
		File f = new File(Uri.parse(selectedImageURL).getPath());

		String thisURL = getPhotoUploadBucketURL();
		
		final String photoType;
		final String uploadURL;

		// Only DESTINATION_BACKGROUND picks the background photo; any other value, not just
		// DESTINATION_PROFILE, uploads an avatar.
		if (destination == Networking.DESTINATION_BACKGROUND) {
			photoType = "background_photo";
			uploadURL =  URL_ME_BACKGROUND_PHOTO;
		} else {
			photoType = "avatar";
			uploadURL =  URL_ME_PROFILE_PHOTO;
		}

		// The upload callback shares listener's NetworkListener, so it stops delivering when
		// listener would.
		doPostFile(f, thisURL, context, new PostCallback(listener.mNetworkListener) {
			
			@Override
			public void handleResponse(boolean successful, Object data ) {
				
				if (successful) {
					String s3Key = (String)data;

					JSONObject job = new JSONObject();
					JSONObject photoData = new JSONObject();

					try {
						photoData.put("key", s3Key);

						// Example body: {"avatar": {"key": "<uuid>.jpg"}} sent to
						// URL_ME_PROFILE_PHOTO.
						job.put(photoType, photoData);
						doPut(job, uploadURL, context, listener);
					} catch (JSONException e) {
						// If this body cannot be built, listener is never called.
						Log.e(tag, "Couldn't construct JSON", e);
					}

				} else {
					Networking.showToastOnMainThread(applicationContext, R.string.upload_error);
					Log.w(tag, "Could not upload photo.");
					listener.handleMajorFail();
				}
			}
		});
	}

	/**
     * The method that is used to upload media objects server side.
     * @param carPhoto The car photo whose original image is uploaded.
     */
	public static void uploadPhoto(final WeakReference<Activity> context, final Context applicationContext, final CarPhotoData carPhoto, final MediaUploadListener listener) {
  		// The local file comes from the path of the photo's original URL.
  		File f = new File(Uri.parse(carPhoto.original.url).getPath());
  		
  		String thisURL = getPhotoUploadBucketURL();
  		
  		doPostFile(f, thisURL, context, new PostCallback(listener) {
			
			@Override
			public void handleResponse(boolean successful, Object data ) {
				
				if (successful) {
					String s3Key = (String)data;
					// The key is stored on the photo before its data is sent, so the photo record
					// references the uploaded file, and a later PhotoSetUploader pass sees the key
					// as set.
					carPhoto.key = s3Key;
                    updateMediaData(context, applicationContext, carPhoto, listener);
				} else {
					Networking.showToastOnMainThread(applicationContext, R.string.upload_error);
					Log.w(tag, "Could not upload photo.");
					// A failed upload completes with null, so a PhotoSetUploader that passed
					// itself as listener stops at this photo.
					listener.complete(null);
				}
			}
		});
	}

	/**
	 * Processes a photo list one photo at a time by acting as its own MediaUploadListener: each
	 * finished step calls complete again, which moves to the next index. Start it by calling
	 * complete with any non-null CarPhotoData. Once the index passes the end, its
	 * PhotoSetUploadListener is told; a null result ends the chain silently, and that listener is
	 * then never called.
	 */
	private static class PhotoSetUploader extends MediaUploadListener {
		public static final int MODE_UPLOAD = 0;
		public static final int MODE_UPDATE = 1;
		public static final int MODE_DELETE = 2;

        /**
         * Starts at -1 so the first seed call to complete moves to index 0.
         */
        int photoIndex = -1;
        private List<CarPhotoData> photos;
        private WeakReference<Activity> activity;
        private Context applicationContext;
        private PhotoSetUploadListener listener;
        private int mode;
        
        /**
         * When car is given, each photo in the list is changed in place to carry the car's id,
         * make, model, color and year, and an empty accountId is set to the current user's id.
         */
        public PhotoSetUploader(CarData car, List<CarPhotoData> photos, WeakReference<Activity> activity, Context applicationContext, PhotoSetUploadListener listener, int mode) {
            this.photos = photos;
            this.activity = activity;
            this.applicationContext = applicationContext;
            this.listener = listener;
            this.mode = mode;

			if (car != null) {
				for (CarPhotoData photo : photos) {
					photo.setCarId(car.getId());
					photo.make = car.make;
					photo.model = car.model;
					photo.color = car.color;
					photo.year = car.year;

					if (!Utils.hasContent(photo.accountId)) {
						photo.accountId = String.valueOf(UserData.getMe().getId());
					}
				}
			}
        }
        
        public void complete(CarPhotoData result) {
            if (result != null) {
				// Example with two photos: the seed call handles index 0, its completion handles
				// index 1, and the third call finds 2 == size and calls listener.complete().
				photoIndex++;
                if (photoIndex < photos.size()) {
                    CarPhotoData thisPhoto = photos.get(photoIndex);
					// uploadInNeed ends true only in MODE_UPLOAD for a photo with no key yet.
					// Photos that already have a key, and every photo in MODE_UPDATE, only get
					// their data sent.
					boolean uploadInNeed;

					// Photos by default should not need to be uploaded.
					uploadInNeed = false;

					// A photo without a server-provided key hasn't been uploaded yet.
					if (thisPhoto.key == null || thisPhoto.key.equals("")) {
						// The mode tells whether to upload the file or only update its data.
						if (mode == MODE_UPDATE) {
							uploadInNeed = false;
						} else if (mode == MODE_UPLOAD) {
							// This photo will need to be uploaded.
							uploadInNeed = true;
						}

					}

					// MODE_DELETE ignores the key and sends DELETE to car_photos/<id> without
					// showing the server message; the callback is always listening, so the chain
					// survives the activity.
					if (mode == MODE_DELETE) {
						// Photo needs to be deleted from the server.
						String url = URL_CAR_PHOTO_DATA.replace(STUB_CARID, String.valueOf(thisPhoto.getId()));

						doDelete(url, activity, false, new JSONCallback(alwaysListening) {
							public void handleJSONObject(JSONObject job) {
								// JSONCallback has no complete method, so this calls the enclosing
								// uploader's complete with the same non-null result to advance.
								// handleJSONObject also runs with null, so any reply carrying "r"
								// advances the chain, while a failed delete stops it.
								complete(result);
							}
						});
					} else if (uploadInNeed) {
						// Upload the photo file to the S3 Bucket, then inform the server of its existence.
						uploadPhoto(activity, applicationContext, thisPhoto, this);
					} else {
                        // Only the photo's data (e.g. caption) is sent to the server.
						updateMediaData(activity, applicationContext, thisPhoto, this);
					}
                } else {
                    // All photos are processed.
                    listener.complete();
                }
            }
        }
	}

	/**
	 * Told once, when a PhotoSetUploader has gone past its last photo.
	 */
	private interface PhotoSetUploadListener {
		void complete();
	}

	/**
	 * Saves changes to an existing car in a fixed order: PUT the car data, send changed captions,
	 * delete removed photos, upload added photos, then notify finishCallback and optionally share.
	 * The listeners are declared in reverse order because each step's listener starts the next
	 * step.
	 */
	public static void editCar(final CarData car, final WeakReference<Activity> activity, final Context applicationContext, final JSONCallback finishCallback) {
		final PhotoSetUploadListener deletedPhotosListener = new PhotoSetUploadListener() {
			@Override
			public void complete() {
				PhotoSetUploader uploader = new PhotoSetUploader(car, car.getAddedPhotos(), activity, applicationContext, new PhotoSetUploadListener() {
					@Override
					public void complete() {
						if (finishCallback != null && finishCallback.mNetworkListener.isStillListening()) {
							// Handler() binds to the looper of the thread delivering the last
							// step's result, normally the UI thread through runOnUiThread.
							// finishCallback then gets handleJSONObject(null) after
							// WAIT_FOR_SERVER_DELAY, 2000 ms, rather than a server reply.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									finishCallback.handleJSONObject(null);
								}
							}, WAIT_FOR_SERVER_DELAY);
						}
						// Sharing uses the car as held locally, including its main photo, and
						// starts the share activity through the application context.
						if(car.share) {
							String carId = String.valueOf(car.getId());
							ImmediateShare immediateShare = new ImmediateShare(applicationContext);
							getCarShareIntent(carId, car.mainPhotoData.originalPhoto, activity, immediateShare, alwaysListening);

						}
					}
				}, PhotoSetUploader.MODE_UPLOAD);
				// A blank CarPhotoData seeds the chain; only its being non-null matters.
				uploader.complete(new CarPhotoData());
			}
		};

		final PhotoSetUploadListener changedCaptionsListener = new PhotoSetUploadListener() {
			@Override
			public void complete() {
				PhotoSetUploader deleter = new PhotoSetUploader(car, car.getPhotosToDelete(), activity, applicationContext, deletedPhotosListener, PhotoSetUploader.MODE_DELETE);
				deleter.complete(new CarPhotoData());
			}
		};

		// Only a successful car PUT starts the photo steps; on failure the user sees a toast and
		// finishCallback is never called.
		JSONCallback callback = new JSONCallback(Networking.alwaysListening) {
    		public void handleMajorFail() {
    			showToastOnMainThread(applicationContext, R.string.updateCar_updateError);
	 		}
	 		
	 		public void handleJSONObject(JSONObject job) {
				PhotoSetUploader changeCaptions = new PhotoSetUploader(car, car.getChangedCaptionPhotos(), activity, applicationContext, changedCaptionsListener, PhotoSetUploader.MODE_UPDATE);
				changeCaptions.complete(new CarPhotoData());
			}
    	};
    	
    	// false selects PUT to URL_CAR_UPDATE with the car's id.
    	uploadCar(car, false, activity, callback);
	}
	
	private static void showToastOnMainThread(final Context context, final int toastResourceID) {
		// A Handler on context's main looper lets this be called from any thread, such as a
		// callback running on doPostFile's fallback thread.
		Handler handler = new Handler(context.getMainLooper());
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
                Message.post(toastResourceID);
			}
		});
	}
	
	/**
	 * This method is called to upload a car and its images,
	 * then mark the car as active.
	 * @param car
	 * @param activity
	 */
	public static void addCar(final CarData car, final WeakReference<Activity> activity, final Context applicationContext, final JSONCallback jsonCallback) {
        // Creates a car in three steps: POST the car data, upload every photo in its photo list,
        // then PUT {"car": {"active": true}}, so the car is marked active only after its photos
        // are stored. jsonCallback receives that final reply.
        JSONCallback callback = new JSONCallback(Networking.alwaysListening) {
    		public void handleMajorFail() {
    			showToastOnMainThread(applicationContext, R.string.addCar_uploadError);
    		}
	 		
	 		public void handleJSONObject(JSONObject job) {
				// The POST reply updates car with the server id that the photo uploads and the
				// activation URL need.
				car.update(job);
				PhotoSetUploadListener listener = new PhotoSetUploadListener() {
                    public void complete() {
						
						String url = URL_CAR_UPDATE.replace(STUB_CARID, String.valueOf(car.getId()));
						
						// override the active variable 
						JSONObject activeObject = new JSONObject();
						try {
							activeObject.put("active", true);
							
							JSONObject job = new JSONObject();
							job.put("car", activeObject);
							
							doPut(job, url, activity, new JSONCallback(alwaysListening) {
					    		public void handleMajorFail() {
					    			showToastOnMainThread(applicationContext, R.string.addCar_uploadError);
					    			
					    			// jsonCallback may be null; it is called only while its
					    			// listener still listens.
					    			if(jsonCallback != null) {
						    			if (jsonCallback.mNetworkListener.isStillListening()) {
											jsonCallback.handleMajorFail();
						    			}
					    			}
						 		}
						 		
						 		public void handleJSONObject(JSONObject job) {
									Log.i(tag, "Finished uploading car!" + job);
									
									if(jsonCallback != null) {
						    			if (jsonCallback.mNetworkListener.isStillListening()) {
											jsonCallback.handleJSONObject(job);
						    			}
									}
									
									if(car.share) {
										try {
											// Sharing is built from the activation reply parsed as
											// a new CarData, not from the local car.
											CarData thisCar = new CarData(job);
											String carId = String.valueOf(thisCar.getId());
											ImmediateShare immediateShare = new ImmediateShare(applicationContext);
											getCarShareIntent(carId, thisCar.mainPhotoData.originalPhoto, activity, immediateShare, alwaysListening);
										} catch (JSONException e) {
											Log.e(tag, "error getting car share intent!", e);
										}
									}
						 		}
							});
						} catch (JSONException e) {
							// shouldn't have failure to construct
							Log.e(tag, "JSON construction error", e);
						}
            		}
            	};

                // The constructor copies the new id and car details onto each photo before
                // uploading.
                PhotoSetUploader uploader = new PhotoSetUploader(car, car.getPhotoList(), activity, applicationContext, listener, PhotoSetUploader.MODE_UPLOAD);
                uploader.complete(new CarPhotoData());
            }
		};

		// true selects POST to URL_CAR.
		uploadCar(car, true, activity, callback);
	}


	/**
	 * Builds {"car": {...}} from car.toJSON without the photo lists and the share flag, then sends
	 * it with doPost or doPut from a new thread; the reply reaches callback through the usual
	 * onPostExecute path.
	 */
	private static void uploadCar(final CarData car, final boolean post, final WeakReference<Activity> activity, final JSONCallback callback) {
		Thread thread = new Thread() {
			public void run() {
				JSONObject req = new JSONObject();
				try {
					// the photo lists aren't sent with the car data
					JSONObject json = new JSONObject(car.toJSON());
					json.remove("photo_list");
					json.remove("removed_photos");
					json.remove("added_photos");
					json.remove("changed_captions");

					// the share flag isn't sent with the car data
					json.remove("share");
					
					req.put("car", json);
				} catch (JSONException e) {
					Log.e(tag, "Could not construct JSON", e);
				}

				if (post) {
					doPost(req, URL_CAR, activity, callback);
				} else {
					String posturl = URL_CAR_UPDATE.replace(STUB_CARID, String.valueOf(car.getId()));

					doPut(req, posturl, activity, callback);
				}
			}
		};

		thread.start();
	}
	
	/***
	 * Used to prepare for a share intent via the Facebook share dialog, because data received
	 * will have to be processed outside the Networking class.
	 * @param carID
	 * @param activity
	 */
	public static void getCarShareIntent(final String carID, final PhotoData image, final WeakReference<Activity> activity, final ShareListener shareListener, final NetworkListener listener) {
		// Fills the car id into the share endpoint; the car id also names the share file.
		String sharingUrl = URL_SHARE_FB.replace(STUB_CARID, carID);
		getShareIntent(carID, sharingUrl, image, activity, shareListener, listener);
	}
	
	public static void getPhotoShareIntent(final CarPhotoData photo, final WeakReference<Activity> activity, final ShareListener shareListener, final NetworkListener listener) {
		// The photo id fills the share endpoint and names the share file; the photo's original
		// image is what gets shared.
		final String photoId = String.valueOf(photo.getId());
		String sharingUrl = URL_SHARE_PHOTO_FB.replace(STUB_PHOTOID, photoId);
		PhotoData image = photo.original;

		getShareIntent(photoId, sharingUrl, image, activity, shareListener, listener);
	}
	
	/**
	 * GETs the share text for an item and turns it into a send Intent through shareMedia;
	 * shareListener hears success or failure. As with any doGet, a server "message" is shown to
	 * the user.
	 */
	public static void getShareIntent(final String id, final String url, final PhotoData photoData, final WeakReference<Activity> activity, final ShareListener shareListener, final NetworkListener listener) {
		doGet(url, activity, new JSONCallback(listener) {
			public void handleMajorFail() {
                Log.e(tag, "Unable to retrieve sharing URL");
				shareListener.shareFailed();
			}

			public void handleJSONObject(final JSONObject job) {
				// The "facebook" object inside "r" must hold "link" and "message"; without it,
				// sharing fails here.
				final JSONObject shareData = job.optJSONObject(JSON_KEY_FACEBOOK);
				if ( shareData == null ) {
					Log.w(tag, "No share data available for url" + url);
					shareListener.shareFailed();
				} else {
					// An image already in memory is used directly; otherwise it is fetched with
					// getImage, and shareMedia then runs on the download thread.
					if ( photoData.getImage() != null ) {
						shareMedia(id, photoData.getImage(), shareData, shareListener);
					} else {
						// download the photo
						getImage(photoData.url, new ImageCallback(listener) {
							public void handleImage(Drawable d) {
								shareMedia(id, d, shareData, shareListener);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Writes the image to a file through Storage.getShareFile, keyed by id, and wraps it in an
	 * ACTION_SEND intent of type image/jpeg. For message M and link L, the text extra is M, a
	 * blank line, then L; subject and title are M.
	 */
	public static void shareMedia(final String id, final Drawable image, final JSONObject shareData, final ShareListener shareListener) {
		Intent intent = null;
		IOException e = null;
		JSONException e2 = null;

		try {
			final String link = shareData.getString(JSON_KEY_LINK);
			final String message = shareData.getString(JSON_KEY_MESSAGE);
			final File photo = Storage.getShareFile(image, id);
			Uri uri = Uri.fromFile(photo);

			intent = new Intent(android.content.Intent.ACTION_SEND)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra(Intent.EXTRA_STREAM, uri)
			.putExtra(Intent.EXTRA_SUBJECT, message)
			.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + link)
			.putExtra(Intent.EXTRA_TITLE, message)
			.setType("image/jpeg");

		} catch (IOException i) {
			e = i;
		} catch (JSONException j) {
			e2 = j;
		}
		
		// intent stays null when a JSONException occurred, so this test covers both failures; e2
		// is logged in that case.
		if(e != null || intent == null) {
			Log.e(tag, "Grabbing share data failed!", e != null ? e : e2);
			shareListener.shareFailed();
		} else {
			Log.d(tag, "Grabbing share data completed successfully.");
			shareListener.shareSucceeded(intent);
		}
	}
	

	
	public interface ShareListener {
		public void shareSucceeded(Intent shareIntent);
		public void shareFailed();
	}
	
	/**
	 * ShareListener that launches the send intent at once with the given context; failures are
	 * only logged.
	 */
	public static class ImmediateShare implements ShareListener {

		private Context context;
		
		public ImmediateShare(Context context) {
			this.context = context;
		}
		
		@Override
		public void shareSucceeded(Intent shareIntent) {
			context.startActivity(shareIntent);
		}

		@Override
		public void shareFailed() {
			Log.e(tag, "Could not build Intent for sharing");
		}
	}
	

	/**
	 * Method called to get a user avatar thumb from Shared Preferences replacing the account name stub.
	 * @param user The user's username as a string.
	 * @return The user's avatar thumb URL to pass to an ImageView as a string.
	 */
	public static String getAvatarThumbURL(String user) {
		// The template is read from the "Configuration" preferences; every occurrence of
		// ACCOUNT_NAME in it is replaced with user.
		String thumbURL = Storage.readStringFromSharedPrefs("Configuration", "account_avatar_thumb_url","");
		return thumbURL.replace(STUB_ACCOUNT_NAME, user);
	}

	/**
	 * Method to get the small image URL from the configuration with the GUID filled in.
	 * @param guid The video/image guid.
	 * @return The url as a string.
	 */
	public static String getGUIDImageURL(String guid) {
		String url = Configuration.getGUIDSmallUrl();
		// Every occurrence of GUID in the configured template is replaced.
		return url.replace(STUB_GUID, guid);
	}

	/**
	 * Method used to get the photo upload bucket URL.
	 * This URL is the base URL for the S3 Bucket to which files should be posted.
	 * @return The photo upload bucket URL as a string.
	 */
	public static String getPhotoUploadBucketURL() {
		if (System.getProperty(PROPERTY_URL_BASE) != null) {
			// another API server holds the bucket too: its root (URL_BASE without "/v1") + "/" + bucket name
			return URL_BASE.substring(0, URL_BASE.lastIndexOf('/')) + "/" + Configuration.getPhotoUploadBucket();
		}
		return "https://" + Configuration.getPhotoUploadBucket() + ".s3.amazonaws.com";
	}

    /**
     * Generates a string to be used as a header value when sending Networking requests.
     * The format for this header is:
     * X-CF-HERMES: server-token~device
     * @param context an activity context to be used in getting the user's GCM ID.
     * @return a string as described above.
     */
    public static String getXCFHermesHTTPHeader(Context context) {
        String token = GCMManager.getRegistrationId(context);
        StringBuilder sb = new StringBuilder();

        // an unknown token is sent as 0
        if ( token == null || token.isEmpty() ) {
            token = "0";
        }

        // Produces server-token~device: with no registration id the value is "1-0~1", and token T
        // gives "1-T~1".
        sb.append(HERMES_SERVER).append("-").append(token).append("~").append(HERMES_DEVICE_ANDROID);

        return sb.toString();
    }

    /**
     * Check the state of the current video/image object on the server.  If it is no longer processing, return true.
     * A false response or an exception means that the object isn't present or is still being processed.
     *
     * @param media_id the id of the media object to check on the server.
     * @return true if the resource is all set, false otherwise.
     */
    private static boolean checkMediaReady(int media_id) throws JSONException, IllegalArgumentException {
        // Reuses the car photo data endpoint with the media id in place of STUB_CARID. It calls
        // getResponse synchronously with no activity, so it blocks the calling thread and sends no
        // X-CF-HERMES header.
        String url = URL_CAR_PHOTO_DATA.replace(STUB_CARID, String.valueOf(media_id));
        boolean state_active;

        JSONObject response = getResponse(url, null, CONN_TYPE_GET, null);

        // A failed request, or a reply without "r", throws IllegalArgumentException, which makes
        // getImage stop polling and download at once.
        if (response == null || !response.has(JSON_KEY_RESPONSE)) {
            throw new IllegalArgumentException("The JSON Object was either null or didn't contain an element named " + JSON_KEY_RESPONSE + ".");
        }

        response = response.getJSONObject(JSON_KEY_RESPONSE);
        if (response.has("processing")) {
            // Ready means "processing" is false; {"r":{"processing":true}} returns false, and
            // getImage sleeps and checks again.
            state_active = !response.getBoolean("processing");
        } else {
            throw new IllegalArgumentException("The JSON Object " + JSON_KEY_RESPONSE + " didn't contain an element named " + "processing" + ".");
        }

        return state_active;
    }
}
