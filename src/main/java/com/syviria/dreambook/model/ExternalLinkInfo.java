/*
 * Holds a GUID and a key, both null until set.
 */
package com.syviria.dreambook.model;

public class ExternalLinkInfo {
	private String guid = null;
	private String key = null;
	
	public String getGuid() {
		return guid;
	}
	
	public String getKey() {
		return key;
	}
	
	public void setGuid(String value) {
		guid = value;
	}
	
	public void setKey(String value) {
		key = value;
	}
	
}
