/*
 * Holds a book's scan environment: a preview image ID, a book mode enum, and several settings kept
 * as string codes. The constructor sets a default for every setting except templateID.
 * setBookModeType turns an int into the enum, with anything other than 1 treated as the old-book
 * mode. clear resets only the mode and the preview image ID, leaving the other settings untouched.
 */
package com.syviria.dreambook.model;

import android.util.Log;

import com.syviria.dreambook.constant.MXRConstant;

/**
 * 书籍环境数据
 */
public class Environment {

	/**
	 * Starts as an empty string, but clear sets it to null, so readers must handle both.
	 */
	private String mPreviewPageImageID= "";
	/**
	 * Changed only by setBookModeType(int) and clear, so it always holds one of the two enum
	 * values.
	 */
	private MXRConstant.BOOK_MODE_TYPE mBookModeType;
	private String trackMode;//跟踪模式
	private String modelSwitching;//模型切换
	private String promptType;//提示类型
	private String recognitionType;//识别方式
	private String card4DType;//4D卡片类型
	private String existModel;//是否存在3d模型
	/**是否连续扫描*/
	private String continuousScan;
	
	/**
	 * Has no default, so it is null until setTemplateID is called.
	 */
	private String templateID;
	public Environment() {
		super();
		//初始为旧书模式
		mBookModeType = MXRConstant.BOOK_MODE_TYPE.OLD_BOOK;
		// Defaults are kept as strings, so callers compare text such as "1" rather than ints.
		trackMode = "1";
		modelSwitching = "0";
		promptType = "0";
		recognitionType = "0";
		card4DType = "0";
		existModel = "1";
		continuousScan = "0";
	}
	
	/**
	 * Logs only the preview image ID; none of the other settings are printed.
	 */
	public void print() {
		Log.v("DreamBook", "mPreviewPageImageID:"+mPreviewPageImageID);
	}
	
	public String getPreviewPageImageID() {
		return mPreviewPageImageID;
	}
	public void setPreviewPageImageID(String mPreviewPageImageID) {
		this.mPreviewPageImageID = mPreviewPageImageID;
	}
	public MXRConstant.BOOK_MODE_TYPE getBookModeType() {
		return mBookModeType;
	}
	
	//1:新书模式  other：旧书模式
	public void setBookModeType(int bookModeType) {
		// Example: 1 gives NEW_BOOK, while 0, 2 or -1 all fall to the default and give OLD_BOOK.
		switch (bookModeType) {
		case 1:
			mBookModeType = MXRConstant.BOOK_MODE_TYPE.NEW_BOOK;
			break;

		default:
			mBookModeType = MXRConstant.BOOK_MODE_TYPE.OLD_BOOK;
			break;
		}
	}
	
	/**
	 * The string settings and templateID keep their current values after this call.
	 */
	public void clear() {
		mBookModeType = MXRConstant.BOOK_MODE_TYPE.OLD_BOOK;
		mPreviewPageImageID = null;
	}

	public String getTrackMode() {
		return trackMode;
	}

	public void setTrackMode(String trackMode) {
		this.trackMode = trackMode;
	}

	public String getModelSwitching() {
		return modelSwitching;
	}

	public void setModelSwitching(String modelSwitching) {
		this.modelSwitching = modelSwitching;
	}

	public String getPromptType() {
		return promptType;
	}

	public void setPromptType(String promptType) {
		this.promptType = promptType;
	}

	public String getRecognitionType() {
		return recognitionType;
	}

	public void setRecognitionType(String recognitionType) {
		this.recognitionType = recognitionType;
	}

	public String getCard4DType() {
		return card4DType;
	}

	public void setCard4DType(String card4dType) {
		card4DType = card4dType;
	}

	public String getExistModel() {
		return existModel;
	}

	public void setExistModel(String existModel) {
		this.existModel = existModel;
	}
	public String getContinuousScan() {
		return continuousScan;
	}

	public void setContinuousScan(String continuousScan) {
		this.continuousScan = continuousScan;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

}
