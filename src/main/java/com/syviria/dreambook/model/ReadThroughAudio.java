/*
 * Holds one audio ID with a start time and an end time, where the end time defaults to -1; print
 * logs all three values under the "DreamBook" tag.
 */
package com.syviria.dreambook.model;

import android.util.Log;

/**
 * 全文音频信息
 */
public class ReadThroughAudio {
	private String mAudioID=null;
	private float mStartTime=0;
	private float mEndTime=-1;
	/**
	 * 获取信息各信息字段输出
	 */
	public void print(){
		Log.v("DreamBook", "mAudioID:"+mAudioID+"|mStartTime:"+mStartTime+"|mEndTime:"+mEndTime);
	}
	public String getAudioID() {
		return mAudioID;
	}
	
	public float getEndTime() {
		return mEndTime;
	}
	
	public float getStartTime() {
		return mStartTime;
	}
	
	public void setAudioID(String audioID) {
		mAudioID = audioID;
	}
	public void setEndTime(float endTime) {
		mEndTime = endTime;
	}
	public void setStartTime(float startTime) {
		// A negative start is clamped, so setStartTime(-2.5f) stores 0, while setEndTime stores
		// any value, including -1, unchanged.
		if(startTime<0){
			mStartTime=0;
		}else{
			mStartTime = startTime;
		}
	}
	
	
}
