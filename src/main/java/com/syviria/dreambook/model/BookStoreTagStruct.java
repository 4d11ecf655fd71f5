/*
 * Groups a book store's tag structure into two ordered lists, one of tables and one of relations,
 * plus a separate has-data flag. Callers fill it through the add methods, read the live lists
 * through the getters, and dump everything to the verbose log with print, which hands each entry
 * to that entry's own print.
 */
package com.syviria.dreambook.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BookStoreTagStruct {
	/**
	 * Changes only through setHasData, so adding tables or relations leaves it false.
	 */
	private boolean mHasData = false;

	private List<BookStoreTagStructTable> mBookStoreTagStructTables = null;

	private List<BookStoreTagStructRelation> mBookStoreTagStructRelations = null;

	public BookStoreTagStruct() {
		mBookStoreTagStructTables = new ArrayList<BookStoreTagStructTable>();
		mBookStoreTagStructRelations = new ArrayList<BookStoreTagStructRelation>();
	}

	/**
	 * Appends without any check, so null or repeated relations are kept; print later skips the
	 * nulls.
	 */
	public void addBookStoreTagStructRelation(BookStoreTagStructRelation relation) {
		if (mBookStoreTagStructRelations == null) {
			mBookStoreTagStructRelations = new ArrayList<BookStoreTagStructRelation>();
		}
		mBookStoreTagStructRelations.add(relation);
	}

	public void addBookStoreTagStructTable(BookStoreTagStructTable table) {
		if (mBookStoreTagStructTables == null) {
			mBookStoreTagStructTables = new ArrayList<BookStoreTagStructTable>();
		}
		mBookStoreTagStructTables.add(table);
	}

	/**
	 * Returns the internal list itself, so a caller's changes to it show up here.
	 */
	public List<BookStoreTagStructRelation> getBookStoreTagStructRelations() {
		return mBookStoreTagStructRelations;
	}

	public List<BookStoreTagStructTable> getBookStoreTagStructTables() {
		return mBookStoreTagStructTables;
	}

	public boolean hasData() {
		return mHasData;
	}

	/**
	 * A section header is logged only when its list holds at least one entry.
	 */
	public void print() {
		Log.v("DreamBook", "+++++BookStoreTagStruct++++");
		if (mBookStoreTagStructTables != null && mBookStoreTagStructTables.size() > 0) {
			Log.v("DreamBook", "+++++BookStoreTagStructTable++++");
			for (BookStoreTagStructTable structTable : mBookStoreTagStructTables) {
				if (structTable != null) {
					structTable.print();
				}
			}
		}
		if (mBookStoreTagStructRelations != null && mBookStoreTagStructRelations.size() > 0) {
			Log.v("DreamBook", "+++++BookStoreTagStructRelation++++");
			for (BookStoreTagStructRelation structrelation : mBookStoreTagStructRelations) {
				if (structrelation != null) {
					structrelation.print();
				}
			}
		}
	}

	public void setHasData(boolean mHasData) {
		this.mHasData = mHasData;
	}

}
