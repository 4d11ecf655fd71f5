/*
 * Carries the detail record of one book: ids, name, publisher, size, several URLs, a description,
 * spare extension slots, and lists of preview images and resources. Each accessor reads or writes
 * one field directly, with no validation and no copying, so callers share the very list objects
 * they pass in.
 */
package com.syviria.dreambook.model;

import java.util.List;

public class BookDetail {

	/**
	 * An int key kept apart from the string mBookDetailID; the two are set independently and never
	 * checked against each other.
	 */
	private int mID;
	private String mBookDetailID;
	private String mBookDetailName;
	/**
	 * Starts as an empty string rather than null, so getPublisher returns "" until a setter stores
	 * another value; setPublisher(null) still stores null.
	 */
	private String mPublisher = "";
	private long mBookDetailSize;
	private String mXMLURL;
	private String mBookMailURL;
	private String mOthersURL;
	private String mExtStr2 = null;
	private int mExtInt1 = 0;
	private int mExtInt2 = 0;
	private String mBookDesc;
	/**
	 * Both lists stay null until their setters run, so callers must check for null before
	 * iterating them.
	 */
	private List<String> previewImages = null;
	private List<String> resources = null;

	/**
	 * 获取图书ID
	 * 
	 */
	public String getBookDetailId() {
		return mBookDetailID;
	}

	/**
	 * 获取图书详情名称
	 * 
	 */
	public String getBookDetailName() {
		return mBookDetailName;
	}

	/**
	 * 获取出版商
	 * 
	 */
	public String getPublisher() {
		return mPublisher;
	}

	/**
	 * 获取图书详情的大小
	 * 
	 */
	public long getBookDetailSize() {
		return mBookDetailSize;
	}

	/**
	 * 获取XML下载地址
	 * 
	 */
	public String getXmlURL() {
		return mXMLURL;
	}

	public String getBookMailURL() {
		return mBookMailURL;
	}

	public String getOthersURL() {
		return mOthersURL;
	}

	/**
	 * 获取图书描述
	 * 
	 */
	public String getBookDesc() {
		return mBookDesc;
	}

	public String getExtStr2() {
		return mExtStr2;
	}

	public int getExtInt1() {
		return mExtInt1;
	}

	public int getExtInt2() {
		return mExtInt2;
	}

	public int getId() {
		return mID;
	}

	public void setId(int id) {
		mID = id;
	}

	/**
	 * 设置图书名称
	 * 
	 */
	public void setBookDetailName(String bookDetailName) {
		mBookDetailName = bookDetailName;
	}

	/**
	 * 设置图书ID
	 * 
	 */
	public void setBookDetailId(String bookDetailId) {
		mBookDetailID = bookDetailId;
	}

	/**
	 * 设置出版商
	 * 
	 */
	public void setPublisher(String publisher) {
		mPublisher = publisher;
	}

	/**
	 * 设置图书详情的大小
	 * 
	 */
	public void setBookDetailSize(long bookDetailSize) {
		mBookDetailSize = bookDetailSize;
	}

	/**
	 * 设置XML下载地址
	 * 
	 */
	public void setXmlURL(String xmlURL) {
		mXMLURL = xmlURL;
	}

	public void setBookMailURL(String bookMailURL) {
		mBookMailURL = bookMailURL;
	}

	public void setOthersURL(String othersURL) {
		mOthersURL = othersURL;
	}

	/**
	 * 设置图书描述
	 * 
	 */
	public void setBookDesc(String bookDesc) {
		mBookDesc = bookDesc;
	}

	public void setExtStr2(String extStr2) {
		mExtStr2 = extStr2;
	}

	public void setExtInt1(int extInt1) {
		mExtInt1 = extInt1;
	}

	public void setExtInt2(int extInt2) {
		mExtInt2 = extInt2;
	}

	public void setPreviewImages(List<String> previewImages) {
		this.previewImages = previewImages;
	}

	/**
	 * The list reference itself is stored, so changes the caller later makes to it show through
	 * getResources.
	 */
	public void setResources(List<String> zipResources) {
		this.resources = zipResources;
	}

	public List<String> getPreviewImages() {
		return previewImages;
	}

	public List<String> getResources() {
		return resources;
	}

}
