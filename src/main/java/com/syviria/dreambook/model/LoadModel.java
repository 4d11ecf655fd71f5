/*
 * Holds one downloadable model record as plain fields: two int ids link it to a model and a book,
 * and three strings hold its marker, XML and model URLs. Every field starts at 0 or null until its
 * setter runs, and no setter checks its input.
 */
package com.syviria.dreambook.model;

public class LoadModel {
	private int id;
	/**
	 * Kept apart from id, so a record carries its own id and the model id it points to as two
	 * separate numbers.
	 */
	private int modelId;
	private int bookId;
	private String markerUrl;
	private String xmlUrl;
	private String modelUrl;
	
	public int getBookId() {
		return bookId;
	}
	public int getId() {
		return id;
	}
	public String getMarkerUrl() {
		return markerUrl;
	}
	public int getModelId() {
		return modelId;
	}
	public String getModelUrl() {
		return modelUrl;
	}
	public String getXmlUrl() {
		return xmlUrl;
	}
	public void setBookId(int bookId) {
		this.bookId = bookId;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setMarkerUrl(String markerUrl) {
		this.markerUrl = markerUrl;
	}
	public void setModelId(int modelId) {
		this.modelId = modelId;
	}
	public void setModelUrl(String modelUrl) {
		this.modelUrl = modelUrl;
	}
	public void setXmlUrl(String xmlUrl) {
		this.xmlUrl = xmlUrl;
	}
	
}
