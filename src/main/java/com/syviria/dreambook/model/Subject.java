/*
 * Subject with a name, a banner and a list of store books that is created when the first book is
 * added.
 */
package com.syviria.dreambook.model;

import java.util.ArrayList;
import java.util.List;

public class Subject {
	private String subjectName;
	private PressBanner subjectBanner;
	private List<StoreBook> subjectBooks;
	/**
	 * Creates the list on the first call, then appends. Duplicates and null are kept.
	 */
	public void addStoreBook(StoreBook book){
		if(subjectBooks == null){
			this.subjectBooks = new ArrayList<StoreBook>();
		}
		this.subjectBooks.add(book);
	}

	public PressBanner getSubjectBanner() {
		return subjectBanner;
	}
	/**
	 * Returns null until addStoreBook has run at least once, because no setter or constructor
	 * creates the list.
	 */
	public List<StoreBook> getSubjectBooks() {
		return subjectBooks;
	}
	public String getSubjectName() {
		return subjectName;
	}
	public void setSubjectBanner(PressBanner subjectBanner) {
		this.subjectBanner = subjectBanner;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}
}
