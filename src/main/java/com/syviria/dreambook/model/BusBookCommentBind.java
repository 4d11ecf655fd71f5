/*
 * Wraps a list of book comment bindings in one object; the list is stored and returned by
 * reference, with no copy or null check.
 */
package com.syviria.dreambook.model;

import java.util.ArrayList;

public class BusBookCommentBind {
	private ArrayList<BookCommentBind> bookCommentBindList;

	public BusBookCommentBind(ArrayList<BookCommentBind> bookCommentBindList) {
		this.bookCommentBindList = bookCommentBindList;
	}

	public ArrayList<BookCommentBind> getBookCommentBindList() {
		return bookCommentBindList;
	}

	public void setBookCommentBindList(ArrayList<BookCommentBind> bookCommentBindList) {
		this.bookCommentBindList = bookCommentBindList;
	}

}
