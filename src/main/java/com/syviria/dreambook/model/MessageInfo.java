/*
 * Holds one content entry of a message: an image URL and position, a description, an int star
 * grade, and a click type with its content. It is Serializable with no declared serialVersionUID,
 * so the runtime derives one from the class shape. Adding, removing or retyping a field changes
 * that value, and data written before the change can no longer be read back.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;

/**
 * 消息内容实例类
 */
public class MessageInfo implements Serializable{
	/**
	 * These fields are what serialization writes, so their order and types are part of the stored
	 * form.
	 */
	private String mImageUrl;
	private String mImagePosition;
	private String mDescription;
	private int mStarGrade;
	private String mImageClickType;
	private String mImageClickContent;
	
	public MessageInfo() {
		super();
	}

	/**
	 * Stores all six arguments as given, with no null or range check. mStarGrade can take any int,
	 * negatives included.
	 */
	public MessageInfo(String mImageUrl, String mImagePosition,
			String mDescription, int mStarGrade, String mImageClickType,
			String mImageClickContent) {
		super();
		this.mImageUrl = mImageUrl;
		this.mImagePosition = mImagePosition;
		this.mDescription = mDescription;
		this.mStarGrade = mStarGrade;
		this.mImageClickType = mImageClickType;
		this.mImageClickContent = mImageClickContent;
	}

	/**
	 * The accessor names keep the "m" prefix of the fields, so code that looks fields up by getter
	 * name must use these exact forms.
	 */
	public String getmDescription() {
		return mDescription;
	}

	public String getmImageClickContent() {
		return mImageClickContent;
	}

	public String getmImageClickType() {
		return mImageClickType;
	}

	public String getmImagePosition() {
		return mImagePosition;
	}

	public String getmImageUrl() {
		return mImageUrl;
	}

	public int getmStarGrade() {
		return mStarGrade;
	}

	public void setmDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public void setmImageClickContent(String mImageClickContent) {
		this.mImageClickContent = mImageClickContent;
	}

	public void setmImageClickType(String mImageClickType) {
		this.mImageClickType = mImageClickType;
	}

	public void setmImagePosition(String mImagePosition) {
		this.mImagePosition = mImagePosition;
	}

	public void setmImageUrl(String mImageUrl) {
		this.mImageUrl = mImageUrl;
	}

	public void setmStarGrade(int mStarGrade) {
		this.mStarGrade = mStarGrade;
	}

}
