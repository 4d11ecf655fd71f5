/*
 * Keeps app-wide lists of topics and books in one lazily created instance. Each setter clears its
 * list and copies the given elements in, so a list returned earlier by a getter is the same object
 * and shows later contents. Passing null to a setter throws NullPointerException from addAll.
 */
package com.syviria.dreammoments.util;

import com.syviria.dreambook.model.Book;
import com.syviria.dreammoments.model.Topic;

import java.util.ArrayList;
import java.util.List;

public class BookTopicCache {

	private static BookTopicCache instance;

	private List<Topic> myTopics = new ArrayList<Topic>();
	private List<Topic> topicList = new ArrayList<Topic>();
	private List<Book> bookList = new ArrayList<Book>();
	private List<Book> recentBooks = new ArrayList<Book>();

	/**
	 * Creates the instance on the first call and returns that same one on every later call.
	 */
	public static BookTopicCache getInstance() {
		if (instance == null) {
			instance = new BookTopicCache();
		}
		return instance;
	}

	public void setMyTopics(List<Topic> topics) {
		myTopics.clear();
		myTopics.addAll(topics);
	}

	public List<Topic> getTopicList() {
		return topicList;
	}

	public void setTopicList(List<Topic> topics) {
		topicList.clear();
		topicList.addAll(topics);
	}

	public List<Book> getBookList() {
		return bookList;
	}

	public void setBookList(List<Book> books) {
		bookList.clear();
		bookList.addAll(books);
	}

	public void clearRecentBooks() {
		recentBooks.clear();
	}

	public void setRecentBooks(List<Book> books) {
		recentBooks.clear();
		recentBooks.addAll(books);
	}
}
