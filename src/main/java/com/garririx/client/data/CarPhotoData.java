/*
 * Models one car photo record that is read from server JSON and written back to it. It holds
 * nested photo sizes, an owner, an orientation tag, counters and the current user's like flag. The
 * JSONObject constructor and toJSON map between the server's snake_case keys and the fields, and
 * getCarPhotoDataArray and fromIntent build instances from an array or from an intent's data
 * string. getCarPhotoData loads one record by car id through Networking and keeps each record that
 * has a valid id in a static map shared by all callers, until clearCache or removeEntryFromCache
 * empties it. The orientation helpers sort a photo into necessary (front, 3/4, rear, wheel) or
 * optional.
 */
package com.garririx.client.data;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.garririx.client.R;
import com.velosmobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarPhotoData extends JsonDataObject {

	/**
	 * Callback for getCarPhotoData: handleCarPhotoData only ever receives a record that has a
	 * valid id, and handleMajorFail reports a null response or a record without one.
	 */
	public static interface CarPhotoHandler {
		public void handleCarPhotoData(CarPhotoData cpd);
		public void handleMajorFail();
	}
	
	public static final String tag = "CarPhotoData";

	public static final String ORIENTATION_FRONT = "front";
	public static final String ORIENTATION_QUARTER = "3/4";
	public static final String ORIENTATION_REAR = "rear";

	public static final String ORIENTATION_WHEEL = "wheel";
    public static final String ORIENTATION_OPTIONAL = "optional";
    public static final String ORIENTATION_SIDE = "side";

	public UserData owner;
	public PhotoData large;
	public PhotoData small;
	
	/**
	 * Read from "has_liked" in the constructor, and not written by toJSON.
	 */
	private boolean likedByUser;
	
	private String orientation;
	public String color;
	public String photoGuid;
	public String licensePlate;
	public String updatedAt;
	public String key;
	public String caption;
	public String make;
	public String model;
	public String createdAt;
	public String trim;
	public String accountId;
	public String userTags;
	public String location;
	public String videoId;
	/**
	 * Built on the first getReadableName call and reused after that.
	 */
	private String readableName;
	public int year;
	public int overlays;
	public int commentsCount;
	public int createdById;
	public int likesCount;
	private int carId;
	public int videoSource;
	public long carSort;
	/**
	 * 0 means it has not been computed yet, so getTimestamp fills it from createdAt when first
	 * asked.
	 */
	private long timestamp;
	/**
	 * Integer.MIN_VALUE when the parsed JSON had no usable "id", which hasValidId checks for.
	 */
	private int id;
    public PhotoData original;
    public boolean processing;

    /**
     * Null or empty strings and zero numbers are left out. The exceptions are license_plate
     * (written as "" when missing), likes_count, caption, video_id and video_source, which are
     * always put. year is only written when positive, and car_sort is skipped only when it is
     * exactly 1, so a record parsed without the key writes "car_sort":0. If a JSONException
     * occurs, it is logged and the keys added so far are still returned.
     */
    public String toJSON() {

        JSONObject jObject = new JSONObject();

        try {
            if (color != null && color.length() > 0)
                jObject.put("color", color);

            if (photoGuid != null && photoGuid.length() > 0)
                jObject.put("photo_guid", photoGuid);

            if (licensePlate != null && licensePlate.length() > 0) {
                jObject.put("license_plate", licensePlate);
            } else {
                jObject.put("license_plate", "");
            }

            if (updatedAt != null && updatedAt.length() > 0)
                jObject.put("updated_at", updatedAt);

            if (key != null && key.length() > 0)
                jObject.put("key", key);

            if (make != null && make.length() > 0)
                jObject.put("make", make);

            if (model != null && model.length() > 0)
                jObject.put("model", model);

            if (createdAt != null && createdAt.length() > 0)
                jObject.put("created_at", createdAt);

            if (trim != null && trim.length() > 0)
                jObject.put("trim", trim);

            if (orientation != null && orientation.length() > 0)
                jObject.put("orientation", orientation);

            if (accountId != null && accountId.length() > 0)
                jObject.put("account_id", accountId);

            if (userTags != null && userTags.length() > 0)
                jObject.put("user_tags", userTags);

            if (location != null && location.length() > 0)
                jObject.put("location", location);

            if (year > 0)
                jObject.put("year", year);

            if (overlays != 0)
                jObject.put("overlays", overlays);

            if (commentsCount != 0)
                jObject.put("comments_count", commentsCount);

            if (createdById != 0)
                jObject.put("created_by_id", createdById);

            jObject.put("likes_count", likesCount);

            if (carId != 0)
                jObject.put("car_id", carId);

            if (id != 0)
                jObject.put("id", id);

            if (carSort != 1)
                jObject.put("car_sort", carSort);

            if (processing)
                jObject.put("processing", processing);

            // Each nested photo is turned back into a JSONObject from its own toJSON string and
            // grouped under "photos", and the group is dropped when none is set.
            JSONObject photos = new JSONObject();

            if (large != null) {
                JSONObject photoData = new JSONObject(large.toJSON());
                photos.put("large", photoData);
            }

            if (small != null) {
                JSONObject photoData = new JSONObject(small.toJSON());
                photos.put("small", photoData);
            }

            if (original != null) {
                JSONObject photoData = new JSONObject(original.toJSON());
                photos.put("original", photoData);
            }

            if (photos.length() >= 1)
                jObject.put("photos", photos);

            // This assignment changes the field itself, so a null caption stays "" after
            // serializing.
            if (caption == null)
                caption = "";
            jObject.put("caption", caption);
            jObject.put("video_id", videoId);
            jObject.put("video_source", videoSource);

        } catch (JSONException jse) {
            Log.e(tag, "Could not serialize CarPhotoData", jse);
        }

        return jObject.toString();
    }

    public CarPhotoData() {
    }

	/**
	 * A literal "null" string, which optString gives for a JSON null, becomes a Java null only for
	 * color, make, model, trim and orientation. The other string fields keep what optString
	 * returned, which is "" when the key is missing. Missing numbers become 0 and a missing
	 * "processing" becomes false.
	 */
	public CarPhotoData(JSONObject job) {

		// Each of large, original and small is created only when its key is present under
		// "photos".
		if (job.optJSONObject("photos") != null) {
			JSONObject photos = job.optJSONObject("photos");
			if (photos.has("large"))
				this.large = new PhotoData(photos.optJSONObject("large"));
			if (photos.has("original"))
				this.original = new PhotoData(photos.optJSONObject("original"));
			if (photos.has("small"))
				this.small = new PhotoData(photos.optJSONObject("small"));
		}

		// The MIN_VALUE default marks a missing id for hasValidId, so an id of 0 from the server
		// still counts as valid.
		this.id = job.optInt("id", Integer.MIN_VALUE);
		this.color = job.optString("color");
		if (color.equals("null")) {
			color = null;
		}
		this.photoGuid = job.optString("photo_guid");
		this.licensePlate = job.optString("license_plate", "");
		this.updatedAt = job.optString("updated_at");
		this.key = job.optString("key");
		this.caption = job.optString("caption");
		this.make = job.optString("make");
		if (make.equals("null")) {
			make = null;
		}
		this.model = job.optString("model");
		if (model.equals("null")) {
			model = null;
		}
		this.createdAt = job.optString("created_at");
		this.trim = job.optString("trim");
		if (trim.equals("null")) {
			trim = null;
		}
		this.orientation = job.optString("orientation");
		if (orientation.equals("null")) {
			orientation = null;
		}
		this.accountId = job.optString("account_id");
		this.userTags = job.optString("user_tags");
		this.location = job.optString("location");
		this.videoId = job.optString("video_id");
		this.year = job.optInt("year");
		this.overlays = job.optInt("overlays");
		this.commentsCount = job.optInt("comments_count");
		this.createdById = job.optInt("created_by_id");
		this.likesCount = job.optInt("likes_count");
		this.carId = job.optInt("car_id");
		
		this.videoSource = job.optInt("video_source");

		// 0 when absent, which toJSON then writes out because it only skips 1.
		this.carSort = job.optLong("car_sort");
		
		this.processing = job.optBoolean("processing");
		
		// "has_liked" may arrive either as an int flag or as a boolean
		int hasLikedInt = job.optInt("has_liked", -1);
		// Example: "has_liked": 1 gives true and 0 gives false, while "has_liked": true is not
		// numeric, so optInt returns the -1 fallback and optBoolean reads it. A missing key ends
		// as false.
		if (hasLikedInt == -1) {
			likedByUser = job.optBoolean("has_liked", false);
		} else {
			likedByUser = hasLikedInt != 0;
		}
	}

	/**
	 * A null array gives an empty list. Elements that are not objects are logged and skipped, so
	 * the result can be shorter than the array.
	 */
	public static List<CarPhotoData> getCarPhotoDataArray(JSONArray jar) {

		List<CarPhotoData> carPhotos = new ArrayList<CarPhotoData>();

		if (jar != null) {

			for (int c = 0; c < jar.length(); c++) {

				try {
					JSONObject jo = jar.getJSONObject(c);
					CarPhotoData cpd = new CarPhotoData(jo);
					carPhotos.add(cpd);
				} catch (JSONException je) {
					Log.w(tag, "Failed to parse a CarPhotoData in the JSONArray at index " + c + ".", je);
				}

			}

		}

		return carPhotos;

	}

	/**
	 * Returns null when the intent's data string does not parse as a JSON object.
	 */
	public static CarPhotoData fromIntent(Intent intent) {
		CarPhotoData ret = null;
		try {
			ret = new CarPhotoData(new JSONObject(intent.getDataString()));
		} catch(JSONException jse) {
			Log.e(tag, "Could not expand JSON into CarPhotoData", jse);
		}
		return ret;
	}
	
	/**
	 * Keyed by car id, it holds only records whose id is valid. Every access synchronizes on the
	 * map itself, because callbacks may run on other threads.
	 */
	private static final Map<Integer, CarPhotoData> carPhotoDataCache = new HashMap<Integer, CarPhotoData>();

	public static void getCarPhotoData(final int carId, final WeakReference<Activity> mActivity, final Networking.NetworkListener nl, final CarPhotoHandler cph) {
		
		CarPhotoData cpd = null;
		synchronized(carPhotoDataCache) {
			if (carPhotoDataCache.containsKey(carId)) {
				cpd = carPhotoDataCache.get(carId);
			}
		}
		
		// The cached record is used only when it exists and the listener still wants results.
		// Otherwise a fresh request is made, even when a cached entry exists.
		if (cpd == null || !nl.isStillListening()) {
			String url = Networking.URL_CAR_PHOTO_DATA;
			url = url.replace("##CARID##", String.valueOf(carId));
			
			Networking.doGet(url, mActivity, new Networking.JSONCallback(nl) {
				@Override
				public void handleJSONObject(JSONObject job) {
					// A null response reports failure without checking isStillListening, unlike
					// the invalid-id branch below.
					if (job == null) {
						cph.handleMajorFail();
					} else {
						CarPhotoData cpd = new CarPhotoData(job);
						// The record is cached whether or not the listener still wants it, so a
						// later call for the same car can be served from the map.
						if (cpd.hasValidId()) {
							synchronized(carPhotoDataCache) {
								carPhotoDataCache.put(carId, cpd);
							}
							
							if (nl.isStillListening()) {
								cph.handleCarPhotoData(cpd);
							}
						} else if (nl.isStillListening()) {
							cph.handleMajorFail();
						}
					}
				}
			});
		} else {
			// Cache entries come only from the put above, which requires a valid id, so this
			// branch normally delivers the record synchronously on the caller's thread.
			if (cpd.hasValidId()) {
				cph.handleCarPhotoData(cpd);
			} else {
				cph.handleMajorFail();
			}
		}
		
	}
	
	public static void clearCache() {
		synchronized(carPhotoDataCache) {
			carPhotoDataCache.clear();
		}
	}
	
	public static void removeEntryFromCache(int carId) {
		synchronized(carPhotoDataCache) {
			carPhotoDataCache.remove(carId);
		}
	}
	
	/**
	 * Year is added only when above 1, and make or model only when neither null nor "null" in any
	 * case. Example: year 2015, make null, model "X" gives "2015 X", while a null model gives
	 * "2015 " with the trailing space kept, unlike getReadableName.
	 */
	public String getFullFormatedTitle() {
		String carName = (this.year > 1) ? (this.year + " ") : "";
		carName += (this.make != null && !this.make.equalsIgnoreCase("null")) ? (this.make + " ") : "";
		carName += (this.model != null && !this.model.equalsIgnoreCase("null")) ? (this.model) : "";
		return carName;
	}
	
	public int getCarId() {
		return carId;
	}

	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public String getOrientation() {
		return orientation;
	}

	/**
	 * make and model are skipped when they contain "null" anywhere, and a year of 0 is skipped. An
	 * empty result becomes the no_information resource before trimming. Example: 2015 with no make
	 * or model gives "2015 ", trimmed to "2015". The value is cached, so later changes to year,
	 * make or model are not reflected.
	 */
	public String getReadableName(Resources res) {
		if (!Utils.hasContent(readableName)) {
			readableName = (year == 0) ? "" : String.valueOf(year) + " ";
			readableName += (make != null && !make.contains("null")) ? (make + " ") : "";
			readableName += (model != null && !model.contains("null")) ? (model) : "";
			readableName = (readableName.isEmpty()) ? res.getString(R.string.no_information) : readableName;
			readableName = readableName.trim();
		}
		return readableName;
	}
	
	/**
	 * If makeTimestamp returns 0, the value is recomputed on every call.
	 */
	public long getTimestamp() {
		if (timestamp == 0L) {
			timestamp = Utils.makeTimestamp(createdAt);
		}
		return timestamp;
	}
	
	public String getRelativeDate(Resources res) {
		return Utils.makeRelativeDateString(res, createdAt);
	}
	
	public void setCaption(String caption) {
		// Trims surrounding whitespace, and a null caption stays null.
		this.caption = (caption != null) ? caption.trim() : caption;
	}

	public void setCarId(int carId) {
		this.carId = carId;
	}
	
	public void setLikedByUser(boolean likedByUser) {
		this.likedByUser = likedByUser;
	}
	
	public void setOrientationFront() {
		orientation = ORIENTATION_FRONT;
	}
	
	public void setOrientationOptional() {
		orientation = ORIENTATION_OPTIONAL;
	}
	
	public void setOrientationQuarter() {
		orientation = ORIENTATION_QUARTER;
	}

	public void setOrientationRear() {
		orientation = ORIENTATION_REAR;
	}
	
	public void setOrientationSide() {
		orientation = ORIENTATION_SIDE;
	}

	public void setOrientationWheel() {
		orientation = ORIENTATION_WHEEL;
	}
	
	public void clearOrientation() {
		orientation = null;
	}
	
	public boolean hasOrientation() {
		return Utils.hasContent(orientation);
	}
	
	/**
	 * False only for the MIN_VALUE marker set when parsing found no "id".
	 */
	public boolean hasValidId() {
		return id != Integer.MIN_VALUE;
	}

	/**
	 * Parsing sets 0 when "car_id" is missing, so only records with a nonzero car id pass.
	 */
	public boolean isCarGarageable() {
		return carId != 0;
	}
	
	/**
	 * Both the MIN_VALUE marker and 0 count as not existing here.
	 */
	public boolean isExistingPhoto() {
		return id > 0;
	}
	
	public boolean isLikedByUser() {
		return likedByUser;
	}
	
	/**
	 * An exact, case-sensitive match, and false whenever no orientation is set.
	 */
	public boolean isOrientation(String orientation) {
		return this.orientation != null && this.orientation.equals(orientation);
	}
	
	public boolean isOrientationFront() {
		return hasOrientation() && orientation.equals(ORIENTATION_FRONT);
	}
	
	public boolean isOrientationQuarter() {
		return hasOrientation() && orientation.equals(ORIENTATION_QUARTER);
	}
	
	public boolean isOrientationOptional() { return hasOrientation() && orientation.equals(ORIENTATION_OPTIONAL); }
	
	public boolean isOrientationRear() {
		return hasOrientation() && orientation.equals(ORIENTATION_REAR);
	}
	
	public boolean isOrientationSide() {
		return hasOrientation() && orientation.equals(ORIENTATION_SIDE);
	}

	public boolean isOrientationWheel() { return  hasOrientation() && orientation.equals(ORIENTATION_WHEEL); }

	/**
	 * Side, optional, an unrecognized value and no orientation all fall outside this set, so
	 * isOptionalPhoto is true for them.
	 */
	public boolean isNecessaryPhoto() {
		return isOrientationFront() || isOrientationQuarter() || isOrientationRear() || isOrientationWheel();
	}

	public boolean isOptionalPhoto() {
		return !isNecessaryPhoto();
	}
}
