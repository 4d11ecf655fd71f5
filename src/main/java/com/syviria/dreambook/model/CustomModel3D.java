/*
 * Describes a 3D model tied to a marker, holding a marker id, a resource id, type and external
 * path. responseEvent shows the model by passing it to the inherited mContext when that context
 * implements ARInterface. print logs the marker id after the base class output.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class CustomModel3D extends BaseModel {

	private String mMarkerID = null;		//标签ID
	private String mResStoreID = null;		//资源ID
	/**
	 * A new instance has type 1 and an empty path until the setters change them.
	 */
	private int mResStoreType = 1;	//资源类型
	private String mResStorePath = "";		//共通3D模型需要的外部路径

	private void hideModel() {
	}

	/**
	 * 显示
	 */
	private void showModel() {
		if (mContext instanceof ARInterface) {
			((ARInterface) mContext).showModel(this);
		}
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
