/*
 * Describes an audio action: clip id, resource path, loop flag and start and end times. On a
 * response event it asks its context to play the clip through ARInterface, and on a no-response
 * event to stop at once. Times are stored as set and multiplied by 1000 in the getters, with -1
 * marking no end time.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.activity.BaseARActivity;

public class Audio extends BaseAction {
    private String mAudioID = null;
    private boolean mIsLoop = false;
    private String mResourcePath = null;
    private float mStartTime = 0;
    private float mEndTime = -1; // 默认不设置
    private boolean mFromTrackEvent = false; // 默认不设置

    public String getAudioID() {
        return mAudioID;
    }

    /**
     * Returns the stored value times 1000, for example 2.5 becomes 2500.0; -1 is passed through as
     * the no-end marker.
     */
    public float getEndTime() {
        if (mEndTime != -1) {
            return mEndTime * 1000;
        }
        return -1;
    }

    public String getResourcePath() {
        return mResourcePath;
    }

    /**
     * Returns the stored value times 1000, for example 1.5 gives 1500.0; 0 is returned unchanged.
     */
    public float getStartTime() {
        if (mStartTime != 0) {
            return mStartTime * 1000;
        }
        return mStartTime;
    }

    /**
     * Joins the inherited action id and the audio id with "+", so "7" and "a3" give "7+a3"; a null
     * part appears as "null".
     */
    public String getUniqueAudioID() {
        return mID + "+" + mAudioID;
    }

    public boolean isFromTrackEvent() {
        return mFromTrackEvent;
    }

    public boolean isLoop() {
        return mIsLoop;
    }

    @Override
    public void noResponseEvent() {
        if (!TextUtils.isEmpty(mID)) {
            if (mContext instanceof BaseARActivity) {
            }
        }
        // Track-event audio requires the context to be a BaseARActivity, other audio only an
        // ARInterface; both paths stop playback immediately.
        if (mFromTrackEvent) {
            if(mContext instanceof BaseARActivity)
            {
                ((ARInterface) mContext).stopAudio(true);
            }
        } else {
            if (mContext instanceof ARInterface) {
                ((ARInterface) mContext).stopAudio(true);
            }
        }
    }

    @Override
    public void print() {
        super.print();
        Log.v("DreamBook", "mAudioID:" + mAudioID + "|mIsLoop:" + mIsLoop + "|mStartTime:" + mStartTime + "|mEndTime:" + mEndTime);
    }

    @Override
    public void responseEvent() {
        if (mContext instanceof ARInterface) {
            // 播放
            ((ARInterface) mContext).playAudio(this);
        }
    }

    public void setAudioID(String audioID) {
        mAudioID = audioID;
    }

    public void setEndTime(float endTime) {
        mEndTime = endTime;
    }

    public void setFromTrackEvent(boolean fromTrackEvent) {
        mFromTrackEvent = fromTrackEvent;
    }

    public void setIsLoop(boolean loop) {
        mIsLoop = loop;
    }

    public void setResourcePath(String resourcePath) {
        mResourcePath = resourcePath;
    }

    /**
     * Negative values are clamped to 0, so getStartTime never returns a negative time.
     */
    public void setStartTime(float startTime) {
        if (startTime < 0.0f) {
            mStartTime = 0.0f;
        } else {
            mStartTime = startTime;
        }
    }
}
