/*
 * Pairs a bitmap with the marker index and page index it belongs to, plus a separate card page
 * index. The card page index starts equal to the page index and follows it whenever setPageIndex
 * is called.
 */
package com.syviria.dreambook.model;

import android.graphics.Bitmap;

public class CustomBitmap {
	private int mMarkerIndex;
	private String mPageIndex;
	/**
	 * 卡片上的当前页
	 */
	private String mCardPageIndex;

	private Bitmap mBitmap = null;


	public CustomBitmap(int markerIndex, String pageIndex, Bitmap bitmap) {
		mMarkerIndex = 0;
		mPageIndex = "0";
		mBitmap = null;
		mCardPageIndex = "0";

		this.mMarkerIndex = markerIndex;
		this.mPageIndex = pageIndex;
		this.mBitmap = bitmap;

		// The card page starts as a copy of pageIndex; only setCardPageIndex makes the two differ.
		mCardPageIndex = pageIndex;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public String getCardPageIndex() {
		return mCardPageIndex;
	}

	public int getMarkerIndex() {
		return mMarkerIndex;
	}

	public String getPageIndex() {
		return mPageIndex;
	}

	public void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	public void setCardPageIndex(String cardPageIndex) {
		this.mCardPageIndex = cardPageIndex;
	}

	public void setMarkerIndex(int markerIndex) {
		this.mMarkerIndex = markerIndex;
	}

	/**
	 * This overwrites any earlier setCardPageIndex value, so set the card page after the page when
	 * the two must differ.
	 */
	public void setPageIndex(String pageIndex) {
		this.mPageIndex = pageIndex;
		mCardPageIndex = pageIndex;		//默认是一致的
	}
}
