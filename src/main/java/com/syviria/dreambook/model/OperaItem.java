package com.syviria.dreambook.model;

/**
 * One entry of the reader's operation popup. The drawable id doubles as the entry's identity:
 * the popup looks entries up by it and the click handler switches on it.
 */
public class OperaItem {

	public String mTitle;
	public int mDrawableId;

	public OperaItem(String title, int drawableId) {
		super();
		this.mTitle = title;
		this.mDrawableId = drawableId;
	}

	public int getmDrawableId() {
		return mDrawableId;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String title) {
		this.mTitle = title;
	}
}
