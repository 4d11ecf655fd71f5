package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One praise the user received, on a book comment, an article or a dynamic.
 */
public class PraiseModel {

	/**
	 * 点赞人昵称
	 */
	private String priseUserName;

	/**
	 * 点赞人头像URL
	 */
	private String priseUserIcon;

	/**
	 * 点赞时间
	 */
	private String priseTime;

	/**
	 * 被赞内容的名称
	 */
	private String contentName;

	/**
	 * 被赞内容的图片URL，多张以逗号分隔
	 */
	private String contentImage;

	/**
	 * 我的评论内容
	 */
	private String myComment;

	/**
	 * 1 未读
	 */
	private int readStatus;

	/**
	 * 动态发布人昵称
	 */
	public String dynamicUserName;

	/**
	 * 被赞内容（动态）的ID
	 */
	public long contentIdLong;

	/**
	 * Returns null for a null object, otherwise a model filled from the same object.
	 */
	public static PraiseModel parseItem(JSONObject item) {
		if (item == null)
			return null;

		PraiseModel model = new PraiseModel();
		model.priseUserName = JsonUtils.safeGetString(item, "priseUserName");
		model.priseUserIcon = JsonUtils.safeGetString(item, "priseUserIcon");
		model.priseTime = JsonUtils.safeGetString(item, "priseTime");
		model.contentName = JsonUtils.safeGetString(item, "contentName");
		model.contentImage = JsonUtils.safeGetString(item, "contentImage");
		model.myComment = JsonUtils.safeGetString(item, "myComment");
		model.readStatus = JsonUtils.safeGetInt(item, "readStatus");
		model.dynamicUserName = JsonUtils.safeGetString(item, "dynamicUserName");
		model.contentIdLong = JsonUtils.safeGetLong(item, "contentId");
		return model;
	}

	/**
	 * A null array gives an empty list. Entries that are not JSON objects are dropped.
	 */
	public static List<PraiseModel> parseList(JSONArray array) {
		List<PraiseModel> dataList = new ArrayList<>();
		if (array == null)
			return dataList;

		for (int i = 0; i < array.length(); i++) {
			PraiseModel model = PraiseModel.parseItem(array.optJSONObject(i));
			if (model != null) {
				dataList.add(model);
			}
		}
		return dataList;
	}

	public String getPriseUserName() {
		return priseUserName;
	}

	public String getPriseUserIcon() {
		return priseUserIcon;
	}

	public String getPriseTime() {
		return priseTime;
	}

	public String getContentName() {
		return contentName;
	}

	public String getContentImage() {
		return contentImage;
	}

	public String getMyComment() {
		return myComment;
	}

	public int getReadStatus() {
		return readStatus;
	}
}
