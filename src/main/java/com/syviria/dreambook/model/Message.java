/*
 * Holds one notice. Its identity is its message ID alone: equals and hashCode both look only at
 * mMessageID, so two objects with the same ID count as equal even when their other fields differ.
 * The remaining fields are plain strings and int flags set through setters.
 */
package com.syviria.dreambook.model;

/**
 * 通知对象实例
 */
public class Message {
	private String mMessageID;
	private String mMessageTitle;
	private String mMessageThumbImg;
	private String mMessageUrl;
	private String mCreaterName;
	private String mCreaterType;
	private int mIsimportant;
	private String mCreateDate;
	private String mMessagePraise;
	private int mHasread;
	
	public Message() {
		super();
	}

	/**
	 * 重写equals方法，比较消息ID是否相等
	 */
	@Override
	public boolean equals(Object o)
	{
		if ( o instanceof Message) 
		{
			Message other = (Message) o;
			// Only the IDs are compared. A Message with ID "7" equals any other Message with ID
			// "7", whatever its title, read state or date.
			return mMessageID.equals(other.getMessageID());
		}
		else 
		{
			// Any other kind of object falls back to Object.equals, which is true only for the
			// very same instance.
			return super.equals(o);
		}
	}

	@Override
	public int hashCode()
	{
		// A null ID hashes to 0. Any other ID uses String.hashCode, so messages that are equal by
		// ID always share a hash, as hash-based collections require.
		return mMessageID == null ? 0 : mMessageID.hashCode();
	}
	
	public String getCreateDate() {
		return mCreateDate;
	}

	public String getCreaterName() {
		return mCreaterName;
	}

	public String getCreaterType() {
		return mCreaterType;
	}

	public int getHasRead() {
		return mHasread;
	}

	public int getIsimportant() {
		return mIsimportant;
	}

	public String getMessageID() {
		return mMessageID;
	}

	public String getMessagePraise() {
		return mMessagePraise;
	}

	public String getMessageThumbImg() {
		return mMessageThumbImg;
	}

	public String getMessageTitle() {
		return mMessageTitle;
	}

	public String getMessageUrl() {
		return mMessageUrl;
	}

	public void setCreateDate(String mCreateDate) {
		this.mCreateDate = mCreateDate;
	}

	public void setCreaterName(String mCreaterName) {
		this.mCreaterName = mCreaterName;
	}

	public void setCreaterType(String mCreaterType) {
		this.mCreaterType = mCreaterType;
	}

	public void setHasread(int mHasread) {
		this.mHasread = mHasread;
	}

	public void setIsimportant(int mIsimportant) {
		this.mIsimportant = mIsimportant;
	}

	public void setMessageID(String mMessageID) {
		this.mMessageID = mMessageID;
	}

	public void setMessagePraise(String mMessagePraise) {
		this.mMessagePraise = mMessagePraise;
	}

	public void setMessageThumbImg(String mMessageThumbImg) {
		this.mMessageThumbImg = mMessageThumbImg;
	}

	public void setMessageTitle(String mMessageTitle) {
		this.mMessageTitle = mMessageTitle;
	}

	public void setMessageUrl(String mMessageUrl) {
		this.mMessageUrl = mMessageUrl;
	}
}
