/*
 * Touch event on a 360 scene that carries an action ID and a touch position, and adds both to the
 * inherited logging and event key.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class Touch360SceneEvent extends BaseEvent{
	
	private String mActionID = null;
	private Vector2D mPosition = null;

	public String getActionID() {
		return mActionID;
	}

	public Vector2D getPosition() {
		return mPosition;
	}

	@Override
	public void print() {

		super.print();
		// Calls toString on mPosition, so setPosition must have been called with a non-null value
		// before print, or a NullPointerException is thrown.
		Log.v("DreamBook", "mActionID:" + this.mActionID + "|mPosition:" + mPosition.toString());
	}

	public void setActionID(String actionID) {
		mActionID = actionID;
	}

	@Override
	public void setEventKeyID() {
		
		// Joins the type and action ID with "+". For example, a type of T and an action of a1 give
		// "T+a1", and a null action gives "T+null".
		mEventKeyID = this.mEventType + "+" + this.mActionID;
	}

	public void setPosition(Vector2D position) {
		mPosition = position;
	}
}
