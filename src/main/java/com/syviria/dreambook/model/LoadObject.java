/*
 * Extends Book with three URL strings and an array of LoadModel records. The getters return the
 * stored references as they are, so a change made through a returned array also changes this
 * object's array.
 */
package com.syviria.dreambook.model;

public class LoadObject extends Book{
	private String markersURL;
	private String throughURL;
	private String othersURL;
	
	/**
	 * Stays null until setLoadModels is called, so callers must handle a missing array as well as
	 * an empty one.
	 */
	private LoadModel[] loadModels;

	public LoadModel[] getLoadModels() {
		return loadModels;
	}
	
	public String getMarkersURL() {
		return markersURL;
	}
	
	public String getOthersURL() {
		return othersURL;
	}

	public String getThroughURL() {
		return throughURL;
	}

	public void setLoadModels(LoadModel[] loadModels) {
		this.loadModels = loadModels;
	}
	
	public void setMarkersURL(String markersURL) {
		this.markersURL = markersURL;
	}

	public void setOthersURL(String othersURL) {
		this.othersURL = othersURL;
	}
	
	public void setThroughURL(String throughURL) {
		this.throughURL = throughURL;
	}
}
