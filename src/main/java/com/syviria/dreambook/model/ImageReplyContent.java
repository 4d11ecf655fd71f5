/*
 * Image entry in a reply: it keeps the message text, position, explanation and click type and
 * click content as strings, with the UUID key handed up to BaseReplyContent.
 */
package com.syviria.dreambook.model;

public class ImageReplyContent extends BaseReplyContent{
    private String mMessageContent;
    private String mImagePosition;
    private String mImageExplanation;
    private String mImageClickType;
    private String mImageClickContent;
    
    /**
     * Leaves every field null, for filling through the setters.
     */
    public ImageReplyContent() {
	}
    public ImageReplyContent(String strUUIDKey, String strMessageContent, String strPosition, 
			String strExplanation, String strClickType, String strClickContent) {
    	// The UUID key goes to BaseReplyContent, not to a field in this class.
    	super(strUUIDKey);
		this.mMessageContent = strMessageContent;
		this.mImagePosition = strPosition;
		this.mImageExplanation = strExplanation;
		this.mImageClickType = strClickType;
		this.mImageClickContent = strClickContent;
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
	/**
	 * Despite the parameter name, this writes mImageClickContent only, and each setter below
	 * likewise writes only the field in its own name.
	 */
	public void setmImageClickContent(String mMessageContent) {
		this.mImageClickContent = mMessageContent;
	}
	public void setmImageClickType(String mMessageContent) {
		this.mImageClickType = mMessageContent;
	}
	public void setmImageExplanation(String mMessageContent) {
		this.mImageExplanation = mMessageContent;
	}
	public void setmImagePosition(String mMessageContent) {
		this.mImagePosition = mMessageContent;
	}
	public void setmMessageContent(String mMessageContent) {
		this.mMessageContent = mMessageContent;
	}
}
