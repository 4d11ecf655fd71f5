package com.syviria.dreambook.model;

import android.text.TextUtils;

import com.syviria.dreambook.constant.MXRConstant;

/**
 * A page added to a card: its number and the path of its marker image inside the book folder
 * (e.g. "/markers/c.jpg"). num identifies the page; list order is the page order.
 */
public class PageMarker {

	private int mNum = 0;
	private String mURL = null;

	public int getNum() {
		return mNum;
	}

	public void setNum(int num) {
		this.mNum = num;
	}

	/**
	 * With a book guid, the full path of the image in that book's folder; with an empty guid, the
	 * stored path as it is (the form written back to the config).
	 */
	public String getURL(String bookGuid) {
		if (TextUtils.isEmpty(bookGuid) || mURL == null) {
			return mURL;
		}
		return MXRConstant.APP_ROOT_PATH + bookGuid + mURL;
	}

	public void setURL(String url) {
		this.mURL = url;
	}
}
