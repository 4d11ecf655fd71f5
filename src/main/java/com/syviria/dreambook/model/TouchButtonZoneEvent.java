/*
 * Touch event on a button zone that carries an action ID and uses it in logging and in its event
 * key.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class TouchButtonZoneEvent extends BaseEvent {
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
		mActionID = actionID;
	}

	@Override
	public void setEventKeyID() {

		// Builds the key as type + "+" + action ID, so setActionID has to run first for the key to
		// include the action.
		mEventKeyID = this.mEventType + "+" + this.mActionID;
	}
}
