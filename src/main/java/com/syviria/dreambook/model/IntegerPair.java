package com.syviria.dreambook.model;

/**
 * A range of two ints, e.g. the first and last page index of a book.
 */
public class IntegerPair {

	private int mMinValue;
	private int mMaxValue;

	public int getMaxValue() {
		return mMaxValue;
	}

	public int getMinValue() {
		return mMinValue;
	}

	public void setMaxValue(int maxValue) {
		this.mMaxValue = maxValue;
	}

	public void setMinValue(int minValue) {
		this.mMinValue = minValue;
	}
}
