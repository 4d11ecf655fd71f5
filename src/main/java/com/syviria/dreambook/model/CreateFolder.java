/*
 * Holds the state of one move between two books: the book moved, the book it lands on, both
 * positions, and whether the move opens new-folder mode. It only stores what the setters receive;
 * no method checks or derives a value.
 */
package com.syviria.dreambook.model;

public class CreateFolder {

	/**
	 * 是否进入新建文件夹模式
	 */
	private boolean mIsNewFolder = false;

	/**
	 * 移动的Book从哪里来
	 */
	private Book mFromBook;

	/**
	 * 移动的Book到哪里去
	 */
	private Book mToBook;
	/**
	 * 移动的fromPosition
	 */
	private int fromPosition;
	/**
	 * 移动的toPosition
	 */
	private int toPosition;

	public Book getFromBook() {
		return mFromBook;
	}

	public int getFromPosition() {
		return fromPosition;
	}

	public Book getToBook() {
		return mToBook;
	}

	public int getToPosition() {
		return toPosition;
	}

	/**
	 * Reads false until setIsNewFolder(true) is called.
	 */
	public boolean isNewFolder() {
		return mIsNewFolder;
	}

	public void setFromBook(Book book) {
		this.mFromBook = book;
	}

	public void setFromPosition(int fromPosition) {
		this.fromPosition = fromPosition;
	}

	public void setIsNewFolder(boolean isNewFolder) {
		this.mIsNewFolder = isNewFolder;
	}

	public void setToBook(Book book) {
		this.mToBook = book;
	}

	public void setToPosition(int toPosition) {
		this.toPosition = toPosition;
	}
}
