/*
 * Holds one car read from server JSON and written back, along with the photo edits made on the
 * client. The JSON constructor and update read snake_case keys, and toJSON writes most of the same
 * keys back. addPhoto, deletePhoto and addChangedCaptionPhoto keep photoList and the three
 * pending-change lists in step. toJSON sends those lists as added_photos, removed_photos and
 * changed_captions. The nested MainCarPhotoData holds the car's main photo and is what
 * getCarDataArray requires before keeping a car.
 */
package com.garririx.client.data;

import android.content.res.Resources;
import android.text.format.Time;
import android.util.Log;

import com.garririx.client.R;
import com.velosmobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarData extends JsonDataObject {
	/**
	 * Filled by getTime on first use and never refreshed, so isValidYear measures against the year
	 * at that moment for the life of the process.
	 */
	private static Time time;
	private static final String tag = "CarData";
	public static final int YEAR_MAXIMUM_OFFSET = 3;
	public static final int YEAR_MINIMUM = 1889;
	/**
	 * hasRequiredData needs at least this many photos for which isNecessaryPhoto holds.
	 */
	private static final int REQUIRED_PHOTOS_COUNT = 4;
	/**
	 * A non-static inner class, so its toJSON reads the enclosing car's photoList.
	 */
	public class MainCarPhotoData {
		private static final String tag = "MainCarPhotoData";
		public PhotoData originalPhoto;
		public String orientation;
		public String color;
		public String photoGuid;
		public String licensePlate;
		public String updatedAt;
		public String key;
		public String caption;
		public String make;
		public String model;
		public String createdAt;
		public String videoId;
		public String trim;
		public String accountId;
		public String userTags;
		public String location;
		public boolean processing;
		public int year;
		public int overlays;
		public int id;
		public int createdById;
		public int commentsCount;
		public int videoCount;
		public int carId;
		public int videoSource;
		public long carSort;
		public PhotoData largePhoto;
		public PhotoData smallPhoto;
		
		/**
		 * Strings are written only when non-null and numbers only when non-zero, but processing is
		 * always written; videoId and videoSource are never written. A JSONException is logged,
		 * and the keys put before it are still returned.
		 */
		public String toJSON() {
			JSONObject object = new JSONObject();
			try {
				if (orientation != null)
					object.put("orientation", orientation);
				if (color != null)
					object.put("color", color);
				if (photoGuid != null)
					object.put("photo_guid", photoGuid);
				if (licensePlate != null)
					object.put("license_plate", licensePlate);
				if (updatedAt != null)
					object.put("updated_at", updatedAt);
				if (key != null)
					object.put("key", key);
				if (caption != null)
					object.put("caption", caption);
				if (make != null)
					object.put("make", make);
				if (model != null)
					object.put("model", model); 
				if (createdAt != null)
					object.put("created_at", createdAt); 
				if (trim != null)
					object.put("trim", trim);
				if (accountId != null)
					object.put("account_id", accountId);
				if (userTags != null)
					object.put("user_tags", userTags);
				if (location != null)
					object.put("location", location);
				object.put("processing", processing);
				if (year != 0)
					object.put("year", year);
				if (overlays != 0)
					object.put("overlays", overlays);
				if (id != 0)
					object.put("id", id);
				if (createdById != 0)
					object.put("created_by_id", createdById);
				if (commentsCount != 0)
					object.put("comments_count", commentsCount);
				if (videoCount != 0)
					object.put("videos_count", videoCount);
				if (carId != 0)
					object.put("car_id", carId);
				if (carSort != 0)
					object.put("car_sort", carSort);
				
				// "photos" is always present, even as an empty object; each size is nested by
				// reparsing its own toJSON string.
				JSONObject photos = new JSONObject();
				if (largePhoto != null)
					photos.put("large", new JSONObject(largePhoto.toJSON()));
				if (smallPhoto != null)
					photos.put("small", new JSONObject(smallPhoto.toJSON()));
				if (originalPhoto != null)
					photos.put("original", new JSONObject(originalPhoto.toJSON()));
				object.put("photos", photos);
				

				// photoList belongs to the enclosing CarData, so the main photo's JSON carries
				// every photo of the car when that list is non-empty.
				if (photoList != null && photoList.size() > 0) {
					JSONArray photoArray = new JSONArray();
					for (CarPhotoData photoData : photoList)
						photoArray.put(new JSONObject(photoData.toJSON()));
					object.put("photo_list", photoArray);
				}
			} catch (JSONException e) {
				Log.e(tag, "Could not serialize MainCarPhotoData", e);
			}
			return object.toString();
		}
		
		/**
		 * Throwing on null is what lets the CarData constructor fall back to a null mainPhotoData
		 * when "main_photo" is missing.
		 */
		public MainCarPhotoData(JSONObject object) throws JSONException {
			if (object == null)
				throw new JSONException("Attempted to create MainCarPhotoData from null JSON!");
			
			// optString gives "" for a missing key, so after this constructor the string fields
			// are non-null and toJSON writes them all. The int fields stay 0 and are omitted.
			// A missing or null "photos" (a photo still processing) leaves the three photos null.
			JSONObject photos = object.optJSONObject("photos");
			if (photos != null) {
				largePhoto = new PhotoData(photos.optJSONObject("large"));
				smallPhoto = new PhotoData(photos.optJSONObject("small"));
				originalPhoto = new PhotoData(photos.optJSONObject("original"));
			}
			orientation = object.optString("orientation");
			color = object.optString("color");
			photoGuid = object.optString("photo_guid");
			licensePlate = object.optString("license_plate");
			updatedAt = object.optString("updated_at");
			key = object.optString("key");
			caption = object.optString("caption");
			make = object.optString("make");
			model = object.optString("model");
			createdAt = object.optString("created_at");
			videoId = object.optString("video_id");
			trim = object.optString("trim");
			accountId = object.optString("account_id");
			userTags = object.optString("user_tags");
			location = object.optString("location");
			processing = object.optBoolean("processing");
			year = object.optInt("year");
			overlays = object.optInt("overlays");
			id = object.optInt("id");
			createdById = object.optInt("created_by_id");
			commentsCount = object.optInt("comments_count");
			videoCount = object.optInt("videos_count");
			carId = object.optInt("car_id");
			videoSource = object.optInt("video_source");
			carSort = object.optLong("car_sort");
		}
	}
	
	/**
	 * Null or empty input gives an empty list, never null. An element that is not an object is
	 * logged and skipped, so the result can be shorter than the array.
	 */
	public static List<CarData> getCarDataArray(JSONArray array) {
		List<CarData> data = new ArrayList<CarData>();
		if (array == null || array.length() == 0)
			return data;
		
		for (int index = 0; index < array.length(); index++) {
			JSONObject carObject;
			try {
				carObject = array.getJSONObject(index);
				CarData car = new CarData(carObject);
				// mainPhotoData is null when the element had no usable "main_photo", because the
				// constructor catches that failure; such cars are left out.
				if (car != null && car.mainPhotoData != null)
					data.add(car);
			} catch (JSONException e) {
				Log.e(tag, "Failed to build car " + index + " for the CarData array.");
			}
		}
		
		return data;
	}
	
	private int id;
	public String updatedAt;
	public UserData owner;
	public String videoId;
	public String name;
	public String model;
	public String licensePlate;
	public int createdById;
	public int year;
	public boolean share;
	public boolean active;
	public String listVehicleId;
	
	public String licenseCountry;
	public String make;
	public String description;
	public int commentsCount;
	public String color;
	public String licenseRegion;
	public boolean garagedByUser;
	public String createdAt;
	public String trim;
	public CarData.MainCarPhotoData mainPhotoData;
	public int garagedRecordsCount;
	public int videoSource;
	public String userTags;
	/**
	 * Cache for getReadableName: once it has content it is returned unchanged, even if name, year,
	 * make or model change later.
	 */
	private String readableName;
	/**
	 * photoList is every photo currently on the car; the other three record pending edits that
	 * toJSON sends to the server.
	 */
	private ArrayList<CarPhotoData> photoList;
	private ArrayList<CarPhotoData> photosToDelete;
	private ArrayList<CarPhotoData> addedPhotos;
	private ArrayList<CarPhotoData> changedCaptionPhotos;
	
	private int mediaCount;
	private int videoCount;
	private int ownedById;
	
	private List<CommentData> comments;
	
	/**
	 * Booleans, comments_count, garage_records_count and photo_count are always written, while ids
	 * and year are skipped at zero. videoId, videoCount and videoSource are not written. On a
	 * JSONException the keys put so far are returned, so "share", put last, can be missing.
	 */
	public String toJSON() {
		JSONObject object = new JSONObject();
		try {
			if (mainPhotoData != null) {
				object.put("main_photo", new JSONObject(mainPhotoData.toJSON()));
			}
			if (createdAt != null) {
				object.put("created_at", createdAt);
			}
			if (make != null) {
				object.put("make", make);
			}
			if (model != null) {
				object.put("model", model);
			}
			if (name != null) {
				object.put("name", name);
			}
			if (color != null) {
				object.put("color", color);
			}
			if (licensePlate != null) {
				object.put("license_plate", licensePlate);
			}
			if (updatedAt != null) {
				object.put("updated_at", updatedAt);
			}
			if (description != null) {
				object.put("description", description);
			}
			if (trim != null) {
				object.put("trim", trim);
			}
			if (licenseRegion != null) {
				object.put("license_region", licenseRegion);
			}
			if (listVehicleId != null) {
				object.put("list_vehicle_id", listVehicleId);
			}
			if (licenseCountry != null) {
				object.put("license_country", licenseCountry);
			}
			if (userTags != null) {
				object.put("user_tags", userTags);
			}
			object.put("garaged_by_user", garagedByUser);
			object.put("active", active);
			
			if (createdById != 0) {
				object.put("created_by_id", createdById);
			}
			object.put("comments_count", commentsCount);
			if (ownedById != 0) {
				object.put("owned_by_id", ownedById);
			}
			if (id != 0) {
				object.put("id", id);
			}
			if (year != 0) {
				object.put("year", year);
			}
			object.put("garage_records_count", garagedRecordsCount);
			object.put("photo_count", mediaCount);
			
			// A null or empty list adds no key, so no "removed_photos" appears when nothing was
			// deleted.
			writePhotoList(photoList, "photo_list", object);
			writePhotoList(addedPhotos, "added_photos", object);
			writePhotoList(photosToDelete, "removed_photos", object);
			writePhotoList(changedCaptionPhotos, "changed_captions", object);
			
			object.put("share", share);
		} catch (JSONException e) {
			Log.e(tag, "Failed to serialize CarData", e);
		}
		return object.toString();
	}

	/**
	 * A failure is logged here, so it does not stop the other lists in toJSON; the failing key is
	 * then simply absent.
	 */
	private void writePhotoList(List<CarPhotoData> list, String jsonTag, JSONObject object) {
		if (list == null || list.size() <= 0)
			return;
		
		JSONArray photoArray = new JSONArray();
		try {
			for (CarPhotoData photoData : list) {
				photoArray.put(new JSONObject(photoData.toJSON()));
			}
			object.put(jsonTag, photoArray);
		} catch (JSONException e) {
			Log.e(tag, "Failed to serialize photo list", e);
		}
	}
	
	/**
	 * All four photo lists are created here and only ever cleared or changed, never replaced, so
	 * their getters never return null. The getters hand out the live lists.
	 */
	public CarData() {
		photoList = new ArrayList<CarPhotoData>();
		photosToDelete = new ArrayList<CarPhotoData>();
		addedPhotos = new ArrayList<CarPhotoData>();
		changedCaptionPhotos = new ArrayList<CarPhotoData>();
	}
	public List<CarPhotoData> getAddedPhotos() {
		return addedPhotos;
	}
	public List<CarPhotoData> getChangedCaptionPhotos() {
		return changedCaptionPhotos;
	}
	/**
	 * Created lazily; addComments may instead install the caller's own list.
	 */
	public List<CommentData> getComments() {
		if (comments == null) {
			comments = new ArrayList<CommentData>();
		}
		return comments;
	}
	
	public int getId() {
		return id;
	}
	
	public int getOwnedById() {
		return ownedById;
	}
	
	public int getMediaCount() {
		return mediaCount;
	}
	
	public ArrayList<CarPhotoData> getPhotoList() {
		return photoList;
	}
	
	public List<CarPhotoData> getPhotosToDelete() {
		return photosToDelete;
	}
	
	/**
	 * Returns the first photo, in photoList order, whose isOrientationQuarter holds, or null.
	 */
	public CarPhotoData getQuarterPhoto() {
		CarPhotoData photo = null;
		for (CarPhotoData photoData : photoList) {
			if (photoData.isOrientationQuarter()) {
				photo = photoData;
				break;
			}
		}
		return photo;
	}
	
	/**
	 * Unlike getQuarterPhoto there is no break, so the last quarter photo in photoList decides.
	 * For that photo the small size is preferred, then large, then original. A quarter photo with
	 * none of the three keeps the choice made from an earlier one.
	 */
	public PhotoData getQuarterPhotoSmallest() {
		PhotoData data = null;
		for (CarPhotoData photoData : photoList) {
			if (photoData.isOrientationQuarter()) {
				if (photoData.small != null) {
					data = photoData.small;
				} else if (photoData.large != null) {
					data = photoData.large;
				} else if (photoData.original != null) {
					data = photoData.original;
				}
			}
		}
		return data;
	}
	
	public String getReadableName(Resources resources) {
		if (Utils.hasContent(readableName))
			return readableName;
		
		if (Utils.hasContent(name)) {
			readableName = name + " ";
		} else {
			readableName = "";
		}
		// Reached only when name gave nothing: year, make and model then form the label, and a
		// make or model containing the text "null" is skipped. E.g. year 2010, make "Ford" and
		// model "Focus" give "2010 Ford Focus"; with year 0 the result is "Ford Focus".
		if (readableName.isEmpty()) {
			readableName += year != 0 ? year + " " : "";
			readableName += Utils.hasContent(make) && !make.contains("null") ? make + " " : "";
			readableName += model != null && !model.contains("null") ? model : "";
			// resources is used only here, when nothing else produced text.
			readableName = readableName.isEmpty() ? resources.getString(R.string.no_information) : readableName;
		}
		// Drops the trailing space added after name or make.
		readableName = readableName.trim();
		return readableName;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * The first list passed becomes the stored list itself, so later addAll calls also change the
	 * caller's list.
	 */
	public void addComments(List<CommentData> comments) {
		if (this.comments == null) {
			this.comments = comments;
		} else {
			this.comments.addAll(comments);
		}
	}
	/**
	 * Both lists receive the photo on each call; nothing checks whether it is already present.
	 */
	public void addChangedCaptionPhoto(CarPhotoData photo) {
		photoList.add(photo);
		changedCaptionPhotos.add(photo);
	}
	public void addPhoto(CarPhotoData photo) {
		photoList.add(photo);
		addedPhotos.add(photo);
	}
	public void clearComments() {
		if (comments != null)
			comments.clear();
	}
	public void clearMakeModelYearColor() {
		make = null;
		model = null;
		year = 0;
		color = null;
	}
	public void clearPhotos() {
		if (photoList != null) {
			photoList.clear();
		}
	}
	/**
	 * Replaces only photoList. The pending-change lists are left as they are, so toJSON still
	 * sends earlier edits.
	 */
	public void clearPhotoListAndStartFromArray(List<CarPhotoData> array) {
		photoList.clear();
		photoList.addAll(array);
	}
	public void clearPhotoListAndStartFromJSONArray(JSONArray array) {
		photoList.clear();
		loadPhotos(array, photoList);
	}
	/**
	 * Only photos with a positive id are queued in photosToDelete, and thus sent as
	 * "removed_photos". Every photo is dropped from addedPhotos and photoList.
	 */
	public void deletePhoto(CarPhotoData photo) {
		addedPhotos.remove(photo);
		if (photo.getId() > 0) {
			photosToDelete.add(photo);
		}
		photoList.remove(photo);
	}
	/**
	 * Unlike deletePhoto, this leaves addedPhotos and photosToDelete alone, so the removal does
	 * not go out as "removed_photos".
	 */
	public void deleteSinglePhoto(CarPhotoData photo) {
		photoList.remove(photo);
	}
	public boolean hasDescription() {
		return Utils.hasContent(description);
	}
	public boolean hasMake() {
		return Utils.hasContent(make);
	}
	public boolean hasModel() {
		return Utils.hasContent(model);
	}
	public boolean hasName() {
		return Utils.hasContent(name);
	}
	public boolean hasQuarterPhoto() {
		return getQuarterPhoto() != null;
	}
	public boolean hasPhotoWithOrientation(String orientation) {
		for (CarPhotoData photoData : photoList) {
			if (photoData.isOrientation(orientation)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * False unless make, model and year are all present, and at least REQUIRED_PHOTOS_COUNT photos
	 * in photoList pass isNecessaryPhoto. Orientation duplicates are counted separately.
	 */
	public boolean hasRequiredData() {
		if (!hasMake() || !hasModel() || !hasYear()) {
			return false;
		}
		int validPhotos = 0;
		for (CarPhotoData photo : photoList) {
			if (photo.isNecessaryPhoto()) {
				validPhotos++;
			}
		}
		return validPhotos >= REQUIRED_PHOTOS_COUNT;
	}
	/**
	 * Accepts any positive year; the range check is isValidYear.
	 */
	public boolean hasYear() {
		return year >= 1;
	}
	
	/**
	 * If the cached current year is Y, this accepts 1889 through Y + 3 inclusive, both ends
	 * included.
	 */
	public static boolean isValidYear(int year) {
		Time time = getTime();
		return year >= YEAR_MINIMUM && year <= time.year + YEAR_MAXIMUM_OFFSET;
	}
	
	private static Time getTime() {
		if (time == null) {
			time = new Time();
			time.setToNow();
		}
		return time;
	}
	
	/**
	 * The lists are made before the null check. A missing or null "main_photo" makes
	 * MainCarPhotoData throw, and that is caught, so the car still loads with mainPhotoData null.
	 */
	public CarData(JSONObject json) throws JSONException {
		photoList = new ArrayList<CarPhotoData>();
		photosToDelete = new ArrayList<CarPhotoData>();
		addedPhotos = new ArrayList<CarPhotoData>();
		changedCaptionPhotos = new ArrayList<CarPhotoData>();
		
		if (json == null)
			throw new JSONException("Attempted to create CarData from null JSONObject!");
		try {
			mainPhotoData = new CarData.MainCarPhotoData(json.optJSONObject("main_photo"));
		} catch (JSONException e) {
			mainPhotoData = null;
		}
		
		// A missing key is only logged at debug level and leaves that list empty.
		loadPhotos("photo_list", json, photoList);
		loadPhotos("added_photos", json, addedPhotos);
		loadPhotos("removed_photos", json, photosToDelete);
		loadPhotos("changed_captions", json, changedCaptionPhotos);
		
		createdAt = json.optString("created_at");
		make = json.optString("make");
		model = json.optString("model");
		name = json.optString("name");
		color = json.optString("color");
		licensePlate = json.optString("license_plate");
		updatedAt = json.optString("updated_at");
		description = json.optString("description");
		trim = json.optString("trim");
		licenseRegion = json.optString("license_region");
		listVehicleId = json.optString("list_vehicle_id");
		licenseCountry = json.optString("license_country");
		userTags = json.optString("user_tags");
		
		// "garaged_by_user" may arrive either as an integer flag or as a boolean
		int garagedInt = json.optInt("garaged_by_user", -1);
		// optInt gives -1 only when the value is absent or not numeric, such as a boolean true;
		// optBoolean then reads it, defaulting to false. Any nonzero number counts as garaged, so
		// 2 gives true.
		if (garagedInt == -1) {
			garagedByUser = json.optBoolean("garaged_by_user", false);
		} else {
			garagedByUser = garagedInt != 0;
		}
		active = json.optBoolean("active");
		createdById = json.optInt("created_by_id");
		commentsCount = json.optInt("comments_count");
		ownedById = json.optInt("owned_by_id");
		id = json.optInt("id");
		year = json.optInt("year");
		garagedRecordsCount = json.optInt("garage_records_count");
		mediaCount = json.optInt("photo_count");
		videoCount = json.optInt("videos_count");
		share = json.optBoolean("share");
	}

	/**
	 * getJSONArray throws when the key is missing or holds no array, and that is logged rather
	 * than passed on.
	 */
	private void loadPhotos(String key, JSONObject json, ArrayList<CarPhotoData> storage) {
		JSONArray array;
		try {
			array = json.getJSONArray(key);
			loadPhotos(array, storage);
		} catch (JSONException e) {
			Log.d(tag, "Unable to find array of photos from JSON with key of " + key + ".", e);
		}
	}
	
	/**
	 * Appends without clearing, so callers that replace a list clear it first. Elements that are
	 * not objects or fail to build are skipped silently.
	 */
	private void loadPhotos(JSONArray array, ArrayList<CarPhotoData> storage) {
		if (array == null || array.length() < 1)
			return;
		for (int index = 0; index < array.length(); index++) {
			JSONObject photoObject;
			try {
				photoObject = array.getJSONObject(index);
				CarPhotoData data = new CarPhotoData(photoObject);
				storage.add(data);
			} catch (JSONException e) {
				continue;
			}
		}
	}
	
	/**
	 * Present and not JSON null, so update changes only the fields a response actually carries.
	 */
	private boolean hasValue(JSONObject json, String key) {
		return json.has(key) && !json.isNull(key);
	}
	
	/**
	 * Merges a partial response into this car and never touches the photo lists. The first
	 * JSONException stops the merge: keys handled before it stay applied, and later ones are
	 * ignored. "year" uses optInt, so a non-numeric year sets 0 instead of stopping.
	 */
	public void update(JSONObject json) {
		try {
			if (hasValue(json, "main_photo")) {
				mainPhotoData = new CarData.MainCarPhotoData(json.optJSONObject("main_photo"));
			}
			if (hasValue(json, "photo_count")) {
				mediaCount = json.getInt("photo_count");
			}
			if (hasValue(json, "videos_count")) {
				videoCount = json.getInt("videos_count");
			}
			if (hasValue(json, "comments_count")) {
				commentsCount = json.getInt("comments_count");
			}
			if (hasValue(json, "garage_records_count")) {
				garagedRecordsCount = json.getInt("garage_records_count");
			}
			if (hasValue(json, "created_by_id")) {
				createdById = json.getInt("created_by_id");
			}
			// Here only exactly 1 counts as true, whereas the constructor treats any nonzero
			// number as true. A non-numeric value such as true falls through to getBoolean.
			if (hasValue(json, "garaged_by_user")) {
				try {
					int garaged = json.getInt("garaged_by_user");
					garagedByUser = garaged == 1;
				} catch (JSONException e) {
					garagedByUser = json.getBoolean("garaged_by_user");
				}
			}
			if (hasValue(json, "created_at")) {
				createdAt = json.getString("created_at");
			}
			if (hasValue(json, "make")) {
				make = json.getString("make");
			}
			if (hasValue(json, "model")) {
				model = json.getString("model");
			}
			if (hasValue(json, "name")) {
				name = json.getString("name");
			}
			if (hasValue(json, "color")) {
				color = json.getString("color");
			}
			if (hasValue(json, "license_plate")) {
				licensePlate = json.getString("license_plate");
			}
			if (hasValue(json, "updated_at")) {
				updatedAt = json.getString("updated_at");
			}
			if (hasValue(json, "description")) {
				description = json.getString("description");
			}
			if (hasValue(json, "trim")) {
				trim = json.getString("trim");
			}
			if (hasValue(json, "license_region")) {
				licenseRegion = json.getString("license_region");
			}
			if (hasValue(json, "list_vehicle_id")) {
				listVehicleId = json.getString("list_vehicle_id");
			}
			if (hasValue(json, "license_country")) {
				licenseCountry = json.getString("license_country");
			}
			if (hasValue(json, "user_tags")) {
				userTags = json.getString("user_tags");
			}
			if (hasValue(json, "active")) {
				active = json.getBoolean("active");
			}
			if (hasValue(json, "id")) {
				id = json.getInt("id");
			}
			if (hasValue(json, "year")) {
				year = json.optInt("year");
			}
			if (hasValue(json, "owned_by_id")) {
				ownedById = json.getInt("owned_by_id");
			}
			if (hasValue(json, "video_id")) {
				videoId = json.getString("video_id");
			}
			if (hasValue(json, "video_source")) {
				videoSource = json.getInt("video_source");
			}
		} catch (JSONException e) {
			Log.e(tag, "Encountered a problem while updating car", e);
		}
	}
}
