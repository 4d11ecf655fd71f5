/*
 * Adds an image ID to the base action, and print appends it after the base fields.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class BaseImage extends BaseAction
{
    
    protected String mImageID = null;
    
    public String getImageID()
    {
        return this.mImageID;
    }
    
    @Override
    public void print()
    {
        super.print();
        Log.v("DreamBook", "|mImageID:" + mImageID);
    }
    
    /**
     * Stores the value as given, including null.
     */
    public void setImageID(String mImageID)
    {
        this.mImageID = mImageID;
    }
    
}
