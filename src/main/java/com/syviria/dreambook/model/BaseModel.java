/*
 * Adds a model ID to the base action, and print logs it on a line after the base fields.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class BaseModel extends BaseAction
{
    
    protected String mModelID = null;
    
    public String getModelID()
    {
        return this.mModelID;
    }
    
    @Override
    public void print()
    {
        super.print();
        Log.v("DreamBook", "mImageID:" + mModelID);
    }
    
    /**
     * Stores the value as given, including null.
     */
    public void setModelID(String mModelID)
    {
        this.mModelID = mModelID;
    }
    
}
