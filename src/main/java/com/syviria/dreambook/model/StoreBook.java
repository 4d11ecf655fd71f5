/*
 * Store-listing record for one book that extends BookInfo with store-side data. It holds
 * identifiers, publisher and press, links and the icon path, counters for reads, downloads and
 * praise, a star rating, and flags for newness, update, lock icon and serial lock. All state sits
 * in plain fields behind getters and setters, with no validation or synchronization. getBookDesc
 * is the only method that changes state when it reads.
 */
package com.syviria.dreambook.model;

public class StoreBook extends BookInfo{
	private static final long serialVersionUID = -7060210544600464481L;
	/**
	 * Int identifier, kept apart from the string mBookID. getId and setId use this field, while
	 * getBookId and setBookId use mBookID.
	 */
	private int mID;	
	private String mBookID;
	private String mPressID;
	private String mPublisher;
	private String mBookMailUrl;	
	private String mBookIconRealPath;	
	/**
	 * A new instance starts as not new, with no update pending and no lock icon, until the setters
	 * say otherwise.
	 */
	private boolean mIsNew = false;
	private float mStar;
	private boolean isOneLine;
	private String mBookListID;	
	private String mBookTagList;
	private String mBookDesc;
	/**
	 * Held as an int, not a boolean, even though its getter is named isNeedShowPublisherInfo. The
	 * class gives its values no meaning.
	 */
	private int mIsNeedShowPublisherInfo;
	private int mBookReadTimes;	
	private String mBookPress;	
	private int mDownloadTimes;	
	private int mPraiseTimes;	
	private boolean mAppIsNeedUpdate=false;//此书籍是否需要更新标记
	private String mAppDownloadPath;	
	private boolean mIsShowLockIcon=false;	
	private int sdkShareType;
	/**
	 * A new instance starts with no serial number but with the serial lock on (isSerialLock true).
	 * Callers must clear the lock explicitly with setSerialLock(false).
	 */
	private String serialNum = null;
	private boolean isSerialLock = true;
	public String getAppDownloadPath() {
		return mAppDownloadPath;
	}
	/**
	 * Replaces a null description with "" and stores it, so callers never receive null. A later
	 * setBookDesc(null) puts null back until the next call here.
	 */
	public String getBookDesc() {
		if(mBookDesc == null){
			mBookDesc = "";
		}
		return mBookDesc;
	}
	public String getBookIconRealPath() {
		return mBookIconRealPath;
	}
	/**
	 * Returns the string book ID in mBookID, not the int from getId.
	 */
	public String getBookId() {
		return mBookID;
	}
	public String getBookListID() {
		return mBookListID;
	}
	public String getBookMailUrl() {
		return mBookMailUrl;
	}
	public String getBookPress() {
		return mBookPress;
	}
	public int getBookReadTimes() {
		return mBookReadTimes;
	}
	public String getBookTagList() {
		return mBookTagList;
	}
	public int getDownloadTimes() {
		return mDownloadTimes;
	}
	public int getId() {
		return mID;
	}
	public int getPraiseTimes() {
		return mPraiseTimes;
	}
	public String getPressID() {
		return mPressID;
	}
	public String getPublisher() {
		return mPublisher;
	}
	public int getSdkShareType() {
		return sdkShareType;
	}
	public String getSerialNum() {
		return serialNum;
	}
	/**
	 * Returns the value stored by setStars. No range is enforced, so any float, including a
	 * negative or NaN value, passes through unchanged.
	 */
	public float getStars() {
		return mStar;
	}
	public boolean isAppNeedUpdate() {
		return mAppIsNeedUpdate;
	}
	/**
	 * Returns the raw int set by setIsNeedShowPublisherInfo, which defaults to 0.
	 */
	public int isNeedShowPublisherInfo() {
		return mIsNeedShowPublisherInfo;
	}
	public boolean isNew() {
		return mIsNew;
	}
	public boolean isOneLine() {
		return isOneLine;
	}
	public boolean isSerialLock() {
		return isSerialLock;
	}
	public boolean isShowLockIcon() {
		return mIsShowLockIcon;
	}
	public void setAppDownloadPath(String appDownloadPath) {
		mAppDownloadPath = appDownloadPath;
	}
	public void setAppIsNeedUpdate(boolean appIsNeedUpdate) {
		mAppIsNeedUpdate = appIsNeedUpdate;
	}
	public void setBookDesc(String bookDesc) {
		mBookDesc = bookDesc;
	}
	public void setBookIconRealPath(String bookIconRealPath) {
		mBookIconRealPath = bookIconRealPath;
	}
	public void setBookId(String bookId) {
		mBookID = bookId;
	}
	public void setBookListID(String bookListID) {
		mBookListID = bookListID;
	}
	public void setBookMailUrl(String bookMailUrl) {
		mBookMailUrl = bookMailUrl;
	}
	public void setBookPress(String bookPress) {
		mBookPress = bookPress;
	}
	public void setBookReadTimes(int bookReadTimes) {
		mBookReadTimes = bookReadTimes;
	}
	public void setBookTagList(String bookTagList) {
		mBookTagList = bookTagList;
	}
	public void setDownloadTimes(int downloadTimes) {
		mDownloadTimes = downloadTimes;
	}
	public void setId(int ID) {
		mID = ID;
	}
	public void setIsNeedShowPublisherInfo(int isNeedShowPublisherInfo) {
		mIsNeedShowPublisherInfo = isNeedShowPublisherInfo;
	}
	public void setIsNew(boolean isNew) {
		mIsNew = isNew;
	}

	public void setIsOneLine(boolean isOneLine) {
		this.isOneLine = isOneLine;
	}
	public void setPraiseTimes(int praiseTimes) {
		mPraiseTimes = praiseTimes;
	}
	public void setPressID(String pressID) {
		mPressID = pressID;
	}
	public void setPublisher(String publisher) {
		mPublisher = publisher;
	}
	
	public void setSdkShareType(int sdkShareType) {
		this.sdkShareType = sdkShareType;
	}
	/**
	 * Setting this to false is the only way, in this class, to turn off the serial lock that
	 * starts on.
	 */
	public void setSerialLock(boolean isSerialLock) {
		this.isSerialLock = isSerialLock;
	}
	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}
	public void setShowLockIcon(boolean isShowLockIcon) {
		mIsShowLockIcon = isShowLockIcon;
	}
	public void setStars(float star) {
		mStar = star;
	}
}
