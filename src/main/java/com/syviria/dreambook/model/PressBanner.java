/*
 * Holds one banner entry: its ID, URL, content text, an optional linked StoreBook, a topic ID and
 * name, and a banner type that setBannerType derives from a numeric string. Every other field is
 * stored exactly as given, and mBannerType stays UN_KNOW until setBannerType is called.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import com.syviria.dreambook.constant.MXRConstant;

public class PressBanner {

	private StoreBook mStoreBook=null;
	private int topicId;
	private String topicName;
	
	private String mBannerID=null;
	private String mBannerURL=null;
	private String mBannerContent=null;
	private MXRConstant.BANNER_TYPE mBannerType=MXRConstant.BANNER_TYPE.UN_KNOW;
	
	public String getBannerContent() {
		return mBannerContent;
	}

	public String getBannerID() {
		return mBannerID;
	}
	
	public MXRConstant.BANNER_TYPE getBannerType() {
		return mBannerType;
	}

	public String getBannerURL() {
		return mBannerURL;
	}
	
	public int getTopicId() {
		return topicId;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setBannerContent(String bannerContent) {
		mBannerContent = bannerContent;
	}

	public void setBannerID(String bannerID) {
		mBannerID = bannerID;
	}

	/**
	 * A string of digits maps 0 to 6 onto a type, and any other number, such as "7", gives FAIL.
	 * Input containing a non-digit, such as "-1" or "2a", gives UN_KNOW.
	 */
	public void setBannerType(String bannerType) {
		
		// TextUtils.isDigitsOnly is true for an empty string, so "" reaches parseInt and ends in
		// the catch below.
		if(TextUtils.isDigitsOnly(bannerType)){
			try{
				int iType=Integer.parseInt(bannerType);
				switch(iType){
					case 0:
						mBannerType=MXRConstant.BANNER_TYPE.FAIL;
						break;
					case 1:
						mBannerType=MXRConstant.BANNER_TYPE.WEB;
						break;
					case 2:
						mBannerType=MXRConstant.BANNER_TYPE.BANNER;
						break;
					case 3:
						mBannerType=MXRConstant.BANNER_TYPE.SEARCH;
						break;
					case 4:
						mBannerType=MXRConstant.BANNER_TYPE.TOPIC;
						break;
					case 5:
						mBannerType=MXRConstant.BANNER_TYPE.SPECIAL_TOPIC;
						break;
					case 6:
						mBannerType=MXRConstant.BANNER_TYPE.QA;
						break;
					default:
						mBannerType=MXRConstant.BANNER_TYPE.FAIL;
						break;
							
				}
				
				
			}catch(NumberFormatException e){
				// out-of-range or empty value: keep the current type
			}
		}else{
			mBannerType=MXRConstant.BANNER_TYPE.UN_KNOW;
		}
	}

	public void setBannerURL(String bannerURL) {
		mBannerURL = bannerURL;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public StoreBook getStoreBook() {
		return mStoreBook;
	}

	public void setStoreBook(StoreBook book) {
		mStoreBook = book;
	}
	
}
