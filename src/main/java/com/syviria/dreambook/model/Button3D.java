/*
 * Extends BaseButton with the data for a button placed in 3D: a marker id, scale and position
 * vectors, an offset with its speed, animation types, a source label, a URL and a new-UGC flag.
 * Answering the event adds the button to its context's view when that context is an ARInterface,
 * while declining it does nothing.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class Button3D extends BaseButton {

	private String mMarkerID = null;
	private Vector3D mScale = null;
	private Vector3D mPosition = null;
	/**
	 * Defaults are offset 0, offset speed 1, animation types 0 and source "custom"; each keeps
	 * that value until its setter runs.
	 */
	private float mOffset = 0.0f;
	private float mOffsetSpeed = 1.0f;
	private int mAnimationTypes = 0;
	private String mSource = "custom";

	private String mUrl = null;
	private boolean mIsNewUGC = false;

	private void showButton() {
		// mContext comes from BaseButton; with any other context type the button is not added
		// anywhere.
		if (this.mContext instanceof ARInterface) {
			((ARInterface) mContext).addView(this);
		}
	}

	public int getAnimationTypes() {
		return this.mAnimationTypes;
	}

	public String getMarkerID() {
		return mMarkerID;
	}

	public float getOffset() {
		return mOffset;
	}

	public float getOffsetSpeed() {
		return mOffsetSpeed;
	}

	public Vector3D getPosition() {
		return mPosition;
	}

	public Vector3D getScale() {
		return mScale;
	}

	public String getSource() {
		return mSource;
	}

	public String getUrl() {
		return this.mUrl;
	}

	public boolean isNewUGC() {
		return mIsNewUGC;
	}

	@Override
	public void noResponseEvent() {

	}

	@Override
	public void print() {
		super.print();
		// Scale and position must both be set before this runs, since toString is called on each
		// directly.
		Log.v("DreamBook", "mMarkerID:" + mMarkerID + "|mScale:" + mScale.toString() + "|mPosition:" + mPosition.toString());
	}

	@Override
	public void responseEvent() {
		this.showButton();
	}

	public void setAnimationTypes(int mAnimationTypes) {
		this.mAnimationTypes = mAnimationTypes;
	}

	public void setIsNewUGC(boolean isNewUGC) {
		this.mIsNewUGC = isNewUGC;
	}

	public void setMarkerID(String id) {
		mMarkerID = id;
	}

	public void setOffset(float offset) {
		mOffset = offset;
	}

	public void setOffsetSpeed(float speed) {
		this.mOffsetSpeed = speed;
	}

	public void setPosition(Vector3D position) {
		mPosition = position;
	}

	public void setScale(Vector3D scale) {
		mScale = scale;
	}

	public void setSource(String source) {
		this.mSource = source;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

}
