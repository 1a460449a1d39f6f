/*
 * Opens the makes, models and years SQLite database from the app's files directory. When that open
 * fails, it copies the database bundled in the app's assets over it and opens the copy instead.
 */
package com.garririx.client.data;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garririx.client.App;
import com.velosmobile.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CarDatabase {
	private static final String TAG = "CarDatabase";
	public static final String TABLE_NAME = "Makes_Models_Years";
	public static final String COLUMN_MAKE = "make";
	public static final String COLUMN_MODEL = "model";
	public static final String COLUMN_YEAR = "year";
	
	private static String getFilePath() {
		return App.getFilesDirectory() + File.separator + "carsdb" + File.separator + "makes_models_years.sqlite3";
	}
	
	/**
	 * Overwrites the file at getFilePath() with the bundled asset and removes the "carsdb.zip"
	 * preference entry. The carsdb directory is made first when no download has made it yet.
	 */
	private static SQLiteDatabase getLocalFallbackDatabase(Context context) throws IOException, SQLiteCantOpenDatabaseException {
		InputStream is = context.getAssets().open("makes_models_years.sqlite3");
		new File(getFilePath()).getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(getFilePath());
		Utils.readInWriteOut(is, os);
		Storage.removeValueFromSharedPrefs("ConfigFile_SharedPreferences", "carsdb.zip");
		return openDatabase();
	}
	
	/**
	 * An IOException, or a second open failure on the fallback copy, reaches the caller.
	 */
	public static SQLiteDatabase loadDatabase(Context context) throws IOException, SQLiteCantOpenDatabaseException {
		SQLiteDatabase database;
		try {
			database = openDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			Log.e(TAG, "Couldn't open cars database! Attempted to open from \"" +  getFilePath() + "\". Falling back to locally stored DB.", e);
			database = getLocalFallbackDatabase(context);
		}
		return database;
	}
	
	/**
	 * OPEN_READWRITE without the create flag fails on a missing file, which is what sends
	 * loadDatabase to the bundled copy.
	 */
	private static SQLiteDatabase openDatabase() throws SQLiteCantOpenDatabaseException {
		return SQLiteDatabase.openDatabase(getFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
	}
}
