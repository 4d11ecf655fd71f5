/*
 * Plain data holder for a book tag: its id, name, link, description, creation time, icon resource,
 * position, the GUIDs of its books, and a click type with matching click content.
 */
package com.syviria.dreambook.model;

public class BookTag {
	/**
	 * Known click-type values; setTagClickType accepts any string, so nothing limits the field to
	 * these two.
	 */
	public static final String TAG_CLICK_TYPE_DEFAULT = "default";
	public static final String TAG_CLICK_TYPE_WEB = "web";
	private int tagId;
	private String tagName;
	private String tagURL;
	private String tagDesc;
	/**
	 * Kept as a string exactly as set; no parsing or format check happens here.
	 */
	private String createTime;
	private int iconRes;
	private String tagClickType;
	private String tagClickContent;
	private int tagPosition;

	/**
	 * Stored and returned by reference; the array is not copied in either direction.
	 */
	private String[] bookGUIDs;

	public String[] getBookGUIDs() {
		return bookGUIDs;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getIconRes() {
		return iconRes;
	}

	public String getTagClickContent() {
		return tagClickContent;
	}

	public String getTagClickType() {
		return tagClickType;
	}

	public String getTagDesc() {
		return tagDesc;
	}

	public int getTagId() {
		return tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public int getTagPosition() {
		return tagPosition;
	}

	public String getTagURL() {
		return tagURL;
	}

	public void setBookGUIDs(String[] bookGUIDs) {
		this.bookGUIDs = bookGUIDs;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public void setTagClickContent(String tagClickContent) {
		this.tagClickContent = tagClickContent;
	}

	public void setTagClickType(String tagClickType) {
		this.tagClickType = tagClickType;
	}

	public void setTagDesc(String tagDesc) {
		this.tagDesc = tagDesc;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void setTagPosition(int tagPosition) {
		this.tagPosition = tagPosition;
	}

	public void setTagURL(String tagURL) {
		this.tagURL = tagURL;
	}
}
