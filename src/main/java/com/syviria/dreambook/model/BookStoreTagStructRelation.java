/*
 * Holds an ordered list of book properties with a validity flag driven by a set of blocking level
 * indices. setVaildIfNeeded records or drops an index: the relation is invalid while any index is
 * recorded, and turns valid again when a removal leaves the set empty. resetData forces it invalid
 * and empties the set.
 */
package com.syviria.dreambook.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookStoreTagStructRelation {

	private boolean mIsValid = true;
	private List<Integer>  mLevelIndexs = null;
	
	
	private List<BookProperty> mItems = null;
	
	public BookStoreTagStructRelation() {
		mIsValid = true;
		mItems = new ArrayList<BookProperty>();
		mLevelIndexs = new ArrayList<Integer>();
	}
	
	/**
	 * Linear scan, used so that each index is recorded at most once.
	 */
	private boolean isAdded(int levelIndex) {
		if(mLevelIndexs != null && mLevelIndexs.size() > 0){
			Iterator<Integer> iterator = mLevelIndexs.iterator();
			while (iterator.hasNext()) {
			  if (levelIndex == iterator.next().intValue()) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void removeIndexIfNeeded(int levelIndex) {
		if(mLevelIndexs != null && mLevelIndexs.size() > 0){
			int lastIndex = mLevelIndexs.size()-1;
		  // Walks backwards so a removal does not shift entries still to be checked; remove(i)
		  // with an int picks the by-position overload, not removal by Integer value.
		  for (int i = lastIndex; i >= 0; i--) {
		  	   int index = mLevelIndexs.get(i);
					if (index == levelIndex) {
						mLevelIndexs.remove(i);
					}
				}
		}
	}
	
	public void addItem(BookProperty item) {
		if (mItems == null) {
			mItems = new ArrayList<BookProperty>();
		}
		mItems.add(item);
	}
	
	public List<BookProperty> getBookProperties() {
		return mItems;
	}
	
	public BookProperty getBookProperty(int index) {
		// Valid positions run from 0 to getSize()-1; any other index returns null instead of
		// throwing.
		if(index < getSize() && index >=0) {
			return mItems.get(index);
		}
		return null;
	}
	
	public int getSize() {
		return mItems != null?mItems.size():0;
	}
	
	public boolean isValid() {
		return mIsValid;
	}
	
	public void print() {
		if (mItems != null && mItems.size() > 0) {
			for (BookProperty item : mItems) {
				if(item != null) {
					item.print();
				}
				
		  }
		}
	}
	
	public void resetData() {
		// Afterwards the set is empty but the flag stays false until the next removal call, which
		// then finds the set empty and sets it true.
		mIsValid = false;
		if(mLevelIndexs != null) {
			mLevelIndexs.clear();
		}
	}
	
	/**
	 * Negative indices are ignored. Example: adding 1 and then 2 makes it invalid, removing 1
	 * leaves [2] and it stays invalid, and removing 2 empties the set so it becomes valid.
	 */
	public void setVaildIfNeeded(boolean remove,int levelIndex) {
		if (levelIndex >=0) {
			if(mLevelIndexs == null) {
				mLevelIndexs = new ArrayList<Integer>();
			}
			if(remove) {
				removeIndexIfNeeded(levelIndex);
			  if (mLevelIndexs == null || mLevelIndexs.size() == 0) {
					mIsValid = true;
				}
			}else {
				if (!isAdded(levelIndex)) {
				   mLevelIndexs.add(levelIndex);
				}
				mIsValid = false;
			}
		}
	}
}
