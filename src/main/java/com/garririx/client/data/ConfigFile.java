/*
 * Describes one downloadable config file. Its md5, url, transport, priority, sizes and modified
 * time come from a JSON object kept in shared preferences under SPNAME, keyed by file name.
 * download stores that JSON and starts a background thread that streams the URL into the app's
 * files directory. When asked, the thread also unpacks a ".zip" into a folder beside it that is
 * named after the file. downloadTask is the state shared between the caller and the worker thread:
 * it is non-null from download until the worker's onPostExecute clears it.
 */
package com.garririx.client.data;

import android.util.Log;

import com.garririx.client.App;
import com.velosmobile.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFile extends JsonDataObject {

	public static final String SPNAME = "ConfigFile_SharedPreferences";

	private static final String TAG = "ConfigFile";

	private int zippedSize;
	private int priority;
	private int unzippedSize;
	private DownloadTask downloadTask;
	private String fileName;
	private String md5;
	private String transport;
	private String url;
	private JSONObject fileInfoJSON;
	private long modified;

	/**
	 * Needs both the file on disk and its stored info. A missing file throws FileNotFoundException
	 * before the preferences are read, and missing or empty info throws JSONException.
	 */
	public ConfigFile(String fileName) throws FileNotFoundException,
			JSONException, NullPointerException {
		this.fileName = fileName;
		File file = new File(getFilePath());
		if (!file.exists()) {
			throw new FileNotFoundException("Could not find file at \""
					+ getFilePath() + "\"!");
		}

		String fileInfo = Storage.readStringFromSharedPrefs(SPNAME, fileName,
				null);
		if (!Utils.hasContent(fileInfo)) {
			throw new JSONException("JSON file info was malformed!");
		}

		fileInfoJSON = new JSONObject(fileInfo);

		parseFileInfoJSON(fileInfoJSON);
	}

	public ConfigFile(String fileName, JSONObject fileInfoJSON)
			throws JSONException {
		this.fileName = fileName;
		this.fileInfoJSON = fileInfoJSON;

		parseFileInfoJSON(fileInfoJSON);
	}

	/**
	 * md5, transport and url are required, so getString throws when they are missing, while the
	 * other values default to 0.
	 */
	private void parseFileInfoJSON(JSONObject fileInfoJSON)
			throws JSONException {
		md5 = fileInfoJSON.getString("md5");
		modified = fileInfoJSON.optLong("modified");
		priority = fileInfoJSON.optInt("priority");
		transport = fileInfoJSON.getString("transport");
		unzippedSize = fileInfoJSON.optInt("unzippedsize");
		url = fileInfoJSON.getString("url");
		zippedSize = fileInfoJSON.optInt("zippedsize");
	}

	public String getMd5() {
		return md5;
	}

	public long getModified() {
		return modified;
	}

	public int getPriority() {
		return priority;
	}

	public String getTransport() {
		return transport;
	}

	public int getUnzippedSize() {
		return unzippedSize;
	}

	public int getZippedSize() {
		return zippedSize;
	}

	/**
	 * Does nothing while a task is still running. The info is saved before the thread starts,
	 * whatever the outcome, so the single-argument constructor can rebuild this object once the
	 * file exists.
	 */
	public void download(boolean extractAfterDownload) {
		if (!isCurrentlyDownloading()) {
			Storage.writeStringToSharedPrefs(SPNAME, fileName,
					fileInfoJSON.toString());
			downloadTask = new DownloadTask(url, getFilePath(),
					extractAfterDownload);
			downloadTask.execute();
		}
	}

	public boolean exists() {
		File file = new File(getFilePath());
		return file.exists();
	}

	private String getFilePath() {
		return App.getFilesDirectory() + File.separator + fileName;
	}

	/**
	 * Case-insensitive. transport is never null here, because parsing requires it.
	 */
	public boolean isAnyTransport() {
		return transport.equalsIgnoreCase("any");
	}

	public boolean isCurrentlyDownloading() {
		return downloadTask != null;
	}

	/**
	 * A missing "priority" parses as 0 and so counts as not high.
	 */
	public boolean isHighPriority() {
		return priority > 0;
	}

	public boolean isWifiOnlyTransport() {
		return transport.equalsIgnoreCase("wifi");
	}

	private final class DownloadTask implements Runnable {

		private String url;
		private String filePath;
		private boolean extractAfterDownload;

		private DownloadTask(String url, String filePath,
				boolean extractAfterDownload) {
			this.url = url;
			this.filePath = filePath;
			this.extractAfterDownload = extractAfterDownload;
		}

		/**
		 * Stops at the first child it cannot delete and returns false, leaving the rest of the
		 * tree in place.
		 */
		private boolean cleanDirectory(File file) {
			/*
			 * Recursively deletes the given file and, if it is a directory,
			 * everything inside it.
			 */
			boolean ret = false;

			String[] children = file.list();
			/*
			 * Not all File Objects are directories. Check if there is an array
			 * of children.
			 */
			if (children == null || children.length < 1) {

				/*
				 * This is a normal file or an empty directory. It can be deleted.
				 */

				ret = file.delete();

			} else {

				for (String child : children) {

					File newFile = new File(file, child);
					boolean success = cleanDirectory(newFile);

					if (!success) {
						ret = false;
						return ret;
					}

				}

				// Should only happen if the passed in File is a directory.
				ret = file.delete();

			}
			return ret;
		}

		/**
		 * Overwrites any existing file at filePath with the response body, copied by
		 * Utils.readInWriteOut.
		 */
		private void download() throws IOException {
			Log.i(TAG, "Attempting to download file from \"" + url + "\"...");

			URL url = new URL(this.url);
			URLConnection connection = url.openConnection();

			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(filePath);

			Utils.readInWriteOut(input, output);

			Log.i(TAG, "Successfully downloaded config file from \"" + this.url
					+ "\"!\n" + " This config file was written out to \""
					+ filePath + "\".");
		}

		/**
		 * Each call starts a new thread running this task.
		 */
		private void execute() {
			Thread thread = new Thread(this);
			thread.start();
		}

		/**
		 * Any existing folder is deleted first, so mkdirs must then create it. If cleanDirectory
		 * left something behind, mkdirs returns false and the IOException ends the extraction.
		 */
		private void extract(File file, String filePath) throws IOException {
			File extractedFolder = new File(filePath);
			boolean directoryExists = extractedFolder.exists() || extractedFolder
					.isDirectory();

			if (directoryExists) {
				Log.i(TAG, "Before extracting the file at \"" + filePath
						+ "\", we're going to need to delete its\n"
						+ " existing folder structure. Deleting all of that now!");
				cleanDirectory(extractedFolder);
				Log.i(TAG,
						"Finished deletion process for the file at \""
								+ filePath
								+ "\", beginning extraction now...");
			}
			boolean directoriesMade = extractedFolder.mkdirs();
			if (!directoriesMade) {
				throw new IOException(
						"An IOException occurred when writing out the zip contents of \""
								+ file.getName() + "\"!");
			}

			// The trailing separator keeps a sibling folder such as "data2" from matching the
			// prefix of "data" in the check below.
			String folderPath = extractedFolder.getCanonicalPath() + File.separator;
			ZipFile zip = new ZipFile(file);
			Enumeration<? extends ZipEntry> e = zip.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				String outputPath = filePath + File.separator + entry.getName();
				// Never write entries outside of the extraction folder
				if (!new File(outputPath).getCanonicalPath().startsWith(folderPath)) {
					Log.w(TAG, "Skipping zip entry outside of \"" + filePath
							+ "\": " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					new File(outputPath).mkdirs();
					continue;
				}
				// Parent folders are created because a zip can list a file before, or without, its
				// directory entry.
				new File(outputPath).getParentFile().mkdirs();
				InputStream input = zip.getInputStream(entry);
				OutputStream output = new FileOutputStream(outputPath);
				Utils.readInWriteOut(input, output);
			}
			zip.close();
		}

		/**
		 * Extraction runs only after a successful download, because an IOException skips it.
		 * onPostExecute runs in both cases, so isCurrentlyDownloading becomes false again.
		 */
		@Override
		public void run() {
			onPreExecute();

			try {
				download();
				if (extractAfterDownload) {
					prepareZipForExtraction();
				}
			} catch (IOException e) {
				Log.e(TAG,
						"IOException when trying to download config file from URL \""
								+ url + "\"!", e);
			}

			onPostExecute();
		}

		private void onPostExecute() {
			Log.i(TAG, "Download procedure for file at \"" + url
					+ "\" is now complete.");
			downloadTask = null;
		}

		private void onPreExecute() {
			Log.i(TAG, "About to begin download procedure for file at \"" + url
					+ "\".");
		}

		/**
		 * Example: ".../files/data.zip" gives the extension ".zip", the bare name "data" and the
		 * target folder ".../files/data". A name without a dot gets an empty extension and is not
		 * extracted.
		 */
		private void prepareZipForExtraction() {
			Log.i(TAG, "Now attempting to extract file at \"" + filePath
					+ "\"...");

			File file = new File(filePath);
			if (file.isFile()) {
				String name = file.getName();
				int dot = name.lastIndexOf(".");
				if (dot < 0) {
					dot = name.length();
				}
				String extension = name.substring(dot, name.length());
				String bareName = name.substring(0, dot);
				String directory = (filePath.substring(0,
						filePath.lastIndexOf(File.separator) + 1))
						+ bareName;

				if (extension.equalsIgnoreCase(".zip")) {
					try {
						extract(file, directory);
						Log.i(TAG, "Finished extracting config file at \""
								+ filePath + "\" to \"" + directory + "\".");
					} catch (IOException e) {
						Log.e(TAG,
								"IOException when trying to extract the downloaded file at \""
										+ filePath + "\".", e);
					}
				} else {
					Log.i(TAG,
							"The config file downloaded from \""
									+ url
									+ "\" does not have a \".zip\" file extension!");
				}
			} else {
				Log.i(TAG, "The config file downloaded from \"" + url
						+ "\" is somehow not a file!");
			}
		}
	}
}
