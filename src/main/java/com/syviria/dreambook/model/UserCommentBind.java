/*
 * Holds a pair of identifiers for binding a user comment, an int BPCId and a string BPClientId,
 * set through either constructor or the setters.
 */
package com.syviria.dreambook.model;

public class UserCommentBind {
	private int BPCId;
	private String BPClientId;

	/**
	 * Leaves BPCId at 0 and BPClientId null until the setters are called.
	 */
	public UserCommentBind() {

	}

	public UserCommentBind(int bpcid, String bpclientId) {
		this.BPCId = bpcid;
		this.BPClientId = bpclientId;
	}

	public int getBPCId() {
		return BPCId;
	}

	public String getBPClientId() {
		return BPClientId;
	}

	public void setBPCId(int bPCId) {
		BPCId = bPCId;
	}

	public void setBPClientId(String bPClientId) {
		BPClientId = bPClientId;
	}
}
