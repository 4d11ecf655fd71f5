/*
 * Describes one course card: its name, the ordered page indices it covers, a lock flag with a lock
 * score, a test paper count, and its own and parent chapter ids. Pages are appended one at a time,
 * and the whole card can be written to the verbose log.
 */
package com.syviria.dreambook.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CardCourse {
	
	private String mCardName;
	private List<Integer>  mPageIndexs;
	private boolean mIslocked;
	private int mTestPaperCount;
	private int parentChapterID;
	private int mLockScore;
	private int chapterID;
	
	public CardCourse() {
		mCardName = null;
		mPageIndexs = null;
		// Starts with an empty list, so getPageIndexs and print work before any page is added.
		mPageIndexs = new ArrayList<Integer>();
	}
	
	public void addPageIndex(int pageIndex) {
		if (mPageIndexs == null) {
			mPageIndexs = new ArrayList<Integer>();
		}
		// Keeps insertion order and allows the same page twice.
		mPageIndexs.add(pageIndex);
	}
	
	public String getCardName() {
		return mCardName;
	}

	public int getChapterID() {
		return chapterID;
	}

	public int getLockScore() {
		return mLockScore;
	}

	public List<Integer> getPageIndexs() {
		return mPageIndexs;
	}

	public int getParentChapterID() {
		return parentChapterID;
	}

	public int getTestPaperCount() {
		return mTestPaperCount;
	}

	public boolean islocked() {
		return mIslocked;
	}

	public void print() {
		// The list prints in List.toString form; for example, pages 3 and 5 give "[3, 5]".
		Log.v("DreamBook", "---mCardName:" + mCardName + "|mPageIndexs:" + mPageIndexs.toString());
	}

	public void setCardName(String mCardName) {
		this.mCardName = mCardName;
	}

	public void setChapterID(int chapterID) {
		this.chapterID = chapterID;
	}

	public void setIslocked(boolean mIslocked) {
		this.mIslocked = mIslocked;
	}

	public void setLockScore(int mLockScore) {
		this.mLockScore = mLockScore;
	}

	public void setParentChapterID(int parentChapterID) {
		this.parentChapterID = parentChapterID;
	}

	public void setTestPaperCount(int mTestPaperCount) {
		this.mTestPaperCount = mTestPaperCount;
	}
}
