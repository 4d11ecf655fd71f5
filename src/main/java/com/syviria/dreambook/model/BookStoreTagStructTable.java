/*
 * Holds a level name and an ordered list of book properties for one table of the tag structure,
 * and writes both to the verbose log through print.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BookStoreTagStructTable {

	private String mLevelName = null;
	private List<BookProperty> mItems = null;
	
	public BookStoreTagStructTable() {
		mItems = new ArrayList<BookProperty>();
	}
	
	public void addItem(BookProperty item) {
		if (mItems == null) {
			mItems = new ArrayList<BookProperty>();
		}
		mItems.add(item);
	}
	
	/**
	 * Returns the internal list, not a copy.
	 */
	public List<BookProperty> getBookPropertys() {
		return mItems;
	}
	
	public String getLevelName() {
		return mLevelName;
	}
	
	public void print() {
		// A null or empty name skips only the name line; the items are still logged.
		if(!TextUtils.isEmpty(mLevelName)) {
		  Log.v("DreamBook", "+++++mLevelName:" + mLevelName);
		}
		if (mItems != null && mItems.size() > 0) {
			for (BookProperty item : mItems) {
				if(item != null) {
				  item.print();
				}
		  }
		}
	}
	
	public void setLevelName(String levelName) {
		this.mLevelName = levelName;
	}
}
