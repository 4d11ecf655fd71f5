/*
 * Extends BookInfo with the data for a purchased book, which parseJson fills from a JSON object.
 * Cover paths are stored encoded and read back with a value derived from the creation date
 * appended. The download percentage is kept in this class's own field rather than through
 * BookInfo.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;

import org.json.JSONObject;

/**
 * 已购书信息
 */
public class PurchaseBook extends BookInfo{
	
	private String mBookListID;
	private String mBookDesc;
	private String mPublisherName;
	private int mSurplusUnlockTimes=0;
	private String mBookTagList;
	/**
	 * 书籍下载百分比
	 */
	private float downloadPercent = 0;
	
	public String getBookDesc() {
		return mBookDesc;
	}
	
	@Override
	public float getDownloadPercent() {
		return downloadPercent;
	}
	
	public String getPublisherName() {
		return mPublisherName;
	}
	
	public String getBookListID() {
		return mBookListID;
	}
	
	/**
	 * @return the mSurplusUnlockTimes
	 */
	public int getSurplusUnlockTimes() {
		return mSurplusUnlockTimes;
	}

	/**
	 * Missing keys give "" from optString and 0 from optInt or optLong, so an incomplete object
	 * still parses without throwing. The book list ID and tag list are not read here and keep
	 * whatever their setters stored.
	 */
	public void parseJson(JSONObject json) {
		setGUID(json.optString("bookGUID"));
		setBookName(json.optString("bookName"));
		setCoverImagePath(json.optString("bookCoverURL"));
		setBookSize(json.optLong("bookSize"));
		setCreateDate(json.optString("bookCreateTime"));
		
		setFileListURL(json.optString("bookFilelistURL"));
		
		setPublisherName(json.optString("publisherName"));
		
		setBookDesc(json.optString("bookDESC"));
		
		setSurplusUnlockTimes(json.optInt("surplusUnlockTimes"));
		
		setUnlockType(json.optInt("bookUnlockType"));
		setLockedPage(json.optString("bookLockedPage"));
		setCodeID(json.optInt("codeID"));
		setBookType(json.optString("bookType"));
	}
	
	public void setBookDesc(String bookDesc) {
		mBookDesc = bookDesc;
	}
	
	@Override
	public void setDownloadPercent(float downloadPercent) {
		this.downloadPercent = downloadPercent;
	}
	
	public void setPublisherName(String publisherName) {
		mPublisherName = publisherName;
	}
	
	public void setBookListID(String bookListID) {
		mBookListID = bookListID;
	}
	
	public void setBookTagList(String bookTagList) {
		mBookTagList = bookTagList;
	}
	
	public String getBookTagList() {
		return mBookTagList;
	}
	
	/**
	 * @param surplusUnlockTimes the surplusUnlockTimes to set
	 */
	public void setSurplusUnlockTimes(int surplusUnlockTimes) {
		this.mSurplusUnlockTimes = surplusUnlockTimes;
	}
	private int codeID = 0;
	
	public int getCodeID() {
		return codeID;
	}
	
	public void setCodeID(int codeID) {
		this.codeID = codeID;
	}
	
	@Override
	public String getCoverImagePath() {
		// The create date is read at call time, so it does not matter that parseJson sets the
		// cover path before the create date.
		return mCoverImagePath+ARUtil.getInstance().stripDateSeparators(mCreateDate);
	}
	
	/**
	 * 保存编码后的封面路径
	 * @param coverImagePath
	 */
	@Override
	public void setCoverImagePath(String coverImagePath) {
		// Encoding happens here on the way in, so the stored field is already encoded when
		// getCoverImagePath appends to it.
		mCoverImagePath=AppUtil.getInstance().encodeUrl(coverImagePath);
	}

}
