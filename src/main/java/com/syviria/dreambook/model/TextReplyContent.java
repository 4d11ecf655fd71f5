/*
 * Reply content that carries a text message on top of the message ID held by BaseReplyContent.
 */
package com.syviria.dreambook.model;

public class TextReplyContent extends BaseReplyContent {
	private String mMessageContent = null;

	public TextReplyContent() {
		super();
	}

	/**
	 * Passes the message ID up to BaseReplyContent and keeps the text here.
	 */
	public TextReplyContent(String messageID, String messageContent) {
		super(messageID);
		this.mMessageContent = messageContent;
	}

	public String getmMessageContent() {
		return mMessageContent;
	}

	public void setmMessageContent(String mMessageContent) {
		this.mMessageContent = mMessageContent;
	}
}
