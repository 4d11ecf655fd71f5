/*
 * A 2D image whose response events show it and whose no-response events hide it, each time asking
 * the hosting context to do so and passing itself so the host knows which image is meant.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import com.syviria.dreambook.activity.BaseARActivity;

public class Image2D extends BaseImage{
	/**
	 * Path to the image resource; null until setResourcePath is called.
	 */
	private String mResourcePath=null;
	
    @Override
    public void noResponseEvent() {
        if (!TextUtils.isEmpty(mID) && mContext instanceof BaseARActivity) {
        }
        
        hideImage();
    }
    
    @Override
    public void responseEvent(){
        if (!TextUtils.isEmpty(mID) && mContext instanceof BaseARActivity) {
        }
        
        showImage();
    }
    
    /**
     * Does nothing unless mContext implements ARInterface.
     */
    private void showImage(){
        if(mContext instanceof ARInterface){
            ((ARInterface)mContext).showImage(this);
        }
    }
    
    private void hideImage(){
        if(mContext instanceof ARInterface){
            ((ARInterface)mContext).hideImage(this);
        }
    }
    
    @Override
    public void print(){
    	super.print();
    }
	public String getResourcePath() {
		return mResourcePath;
	}
	public void setResourcePath(String resourcePath) {
		mResourcePath = resourcePath;
	}
}
