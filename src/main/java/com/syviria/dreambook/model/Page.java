package com.syviria.dreambook.model;

/**
 * A page of a book: its index (page number, from 1), the marker shown on it and the course the
 * page belongs to (the course name; null when it belongs to none).
 */
public class Page {

	private int mPageIndex = -1;
	private String mMarkerID = null;
	private String mCourseID = null;

	public int getPageIndex() {
		return mPageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.mPageIndex = pageIndex;
	}

	public String getMarkerID() {
		return mMarkerID;
	}

	public void setMarkerID(String markerID) {
		this.mMarkerID = markerID;
	}

	public String getCourseID() {
		return mCourseID;
	}

	public void setCourseID(String courseID) {
		this.mCourseID = courseID;
	}

	@Override
	public String toString() {
		return "mPageIndex:" + mPageIndex + "|mMarkerID:" + mMarkerID + "|mCourseID:" + mCourseID;
	}
}
