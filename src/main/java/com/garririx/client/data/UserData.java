/*
 * Models a user account parsed from server JSON, and serves user lookups from two static caches or
 * from network requests. The signed-in user lives in the static me, set by authMe, setMe, or
 * lazily by getMe from cached login data. Any later UserData built with the same id replaces it.
 * userDataCache maps id to UserData and idCache maps username to id; each map is locked on itself,
 * and username lookups go through idCache first. Each instance also accumulates paged lists of
 * garaged cars, photos and videos with their page counters, plus a following list that
 * updateFollowing refreshes.
 */
package com.garririx.client.data;

import android.app.Activity;
import android.util.Log;

import com.garririx.client.fragments.ProfileFragment;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData extends JsonDataObject implements Networking.NetworkListener {
    private static final String tag = UserData.class.getSimpleName();

    /**
     * The signed-in user. Null until authMe, setMe or getMe succeeds, and null again after
     * removeMe.
     */
    private static UserData me;
    /**
     * Keyed by user id. Every read and write happens inside synchronized(userDataCache).
     */
    private static final Map<Integer, UserData> userDataCache = new HashMap<>();
    /**
     * Maps username to id so getUserData(String) can find an entry in userDataCache. Locked on
     * itself.
     */
    private static final Map<String, Integer> idCache = new HashMap<>();

    /**
     * Usernames this user follows. updateFollowing replaces the contents as a whole, holding the
     * list's own lock.
     */
    private List<String> following = new ArrayList<String>();

    public boolean isFollowing = false;

    public String username;
    private int id;
    public String bio;
    public String infoUrl;
    public String updatedAt;
    public String createdAt;
    public String significantDate;
    public int mediaCount;
    public AvatarData avatar;
    public PhotoData smallPhoto;
    public PhotoData largePhoto;
    public int accountType;
    public int videoCount;
    public int followingCount;
    public List<CommentData> eventComments;
    public int commentsCount;
    public int followerCount;
    public int vehicalCount;
    public String deletedAt;

    /**
     * Page counters start at 1 and only move forward, through the increment methods.
     */
    private int userPhotosPage = 1;
    private List<CarData> garagedCars;
    private int garagedCarsPage = 1;
    private List<CarPhotoData> myPhotos;
    private List<CarPhotoData> myVideos;
    private int userVideosPage = 1;

    /**
     * Throws JSONException when job is null or lacks username or id. Every other field is
     * optional: missing text becomes an empty string and missing counts become 0.
     */
    public UserData(JSONObject job) throws JSONException {

        if(job == null){
            throw new JSONException("Attempted to created UserData object with null JSON!");
        }

        // Without a background object, optJSONObject returns null and the next call throws. Any
        // exception here is logged and both photos stay null, so the user is still built.
        try{
            JSONObject backgroundObject = job.optJSONObject("background");
            largePhoto = new PhotoData(backgroundObject.optJSONObject("large"));
            smallPhoto = new PhotoData(backgroundObject.optJSONObject("small"));
        }
        catch(Exception e){
            Log.w(tag, "failed to set photos", e);
        }

        //required
        username = job.getString("username");
        id = job.getInt("id");

        bio = job.optString("bio");
        infoUrl = job.optString("info_url");
        updatedAt = job.optString("updated_at");
        createdAt = job.optString("created_at");
        significantDate = job.optString("significant_date");
        deletedAt = job.optString("deleted_at");
        mediaCount = job.optInt("photo_count");
        accountType = job.optInt("account_type");
        videoCount = job.optInt("videos_count");
        followingCount = job.optInt("following_count");
        commentsCount = job.optInt("comments_count");
        followerCount = job.optInt("follower_count");
        vehicalCount = job.optInt("vehicle_count");



        String avatarUrl = job.optString("avatar_url");

        // When avatar_url is missing and the username is itself an http or https URL, the username
        // is used as the avatar address. Otherwise Networking builds the avatar URL from the
        // username.
        if(avatarUrl == null || avatarUrl.isEmpty()){
            if(username.startsWith("http://") || username.startsWith("https://")){
                avatarUrl = username;
            }
            else{
                avatarUrl = Networking.getAvatarThumbURL(username);
            }
        }

        avatar = new AvatarData(avatarUrl);

        // Keeps the static me pointing at the newest copy whenever the signed-in user's JSON is
        // parsed again.
        if(me != null && me.id == this.id){
            me = this;
        }
    }

    /**
     * A null array gives an empty list. Entries that fail to parse, such as one without a
     * username, are logged and skipped.
     */
    public static List<UserData> getUserDataArray(JSONArray jar){
        List<UserData> list = new ArrayList<>();
        if(jar != null){
            for(int c = 0; c < jar.length(); c++){
                try {
                    JSONObject json = jar.getJSONObject(c);
                    UserData user = new UserData(json);
                    list.add(user);
                }
                catch(JSONException je){
                    Log.e(tag, "JSONException when creating a list of UserData at index " + c + ".", je);
                }
            }
        }
        return list;
    }

    public interface AuthedMe {
        void notifyMeAuthed(JSONObject json);
        void notifyMeUnauthed(String errorMessage);
    }

    /**
     * Uses the credentials currently held by Login.
     */
    public static void authMe(final AuthedMe am, WeakReference<Activity> mActivity, Networking.NetworkListener listener) {
        String username = Login.getUsername();
        String password = Login.getPassword();
        authMe(username, password, am, mActivity, listener);
    }

    /**
     * Login.storeLoginData runs before the request, and nothing here undoes it if the request
     * fails. On success, Login caches the JSON and me is rebuilt. The callback is notified before
     * the caches are filled. A parse failure reports the response's message field, and a major
     * network failure reports null.
     */
    public static void authMe(String username, String password, final AuthedMe am, WeakReference<Activity> mActivity,
                              Networking.NetworkListener listener) {
        Login.storeLoginData(username, password);
        Networking.doGet(Networking.URL_ME, mActivity, false, new Networking.JSONCallback(listener) {
            @Override
            public void handleJSONObject(JSONObject json) {
                Login.cacheLoginData(json);
                try {
                    me = new UserData(json);
                    am.notifyMeAuthed(json);
                    // me is read after notifyMeAuthed returns. If that callback parsed the same
                    // user again, the newer copy is the one cached.
                    synchronized(userDataCache) {
                        userDataCache.put(me.id, me);
                    }
                    synchronized(idCache){
                        idCache.put(me.username, me.id);
                    }
                } catch(JSONException je) {
                    Log.e(tag, "JSONException in setMe()'s handleJSONObject!", je);
                    String message = json == null ? null : json.optString("message");
                    am.notifyMeUnauthed(message);
                }
            }

            @Override
            public void handleMajorFail() {
                super.handleMajorFail();
                am.notifyMeUnauthed(null);
            }
        });
    }

    public interface FoundMe {
        void notifyMeFound(JSONObject json);
        void notifyMeNotFound(String errorMessage);
    }

    /**
     * Delegates to the overload below with the credentials held by Login.
     */
    public static void setMe(final FoundMe fm, WeakReference<Activity> mActivity, Networking.NetworkListener listener) {
        String username = Login.getUsername();
        String password = Login.getPassword();
        setMe(username, password, fm, mActivity, listener);
    }

    /**
     * Works like authMe, but loads the profile by username instead. It also calls updateFollowing
     * on the new me before notifying fm.
     */
    public static void setMe(String username, String password, final FoundMe fm, final WeakReference<Activity> mActivity,
                             Networking.NetworkListener listener) {
        Login.storeLoginData(username, password);
        String url = Networking.URL_USER_PROFILE.replace("##USERNAME##", username);
        Networking.doGet(url, mActivity, false, new Networking.JSONCallback(listener) {
            @Override
            public void handleJSONObject(JSONObject json) {
                Login.cacheLoginData(json);
                try {
                    me = new UserData(json);
                    me.updateFollowing(mActivity);
                    fm.notifyMeFound(json);
                    synchronized(userDataCache) {
                        userDataCache.put(me.id, me);
                    }
                    synchronized(idCache){
                        idCache.put(me.username, me.id);
                    }
                } catch(JSONException je) {
                    Log.e(tag, "JSONException in setMe()'s handleJSONObject!", je);
                    String message = json == null ? null : json.optString("message");
                    fm.notifyMeNotFound(message);
                }
            }

            @Override
            public void handleMajorFail() {
                super.handleMajorFail();
                fm.notifyMeNotFound(null);
            }
        });
    }

    /**
     * Rebuilds me from Login's cached JSON when me is unset. If that data is null or lacks
     * username or id, the constructor throws, the error is logged, and null is returned.
     */
    public static UserData getMe() {
        if(me == null) {
            try {
                me = new UserData(Login.getCachedLoginData());
                synchronized (userDataCache) {
                    userDataCache.put(me.id, me);
                }
                synchronized (idCache) {
                    idCache.put(me.username, me.id);
                }
            } catch (JSONException je) {
                Log.e(tag, "JSONException in getMe()!", je);
            }
        }
        return me;
    }

    /**
     * A UserData used as a listener never reports that it has stopped listening.
     */
    @Override
    public boolean isStillListening() {
        return true;
    }

    public static void removeMe(){
        me = null;
    }

    public interface UserDataHandler {
        void handleUserData(UserData ud);
        void handleError();
    }

    /**
     * A cache hit goes to udh at once on the calling thread, but only while nl is still listening.
     * A hit whose listener has stopped falls through to a network request. The fetched user is
     * cached under userId. A null response calls neither udh method. handleError runs on the
     * thread that invokes handleJSONObject, not through runOnUiThread.
     */
    public static void getUserData(final int userId, final WeakReference<Activity> mActivity, final Networking.NetworkListener nl,
                                   final UserDataHandler udh) {
        UserData ud = null;
        synchronized(userDataCache) {
            if(userDataCache.containsKey(userId)) {
                ud = userDataCache.get(userId);
            }
        }
        if(ud != null && nl.isStillListening()) {
            udh.handleUserData(ud);
        }
        else {
            Networking.doGet(Networking.URL_USER.replace("##USERID##", "" + userId),
                    mActivity,
                    new Networking.JSONCallback(nl) {
                        @Override
                        public void handleJSONObject(JSONObject json) {
                            if(json != null){
                                try {
                                    final UserData ud = new UserData(json);
                                    synchronized (userDataCache) {
                                        userDataCache.put(userId, ud);
                                    }
                                    synchronized (idCache) {
                                        idCache.put(ud.username, ud.id);
                                    }
                                    // Delivery moves to the UI thread and checks the listener
                                    // again, since it may have stopped while the request was in
                                    // flight. A collected activity gets nothing.
                                    Activity activity = mActivity.get();
                                    if (activity != null) activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (nl.isStillListening()) {
                                                udh.handleUserData(ud);
                                            }
                                        }
                                    });
                                } catch (JSONException je) {
                                    Log.e(tag, "JSONException in getUserData()'s handleJSONObject()!", je);
                                    udh.handleError();
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * An id of 0 means there is no idCache entry. The fetched user's id always goes into idCache,
     * but the user object is cached only when it is the signed-in user. So a repeat lookup of
     * another username finds the id, misses userDataCache, and fetches again. A null response
     * makes the constructor throw, which is reported through handleError.
     */
    public static void getUserData(String username, final WeakReference<Activity> mActivity, final Networking.NetworkListener nl,
                                   final UserDataHandler udh) {
        UserData ud = null;
        int id = 0;

        synchronized (idCache) {
            if(idCache.containsKey(username)) {
                id = idCache.get(username);
            }
        }

        synchronized(userDataCache) {
            if(id != 0 && userDataCache.containsKey(id)) {
                ud = userDataCache.get(id);
            }
        }

        if(ud != null && nl.isStillListening()) {
            udh.handleUserData(ud);
        }
        else {
            String url = Networking.URL_USER_PROFILE.replace("##USERNAME##", username);
            Networking.doGet(url, mActivity, false, new Networking.JSONCallback(nl) {
                @Override
                public void handleJSONObject(JSONObject json) {
                    try {
                        final UserData ud = new UserData(json);
                        synchronized (userDataCache) {
                            if(me != null && ud.id == me.id){
                                userDataCache.put(ud.id, ud);
                            }
                        }
                        synchronized (idCache) {
                            idCache.put(ud.username, ud.id);
                        }
                        Activity activity = mActivity.get();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (nl.isStillListening()) {
                                    udh.handleUserData(ud);
                                }
                            }
                        });
                    } catch (JSONException je) {
                        Log.e(tag, "JSONException in getUserData()'s handleJSONObject()!", je);
                        udh.handleError();
                    }
                }
            });
        }
    }

    /**
     * Empties both caches but leaves me set.
     */
    public static void clearCache() {
        synchronized(userDataCache) {
            userDataCache.clear();
        }
        synchronized(idCache){
            idCache.clear();
        }
    }

    /**
     * Removes the entries under this user's id and current username. Any other username still
     * mapped to that id stays in idCache.
     */
    public static void invalidateCachedUser(UserData ud) {
        synchronized(userDataCache) {
            userDataCache.remove(ud.id);
        }
        synchronized(idCache) {
            idCache.remove(ud.username);
        }
    }

    /**
     * Drops the signed-in user from both caches, then notifies ProfileFragment. me itself stays
     * set.
     */
    public static void invalidateMyUserData(){
        invalidateCachedUser(getMe());
        ProfileFragment.myUserDataWasInvalidated();
    }

    /**
     * Replaces T with a space and parses the start of significantDate as yyyy-MM-dd HH:mm:ss.
     * Trailing text such as fractional seconds or a zone is ignored by parse. The date part is
     * then formatted in the default locale's default style. An empty or unparseable value is
     * logged and gives an empty string.
     */
    public String getFormattedDateString(){
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sDate = "";
        try {
            sDate = DateFormat.getDateInstance().format(simpleDate.parse(significantDate.replace("T", " ")));
        } catch (ParseException pe) {
            Log.e(tag, "failed to format date", pe);
        }

        return sDate;
    }

    public List<CarData> getGaragedCars(){
        return garagedCars;
    }

    public int getGaragedCarsPage() {
        return garagedCarsPage;
    }

    public int getId() {
        return id;
    }

    public List<CarPhotoData> getMyPhotos() {
        return myPhotos;
    }

    public List<CarPhotoData> getMyVideos() {
        return myVideos;
    }

    public int getUserPhotosPage() {
        return userPhotosPage;
    }

    public int getUserVideosPage() {
        return userVideosPage;
    }

    /**
     * The first non-null list is kept by reference, so later changes to the caller's list show up
     * here. After that, non-empty lists are appended and null is ignored. If the first list was
     * empty, hasGaragedCars stays false until more entries arrive.
     */
    public void addGaragedCars(List<CarData> list) {
        if(list != null) {
            if(garagedCars == null) {
                garagedCars = list;
            }
            else if(!list.isEmpty()) {
                garagedCars.addAll(list);
            }
        }
    }

    /**
     * Same rule as addGaragedCars, applied to photos.
     */
    public void addMyPhotos(List<CarPhotoData> list){
        if(list != null) {
            if(myPhotos == null) {
                myPhotos = list;
            }
            else if(!list.isEmpty()) {
                myPhotos.addAll(list);
            }
        }
    }

    /**
     * Same rule as addGaragedCars, applied to videos.
     */
    public void addMyVideos(List<CarPhotoData> list) {
        if (list != null) {
            if (myVideos == null) {
                myVideos = list;
            } else if (!list.isEmpty()) {
                myVideos.addAll(list);
            }
        }
    }

    public boolean hasGaragedCars() {
        return garagedCars != null && !garagedCars.isEmpty();
    }

    public boolean hasMyPhotos () {
        return myPhotos != null && !myPhotos.isEmpty();
    }

    public boolean hasMyVideos () {
        return myVideos != null && !myVideos.isEmpty();
    }

    public void incrementGaragedCarsPage() {
        garagedCarsPage++;
    }

    public void incrementUserPhotosPage() {
        userPhotosPage++;
    }

    public void incrementUserVideosPage() {
        userVideosPage++;
    }

    /**
     * The returned view is read-only but reads the live list, so a later updateFollowing shows
     * through it. The lock only covers creating the view.
     */
    public List<String> getFollowedUsers() {
        synchronized(following) {
            return Collections.unmodifiableList(following);
        }
    }

    /**
     * Fetches page 1 of this user's following list. When the URL template contains per_page=24, it
     * is raised to 3000 so one request can cover the whole list. The callback's listener always
     * listens, so the result is applied whenever the response arrives.
     */
    public void updateFollowing(final WeakReference<Activity> mActivity) {

        String url = Networking.URL_FOLLOWING
                .replace("##USERID##", "" + id)
                .replace("per_page=24", "per_page=3000")
                .replace("##PAGENUMBER##", "1");

        Networking.doGet(url, mActivity, false, new Networking.JSONCallback(new Networking.NetworkListener() {
            @Override
            public boolean isStillListening() {
                return true;
            }
        }) {
            @Override
            public void handleJSONArray(JSONArray jar) {
                if(jar != null) {
                    try {

                        int numFollowing = jar.length();
                        ArrayList<String> names = new ArrayList<String>();

                        for(int i = 0; i < numFollowing; i++) {
                            JSONObject result = jar.getJSONObject(i);
                            // A missing username throws as well, which aborts the whole update.
                            String name = result.getString("username");
                            // an entry without an id aborts the whole update
                            result.getInt("id");
                            names.add(name);
                        }

                        // Names are collected first and swapped in under the lock. Readers never
                        // see a half-filled list, and a failed parse leaves the previous list
                        // untouched.
                        synchronized(following) {
                            following.clear();
                            following.addAll(names);
                        }

                    } catch(JSONException je) {
                        Log.e(tag, "JSONException in getUserData()'s handleJSONObject()!", je);
                    }
                }
                else {
                    // A null array only logs, and the previous following list is kept.
                    Log.e(tag, "Unable to download who [" + username + "] is following.");
                }
            }
        });
    }

}
