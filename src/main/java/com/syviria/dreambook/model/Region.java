package com.syviria.dreambook.model;

/**
 * Where a marker image lies on its page, in page pixels. A marker starting at x 0 covers the page
 * from its left edge.
 */
public class Region {

	private int mX = 0;
	private int mY = 0;
	private int mWidth = 0;
	private int mHeight = 0;

	public Region(int x, int y, int width, int height) {
		super();
		this.mX = x;
		this.mY = y;
		this.mWidth = width;
		this.mHeight = height;
	}

	public int getX() {
		return mX;
	}

}
