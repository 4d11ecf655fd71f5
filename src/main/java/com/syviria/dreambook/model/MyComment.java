/*
 * Holds one comment notice: ids for the message, comment, replied-to user and reply message, its
 * type and status codes, the reply text and the replied-to text, a nickname, an icon, a book GUID,
 * a detail URL and a dynamic id. Times are kept as strings, exactly as they were given. No field
 * is checked, and both constructors leave any unset field at 0 or null.
 */
package com.syviria.dreambook.model;

/**
 * 评论消息
 * 
 */
public class MyComment {
	/** 消息ID */
	private int mMsgId;
	/** 消息类型 */
	private int mMsgType;
	/** 被评论用户ID */
	private int mReplyedUserID;
	/** 评论内容 */
	private String mReplyContent;
	/** 被评论内容 */
	private String mReplyedContent;
	/** 被评论的用户NickName */
	private String mReplyedNickName;
	/**  评论时间*/
	private String mReplyTime;
	/** 状态 */
	private int mStatus;
	/** 用户头像 */
	private String mUserIcon;
	/**  最晚时间*/
	private String mMaxTime;
	/** 绘本GUID */
	private String mBookGUID;
	/** 评论ID */
	private int mCommentId;
	/** 浏览地址 */
	private String mDetailUrl;
	/** 回复评论ID */
	private int mReplyMessageID;
	/** 动态ID */
	private long mDynamicId;
	
	public MyComment() {
		super();
	}

	/**
	 * The arguments follow the order the fields are declared in. Several int arguments sit next to
	 * each other (mMsgId, mMsgType, mReplyedUserID), so swapping two of them still compiles but
	 * fills the wrong fields. mDynamicId comes last and is the only long, so an int passed there
	 * widens without any error.
	 */
	public MyComment(int mMsgId, int mMsgType,
			int mReplyedUserID, String mReplyContent, String mReplyedContent,
			String mReplyedNickName,String mReplyTime, int mStatus, String mUserIcon,
			String mMaxTime, String mBookGUID, int mCommentId,
			String mDetailUrl, int mReplyMessageID, long mDynamicId) {
		super();
		this.mMsgId = mMsgId;
		this.mMsgType = mMsgType;
		this.mReplyedUserID = mReplyedUserID;
		this.mReplyContent = mReplyContent;
		this.mReplyedContent = mReplyedContent;
		this.mReplyedNickName = mReplyedNickName;
		this.mReplyTime = mReplyTime;
		this.mStatus = mStatus;
		this.mUserIcon = mUserIcon;
		this.mMaxTime = mMaxTime;
		this.mBookGUID = mBookGUID;
		this.mCommentId = mCommentId;
		this.mDetailUrl = mDetailUrl;
		this.mReplyMessageID = mReplyMessageID;
		this.mDynamicId = mDynamicId;
	}

	public String getmBookGUID() {
		return mBookGUID;
	}

	public int getmCommentId() {
		return mCommentId;
	}

	public String getmDetailUrl() {
		return mDetailUrl;
	}

	/**
	 * mDynamicId is the only long id, so storing it in an int narrows it and can change values
	 * above Integer.MAX_VALUE.
	 */
	public long getmDynamicId() {
		return mDynamicId;
	}

	/**
	 * Both mMaxTime and mReplyTime are raw strings. Any comparison between them is done as text
	 * unless a caller parses them first.
	 */
	public String getmMaxTime() {
		return mMaxTime;
	}

	public int getmMsgId() {
		return mMsgId;
	}

	public int getmMsgType() {
		return mMsgType;
	}

	public String getmReplyContent() {
		return mReplyContent;
	}

	public int getmReplyMessageID() {
		return mReplyMessageID;
	}

	public String getmReplyTime() {
		return mReplyTime;
	}

	public String getmReplyedContent() {
		return mReplyedContent;
	}

	public String getmReplyedNickName() {
		return mReplyedNickName;
	}

	public int getmReplyedUserID() {
		return mReplyedUserID;
	}

	/**
	 * Status, like mMsgType, is a bare int code that this class neither checks nor explains.
	 */
	public int getmStatus() {
		return mStatus;
	}

	public String getmUserIcon() {
		return mUserIcon;
	}

	public void setmBookGUID(String mBookGUID) {
		this.mBookGUID = mBookGUID;
	}

	public void setmCommentId(int mCommentId) {
		this.mCommentId = mCommentId;
	}

	public void setmDetailUrl(String mDetailUrl) {
		this.mDetailUrl = mDetailUrl;
	}

	public void setmDynamicId(long mDynamicId) {
		this.mDynamicId = mDynamicId;
	}

	public void setmMaxTime(String mMaxTime) {
		this.mMaxTime = mMaxTime;
	}

	public void setmMsgId(int mMsgId) {
		this.mMsgId = mMsgId;
	}

	public void setmMsgType(int mMsgType) {
		this.mMsgType = mMsgType;
	}

	public void setmReplyContent(String mReplyContent) {
		this.mReplyContent = mReplyContent;
	}

	public void setmReplyMessageID(int mReplyMessageID) {
		this.mReplyMessageID = mReplyMessageID;
	}

	public void setmReplyTime(String mReplyTime) {
		this.mReplyTime = mReplyTime;
	}

	public void setmReplyedContent(String mReplyedContent) {
		this.mReplyedContent = mReplyedContent;
	}

	public void setmReplyedNickName(String mReplyedNickName) {
		this.mReplyedNickName = mReplyedNickName;
	}

	public void setmReplyedUserID(int mReplyedUserID) {
		this.mReplyedUserID = mReplyedUserID;
	}

	public void setmStatus(int mStatus) {
		this.mStatus = mStatus;
	}

	public void setmUserIcon(String mUserIcon) {
		this.mUserIcon = mUserIcon;
	}
}
