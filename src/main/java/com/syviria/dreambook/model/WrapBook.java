package com.syviria.dreambook.model;

/**
 * A holder through which a callback hands a book out to the code that created it.
 */
public class WrapBook {

	private Book book = null;

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}
}
