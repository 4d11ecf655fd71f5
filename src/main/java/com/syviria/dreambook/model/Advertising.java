/*
 * Holds one ad board's title, introduction, background and icon addresses, link data and id, and
 * its type as an AD_TYPE value that starts as UN_KNOW. The type arrives as text and is mapped by
 * setAdvertisingType; every other field is stored as given.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import com.syviria.dreambook.constant.MXRConstant;

public class Advertising {

	private String mAdvertisingTitle;	//广告牌标题
	private String mAdvertisingIntroduction;	//广告牌介绍
	private String mAdvertisingBackground;	//广告牌背景地址
	private String mAdvertisingIcon;	//广告牌图标地址

	private MXRConstant.AD_TYPE mAdType = MXRConstant.AD_TYPE.UN_KNOW;	//广告牌类型
	private String mAdvertisingLinkData;	//广告牌连接地址数据
	private String mAdvertisingID;	//广告牌ID

	public String getAdvertisingBackground() {
		return mAdvertisingBackground;
	}

	public String getAdvertisingIcon() {
		return mAdvertisingIcon;
	}

	public String getAdvertisingIntroduction() {
		return mAdvertisingIntroduction;
	}

	public String getAdvertisingLinkData() {
		return mAdvertisingLinkData;
	}

	public String getAdvertisingTitle() {
		return mAdvertisingTitle;
	}

	public MXRConstant.AD_TYPE getAdvertisingType() {
		return mAdType;
	}

	public void setAdvertisingBackground(String adBackground) {
		this.mAdvertisingBackground = adBackground;
	}

	public void setAdvertisingIcon(String adIcon) {
		this.mAdvertisingIcon = adIcon;
	}

	public void setAdvertisingId(String adID) {
		this.mAdvertisingID = adID;
	}

	public void setAdvertisingIntroduction(String adIntroduction) {
		this.mAdvertisingIntroduction = adIntroduction;
	}

	public void setAdvertisingLinkData(String adLinkData) {
		this.mAdvertisingLinkData = adLinkData;
	}

	public void setAdvertisingTitle(String adTitle) {
		this.mAdvertisingTitle = adTitle;
	}

	/**
	 * Maps "1" to WEBSITE and "2" to APP. Other digit strings such as "3", strings with non-digits
	 * such as "-1", and digit strings too long for an int all leave the type unchanged. An empty
	 * string passes the digit check but fails parsing; that exception is caught, so the type again
	 * stays as it was.
	 */
	public void setAdvertisingType(String adType) {
		if(TextUtils.isDigitsOnly(adType)) {
			try {
				int type = Integer.parseInt(adType);
				switch(type) {
					case 1:
					mAdType = MXRConstant.AD_TYPE.WEBSITE;
					break;
					case 2:
					mAdType = MXRConstant.AD_TYPE.APP;
					break;
					
				}
			} catch(Exception e) {

			}
		}
	}
}
