/*
 * Links a GUID and a URL to a long progress value, with an int id of its own.
 */
package com.syviria.dreambook.model;

public class CacheProgress {
	private int id;
	private String guid;
	private String url;
	private long progress;

	public CacheProgress() {

	}

	/**
	 * Leaves id at 0; it has to be set separately with setId.
	 */
	public CacheProgress(String guid, String url, long progress) {
		this.guid = guid;
		this.url = url;
		this.progress = progress;
	}

	public String getGuid() {
		return guid;
	}

	public int getId() {
		return id;
	}

	public long getProgress() {
		return progress;
	}

	public String getUrl() {
		return url;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
