/*
 * Carries one reply: who replied and when, the text replied to, the related book, comment and
 * dynamic-post ids, an optional image path and a read flag. Objects come either from the
 * positional constructor or from the empty constructor followed by setters. Each of the fourteen
 * fields has both a getter and a setter, so instances stay mutable after construction.
 */
package com.syviria.dreambook.model;

public class Reply {
	/**回复的ID*/
	private int mMsgId;
	/**评论的类型*/
	private int mMsgType;
	/**
	 * Unlabelled text field, kept apart from mReplyedContent; the constructor's third argument
	 * lands here.
	 */
	private String mContent;
	/**回复者的昵称*/
    private String mReplyerNickName;
    /**被回复的内容*/
    private String mReplyedContent;
	/**回复的时间*/
    private String mReplyTime;
    /**书籍的GUID*/
    private String mBookGUID;
    /**自己的头像*/
    private String mUserIcon;
    /**回复者的ID*/
    private int mReplayerID;
    /**图片回复时图片的路径*/
    private String mDetailUrl ;
    /**是否已读*/
    private int mHasread;
    /**评论的ID*/
    private int mCommentId;
    /**读图区或者动态的ID*/
    private long mDynamicId;
    /**
     * Set only by the last constructor argument or setReplyMessageID.
     */
    private int replyMessageID;

	/**
	 * Leaves every int and mDynamicId at 0 and every String null until the setters run.
	 */
	public Reply (){	
	}
	
	/**
	 * Arguments map to fields strictly by position, and many neighbours share a type. Swapping two
	 * int or String arguments compiles but stores wrong values. replyMessageID, the last argument,
	 * is separate from mMsgId.
	 */
	public Reply(int mMsgId, int mMsgType, String mContent,
			String mReplyerNickName, String mReplyedContent, String mReplyTime,
			String mBookGUID, String mUserIcon, int mReplayerID,
			String mDetailUrl, int mHasread, int mCommentId, long mDynamicId,int replyMessageID) {
		this.mMsgId = mMsgId;
		this.mMsgType = mMsgType;
		this.mContent = mContent;
		this.mReplyerNickName = mReplyerNickName;
		this.mReplyedContent = mReplyedContent;
		this.mReplyTime = mReplyTime;
		this.mBookGUID = mBookGUID;
		this.mUserIcon = mUserIcon;
		this.mReplayerID = mReplayerID;
		this.mDetailUrl = mDetailUrl;
		this.mHasread = mHasread;
		this.mCommentId = mCommentId;
		// mDynamicId is the only long field; the other ids are int.
		this.mDynamicId = mDynamicId;
		this.replyMessageID = replyMessageID;
	}

	public int getReplyMessageID() {
		return replyMessageID;
	}

	/**
	 * The book GUID is kept as a String while the other ids are numbers.
	 */
	public String getmBookGUID() {
		return mBookGUID;
	}
	public int getmCommentId() {
		return mCommentId;
	}
	
	public String getmContent() {
		return mContent;
	}
	public String getmDetailUrl() {
		return mDetailUrl;
	}
	public long getmDynamicId() {
		return mDynamicId;
	}
	/**
	 * The read flag comes back as the raw int stored; the class does no conversion to boolean.
	 */
	public int getmHasread() {
		return mHasread;
	}
	public int getmMsgId() {
		return mMsgId;
	}
	public int getmMsgType() {
		return mMsgType;
	}
	
	public int getmReplayerID() {
		return mReplayerID;
	}
	public String getmReplyTime() {
		return mReplyTime;
	}
	public String getmReplyedContent() {
		return mReplyedContent;
	}
	public String getmReplyerNickName() {
		return mReplyerNickName;
	}
	
	public String getmUserIcon() {
		return mUserIcon;
	}
	
	public void setReplyMessageID(int replyMessageID) {
		this.replyMessageID = replyMessageID;
	}

	public void setmBookGUID(String mBookGUID) {
		this.mBookGUID = mBookGUID;
	}
	public void setmCommentId(int mCommentId) {
		this.mCommentId = mCommentId;
	}
	
	public void setmContent(String mContent) {
		this.mContent = mContent;
	}
	public void setmDetailUrl(String mDetailUrl) {
		this.mDetailUrl = mDetailUrl;
	}
	public void setmDynamicId(long mDynamicId) {
		this.mDynamicId = mDynamicId;
	}
	public void setmHasread(int mHasread) {
		this.mHasread = mHasread;
	}
	public void setmMsgId(int mMsgId) {
		this.mMsgId = mMsgId;
	}
	public void setmMsgType(int mMsgType) {
		this.mMsgType = mMsgType;
	}
	public void setmReplayerID(int mReplayerID) {
		this.mReplayerID = mReplayerID;
	}
	public void setmReplyTime(String mReplyTime) {
		this.mReplyTime = mReplyTime;
	}
	public void setmReplyedContent(String mReplyedContent) {
		this.mReplyedContent = mReplyedContent;
	}
	public void setmReplyerNickName(String mReplyerNickName) {
		this.mReplyerNickName = mReplyerNickName;
	}
	
	public void setmUserIcon(String mUserIcon) {
		this.mUserIcon = mUserIcon;
	}
}
