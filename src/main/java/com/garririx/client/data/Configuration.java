/*
 * Keeps server-sent settings in one shared-preferences store named by SPNAME, and reads them back
 * with fixed defaults. handleConfigObject copies the keys it knows from the server's configuration
 * JSON into that store on a new thread. It changes the banner fields only when the banner
 * timestamp moves forward, and then refreshes two downloadable files. Those files are held in
 * static ConfigFile fields: the first refresh loads any copy already on disk, and a new ConfigFile
 * replaces it only when its download is started. Notification keys in the same JSON are passed on
 * to App at the end.
 */
package com.garririx.client.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.garririx.client.App;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration extends JsonDataObject {
   private static final String tag = "Configuration";
   public static final String SPNAME = "Configuration";
   private static ConfigFile dbCarsConfigFile;
   private static ConfigFile filtersConfigFile;



   /**
    * The header name is also the preference key that handleConfigObject fills from the server's
    * "X-CF-COOKIE" field; with nothing stored the header value is empty.
    */
   public static Header getCookieHeader() {
      return new BasicHeader("X-CF-COOKIE", Storage.readStringFromSharedPrefs(SPNAME, "X-CF-COOKIE", ""));
   }



   /**
    * Writes an empty string rather than removing the key, so both cookie getters return an empty
    * value until the server sends a new one.
    */
   public static void nukeCookie() {
      Storage.writeStringToSharedPrefs(SPNAME, "X-CF-COOKIE", "");
   }



   public static Map<String, String> getCookieMap() {
      Map<String, String> cookieMap = new HashMap<String, String>();
      cookieMap.put("X-CF-COOKIE", Storage.readStringFromSharedPrefs(SPNAME, "X-CF-COOKIE", ""));
      return cookieMap;
   }



   public static String getHomePageURL() {
      return Storage.readStringFromSharedPrefs(SPNAME, "homepage_url", "");
   }



   public static String getBannerUrl() {
      return Storage.readStringFromSharedPrefs(SPNAME, "banner_url", "");
   }



   public static void nukeBannerUrl() {
      Storage.writeStringToSharedPrefs(SPNAME, "banner_url", "");
   }



   /**
    * 32 applies only until a newer banner is stored; after that the stored value wins, which is 0
    * if that response had no banner_height.
    */
   public static final int getBannerHeight() {
      return Storage.readIntFromSharedPrefs(SPNAME, "banner_height", 32);
   }



   public static String getGUIDSmallUrl() {
      return Storage.readStringFromSharedPrefs(SPNAME, "guid_small_url", "");
   }



   public static String getOverlaysJSONString() {
      return Storage.readStringFromSharedPrefs(SPNAME, "overlays", "");
   }



   public static final int getEncodeQuality() {
      return Storage.readIntFromSharedPrefs(SPNAME, "photo_encode_jpeg_quality", 90);
   }



   public static final int getMaxPhotoWidth() {
      return Storage.readIntFromSharedPrefs(SPNAME, "photo_encode_max_width", 2000);
   }



   public static final String getPhotoUploadBucket() {
      return Storage.readStringFromSharedPrefs(SPNAME, "photo_upload_bucket", "");
   }



   /**
    * Writes only when the key is present, so a response that omits a field leaves the previously
    * stored value in place.
    */
   private static void handleStringConfigField(JSONObject job, String fieldname) {
      if (job.has(fieldname)) {
         Storage.writeStringToSharedPrefs(SPNAME, fieldname, job.optString(fieldname));
      }
   }



   private static void handleIntConfigField(JSONObject job, String fieldname) {
      if (job.has(fieldname)) {
         Storage.writeIntToSharedPrefs(SPNAME, fieldname, job.optInt(fieldname));
      }
   }



   /**
    * Stores the configuration values sent by the server on a background thread.
    */
   public static void handleConfigObject(final JSONObject job) {
      (new Thread() {
         // Runs off the caller's thread, so values may still be unstored when handleConfigObject
         // returns.
         public void run() {
            try {
               handleStringConfigField(job, "account_avatar_thumb_url");
               handleStringConfigField(job, "banner_icon_overlay_url");

               //Only if the banner is actually an update should we change the URL ("banner_url")
               try {
                  long newBannerTime = job.optLong("banner_update_time");
                  // The time is stored as a decimal string. Example: stored "1000" and a new 1200
                  // writes all three banner fields; a new 1000, or a response without
                  // banner_update_time (optLong gives 0), writes nothing. A stored value that
                  // fails to parse lands in the catch below.
                  long oldBannerTime = Long.parseLong(Storage.readStringFromSharedPrefs(SPNAME, "banner_update_time", "0"), 10);

                  //Only do stuff if newer than the old time
                  if (newBannerTime > oldBannerTime) {
                     Storage.writeStringToSharedPrefs(SPNAME, "banner_update_time", "" + job.optLong("banner_update_time"));
                     Storage.writeIntToSharedPrefs(SPNAME, "banner_height", job.optInt("banner_height"));
                     Storage.writeStringToSharedPrefs(SPNAME, "banner_url", job.optString("banner_url"));
                  }
               } catch (Exception ignored) {
                  //Assume the time was bollixed in some way and just throw it out
               }

               handleStringConfigField(job, "car_db_url");
               handleStringConfigField(job, "car_db_md5");
               handleStringConfigField(job, "X-CF-COOKIE");
               handleStringConfigField(job, "guid_small_url");
               handleStringConfigField(job, "homepage_url");
               handleIntConfigField(job, "photo_encode_jpeg_quality");
               handleIntConfigField(job, "photo_encode_max_width");
               handleStringConfigField(job, "photo_upload_bucket");
               handleStringConfigField(job, "photo_viewer_size");

               //Handle overlays if there are any
               if (job.optJSONArray("overlays") != null) {
                  Storage.writeStringToSharedPrefs(SPNAME, "overlays", job.optJSONArray("overlays").toString());
               }

               loadConfigFiles(job);

               if (job.has("message_badges") || job.has("message_dialog") || job.has("message_floating")) {
                  App.addAndShowNotifications(job);
               }
            } catch (NullPointerException e) {
               Log.e(tag, "some shit went wrong", e);
            }
         }
      }).start();
   }



   private static void loadConfigFiles(JSONObject job) {
      // Disk loading happens only while a field is still null, so on the first call and again
      // after a failed load.
      dbCarsConfigFile = attemptLoadOfExistingConfigFile(dbCarsConfigFile, "carsdb.zip");
      filtersConfigFile = attemptLoadOfExistingConfigFile(filtersConfigFile, "filters.zip");

      if (job.has("files")) {
         try {
            JSONObject files = job.getJSONObject("files");
            dbCarsConfigFile = createConfigFile(files, "db.car.sqlite", "carsdb.zip", dbCarsConfigFile, true);
            filtersConfigFile = createConfigFile(files, "filters.default", "filters.zip", filtersConfigFile, false);
         } catch (JSONException e) {
            Log.e(tag, "Error when trying to get files JSON key from job!", e);
         }
      }
   }

   /**
    * Returns the given reference when it is set; otherwise a ConfigFile built from the stored
    * file, or null when that file is missing or fails to parse.
    */
   private static ConfigFile attemptLoadOfExistingConfigFile(ConfigFile configFile, String fileName) {
      if (configFile == null) {
         try {
            configFile = new ConfigFile(fileName);
         } catch (FileNotFoundException noFile) {
            Log.i(tag, "Could not find existing \"" + fileName + "\"!", noFile);
         } catch (JSONException jsone) {
            Log.i(tag, "JSONException when parsing existing \"" + fileName + "\"!", jsone);
         } catch (NullPointerException npe) {
            Log.i(tag, "NullPointerException when parsing existing \"" + fileName + "\"!", npe);
         }
      }

      return configFile;
   }

   /**
    * Decides in order: no current file means download; a download in progress means no; a current
    * file missing on disk means download with no Wi-Fi check; otherwise only when the MD5 values
    * differ, ignoring case, and for a Wi-Fi-only entry only while Wi-Fi is connected.
    */
   private static boolean checkIfConfigFileNeedsDownloading(ConfigFile configFile, ConfigFile tempConfigFile) {
      boolean needsDownloading = false;

      if (configFile == null) {
         needsDownloading = true;
      } else if (configFile.isCurrentlyDownloading()) {
         needsDownloading = false;
      } else if (!configFile.exists()) {
         needsDownloading = true;
      } else {
         String configMd5 = configFile.getMd5();
         String tempConfigMd5 = tempConfigFile.getMd5();
         boolean md5NeedsUpdate = !configMd5.equalsIgnoreCase(tempConfigMd5);

         if (md5NeedsUpdate) {
            needsDownloading = true;
         }

         if (needsDownloading) {
            boolean doesNeedWifi = tempConfigFile.isWifiOnlyTransport();

            if (doesNeedWifi) {
               ConnectivityManager conManager = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
               NetworkInfo wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
               // A device that reports no Wi-Fi network info counts as not connected.
               needsDownloading = wifi != null && wifi.isConnected();
            } else {
               needsDownloading = true;
            }
         }
      }

      return needsDownloading;
   }

   /**
    * Returns the new ConfigFile only when its download was started; otherwise the previous
    * reference, which may be null.
    */
   private static ConfigFile createConfigFile(JSONObject files, String fileKey, String fileName, ConfigFile configFile, boolean extract) {
      ConfigFile tempConfigFile;

      try {
         JSONObject fileInfoJSON = files.getJSONObject(fileKey);
         tempConfigFile = new ConfigFile(fileName, fileInfoJSON);
         boolean needsDownloading = checkIfConfigFileNeedsDownloading(configFile, tempConfigFile);

         if (needsDownloading) {
            tempConfigFile.download(extract);
            configFile = tempConfigFile;
         }
      } catch (JSONException jsone) {
         // A missing or malformed entry for this key keeps the previous reference.
         Log.w(tag, "JSONException when trying to read " + fileKey + " JSON info!", jsone);
      }

      return configFile;
   }

}
