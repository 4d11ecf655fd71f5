/*
 * Holds the book or zone details bound to a topic as a mutable bean with no logic of its own, and
 * Topic keeps one in its bindTopicContent field. It implements Serializable because Topic does, so
 * a Topic with a non-null binding can go through Java serialization without a
 * NotSerializableException.
 */
package com.syviria.dreammoments.model;

import java.io.Serializable;

public class BindTopicContent implements Serializable {
	/** 绑定话题内容 */
	private String contentBookId; // 绑定的ID 书ID和专区ID区分用 是否必填：N
	private String contentBookName; // 绑定的名称 书名和专区名区分用 是否必填：N
	private int contentBookStarlevel; // 绑定的星级 只针对书 是否必填：N
	private String contentBookLogo; // 绑定的封面图 书的封面和专区封面用 是否必填：N
	/**
	 * The zone fields keep a numeric id while contentBookId is a String; the same four names and
	 * types appear in Dynamic.
	 */
	private int bookContentType;
	private int contentZoneId;
	private String contentZoneName;
	private String contentZoneCover;

	/**
	 * Leaves every field null or zero, so bean tools can build an instance before calling setters.
	 */
	public BindTopicContent() {

	}

	public int getBookContentType() {
		return bookContentType;
	}

	public String getContentBookId() {
		return contentBookId;
	}

	public String getContentBookLogo() {
		return contentBookLogo;
	}

	public String getContentBookName() {
		return contentBookName;
	}

	public int getContentBookStarlevel() {
		return contentBookStarlevel;
	}

	public String getContentZoneCover() {
		return contentZoneCover;
	}

	public int getContentZoneId() {
		return contentZoneId;
	}

	public String getContentZoneName() {
		return contentZoneName;
	}

	public void setBookContentType(int bookContentType) {
		this.bookContentType = bookContentType;
	}

	public void setContentBookId(String contentBookId) {
		this.contentBookId = contentBookId;
	}

	public void setContentBookLogo(String contentBookLogo) {
		this.contentBookLogo = contentBookLogo;
	}

	public void setContentBookName(String contentBookName) {
		this.contentBookName = contentBookName;
	}

	public void setContentBookStarlevel(int contentBookStarlevel) {
		this.contentBookStarlevel = contentBookStarlevel;
	}

	public void setContentZoneCover(String contentZoneCover) {
		this.contentZoneCover = contentZoneCover;
	}

	public void setContentZoneId(int contentZoneId) {
		this.contentZoneId = contentZoneId;
	}

	public void setContentZoneName(String contentZoneName) {
		this.contentZoneName = contentZoneName;
	}
}
