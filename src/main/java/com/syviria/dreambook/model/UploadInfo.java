/*
 * Holds the state of one upload, with a source code, source content, load state, book GUID and
 * path, in plain fields behind getters and setters.
 */
package com.syviria.dreambook.model;

public class UploadInfo {
	/**
	 * Source starts at 0 and content at "", so getSourceContent returns an empty string rather
	 * than null before any set.
	 */
	private int mDiySource = 0;
	private String mSourceContent = "";
	/**
	 * Load state defaults to 0. The class gives its int values no meaning and checks no range.
	 */
	private int mLoadState;
	private String mBookGUID;
	private String mPath;

	public String getBookGUID() {
		return mBookGUID;
	}

	public int getDiySource() {
		return mDiySource;
	}

	public int getLoadState() {
		return mLoadState;
	}

	public String getPath() {
		return mPath;
	}

	public String getSourceContent() {
		return mSourceContent;
	}

	public void setBookGUID(String bookGUID) {
		mBookGUID = bookGUID;
	}

	public void setDiySource(int diySource) {
		mDiySource = diySource;
	}

	public void setLoadState(int loadState) {
		mLoadState = loadState;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public void setSourceContent(String sourceContent) {
		mSourceContent = sourceContent;
	}

}
