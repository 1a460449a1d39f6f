/*
 * Wraps app-private SharedPreferences reads and writes, and writes a drawable to a JPEG file for
 * sharing. Every preference method opens the named store in private mode through
 * App.getAppContext(), so none of them can run before that context exists. getShareFile depends on
 * getShareFilePath, which works out the share directory under external storage once and keeps it
 * in a static field for later calls.
 */
package com.garririx.client.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.garririx.client.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Storage {
    private static final String tag = "Storage";
    /**
     * Filled lazily by getShareFilePath and reused after that. Null or empty means it has not been
     * computed yet.
     */
    private static String shareFilePath;
    private static final String SHARE_PHOTO_PREFIX = "sharePhoto";
    private static final String SHARE_PHOTO_EXTENSION = ".jpg";
    private static final int SHARE_PHOTO_QUALITY = 100;
    private static final String SHARE_PHOTO_PATH = ".shares";

    /**
     * Each write opens the store named preferenceName and uses commit(), which writes
     * synchronously. A read made right after the call therefore returns the new value.
     */
    public static void writeStringToSharedPrefs(String preferenceName, String preferenceKey, String data){
        SharedPreferences sp = App.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(preferenceKey, data).commit();
    }

    public static void removeValueFromSharedPrefs(String preferenceName, String preferenceKey){
        SharedPreferences sp = App.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(preferenceKey).commit();
    }

    /**
     * Removes every key in the named store, including keys that were not written through this
     * class.
     */
    public static void nukeSharedPrefs(String preferenceName){
        SharedPreferences sp = App.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear().commit();
    }

    public static void writeBoolToSharedPrefs(String preferenceName, String preferenceKey, boolean data){
        SharedPreferences sp = App.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(preferenceKey, data).commit();
    }

    public static void writeIntToSharedPrefs(String preferenceName, String preferenceKey, int data){
        SharedPreferences sp = App.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(preferenceKey, data).commit();
    }

    public static void writeLongToSharedPrefs(String preferenceName, String preferenceKey, long data){
        SharedPreferences sp = App.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(preferenceKey, data).commit();
    }

    /**
     * Each read returns _default when the key is missing. If the key holds a value of another
     * type, getString, getBoolean, getInt or getLong throws ClassCastException.
     */
    public static String readStringFromSharedPrefs(String preferenceName, String preferenceKey, String _default){
        SharedPreferences sp = App.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return sp.getString(preferenceKey, _default);
    }

    public static boolean readBoolFromSharedPrefs(String preferenceName, String preferenceKey, boolean _default){
        SharedPreferences sp = App.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return sp.getBoolean(preferenceKey, _default);
    }

    public static int readIntFromSharedPrefs(String preferenceName, String preferenceKey, int _default){
        SharedPreferences sp = App.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return sp.getInt(preferenceKey, _default);
    }

    public static long readLongFromSharedPrefs(String preferenceName, String preferenceKey, long _default){
        SharedPreferences sp = App.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return sp.getLong(preferenceKey, _default);
    }


    /**
     * Takes the drawable's bitmap, names the file by id, writes it as a full-quality JPEG into the
     * share directory and returns that file. The drawable must be a BitmapDrawable, or the cast
     * throws ClassCastException. An id of "42" gives sharePhoto-42.jpg. A null or empty id gives
     * sharePhoto.jpg, so every share without an id reuses one file.
     */
    public static File getShareFile(Drawable drawable, String id) throws IOException{
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        String fileName;

        if(id == null || id.isEmpty())
            fileName = SHARE_PHOTO_PREFIX + SHARE_PHOTO_EXTENSION;
        else
            fileName = SHARE_PHOTO_PREFIX + "-" + id + SHARE_PHOTO_EXTENSION;

        File filePath = new File(getShareFilePath());
        // The boolean result is not checked. A directory that cannot be made shows up as an
        // IOException when the stream is opened below.
        filePath.mkdirs();
        File file = new File(filePath, fileName);
        // An existing file with the same name is truncated and overwritten.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, SHARE_PHOTO_QUALITY, fileOutputStream);
        fileOutputStream.flush();
        fileOutputStream.close();
        return file;
    }

    /**
     * On first call this builds the external storage root plus "/.shares". The leading dot marks
     * the folder as hidden by Unix naming convention.
     */
    public static String getShareFilePath() {
        if(shareFilePath == null || shareFilePath.isEmpty()){
            String storageDir = Environment.getExternalStorageDirectory().getPath();
            shareFilePath = storageDir + File.separator + SHARE_PHOTO_PATH;
        }

        return shareFilePath;
    }

}
