/*
 * Carries one message record about books, comments, replies, dynamic posts and notices, and builds
 * such records from JSON. parseList walks a JSON array and hands each element to parseItem.
 * parseItem copies one JSON object into a fresh instance, reading each key through JsonUtils.
 * Getters and setters then expose the stored values. Instances share no state, and there is no
 * call order to keep beyond parsing before reading.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields also have a getter and setter, but parseItem writes the public fields directly
 * rather than going through the setters.
 */
public class CommentModel implements Serializable {

	/**
	 * 消息ID
	 */
	public int msgId;

	/**
	 * 消息类型，代表什么操作
	 */
	public int type;

	/**
	 * 消息类型，代表对什么东西操作
	 */
	public int msgType;

	/**
	 * 书的ID
	 */
	public String bookGUID;

	/**
	 * 书的封面图URL
	 */
	public String bookImage;

	/**
	 * 书的名字
	 */
	public String bookName;

	/**
	 * 书的评分
	 */
	public int bookStar;

	/**
	 * 被Reply的评论ID
	 */
	public int replayerID;

	/**
	 * 评论ID
	 */
	public int commentId;

	/**
	 * 评论状态
	 */
	public int status;

	/**
	 * 动态Id
	 */
	public long dynamicId;

	/**
	 * Filled from the JSON key "detailUrl"; nothing in this class builds or changes the value.
	 */
	public String detailUrl;

	/**
	 * 阅读状态
	 */
	public int readStatus;

	/**
	 * 评论内容
	 */
	public String content;

	/**
	 * 回复的昵称
	 */
	public String replyerNickName;

	/**
	 * 回复的留言
	 */
	public String replyedContent;

	/**
	 * 回复时间
	 */
	public String replyTime;

	/**
	 * 用户头像URL
	 */
	public String userIcon;

	/**
	 * 动态名字
	 */
	public String dynamicName;

	/**
	 * 动态图片
	 */
	public String dynamicImage;

	/**
	 * 动态主人
	 */
	public String dynamicUserName;

	/**
	 * 我回复给别人的名字
	 */
	public String myReplyToOtherName;

	/**
	 * 本次回复的消息Id
	 */
	public int replyMessageID;

	/**
	 * 本次回复的用户Id
	 */
	public int replierUserId;

	/**
	 * 公告通知内容
	 */
	public String noticeName;

	public static CommentModel parseItem(JSONObject item) {
		// Returns null only for a null object. Any other object yields an instance, and each field
		// is set from the JSON key of the same name except replyedContent. A key that is absent
		// gets whatever JsonUtils returns for it.
		if (item == null)
			return null;

		// A new instance is made on every call, so the caller owns the result and no two list
		// entries share state.
		CommentModel model = new CommentModel();
		model.msgId = JsonUtils.safeGetInt(item, "msgId");
		model.type = JsonUtils.safeGetInt(item, "type");
		model.msgType = JsonUtils.safeGetInt(item, "msgType");
		model.bookStar = JsonUtils.safeGetInt(item, "bookStar");
		model.replayerID = JsonUtils.safeGetInt(item, "replayerID");
		model.commentId = JsonUtils.safeGetInt(item, "commentId");
		model.status = JsonUtils.safeGetInt(item, "status");
		// dynamicId is the only numeric field read as a long, so ids beyond int range keep their
		// value.
		model.dynamicId = JsonUtils.safeGetLong(item, "dynamicId");
		model.readStatus = JsonUtils.safeGetInt(item, "readStatus");
		model.replyMessageID = JsonUtils.safeGetInt(item, "replyMessageID");
		model.replierUserId = JsonUtils.safeGetInt(item, "replierUserId");
		model.content = JsonUtils.safeGetString(item, "content");
		model.replyerNickName = JsonUtils.safeGetString(item, "replyerNickName");
		// The field replyedContent takes the key "replyContent", not a key spelled like the field,
		// so JSON producers must use that name.
		model.replyedContent = JsonUtils.safeGetString(item, "replyContent");
		model.replyTime = JsonUtils.safeGetString(item, "replyTime");
		model.bookGUID = JsonUtils.safeGetString(item, "bookGUID");
		model.bookImage = JsonUtils.safeGetString(item, "bookImage");
		model.bookName = JsonUtils.safeGetString(item, "bookName");
		model.userIcon = JsonUtils.safeGetString(item, "userIcon");
		model.detailUrl = JsonUtils.safeGetString(item, "detailUrl");
		model.dynamicName = JsonUtils.safeGetString(item, "dynamicName");
		model.dynamicImage = JsonUtils.safeGetString(item, "dynamicImage");
		model.dynamicUserName = JsonUtils.safeGetString(item, "dynamicUserName");
		model.myReplyToOtherName = JsonUtils.safeGetString(item, "myReplyToOtherName");
		model.noticeName = JsonUtils.safeGetString(item, "noticeName");
		return model;
	}

	public static List<CommentModel> parseList(JSONArray array) {
		// A null array returns null rather than an empty list, so callers must tell "no array"
		// apart from "no entries".
		if (array == null)
			return null;

		List<CommentModel> dataList = new ArrayList<>();
		CommentModel model = null;
		// Keeps array order. Elements that are not JSON objects come back null from optJSONObject,
		// so parseItem returns null for them and they are dropped. For example, [{...}, 5, {...}]
		// yields two entries, and an empty array yields an empty list.
		for (int i = 0; i < array.length(); i++) {
			model = CommentModel.parseItem(array.optJSONObject(i));
			if (model != null) {
				dataList.add(model);
			}

		}
		return dataList;
	}

	public String getBookGUID() {
		return bookGUID;
	}

	public String getBookImage() {
		return bookImage;
	}

	public String getBookName() {
		return bookName;
	}

	public int getBookStar() {
		return bookStar;
	}

	public int getCommentId() {
		return commentId;
	}

	public String getContent() {
		return content;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public long getDynamicId() {
		return dynamicId;
	}

	public String getDynamicImage() {
		return dynamicImage;
	}

	public String getDynamicName() {
		return dynamicName;
	}

	public int getMsgId() {
		return msgId;
	}

	public int getMsgType() {
		return msgType;
	}

	public String getMyReplyToOtherName() {
		return myReplyToOtherName;
	}

	public String getNoticeName() {
		return noticeName;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public int getReplayerID() {
		return replayerID;
	}

	public String getReplyTime() {
		return replyTime;
	}

	public String getReplyedContent() {
		return replyedContent;
	}

	public String getReplyerNickName() {
		return replyerNickName;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setBookGUID(String bookGUID) {
		this.bookGUID = bookGUID;
	}

	public void setBookImage(String bookImage) {
		this.bookImage = bookImage;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setBookStar(int bookStar) {
		this.bookStar = bookStar;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public void setDynamicId(long dynamicId) {
		this.dynamicId = dynamicId;
	}

	public void setDynamicImage(String dynamicImage) {
		this.dynamicImage = dynamicImage;
	}

	public void setDynamicName(String dynamicName) {
		this.dynamicName = dynamicName;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setMyReplyToOtherName(String myReplyToOtherName) {
		this.myReplyToOtherName = myReplyToOtherName;
	}

	public void setNoticeName(String noticeName) {
		this.noticeName = noticeName;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	public void setReplayerID(int replayerID) {
		this.replayerID = replayerID;
	}

	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}

	public void setReplyedContent(String replyedContent) {
		this.replyedContent = replyedContent;
	}

	public void setReplyerNickName(String replyerNickName) {
		this.replyerNickName = replyerNickName;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}
}
