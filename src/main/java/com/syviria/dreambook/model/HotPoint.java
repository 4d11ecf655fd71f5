/*
 * Plain data holder for one hot point: an int ID, a GUID and action ID, a read flag, and two spare
 * string and two spare int slots, all set and read only through getters and setters.
 */
package com.syviria.dreambook.model;

public class HotPoint {
	private int mID;
	private String mGUID=null;
	private String mActionID=null;
	/**
	 * Starts false, so a new point counts as unread until setIsReaded(true) is called.
	 */
	private boolean mIsReaded=false;
	
	private String mExtStr1=null;
	private String mExtStr2=null;
	
	private int mExtInt1=0;
	private int mExtInt2=0;
	
	public String getActionID() {
		return mActionID;
	}
	public int getExtInt1() {
		return mExtInt1;
	}
	public int getExtInt2() {
		return mExtInt2;
	}
	public String getExtStr1() {
		return mExtStr1;
	}
	public String getExtStr2() {
		return mExtStr2;
	}
	public String getGUID() {
		return mGUID;
	}
	public int getID() {
		return mID;
	}
	public boolean isReaded() {
		return mIsReaded;
	}
	public void setActionID(String actionID) {
		mActionID = actionID;
	}
	public void setExtInt1(int extInt1) {
		mExtInt1 = extInt1;
	}
	public void setExtInt2(int extInt2) {
		mExtInt2 = extInt2;
	}
	public void setExtStr1(String extStr1) {
		mExtStr1 = extStr1;
	}
	public void setExtStr2(String extStr2) {
		mExtStr2 = extStr2;
	}
	public void setGUID(String guid) {
		mGUID = guid;
	}
	public void setID(int id) {
		mID = id;
	}
	public void setIsReaded(boolean readed) {
		mIsReaded = readed;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ID:");
		buffer.append(mID);
		buffer.append("|GUID:");
		buffer.append(mGUID);
		buffer.append("|ActionID:");
		buffer.append(mActionID);
		buffer.append("|IsReaded:");
		buffer.append(mIsReaded);
		return buffer.toString();
	}
}
