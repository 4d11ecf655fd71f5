package com.syviria.dreambook.util;

import android.content.Context;

import com.syviria.dreambook.model.Book;

/**
 * DIY (user-made content) rules of a book.
 */
public class DiyUtil {

	/**
	 * A book's DIY default buttons carry the user's own content once the user owns the book
	 * (see BookPackager.isOwnedBook); before that they show the placeholder look.
	 */
	public static boolean isDiyEnabled(Context context, Book book) {
		return book != null && BookPackager.isOwnedBook(context, book);
	}
}
