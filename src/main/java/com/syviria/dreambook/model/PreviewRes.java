/*
 * Plain holder for a preview: a URL named othersURL, a list of resource strings and a list of
 * preview image strings. Each setter stores the list reference it is given, and each getter
 * returns that same reference.
 */
package com.syviria.dreambook.model;

import java.util.List;

public class PreviewRes {

	private String othersURL;
	private List<String> resources;
	private List<String> previewImgs;
	
	public String getOthersURL() {
		return othersURL;
	}
	public List<String> getPreviewImgs() {
		return previewImgs;
	}
	public List<String> getResources() {
		return resources;
	}
	public void setOthersURL(String othersURL) {
		this.othersURL = othersURL;
	}
	public void setPreviewImgs(List<String> previewImgs) {
		this.previewImgs = previewImgs;
	}
	public void setResources(List<String> resources) {
		this.resources = resources;
	}
	
	
}
