/*
 * Plain holder for a prompt picture: its URL, a link type and link content, all kept as strings
 * exactly as passed to the setters.
 */
package com.syviria.dreambook.model;

public class PromptBox {
	
	private String picUrl;
	private String picLinkType;
	private String PicLinkContent;
	
	public String getPicLinkContent() {
		return PicLinkContent;
	}
	public String getPicLinkType() {
		return picLinkType;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicLinkContent(String picLinkContent) {
		PicLinkContent = picLinkContent;
	}
	public void setPicLinkType(String picLinkType) {
		this.picLinkType = picLinkType;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

}
