/*
 * Groups store books for display and works out how many three-book rows they fill. Books are added
 * one at a time or in bulk to a list that the constructor creates. getLine derives the row count
 * from the list size. The line-count type is set through a setter that stops accepting changes
 * once LINE_2 has been stored.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.MXRConstant.LINE_COUNT_TYPE;

import java.util.ArrayList;
import java.util.List;

public class StoreBookGroup {
	
	/**
	 * Starts as UN_KNOW until setLineCountType is called.
	 */
	private MXRConstant.LINE_COUNT_TYPE mLineCountType = LINE_COUNT_TYPE.UN_KNOW;
	private String mGroupName = null;
	private String mGroupType = null;
	private List<StoreBook> mStoreBooks = null;
	
	public StoreBookGroup(){
		this.mStoreBooks = new ArrayList<StoreBook>();
	}
	
	/**
	 * Recreates the list if it is null, then appends. Null entries and duplicates are accepted.
	 */
	public void addStoreBook(StoreBook storeBook){
		if(this.mStoreBooks == null){
			this.mStoreBooks = new ArrayList<StoreBook>();
		}
		this.mStoreBooks.add(storeBook);
	}
	/**
	 * Appends every element of the given list in order. Passing null throws NullPointerException
	 * from ArrayList.addAll.
	 */
	public void addStoreBooks(List<StoreBook> storeBooks){
		if(this.mStoreBooks == null){
			this.mStoreBooks = new ArrayList<StoreBook>();
		}
		this.mStoreBooks.addAll(storeBooks);
	}
	public String getGroupName() {
		return mGroupName;
	}
	public String getGroupType() {
		return mGroupType;
	}
	public int getLength(){
		return (this.mStoreBooks != null)?this.mStoreBooks.size():0;
	}
	public int getLine(){
		return this.getLineNum(this.mStoreBooks);
	}
	/**
	 * Rounds the size up to whole rows of three. For example, 7 books give 7/3 = 2 with a
	 * remainder of 1, so 3 rows. 6 books give exactly 2 rows, and an empty or null list gives 0.
	 */
	private int getLineNum(List<StoreBook> item){
		int line = 0;
		if(item != null){
			int remainder = item.size() % 3;
			int lineCount = item.size() / 3;
			if(remainder > 0){
				lineCount = lineCount + 1;
			}
			line = lineCount;
		}
		return line;
	}
	public LINE_COUNT_TYPE getLineCountType() {
		return mLineCountType;
	}
	/**
	 * Returns the live list, so changes made by callers change this group's contents and its row
	 * count.
	 */
	public List<StoreBook> getStoreBooks() {
		return mStoreBooks;
	}
	public void setGroupName(String groupName) {
		mGroupName = groupName;
	}
	public void setGroupType(String groupType) {
		mGroupType = groupType;
	}
	/**
	 * Once the type is LINE_2, it is locked and every later value is ignored. For example, setting
	 * LINE_2 and then UN_KNOW leaves LINE_2.
	 */
	public void setLineCountType(LINE_COUNT_TYPE lineCountType) {
		if(this.mLineCountType != LINE_COUNT_TYPE.LINE_2){
			mLineCountType = lineCountType;
		}
	}
}
