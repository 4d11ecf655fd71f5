/*
 * Tracking event that carries a marker ID and adds it to the inherited logging and event key.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class TrackedEvent extends BaseEvent {

	private String mMarkerID = null;

	public String getMarkerID() {
		return mMarkerID;
	}

	@Override
	public void print() {
		super.print();
		Log.v("DreamBook", "mMarkerID:" + this.mMarkerID);
	}

	@Override
	public void setEventKeyID() {
		// Key is type + "+" + marker ID. setMarkerID has to be called first, or the key ends in
		// "null".
		mEventKeyID = mEventType + "+" + mMarkerID;
	}

	public void setMarkerID(String markerID) {
		mMarkerID = markerID;
	}
}
