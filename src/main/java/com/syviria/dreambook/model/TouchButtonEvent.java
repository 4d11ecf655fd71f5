/*
 * Button touch event that carries an action ID and uses it in logging and in its event key.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class TouchButtonEvent extends BaseEvent {

	private String mActionID = null;

	public String getActionID() {
		return mActionID;
	}

	@Override
	public void print() {

		super.print();
		Log.v("DreamBook", "mActionID:" + this.mActionID);
	}

	public void setActionID(String actionID) {
		this.mActionID = actionID;
	}

	@Override
	public void setEventKeyID() {

		// The key is the event type, then "+", then the action ID. Call this after setActionID, or
		// the key ends in "null".
		mEventKeyID = this.mEventType + "+" + this.mActionID;
	}

}
