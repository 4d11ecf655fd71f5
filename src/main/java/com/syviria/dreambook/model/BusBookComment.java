package com.syviria.dreambook.model;

import java.util.ArrayList;

/**
 * Bus event carrying a book's refreshed comment list. Keeps the caller's list by reference.
 */
public class BusBookComment {
	private ArrayList<BookComment> bookCommentList;

	public BusBookComment(ArrayList<BookComment> bookCommentList) {
		this.bookCommentList = bookCommentList;
	}

	public ArrayList<BookComment> getBookCommentList() {
		return bookCommentList;
	}

}
