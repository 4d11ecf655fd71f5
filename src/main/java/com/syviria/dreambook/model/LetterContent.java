/*
 * Serializable record of one message in a letter thread: the replier and their icon, the reply
 * time, a list of reply content parts, a progress value, and two flags. The four constructors set
 * different subsets of fields and the rest keep their defaults until a setter runs, so which
 * constructor was used decides what the getters return.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;
import java.util.List;

public class LetterContent implements Serializable {
	/**
	 * Kept fixed so instances serialized earlier still deserialize as long as this value stays
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	private int mMessageID;
	private String mMessageListId;// 信件的id
	private String topicName;
	/**
	 * Defaults to 1; only the constructor taking nMessageID and nReadStatus, or setReadStatus,
	 * changes it.
	 */
	private int readStatus = 1;
	private String mUUIDKey;
	private int mReplierID;
	private String mReplierIcon;
	/**
	 * The list is stored by reference in the constructors and the setter, so later edits to the
	 * caller's list show here.
	 */
	private List<BaseReplyContent> mReplyContent;
	private String mReplyTime;
	private boolean mIsComMsg;
	/**
	 * canComment, topicName and the two image click fields are set by no constructor; they stay 0
	 * or null until their setters run.
	 */
	private int canComment;
	private String imageClickType;
    private String imageClickContent;	
	private int mProgress;
	/**
	 * False unless the nine-argument constructor or setIsShare sets it.
	 */
	private boolean mIsShare = false;
	public LetterContent(){
		
	}
	/**
	 * The only constructor that sets mMessageID and readStatus; mUUIDKey stays null.
	 */
	public LetterContent(int nMessageID, String strMessageListId, int nReadStatus,
			int nReplierID, String strReplierIcon, List<BaseReplyContent> lstReplyContent, 
			String strReplyTime, boolean IsComMsg, int progress) {
		this.mMessageID = nMessageID;
		this.mMessageListId = strMessageListId;
		this.readStatus = nReadStatus;
		this.mReplierID = nReplierID;
		this.mReplierIcon = strReplierIcon;
		this.mReplyContent = lstReplyContent;
		this.mReplyTime = strReplyTime;
		this.mIsComMsg = IsComMsg;
		this.mProgress = progress;
	}
	/**
	 * Sets the UUID key but leaves mMessageID at 0 and readStatus at 1.
	 */
	public LetterContent(String strUUIDKey, String strMessageListId, int nReplierID, 
			String strReplierIcon, List<BaseReplyContent> lstReplyContent, String strReplyTime, boolean IsComMsg, int progress) {
		this.mUUIDKey = strUUIDKey;
		this.mMessageListId = strMessageListId;
		this.mReplierID = nReplierID;
		this.mReplierIcon = strReplierIcon;
		this.mReplyContent = lstReplyContent;
		this.mReplyTime = strReplyTime;
		this.mIsComMsg = IsComMsg;
		this.mProgress = progress;
	}
	
	/**
	 * Sets neither the UUID key nor the message ID, so getUUIDKey returns null and getMessageID 0
	 * until they are set.
	 */
	public LetterContent(String strMessageListId, int nReplierID, 
			String strReplierIcon, List<BaseReplyContent> lstReplyContent, String strReplyTime, boolean IsComMsg, int progress) {
		this.mMessageListId = strMessageListId;
		this.mReplierID = nReplierID;
		this.mReplierIcon = strReplierIcon;
		this.mReplyContent = lstReplyContent;
		this.mReplyTime = strReplyTime;
		this.mIsComMsg = IsComMsg;
		this.mProgress = progress;
	}
	
	/**
	 * Same as the UUID-key constructor, plus the share flag.
	 */
	public LetterContent(String strUUIDKey, String strMessageListId, int nReplierID, 
			String strReplierIcon, List<BaseReplyContent> lstReplyContent, String strReplyTime, boolean IsComMsg, int progress, boolean bIsShare) {
		this.mUUIDKey = strUUIDKey;
		this.mMessageListId = strMessageListId;
		this.mReplierID = nReplierID;
		this.mReplierIcon = strReplierIcon;
		this.mReplyContent = lstReplyContent;
		this.mReplyTime = strReplyTime;
		this.mIsComMsg = IsComMsg;
		this.mProgress = progress;
		this.mIsShare = bIsShare;
	}
	public int getCanComment() {
		return canComment;
	}
	public String getImageClickContent() {
		return imageClickContent;
	}
	public String getImageClickType() {
		return imageClickType;
	}

	public boolean getIsComMsg(){
		return this.mIsComMsg;
	}
	public boolean getIsShare(){
		return this.mIsShare;
	}
	public int getMessageID() {
		return mMessageID;
	}
	public String getMessageListId() {
		return mMessageListId;
	}
	public int getProgress() {
		return mProgress;
	}
	public int getReadStatus() {
		return readStatus;
	}
	public int getReplierID() {
		return mReplierID;
	}
	public String getReplierIcon() {
		return mReplierIcon;
	}
	public List<BaseReplyContent> getReplyContent() {
		return mReplyContent;
	}
	public String getReplyTime() {
		return mReplyTime;
	}
	public String getTopicName() {
		return topicName;
	}
	public String getUUIDKey() {
		return mUUIDKey;
	}
	public void setCanComment(int canComment) {
		this.canComment = canComment;
	}
	public void setImageClickContent(String imageClickContent) {
		this.imageClickContent = imageClickContent;
	}
	public void setImageClickType(String imageClickType) {
		this.imageClickType = imageClickType;
	}
	public void setIsComMsg(boolean isComMsg){
		this.mIsComMsg = isComMsg;
	}
	public void setIsShare(boolean mIsShare) {
		this.mIsShare = mIsShare;
	}
	public void setMessageID(int messageID) {
		mMessageID = messageID;
	}
	public void setMessageListId(String messageListId) {
		mMessageListId = messageListId;
	}
	public void setProgress(int progress) {
		mProgress = progress;
	}
	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}
	public void setReplierID(int replierID) {
		mReplierID = replierID;
	}
	public void setReplierIcon(String replierIcon) {
		mReplierIcon = replierIcon;
	}
	public void setReplyContent(List<BaseReplyContent> replyContent) {
		mReplyContent = replyContent;
	}
	public void setReplyTime(String replyTime) {
		mReplyTime = replyTime;
	}
	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}
	public void setUUIDKey(String uUIDKey) {
		mUUIDKey = uUIDKey;
	}
}
