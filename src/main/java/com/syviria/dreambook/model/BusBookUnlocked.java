/*
 * Pairs a book with the outcome of an unlock attempt.
 */
package com.syviria.dreambook.model;

public class BusBookUnlocked {

	/**
	 * Expected values for the unlock state; the constructor and setter store any int without
	 * checking it against them.
	 */
	public static final int UNLOCK_SUCCESS = 0;
	public static final int UNLOCK_FAILED = 1;
	public static final int UNLOCK_CANCEL = 2;

	private int mUnlockState;
	private BookInfo mBookInfo;
	
	public BusBookUnlocked(BookInfo bookInfo,int unlockState) {
		this.mUnlockState = unlockState;
		this.mBookInfo = bookInfo;
	}

	public BookInfo getBookInfo() {
		return mBookInfo;
	}

	public int getUnlockState() {
		return mUnlockState;
	}

	public void setBookInfo(BookInfo bookInfo) {
		this.mBookInfo = bookInfo;
	}


	public void setUnlockState(int unlockState) {
		this.mUnlockState = unlockState;
	}

}
