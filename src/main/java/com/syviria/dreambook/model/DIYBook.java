/*
 * Holds one DIY book's catalogue data together with its local download and read state.
 * setBookStatus ties the status code to loadState, hasUnload and the under-cause text, so a later
 * setLoadState or setHasUnload call overrides what it derived. setBookCoverURL stores the URL in
 * the form returned by AppUtil's encodeUrl rather than the raw input. Both the constructor and
 * status 3 read string resources, so AppUtils.getResources must be usable whenever a book is built
 * or given that status.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.AppUtils;

public class DIYBook {
	private String mBookGUID;
	private String mBookName;
	private String mBookSize;
	private String mBookCoverURL;
	private String mBookCreateTime;
	private String mBookAuthor;
	private String mBookDesc;
	private String mBookPublisherID;
	private String mBookPublisherName;
	private String mBookFileList;
	private String mBookListID;
	/**
	 * Stored and replaced as a single string; setBookTagList overwrites the whole value.
	 */
	private String mBookTagList = "10000"; // default tag of a DIY book
	private int mBookStatus = 0; // book status, the default is normal
	private int existence_state = 2;//书籍存在状态
	private int mLoadType = 1;
	/**
	 * Starts at -1 and stays there until setLoadState is called or setBookStatus receives 1 or 2.
	 */
	private int loadState = -1;//加载书籍状态
	private float downloadPercent = 0.0f;
	private boolean hasUnload = false;
	private boolean hasRead = true;
	private String mBookUnderCause;
	
	public DIYBook() {
		// Seeds the under-cause text from a resource, so the getter returns that text until a
		// non-empty value is set.
		mBookUnderCause = AppUtils.getResources().getString(R.string.str_under_cause);
	}
	
	public int getLoadState() {
		return loadState;
	}

	public void setLoadState(int loadState) {
		this.loadState = loadState;
	}

	public float getDownloadPercent() {
		return downloadPercent;
	}

	public void setDownloadPercent(float downloadPercent) {
		this.downloadPercent = downloadPercent;
	}

	public boolean hasUnload() {
		return this.hasUnload;
	}
	
	public void setHasUnload(boolean hasUnload) {
		this.hasUnload = hasUnload;
	}
	
	public boolean hasRead() {
		return this.hasRead;
	}
	
	public void setHasRead(boolean hasRead) {
		this.hasRead = hasRead;
	}
	
	public int getExistence_state() {
		return existence_state;
	}

	public void setExistence_state(int existence_state) {
		this.existence_state = existence_state;
	}

	public int getLoadType() {
		return mLoadType;
	}

	public void setLoadType(int loadType) {
		mLoadType=loadType;
	}

	public String getBookGUID() {
		return mBookGUID;
	}
	
	public void setBookGUID(String guid) {
		mBookGUID = guid;
	}
	
	public String getBookName() {
		return mBookName;
	}
	
	public void setBookName(String name) {
		mBookName = name;
	}
	
	public String getBookSize() {
		return mBookSize;
	}
	
	public void setBookSize(String size) {
		mBookSize = size;
	}
	
	public String getBookCoverURL() {
		return this.mBookCoverURL;
	}
	
	public void setBookCoverURL(String url) {
		// The getter returns the encoded form, so a value read back may differ from the one passed
		// in.
		mBookCoverURL = AppUtil.getInstance().encodeUrl(url);
	}
	
	public String getBookCreateTime() {
		return mBookCreateTime;
	}
	
	public void setBookCreateTime(String time) {
		mBookCreateTime = time;
	}
	
	public String getBookAuthor() {
		return mBookAuthor;
	}
	
	public void setBookAuthor(String author) {
		mBookAuthor = author;
	}
	
	public String getBookDesc() {
		return mBookDesc;
	}
	
	public void setBookDesc(String desc) {
		mBookDesc = desc;
	}
	
	public String getBookPublisherID() {
		return mBookPublisherID;
	}
	
	public void setBookPublisherID(String id) {
		mBookPublisherID = id;
	}
	
	public String getBookPublisherName() {
		return mBookPublisherName;
	}
	
	public void setBookPublisherName(String name) {
		mBookPublisherName = name;
	}
	
	public String getBookFileList() {
		return mBookFileList;
	}
	
	public void setBookFileList(String list) {
		mBookFileList = list;
	}
	
	public String getBookListID() {
		return mBookListID;
	}
	
	public void setBookListID(String id) {
		mBookListID = id;
	}
	
	public String getBookTagList() {
		return mBookTagList;
	}
	
	public void setBookTagList(String list) {
		mBookTagList = list;
	}

	public int getBookStatus() {
		return mBookStatus;
	}
	
	/**
	 * The status is stored first and then drives other fields: 1 sets loadState 3 and hasUnload
	 * false, 2 sets loadState -4 and hasUnload false, and 0 and 3 set hasUnload true but leave
	 * loadState alone. For example, setBookStatus(2) on a new book moves loadState from -1 to -4.
	 * Any other value only stores the status.
	 */
	public void setBookStatus(int status) {
		mBookStatus = status;
		switch (status) {
		case 0:// The book is normal
			setHasUnload(true);
			break;
		case 1:
			setLoadState(3);
			setHasUnload(false);
			break;
		case 2://book delete
			setLoadState(-4);
			setHasUnload(false);
			break;
		case 3:// The book is under cause
			setHasUnload(true);
			// Uses a different resource key from the constructor's default, so status 3 replaces
			// the default under-cause text.
			setBookUnderCause(AppUtils.getResources().getString(R.string.under_cause));
			break;
		default:
			break;
		}
	}

	public String getBookUnderCause() {
		return mBookUnderCause;
	}

	public void setBookUnderCause(String mBookUnderCause) {
		// Null or empty input is ignored, so the previous text is kept and the getter never
		// returns an empty cause.
		if (!TextUtils.isEmpty(mBookUnderCause)) {
			this.mBookUnderCause = mBookUnderCause;
		}
	}
}
