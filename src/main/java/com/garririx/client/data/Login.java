/*
 * Keeps the user's credentials and cached account JSON in the shared-preferences store named
 * "Login" through Storage, and builds an HTTP Basic Authorization header from the stored
 * credentials; logOut wipes that store and the cookie held by Configuration.
 */
package com.garririx.client.data;

import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {

	public static final String
			KEY_CACHE = "c",
			KEY_COOKIE_USERID = "CF_USERID",
			KEY_PASS = "p",
			KEY_USER = "u",
			SPNAME = "Login";

	private static final String tag = Login.class.getSimpleName();

	/**
	 * A null argument leaves the previously stored value in place, so passing only a new password
	 * keeps the old username.
	 */
	public static void storeLoginData(String username, String password) {
		if (username != null) Storage.writeStringToSharedPrefs(SPNAME, KEY_USER, username);
		if (password != null) Storage.writeStringToSharedPrefs(SPNAME, KEY_PASS, password);
	}

	public static String getUsername() {
		return Storage.readStringFromSharedPrefs(SPNAME, KEY_USER, "");
	}

    public static String getPassword() {
        return Storage.readStringFromSharedPrefs(SPNAME, KEY_PASS, "");
    }

	public static Map<String, String> getAuthMap() {
		Map<String, String> authMap = new HashMap<>();
		// For example, user "ann" and password "pw" give "ann:pw", which is encoded to "YW5uOnB3"
		// and sent as "Basic YW5uOnB3"; NO_WRAP keeps the header on one line.
		String authKey = getUsername() + ":" + getPassword();
		authKey = Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP);
		authKey = "Basic " + authKey;
		authMap.put("Authorization", authKey);
		return authMap;
	}

	public static void logOut() {
		Storage.nukeSharedPrefs(SPNAME);
		Configuration.nukeCookie();
	}

	public static void cacheLoginData(JSONObject jo) {
		try {
			Storage.writeStringToSharedPrefs(SPNAME, KEY_CACHE, jo.toString());
			// If the object has no integer "id", getInt throws after the JSON cache was already
			// written, so the cache is updated while the user id is not.
			Storage.writeStringToSharedPrefs(SPNAME, KEY_COOKIE_USERID, jo.getInt(JsonDataObject.KEY_ID) + "");
		} catch (Exception e) {
			Log.e(tag, "failed to cache json object", e);
		}
	}

	public static JSONObject getCachedLoginData() {
		JSONObject jo;
		try {
			// Stored text that does not parse yields an empty object, so callers never receive
			// null.
			jo = new JSONObject(Storage.readStringFromSharedPrefs(SPNAME, KEY_CACHE, ""));
		} catch (JSONException jse) {
			jo = new JSONObject();
		}
		return jo;
	}
}
