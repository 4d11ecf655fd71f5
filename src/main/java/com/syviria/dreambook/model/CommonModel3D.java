/*
 * Describes a 3D model tied to an AR marker, holding a marker id, a resource id, type and path, a
 * caption and a display style. When responseEvent is called, the model passes itself to the
 * inherited mContext if that context implements ARInterface. print appends the marker id to the
 * base class log output.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class CommonModel3D extends BaseModel {

	public final static String STYTLE_COLOR_EGG = "0";
	public final static String STYTLE_COURSE = "1";

	private String mMarkerID;
	/**
	 * New instances use STYTLE_COLOR_EGG ("0") until setExhibitionStyle changes it; the other
	 * defined value is STYTLE_COURSE ("1").
	 */
	private String exhibitionStyle = STYTLE_COLOR_EGG;

	private String mResStoreID = null;		//资源ID
	private int mResStoreType = 1;			//资源类型
	private String mResStorePath = "";		//共通3D模型需要的外部路径

	private String caption;

	private void hideModel() {
	}

	/**
	 * 显示
	 */
	private void showModel() {

		// Any other kind of context makes this call do nothing, so the model is not handed
		// anywhere.
		if (mContext instanceof ARInterface) {
			((ARInterface) mContext).showModel(this);
		}
	}

	public String getCaption() {
		// Never returns null: a caption that is unset or set to null reads as the empty string.
		return caption == null ? "" : caption;
	}

	public String getExhibitionStyle() {
		return exhibitionStyle;
	}

	public String getMarkerID() {
		return mMarkerID;
	}

	public String getResStoreID() {
		return mResStoreID;
	}

	public String getResStorePath() {
		return mResStorePath;
	}

	public int getResStoreType() {
		return mResStoreType;
	}

	@Override
	public void noResponseEvent() {
		hideModel();
	}

	@Override
	public void print() {
		super.print();
		Log.v("DreamBook", "mMarkerID:" + mMarkerID);
	}

	@Override
	public void responseEvent() {
		showModel();
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setExhibitionStyle(String exhibitionStyle) {
		this.exhibitionStyle = exhibitionStyle;
	}

	public void setMarkerID(String markerID) {
		mMarkerID = markerID;
	}

	public void setResStoreID(String resStoreID) {
		mResStoreID = resStoreID;
	}

	public void setResStorePath(String resStorePath) {
		mResStorePath = resStorePath;
	}

	public void setResStoreType(int resStoreType) {
		mResStoreType = resStoreType;
	}
}
