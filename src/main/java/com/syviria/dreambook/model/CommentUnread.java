package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentUnread implements Serializable {

	/**
	 * Fixed so that serialized copies stay readable as long as the fields stay unchanged.
	 */
	private static final long serialVersionUID = -10330003510086189L;
	private String bookComment;
	private String dreamComment;
	private String articleComment;

	public static CommentUnread parseItem(JSONObject unread) {

		if (unread == null) {
			return null;
		}
		CommentUnread commentUnread = new CommentUnread();

		commentUnread.bookComment = JsonUtils.safeGetString(unread, "coinNum");
		commentUnread.dreamComment = JsonUtils
				.safeGetString(unread, "presentCause");
		commentUnread.articleComment = JsonUtils
				.safeGetString(unread, "presentCause");

		return commentUnread;

	}


	/**
	 * Returns null when json is null or name is missing or not an array. Otherwise it returns a
	 * list, possibly empty, without the entries that are not JSON objects.
	 */
	public static List<CommentUnread> parseList(JSONObject json, String name) {
		if (json == null)
			return null;

		JSONArray array = json.optJSONArray(name);
		if (array == null)
			return null;

		List<CommentUnread> newData = new ArrayList<CommentUnread>();

		CommentUnread model = null;
		for (int i = 0; i < array.length(); i++) {
			model = CommentUnread.parseItem(array.optJSONObject(i));
			if (model != null) {
				newData.add(model);
			}

		}
		return newData;
	}

}
