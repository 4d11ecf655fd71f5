/*
 * A group ID together with an ordered list of BaseAction items. pushAction appends to the list,
 * and print logs the ID and then each action after a separator line.
 */
package com.syviria.dreambook.model;

import android.util.Log;

import java.util.ArrayList;

public class Group
{
	/** 组ID**/
	private String mGroupID;
	/**
	 * Created in the constructor, and getActions returns this same list, so callers who change it
	 * change the group.
	 */
	private ArrayList<BaseAction> mActions;
	
	/**
	 * 组
	 */
	public Group()
	{
		super();
		/** ID**/
		mGroupID = null;
		/** ListAction**/
		mActions = new ArrayList<BaseAction>();
	}
	
	public String getGroupID()
	{
		return mGroupID;
	}
	
	public ArrayList<BaseAction> getActions()
	{
		return mActions;
	}
	
	public void setGroupID(String value)
	{
		mGroupID = value;
	}
	
	public void pushAction(BaseAction action)
	{
		if(mActions != null)
		{
			mActions.add(action);
		}
	}
	
	public void print()
	{
		Log.v("DreamBook", "mGroupID:" + mGroupID );
		// A null or empty list logs only the group ID.
		if(mActions != null && mActions.size() > 0)
		{
			for(BaseAction action : mActions)
			{
				Log.v("DreamBook", "************" );
				action.print();
			}
		}
	}
}
