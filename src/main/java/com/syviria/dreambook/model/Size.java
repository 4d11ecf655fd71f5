/*
 * Mutable width and height pair, both 0 by default.
 */
package com.syviria.dreambook.model;

public class Size {
	private int mWidth = 0;
	private int mHeight = 0;

	public Size() {
		
	}
	
	/**
	 * Arguments go width first, then height.
	 */
	public Size(int mWidth, int mHeight) {
		this.mWidth = mWidth;
		this.mHeight = mHeight;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setHeight(int height) {
		this.mHeight = height;
	}

	public void setWidth(int width) {
		this.mWidth = width;
	}
	
	@Override
	public String toString() {
		// For example, new Size(640, 480) prints mWidth:640|mHeight:480.
		return new StringBuffer()
			.append("mWidth:").append(mWidth)
			.append("|")
			.append("mHeight:").append(mHeight)
			.toString();
	}
}
