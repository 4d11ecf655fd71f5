/*
 * Holds a property's string id and name. print logs both at verbose level under the "DreamBook"
 * tag, showing "null" for any value not yet set.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class BookProperty {
	private String mPropertyID = null;
	private String mPropertyName = null;
	
	public String getPropertyID()
	{
		return mPropertyID;
	}
	public String getPropertyName()
	{
		return mPropertyName;
	}
	
	public void print(){
		Log.v("DreamBook", "++++mPropertyID:" + mPropertyID + "|mPropertyName:" + mPropertyName);
	}
	
	public void setPropertyID(String iD)
	{
		mPropertyID = iD;
	}
	public void setPropertyName(String name)
	{
		mPropertyName = name;
	}
}
