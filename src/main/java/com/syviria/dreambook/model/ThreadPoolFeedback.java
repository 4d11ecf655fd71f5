package com.syviria.dreambook.model;

/**
 * Result of one download job run on a thread pool: errorCode 0 on success, a negative code naming
 * the failure otherwise, and the guid (or URL) of what was fetched.
 */
public class ThreadPoolFeedback {

	private int errorCode = 0;
	private String guid = null;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
}
