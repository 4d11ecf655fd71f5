/*
 * Tracks the pages added to one card: a list of PageMarker sorted by page number, a 1-based cursor
 * over that list, and counters for total and added pages. addPageMarker inserts in order and
 * raises the counters. The remove methods delete the page's file and its UGC JSON file before
 * dropping the page, then lower the cursor and total. A cursor value of 0 means no added page is
 * selected.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import com.syviria.dreambook.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomMarker {

	/**
	 * 卡片位置
	 */
	private int mPageIndex;

	/**
	 * 总页数 = 模板页数 + 添加的页
	 */
	private int mCurTotalNum;

	/**
	 * 总添加页数
	 */
	private int mTotalAddedNum;

	/**
	 * 当前页码
	 */
	private int mCurrentAddPageIndex;

	/**
	 * 一张卡片所有可以添加的页的集合
	 */
	private List<PageMarker> mPageMarkers = null;

	/**
	 * UGC生成的Json文件路径（UGC_Res文件下）
	 */
	private String mUGCJsonFolder = null;


	public CustomMarker() {
		mPageIndex = 0;
		mCurTotalNum = 0;
		mTotalAddedNum = 0;
		mCurrentAddPageIndex = 0;
		mPageMarkers = null;
		mUGCJsonFolder = null;

		mPageMarkers = new ArrayList<PageMarker>();
	}

	/**
	 * 获取add页对应的UGC Json文件路径
	 */
	private String getAddedPageJsonPath(PageMarker pageMarker) {
		// Returns null when no folder is set, so a removal then deletes only the page file. The
		// folder is prefixed as is and needs its own trailing separator: folder "ugc/", card 3 and
		// page num 2 give "ugc/3-2.json".
		if (pageMarker == null || TextUtils.isEmpty(mUGCJsonFolder)) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(mUGCJsonFolder).append(mPageIndex).append("-").append(pageMarker.getNum()).append(".json");
		return sb.toString();
	}

	/**
	 * 添加一页
	 */
	public void addPageMarker(PageMarker pageMarker, boolean isAllPages) {
		if (pageMarker == null)
			return;
		if (mPageMarkers == null) {
			mPageMarkers = new ArrayList<PageMarker>();
		}
		// 按照页的顺序增加
		if (mPageMarkers.size() == 0) {
			if (pageMarker != null) {
				mPageMarkers.add(pageMarker);
			}

		} else {
			int i = 0;
			// Stops at the first page with a strictly larger num, so a page with an equal num goes
			// after the existing ones. With nums [1,3], adding 2 stops at i=1 and gives [1,2,3];
			// adding 3 runs to the end.
			for (i = 0; i < mPageMarkers.size(); i++) {
				PageMarker tempPageMarker = mPageMarkers.get(i);
				if (tempPageMarker != null && tempPageMarker.getNum() > pageMarker.getNum()) {
					break;
				}
			}
			if (i == mPageMarkers.size()) {
				mPageMarkers.add(pageMarker);
			} else if (i < mPageMarkers.size()) {
				mPageMarkers.add(i, pageMarker);
			}
		}
		// The total rises for every added page, but mTotalAddedNum rises only when isAllPages is
		// true.
		mCurTotalNum++;
		if (isAllPages) {
			mTotalAddedNum++;
		}
	}

	/**
	 * 当前添加的页的位置减1
	 */
	public void decCurrentAddPageIndex() {
		if (mCurrentAddPageIndex > 0) {
			mCurrentAddPageIndex--;
		}
	}

	public int getCurTotalNum() {
		return mCurTotalNum;
	}

	public int getCurrentAddPageIndex() {
		return mCurrentAddPageIndex;
	}

	/**
	 * 获取一张卡片mPageIndex
	 */
	public int getPageIndex() {
		return mPageIndex;
	}

	/**
	 * 获取Add到卡片上当前页的数据
	 */
	public PageMarker getPageMarkerByIndex() {
		// The cursor is 1-based here: cursor 2 returns list element 1, and cursor 0 or a cursor
		// past the list size returns null.
		if (mPageMarkers == null
				|| mCurrentAddPageIndex > mPageMarkers.size() || mCurrentAddPageIndex < 1) {
			return null;
		}
		return mPageMarkers.get(mCurrentAddPageIndex - 1);
	}

	/**
	 * 获取Add到卡片上的某一页的数据
	 */
	public PageMarker getPageMarkerByIndex(int index) {
		// Unlike the cursor version, this index is 0-based.
		if (mPageMarkers == null
				|| index >= mPageMarkers.size() || index < 0) {
			return null;
		}

		return mPageMarkers.get(index);
	}

	public int getPageMarkersSize() {
		return mPageMarkers != null ? mPageMarkers.size() : 0;
	}

	/**
	 * 获取当前页面在mPageMarkers实际移动的位置
	 */
	public int getRealTotalAddedNum(int num) {
		// Returns the 1-based list position of the first page with that num, or 0 when nothing
		// matches or the list is empty. For example, nums [1,2,5] and num 5 give 3.
		int resultIndex = 0;
		if (mPageMarkers == null || mPageMarkers.size() <= 0) {
			return resultIndex;
		}
		for (int i = 0; i < mPageMarkers.size(); i++) {
			PageMarker pageMarker = mPageMarkers.get(i);
			if (pageMarker != null && pageMarker.getNum() == num) {
				resultIndex = i + 1;
				break;
			}
		}
		return resultIndex;
	}

	public int getTotalAddedNum() {
		return mTotalAddedNum;
	}

	/**
	 * 当前添加的页的位置加1
	 */
	public void incCurrentAddPageIndex() {
		// This has no upper bound; only isScrollRightMargin compares the cursor with mCurTotalNum.
		mCurrentAddPageIndex++;
	}

	/**
	 * 一张卡片是否是空的
	 */
	public boolean isEmpty() {
		return (mPageMarkers == null || mPageMarkers.size() <= 0);
	}

	/**
	 * 当前添加的页为0
	 */
	public boolean isScrollLeftMargin() {
		return mCurrentAddPageIndex == 0;
	}

	/**
	 * 当前页已到总页数
	 */
	public boolean isScrollRightMargin() {
		return mCurrentAddPageIndex >= mCurTotalNum;
	}

	/**
	 * 移除当前页
	 */
	public void removePageMarkerByIndex() {
		if (mPageMarkers == null || mCurrentAddPageIndex > mPageMarkers.size() || mCurrentAddPageIndex < 1)
			return;

		PageMarker deletePageMarker = getPageMarkerByIndex(mCurrentAddPageIndex - 1);
		if (deletePageMarker != null) {
			String deleteFile = deletePageMarker.getURL("");
			FileUtils.deleteFilePath(deleteFile);
			// 删除UGC Json
			String deleteUGCJson = getAddedPageJsonPath(deletePageMarker);
			if (!TextUtils.isEmpty(deleteUGCJson)) {
				FileUtils.deleteFilePath(deleteUGCJson);
			}
			mPageMarkers.remove(deletePageMarker);
		}

		// The cursor moves back onto the previous page and the total drops, even if the slot held
		// null.
		mCurrentAddPageIndex--;
		mCurTotalNum--;
	}

	/**
	 * 移除哪一页
	 */
	public void removePageMarkerByIndex(int index) {
		// index is 1-based, like the cursor.
		if (mPageMarkers == null || index > mPageMarkers.size() || index < 1)
			return;

		PageMarker deletePageMarker = getPageMarkerByIndex(index - 1);
		if (deletePageMarker != null) {
			String deleteFile = deletePageMarker.getURL("");
			FileUtils.deleteFilePath(deleteFile);
			// 删除UGC Json
			String deleteUGCJson = getAddedPageJsonPath(deletePageMarker);
			if (!TextUtils.isEmpty(deleteUGCJson)) {
				FileUtils.deleteFilePath(deleteUGCJson);
			}
			mPageMarkers.remove(deletePageMarker);
		}

		// Whichever page is removed, the cursor also moves back by one.
		mCurrentAddPageIndex--;
		mCurTotalNum--;
	}

	public void setCurTotalNum(int num) {
		mCurTotalNum = num;
	}

	public void setCurrentAddPageIndex(int currentAddPageIndex) {
		this.mCurrentAddPageIndex = currentAddPageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.mPageIndex = pageIndex;
	}

	public void setTotalAddedNum(int totalAddedNum) {
		this.mTotalAddedNum = totalAddedNum;
	}

	public void setUGCJsonFolder(String UGCJsonFolder) {
		this.mUGCJsonFolder = UGCJsonFolder;
	}
}
