/*
 * Adds a video ID, a resource path and start and end times to the base action.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class BaseVideo extends BaseAction
{
    
    protected String mResourcePath = null;
    
    protected String mVideoID = null;
    
    /**
     * There are no setters for the times here, so outside subclasses they keep 0 and -1. print
     * logs them along with the video ID but not mResourcePath.
     */
    protected float mStartTime = 0;
    
    protected float mEndTime = -1;
    
    public String getResourcePath()
    {
        return this.mResourcePath;
    }
    
    public String getVideoID()
    {
        return this.mVideoID;
    }
    
    @Override
    public void print()
    {
        super.print();
        
        Log.v("DreamBook", "mVideoID:" + mVideoID + "|mStartTime:"
            + mStartTime + "|mEndTime:" + mEndTime);
    }
    
    public void setResourcePath(String mResourcePath)
    {
        this.mResourcePath = mResourcePath;
    }
    
    public void setVideoID(String mVideoID)
    {
        this.mVideoID = mVideoID;
    }
    
}
