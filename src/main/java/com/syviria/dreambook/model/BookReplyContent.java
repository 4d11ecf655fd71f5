/*
 * Extends BaseReplyContent with a message text, a keyword and a list of MessageInfo entries. The
 * full constructor passes the id to the parent and stores the rest, while the empty one leaves all
 * three null.
 */
package com.syviria.dreambook.model;

import java.util.List;

public class BookReplyContent extends BaseReplyContent {

	private String mMessageContent;
	private String mMessageKeyword;

	private List<MessageInfo> mMessageInfo;


	public List<MessageInfo> getmMessageInfo() {
		return mMessageInfo;
	}

	public String getmMessageKeyword() {
		return mMessageKeyword;
	}

	public String getmMessageContent() {
		return mMessageContent;
	}

	public void setmMessageInfo(List<MessageInfo> mMessageInfo) {
		this.mMessageInfo = mMessageInfo;
	}

	public void setmMessageKeyword(String mMessageKeyword) {
		this.mMessageKeyword = mMessageKeyword;
	}

	public void setmMessageContent(String mMessageContent) {
		this.mMessageContent = mMessageContent;
	}

	public BookReplyContent() {}

	public BookReplyContent(String id, String messageContent, String messageKeyword, List<MessageInfo> messageInfo) {
		super(id);
		mMessageContent = messageContent;
		mMessageKeyword = messageKeyword;
		// The list is kept by reference, so later changes the caller makes to it show through
		// getmMessageInfo.
		mMessageInfo = messageInfo;
	}


}
