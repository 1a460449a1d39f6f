/*
 * Turns comment JSON into CommentData objects, each with an avatar built from the commentor field.
 * commentor_username is required, so a missing one makes the constructor throw JSONException, and
 * getCommentDataArray catches that, logs it and skips the entry.
 */
package com.garririx.client.data;

import android.content.res.Resources;
import android.util.Log;

import com.velosmobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentData extends JsonDataObject {

	private static final String tag = "CommentData";
	
	public String comment;
	public String createdAt;
	public String updatedAt;
	public String commentorUsername;
	public String commentableType;
	public String deletedAt;
	public int commentableId;
	public int commentorId;
	public int id;
	public AvatarData avatar;
	
	public CommentData(JSONObject job) throws JSONException {
		this.comment = job.optString("comment");
		this.createdAt = job.optString("created_at");
		this.updatedAt = job.optString("updated_at");
		this.commentorUsername = job.getString("commentor_username");
		this.commentableType = job.optString("commentable_type");
		this.deletedAt = job.optString("deleted_at");
		this.commentableId = job.optInt("commentable_id");
		this.commentorId = job.optInt("commentor_id");
		this.id = job.optInt("id");
		
		String avatarUrl = (this.commentorUsername.startsWith("http://") || this.commentorUsername.startsWith("https://")) ? this.commentorUsername : Networking.getAvatarThumbURL(this.commentorUsername);
		this.avatar = new AvatarData(avatarUrl);
	}
	
	/**
	 * A null array gives an empty list, and entries that fail are left out, so indexes may shift.
	 */
	public static List<CommentData> getCommentDataArray(JSONArray jar) {
		
		List<CommentData> comments = new ArrayList<CommentData>();

		if (jar != null) {
			
			for (int c = 0; c < jar.length(); c++) {
				
				try {
					JSONObject jo = jar.getJSONObject(c);
					CommentData cd = new CommentData(jo);
					comments.add(cd);
				} catch (JSONException je) {
					Log.e(tag, "JSONException when creating a list of CommentData at index " + c + ".", je);
				}
				
			}
			
		}
		
		return comments;
		
	}
	
	public String getRelativeDate(Resources res) {
		return Utils.makeRelativeDateString(res, this.createdAt);
	}
	
}
