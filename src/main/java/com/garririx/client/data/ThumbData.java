/*
 * Holds one thumbnail entry parsed from a JSON object, and converts lists of entries to and from
 * JSON arrays. The url field is inherited from ImageDownloadManager and is filled from thumb_url.
 * getThumbDataArray builds entries through the JSON constructor, and getThumbDataJSONArray writes
 * them back through toJSONObject.
 */
package com.garririx.client.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbData extends ImageDownloadManager {
    private static final String tag = "ThumbData";

    public String caption;
    public String link;

    public String type;
    public int id;
    private boolean processing;

    public ThumbData(int id, String url){
        this.id = id;
        this.url = url;
        this.caption = "";
        this.link = "";
        this.type = "";
    }

    /**
     * The opt getters turn missing text fields into empty strings and a missing id into 0.
     * processing accepts either a JSON boolean or a number, and only the number 1 means true. So
     * true gives true, 1 gives true, and an absent key gives false.
     */
    public ThumbData(JSONObject job){
        this.url = job.optString("thumb_url");
        this.caption = job.optString("caption");
        this.link = job.optString("link");
        this.type = job.optString("type");
        this.id = job.optInt("id");

        try{
            this.processing = job.getBoolean("processing");
        }
        catch(JSONException je){
            int processingInt = job.optInt("processing", 0);
            this.processing = processingInt == 1;
        }
    }

    /**
     * processing is not written out. An entry written here and read back through getThumbDataArray
     * therefore comes back with processing false.
     */
    public JSONObject toJSONObject(){
        JSONObject job = new JSONObject();
        try {
            job.put("id", this.id);
            job.put("thumb_url", this.url);
            job.put("caption", this.caption);
            job.put("link", this.link);
            job.put("type", this.type);
        } catch (JSONException je) {
            Log.e(tag, "failed to build jsonobject from thumb data", je);
        }

        return job;
    }

    public static JSONArray getThumbDataJSONArray(List<ThumbData> list){
        JSONArray jar = new JSONArray();
        for(ThumbData td : list){
            jar.put(td.toJSONObject());
        }
        return jar;
    }

    /**
     * A null or empty array gives an empty list. An element that is not an object is logged and
     * skipped, so the result can be shorter than the array.
     */
    public static ArrayList<ThumbData> getThumbDataArray(JSONArray jar){
        ArrayList<ThumbData> list = new ArrayList<ThumbData>();
        if(jar != null && jar.length() >= 1) {
            for(int c = 0; c < jar.length(); c++){
                try {
                    JSONObject json = jar.getJSONObject(c);
                    ThumbData thumbData = new ThumbData(json);
                    list.add(thumbData);
                }
                catch(JSONException je){
                    Log.e(tag, "failed to create ThumbData object in JSONArray at index " + c + ".", je);
                }
            }
        }
        return list;
    }

    public boolean isProcessing(){
        return processing;
    }

}
