/*
 * Game action built on BaseAction, holding a game ID, show style, linked resources and marker ID
 * as strings. Both event hooks are overridden with empty bodies, so a Game does nothing on a
 * response or a no-response event. print logs the base fields and then this class's own fields.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class Game extends BaseAction
{
	/** 游戏ID**/
	private String mGameID;
	/** 展示样式**/
	private String mShowStyle;
	/** 关联资源**/
	private String mLinkedResources;
	/** 标记ID**/
	private String mMarkerID;
	
	/**
	 * 游戏
	 */
	public Game()
	{
		// Show style starts as an empty string while the other three fields start null, so only
		// the show style is safe to use without a null check.
		super();
		/** 游戏ID**/
		mGameID = null;
		/** 展示样式**/
		mShowStyle = "";
		/** 关联资源**/
		mLinkedResources = null;
		/** 标记ID**/
		mMarkerID = null;
	}
	
	
	@Override
	public void responseEvent()
	{	
	}
	
	@Override
	public void noResponseEvent()
	{	
	}	
	
	public String getGameID()
	{
		return mGameID;
	}
	
	public String getLinkedResources()
	{
		return mLinkedResources;
	}
	
	public String getMarkerID()
	{
		return mMarkerID;
	}
	
	public String getShowStyle()
	{
		return mShowStyle;
	}
	
	public void setGameID(String value)
	{
		mGameID = value;
	}
	
	public void setLinkedResources(String value)
	{
		mLinkedResources = value;
	}
	
	public void setMarkerID(String value)
	{
		mMarkerID = value;
	}
	
	public void setShowStyle(String value)
	{
		mShowStyle = value;
	}
	
	@Override
	public void print()
	{
		// The base fields are logged first, so their lines come before this class's own fields in
		// the log.
		super.print();
		Log.v("DreamBook", "mGameID:" + mGameID + "|mShowStyle:" + mShowStyle+ "|mLinkedResources:" + mLinkedResources
				+ "|mMarkerID:" + mMarkerID ) ;
		}
}
