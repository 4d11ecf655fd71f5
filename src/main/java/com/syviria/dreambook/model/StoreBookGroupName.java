/*
 * Named banner over a list of store book groups, with null-safe size and index lookups on that
 * list.
 */
package com.syviria.dreambook.model;

import java.util.List;

public class StoreBookGroupName {

	private String mBannerName = null;
	private List<StoreBookGroup> mItems = null;
	
	public String getBannerName() {
		return mBannerName;
	}
	public List<StoreBookGroup> getItems() {
		return mItems;
	}
	public int getLength(){
		return (this.mItems != null)?this.mItems.size():0;
	}
	/**
	 * Returns null when no list is set or the index is out of range. For example, with 3 groups,
	 * positions 3 and -1 both give null, and position 2 gives the last group.
	 */
	public StoreBookGroup getStoreBookGroup(int pos){
		StoreBookGroup storeBookGroup = null;
		if(this.mItems != null && (pos < this.mItems.size() && pos >= 0)){
			storeBookGroup = this.mItems.get(pos);
		}
		return storeBookGroup;
	}
	public void setBannerName(String bannerName) {
		mBannerName = bannerName;
	}
	/**
	 * Stores the caller's list itself, so later changes to that list show up here.
	 */
	public void setItems(List<StoreBookGroup> items) {
		mItems = items;
	}

	
}
