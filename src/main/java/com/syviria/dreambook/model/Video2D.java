package com.syviria.dreambook.model;

import android.util.Log;

/**
 * Video played in a dialog through the AR context. Times are stored in seconds, as the book's
 * config gives them, and returned in milliseconds for the player.
 */
public class Video2D extends BaseVideo
{
    
    /**
     * Seconds become milliseconds, so 1.5 gives 1500. A start of 0 stays 0.
     */
    public float getStartTime()
    {
        return mStartTime * 1000;
    }
    
    /**
     * The -1 marker (no end) comes back unconverted.
     */
    public float getEndTime()
    {
        if (mEndTime != -1)
        {
            return mEndTime * 1000;
        }
        return -1;
    }
    
    /**
     * Negative starts are clamped to 0.
     */
    public void setStartTime(float startTime)
    {
        mStartTime = startTime < 0.0f ? 0.0f : startTime;
    }
    
    public void setEndTime(float endTime)
    {
        mEndTime = endTime;
    }
    
    @Override
    public void responseEvent()
    {
        if (mContext instanceof ARInterface)
        {
            ((ARInterface)mContext).showVideo(this);
        }
    }
    
    @Override
    public void noResponseEvent()
    {
        if (mContext instanceof ARInterface)
        {
            ((ARInterface)mContext).hideVideo(this);
        }
    }
    
    @Override
    public void print()
    {
        super.print();
        Log.v("DreamBook", "mResourcePath:" + mResourcePath);
    }
}
