/*
 * Turns like records from the server into objects. The constructor copies each field with opt
 * getters, so absent fields become empty strings or 0 instead of failing, and
 * getLikeableCarPhotoArray applies the constructor to every element of an array.
 */
package com.garririx.client.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeableCarPhoto extends JsonDataObject {

    private static final String tag = LikeableCarPhoto.class.getSimpleName();

    public List<CarPhotoData> carPhotoDatas;
    public String likeableType, createdAt, updatedAt;
    public int likeableId, likedById, id;

    public LikeableCarPhoto(JSONObject job) {
        carPhotoDatas = CarPhotoData.getCarPhotoDataArray(job.optJSONArray(KEY_CAR_PHOTO));
        likeableType = job.optString(KEY_LIKEABLE_TYPE);
        createdAt = job.optString(KEY_CREATED_AT);
        updatedAt = job.optString(KEY_UPDATED_AT);
        likeableId = job.optInt(KEY_LIKEABLE_ID);
        likedById = job.optInt(KEY_LIKED_BY_ID);
        id = job.optInt(KEY_ID);
    }

    public static List<LikeableCarPhoto> getLikeableCarPhotoArray(JSONArray jar) {
        LikeableCarPhoto carPhoto;
        JSONObject jo;
        List<LikeableCarPhoto> carPhotos = new ArrayList<>();
        // jar must not be null, since jar.length() is called on it.
        for (int c = 0; c < jar.length(); c++) {
            try {
                jo = jar.getJSONObject(c);
                carPhoto = new LikeableCarPhoto(jo);
                carPhotos.add(carPhoto);
            } catch (JSONException jse) {
                Log.w(tag, "Failed to parse a LikeableCarPhoto "
                                + "in the JSONArray at index "
                                + c + ".",
                        jse);
            }
        }

        return carPhotos;
    }

}
