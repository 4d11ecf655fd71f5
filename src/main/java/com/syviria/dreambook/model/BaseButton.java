/*
 * Adds an image ID, an answer flag and a button kind to the base action, and print adds the first
 * two to the log output.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class BaseButton extends BaseAction
{
    
    protected String mImageID = null;
    
    protected boolean mIsAnswer = false;
    
    /**
     * mButtonType takes this constant's value, 0, when a button is created.
     */
    static public int BUTTON_TYPE_NORMAL = 0;
    
    static public int BUTTON_TYPE_XIAO_MENG = 1;
    
    private int mButtonType = BUTTON_TYPE_NORMAL;
    
    public boolean isAnswer()
    {
        return this.mIsAnswer;
    }
    
    public String getImageID()
    {
        return this.mImageID;
    }
    
    @Override
    public void print()
    {
        super.print();
        
        Log.v("DreamBook", "mImageID:" + mImageID + "|mIsAnswer:"
            + mIsAnswer);
    }
    
    public void setImageID(String mImageID)
    {
        this.mImageID = mImageID;
    }
    
    public void setIsAnswer(boolean mIsAnswer)
    {
        this.mIsAnswer = mIsAnswer;
    }
    
    /**
     * Stores any int without checking it against BUTTON_TYPE_NORMAL or BUTTON_TYPE_XIAO_MENG.
     */
    public void setButtonType(int buttonType)
    {
        mButtonType = buttonType;
    }
    
    public int getButtonType()
    {
        return mButtonType;
    }
    
}
