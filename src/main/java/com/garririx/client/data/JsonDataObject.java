/*
 * Holds the string keys used to read and write the server's JSON fields, plus a few file names, as
 * constants with no instance state or methods. Data classes that extend it, such as
 * LikeableCarPhoto and Overlay, use the keys unqualified in their opt and get calls. Classes that
 * don't extend it, such as PhotoData and Login, write JsonDataObject.KEY_ instead. The keys are
 * split into public ones, usable from any package, and package-private ones limited to
 * com.garririx.client.data. Some constant names differ from the string they hold, for example
 * KEY_MEDIA_COUNT is "photo_count", KEY_CAR_DB is "car_db_url" and KEY_VEHICAL_COUNT is
 * "vehicle_count", so match server fields by the string, not the name.
 */
package com.garririx.client.data;

/**
 * Extending this class brings in only these names, so Overlay can call
 * jo.optString(KEY_OVERLAY_NAME) without a prefix; a subclass that declares a field with the same
 * name would hide the inherited constant.
 */
public class JsonDataObject {

	/**
	 * Each string must equal the server's field name exactly, including case and the leading
	 * underscore in "_next_cursor". Renaming a constant is harmless, but changing a string changes
	 * which field every reader picks up, and these are public, so code outside the data package
	 * may depend on them.
	 */
	public static final String
			KEY_ACTION = "action",
			KEY_ADDED_PHOTOS = "added_photos",
			KEY_BIO = "bio",
			KEY_CAR_PHOTO = "car_photo",
			KEY_CHANGED_CAPTION_PHOTOS = "changed_captions",
			KEY_CHILD_PAGE_TITLE = "child_page_title",
			KEY_COMMENT = "comment",
			KEY_FOLLOWER_ID = "follower_id",
			KEY_GARAGED_BY_USER = "garaged_by_user",
			KEY_HAS_LIKED = "has_liked",
			KEY_ID = "id",
			KEY_IS_FOLLOWING = "is_following",
			KEY_L ="l",
			KEY_LABEL = "label",
			KEY_LABEL_ICON_URL = "label_icon_url",
			KEY_LAYOUT = "layout",
			KEY_LINK = "link",
			KEY_MESSAGE = "message",
			KEY_MESSAGE_SUBS = "message_subs",
			KEY_NEXT_CURSOR = "_next_cursor",
			KEY_PARENT = "parent",
			KEY_PHOTO_LIST = "photo_list",
			KEY_PUSH_TOPICS = "push_topics",
			KEY_REMOVED_PHOTOS = "removed_photos",
			KEY_RESULTS = "results",
			KEY_SHARE = "share",
			KEY_SHOW_SEARCH_BOX = "show_search_box",
			KEY_T ="t",
			KEY_TITLE = "title",
			KEY_USERNAME = "username",
			KEY_VIDEO_ID = "video_id";

    /**
     * Package-private, so only classes in com.garririx.client.data see these. KEY_COOKIE has the
     * form of an HTTP header name rather than a field name. KEY_OVERLAY_NAME further down holds
     * the same "name" string as KEY_NAME.
     */
    static final String
			KEY_ACCOUNT_AVATAR_THUMB_URL = "account_avatar_thumb_url",
			KEY_ACCOUNT_ID = "account_id",
			KEY_ACCOUNT_TYPE = "account_type",
			KEY_ACTIVE = "active",
			KEY_AUTODISMISS = "autodismiss",
			KEY_AVATAR_IMAGE = "avatar_image",
			KEY_AVATAR_URL = "avatar_url",
			KEY_BACKGROUND = "background",
			KEY_BUTTONS = "buttons",
			KEY_CAPTION = "caption",
			KEY_CAR_ID = "car_id",
			KEY_COLOR = "color",
			KEY_COMMENTABLE_ID = "commentable_id",
			KEY_COMMENTABLE_TYPE = "commentable_type",
			KEY_COMMENTOR_ID = "commentor_id",
			KEY_COMMENTOR_USERNAME = "commentor_username",
			KEY_COMMENTS_COUNT = "comments_count",
			KEY_CAR_DB_MD5 = "car_db_md5",
			KEY_CAR_DB = "car_db_url",
			KEY_CAR_SORT = "car_sort",
			KEY_COOKIE = "X-CF-COOKIE",
			KEY_CREATED_AT_AGO = "created_at_ago",
			KEY_CREATED_AT = "created_at",
			KEY_CREATED_BY_ID = "created_by_id",
			KEY_DB_CAR_SQLITE = "db.car.sqlite",
			KEY_DELETED_AT = "deleted_at",
			KEY_DESCRIPTION = "description",
			KEY_FILES = "files",
			KEY_FILTERS_DEFAULT = "filters.default",
			KEY_FOLLOWER_COUNT = "follower_count",
			KEY_FOLLOWING_COUNT = "following_count",
			KEY_GARAGED_RECORDS_COUNT = "garage_records_count",
			KEY_GUID_SMALL_URL = "guid_small_url",
			KEY_HEIGHT = "height",
			KEY_HOMEPAGE_URL = "homepage_url",
			KEY_ICON = "icon",
			KEY_INFO_URL = "info_url",
			KEY_KEY = "key",
			KEY_LICENSE_COUNTRY = "license_country",
			KEY_LICENSE_PLATE = "license_plate",
			KEY_LICENSE_REGION = "license_region",
			KEY_LIKEABLE_ID = "likeable_id",
			KEY_LIKEABLE_TYPE = "likeable_type",
			KEY_LIKED_BY_ID = "liked_by_id",
			KEY_LIKES_COUNT = "likes_count",
			KEY_LIST_VEHICLE_ID = "list_vehicle_id",
			KEY_LOCATION = "location",
			KEY_MAIN_PHOTO = "main_photo",
			KEY_MAKE = "make",
			KEY_MD5 = "md5",
			KEY_MEDIA_COUNT = "photo_count",
			KEY_MENU = "menu",
			KEY_MESSAGE_BADGES = "message_badges",
			KEY_MESSAGE_DIALOG = "message_dialog",
			KEY_MESSAGE_FLOAT = "message_floating",
			KEY_MIME_TYPE = "mime_type",
			KEY_MODEL = "model",
			KEY_MODIFIED = "modified",
			KEY_NAME = "name",
			KEY_OPTIONS = "options",
			KEY_ORIENTATION = "orientation",
			KEY_ORIGINAL = "original",
			KEY_OWNED_BY_ID = "owned_by_id",
			KEY_PHOTOS = "photos",
			KEY_PHOTO_GUID = "photo_guid",
			KEY_PHOTO_UPLOAD_BUCKET = "photo_upload_bucket",
			KEY_PHOTO_VIEWER_SIZE = "photo_viewer_size",
			KEY_PROCESSING = "processing",
			KEY_PRIORITY = "priority",
			KEY_TYPE = "type",
			KEY_UNZIPPED_SIZE = "unzippedsize",
			KEY_UPDATED = "updated",
			KEY_URL = "url",
			KEY_TEXT = "text",
			KEY_THUMB_URL = "thumb_url",
			KEY_TOPIC_ID = "topic_id",
			KEY_TRANSPORT = "transport",
			KEY_UPDATED_AT = "updated_at",
			KEY_USER_TAGS = "user_tags",
			KEY_VIDEOS_COUNT = "videos_count",
			KEY_VIDEO_SOURCE = "video_source",
			KEY_WIDTH = "width",
			KEY_VEHICAL_COUNT = "vehicle_count",
			KEY_ZIPPED_SIZE = "zippedsize",
			KEY_YEAR = "year",
			KEY_TRIM = "trim",
			KEY_SIGNIFICANT_DATE = "significant_date";

	// Badge alert keys.
	static final String
			KEY_ALERTS_BUTTON_FEED = "button_feed",
			KEY_ALERTS_TAB_HOME = "tab_home",
			KEY_ALERTS_TAB_NEWS = "tab_news",
			KEY_ALERTS_TAB_USERNAME = "tab_username";

    // Transport settings: any or wifi.
    static final String
            KEY_TRANSPORT_ANY = "any",
            KEY_TRANSPORT_WIFI_ONLY = "wifi";

	// Image sizes: large, small.
	static final String
			KEY_LARGE = "large",
			KEY_SMALL = "small";

    // Activity fields.
    static final String
            KEY_ACTIVITY_IMAGES = "activity_images",
			KEY_ACTIVITY_STRING = "activity_string",
			KEY_ACTIVITY_STRING_LINKS = "activity_string_links",
            KEY_ACTIVITY_TITLE = "activity_title";

	// Account profile banner fields.
    static final String
	        KEY_BANNER_HEIGHT = "banner_height",
	        KEY_BANNER_URL = "banner_url",
			KEY_BANNER_ICON_OVERLAY_URL = "banner_icon_overlay_url";
    /**
     * Package-private like the three banner keys above it, even though it sits in a declaration of
     * its own.
     */
    static final String KEY_BANNER_UPDATE_TIME = "banner_update_time";

	// Overlay fields.
	static final String KEY_OVERLAYS = "overlays";
	// Overlay keys.
	static final String
			KEY_OVERLAY_BIT = "bit",
			KEY_OVERLAY_FULL_IMAGE = "full_image",
			KEY_OVERLAY_FULL_ONCLICK_URL = "full_onclick_url",
			KEY_OVERLAY_FULL_POS = "full_pos",
			KEY_OVERLAY_HTML_INTERACTION = "overlay_html_interaction",
			KEY_OVERLAY_HTML_URL = "overlay_html_url",
			KEY_OVERLAY_NAME = "name",
			KEY_OVERLAY_THUMB_IMAGE = "thumb_image",
			KEY_OVERLAY_THUMB_POS = "thumb_pos";

	/**
	 * Package-private like the blocks above, so only classes in this package can read these photo
	 * encoding keys.
	 */
	static final String
			KEY_PHOTO_ENCODE_JPEG_QUALITY="photo_encode_jpeg_quality",
			KEY_PHOTO_ENCODE_MAX_WIDTH="photo_encode_max_width";

	// Follow result messages.
	public static String
			VALUE_USER_FOLLOWED = "User followed.",
			VALUE_USER_UNFOLLOWED = "User unfollowed.";

	/**
	 * These file and directory names hold no directory part and are public, so code outside the
	 * data package can use them.
	 */
	public static final String FILTERS_ZIP_FILE_NAME = "filters.zip";
	public static final String DB_CARS_ZIP_FILE_NAME = "carsdb.zip";
	public static final String DB_CARS_SQL_FILE_NAME = "makes_models_years.sqlite3";
	public static final String DB_CARS_SQL_DIRECTORY = "carsdb";
}
