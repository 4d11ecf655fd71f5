/*
 * Holds two strings from a new-version check, a download path and a version description. Both stay
 * null until they are set.
 */
package com.syviria.dreambook.model;

public class NewVersionInfo {
	private String mAppDownloadPath;
	private String mNewVersionDesc;

	public String getAppDownloadPath() {
		return mAppDownloadPath;
	}

	public String getNewVersionDesc() {
		return mNewVersionDesc;
	}

	public void setAppDownloadPath(String mAppDownloadPath) {
		this.mAppDownloadPath = mAppDownloadPath;
	}

	public void setNewVersionDesc(String mNewVersionDesc) {
		this.mNewVersionDesc = mNewVersionDesc;
	}
}
