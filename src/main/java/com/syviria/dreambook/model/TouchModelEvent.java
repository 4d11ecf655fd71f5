/*
 * Touch event on a model that carries an action ID and a collider name. Both go into its event
 * key, but only the action ID is logged.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class TouchModelEvent extends BaseEvent {

	private String mActionID = null;
	private String mColliderName = null;

	public String getActionID() {
		return mActionID;
	}

	public String getColliderName() {
		return mColliderName;
	}

	@Override
	public void print() {

		super.print();
		// Logs only the action ID. The collider name is left out of this output even though it is
		// part of the key.
		Log.v("DreamBook", "mActionID:" + this.mActionID);
	}

	public void setActionID(String actionID) {
		mActionID = actionID;
	}

	public void setColliderName(String colliderName) {
		mColliderName = colliderName;
	}

	@Override
	public void setEventKeyID() {

		// Three-part key. For example, type T, action a1 and collider c give "T+a1+c". Any unset
		// part appears as "null".
		mEventKeyID = mEventType + "+" + mActionID + "+" + mColliderName;
	}
}
