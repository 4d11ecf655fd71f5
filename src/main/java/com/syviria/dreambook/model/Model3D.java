/*
 * A BaseModel for a 3D model tied to a marker id. It holds string settings for camera background
 * and move mode, each starting at "0", plus an id, type and path under which its resources are
 * stored. responseEvent asks the inherited mContext to show this model, and only when that context
 * is an ARInterface. print logs the marker id after the base output.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class Model3D extends BaseModel {
	/** 标识图id */
	private String mMarkerID = null;
	private String mCameraBackground = "0";
	private String mMovemode = "0";
	/**资源保存id*/
	private String mResStoreID=null;
	/**资源保存类型*/
	private int mResStoreType=1;
	/**资源保存路径*/
	private String mResStorePath="";
	
	public String getCameraBackground() {
		return mCameraBackground;
	}
	
	/**
	 * 获取Marker的ID
	 */
	public String getMarkerID() {
		return mMarkerID;
	}
	
	public String getMovemode() {
		return mMovemode;
	}
	
	/**资源保存id*/
	public String getResStoreID() {
		return mResStoreID;
	}
	
	/**资源保存路径
	 */
	public String getResStorePath() {
		return mResStorePath;
	}
	
	/**资源保存类型
	 */
	public int getResStoreType() {
		return mResStoreType;
	}
	
	private void hideModel() {
	}

	@Override
	public void noResponseEvent() {
		hideModel();
		
	}
	@Override
	public void print() {
		super.print();
		// Written at verbose level under the tag "DreamBook", right after whatever super.print has
		// logged.
		Log.v("DreamBook", "mMarkerID:" + mMarkerID);
	}
	@Override
	public void responseEvent() {
		showModel();
	}
	public void setCameraBackground(String mCameraBackground) {
		this.mCameraBackground = mCameraBackground;
	}
	
	/**
	 * 设置Marker的ID
	 */
	public void setMarkerID(String markerID) {
		this.mMarkerID = markerID;
	}
	
	public void setMovemode(String movemode) {
		this.mMovemode = movemode;
	}
	
	public void setResStoreID(String resStoreID) {
		this.mResStoreID = resStoreID;
	}
	
	/***资源保存路径
	 */
	public void setResStorePath(String resStorePath) {
		this.mResStorePath = resStorePath;
	}
	
	public void setResStoreType(int type){
		this.mResStoreType=type;
	}
	
	private void showModel() {
		// Any other kind of context makes the call do nothing. This object is passed as is, so the
		// interface gets the live instance.
		if (mContext instanceof ARInterface) 
		{
			((ARInterface) mContext).showModel(this);
		}
	}
}
