/*
 * Groups 3D buttons under one marker ID, keyed by each button's string ID in a HashMap, and prints
 * the marker together with all its buttons.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JSONMarker {
	private int mID = 0;
	private HashMap<String, Button3D> mButton3Ds = null;
	
	public JSONMarker(){
		mButton3Ds = new HashMap<String, Button3D>();
	}
	
	/**
	 * Returns the live map, so changes made by the caller change this marker.
	 */
	public HashMap<String, Button3D> getButton3Ds(){
		return mButton3Ds;
	}
	
	public int getMarkerID(){
		return mID;
	}

	/**
	 * Skips null buttons and empty IDs; a second button with the same ID replaces the first.
	 */
	public void pushButton3D(Button3D button){
		if(button == null){
			return;
		}
		
		String key = button.getID();
		if(TextUtils.isEmpty(key)){
			return;
		}
		
		if(mButton3Ds == null){
			mButton3Ds = new HashMap<String, Button3D>();
		}
		
		mButton3Ds.put(key, button);
	}
	
	public void setMarkerID(int id){
		mID = id;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("mID:");
		sb.append(mID);
		
		if(mButton3Ds != null && mButton3Ds.size() > 0){
			Set<Map.Entry<String, Button3D>> set = mButton3Ds.entrySet();
			if(set != null){
				Iterator<Map.Entry<String, Button3D>> iterator = set.iterator();
				while(iterator.hasNext()){
					Map.Entry<String, Button3D> entry = iterator.next();
					if(entry != null && entry.getValue() instanceof Button3D){
						sb.append("|****|");
						sb.append(entry.getValue().toString());
					}
				}
			}
		}
		
		return sb.toString();
	}
}
