/*
 * Extends the base reply content with the text and image fields of a single-image reply: message
 * text, image position, explanation, and the type and content of what a tap on the image leads to.
 * All five added fields are Strings stored as given.
 */
package com.syviria.dreambook.model;

public class SingleMediaReplyContent extends BaseReplyContent {
	/**图片回复的文字内容*/
	private String mMessageContent;
	/**图片位置*/
	private String mImagePosition;
	/**图片说明*/
	private String mImageExplanation;
	/**图片点击后类型*/
	private String mImageClickType;
	/**图片点击后的内容*/
	private String mImageClickContent;	

	/**
	 * Leaves all five fields null and runs the parent's no-argument constructor implicitly.
	 */
	public SingleMediaReplyContent (){		
	}
	public SingleMediaReplyContent(String replyContent,
			String messageContent, String imagePosition,
			String imageExplanation, String imageClickType,
			String imageClickContent) {
		// Only the reply content goes to the parent; the other five arguments are kept here in
		// order.
		super(replyContent);
		this.mMessageContent = messageContent;
		this.mImagePosition = imagePosition;
		this.mImageExplanation = imageExplanation;
		this.mImageClickType = imageClickType;
		this.mImageClickContent = imageClickContent;
	}
	public String getmImageClickContent() {
		return mImageClickContent;
	}
	
	public String getmImageClickType() {
		return mImageClickType;
	}

	public String getmImageExplanation() {
		return mImageExplanation;
	}

	public String getmImagePosition() {
		return mImagePosition;
	}

	public String getmMessageContent() {
		return mMessageContent;
	}

	public void setmImageClickContent(String mImageClickContent) {
		this.mImageClickContent = mImageClickContent;
	}
	
	public void setmImageClickType(String mImageClickType) {
		this.mImageClickType = mImageClickType;
	}
	
	public void setmImageExplanation(String mImageExplanation) {
		this.mImageExplanation = mImageExplanation;
	}
	
	public void setmImagePosition(String mImagePosition) {
		this.mImagePosition = mImagePosition;
	}
	
	public void setmMessageContent(String mMessageContent) {
		this.mMessageContent = mMessageContent;
	}

}
