/*
 * Holds one action's ID, its action kind, two flags and an optional Android Context, and is
 * extended here by the button, image, model and video classes. The kind can be set from a numeric
 * code or from an enum constant's name, and the two setters cover different kinds. The numeric
 * setter also keeps the raw code for getType. Input that matches no case leaves the current kind
 * as it was. print and the two event hooks only write verbose log lines under the DreamBook tag,
 * and subclasses may override them.
 */
package com.syviria.dreambook.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.constant.MXRConstant;

public class BaseAction
{
    
    /**
     * Null until setContext is called; this class reads it only in getContext.
     */
    protected Context mContext = null;
    
    /**
     * Null until setID is called; it is shared with subclasses through print.
     */
    protected String mID = null;
    
    /**
     * A new action reports DE_ACTION_3D_BUTTON until one of the setActionType overloads matches
     * its input. Of the two setters, only the String one can set this value again.
     */
    protected MXRConstant.ACTION_TYPE mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_3D_BUTTON;
    
    /**
     * Both flags start false and are only changed by their setters.
     */
    protected boolean mIsCustom = false;
    
    protected boolean mIsDiyDefault = false;
    
    // Raw numeric action type last passed to setActionType(int)
    private int mType = 0;
    
    /**
     * Subclasses call this first and then log their own fields on a second line.
     */
    public void print()
    {
        Log.v("DreamBook", "mID:" + mID + "|mActionType:" + mActionType);
    }
    
    public Context getContext()
    {
        return mContext;
    }
    
    public void setContext(Context context)
    {
        this.mContext = context;
    }
    
    public boolean isDiyDefault()
    {
        return mIsDiyDefault;
    }
    
    public void setID(String mID)
    {
        this.mID = mID;
    }
    
    public String getID()
    {
        return this.mID;
    }
    
    /**
     * Returns 0 until setActionType(int) runs; the String overload never changes it.
     */
    public int getType()
    {
        return mType;
    }
    
    /**
     * The raw code is stored before the switch, so it is kept even when no case matches. For
     * example, 7 leaves mActionType unchanged while getType returns 7. Codes 6 and 8 both give
     * DE_ACTION_FACE_RECORD. This overload never yields 3D_BUTTON, 3D_COMMON_MODEL,
     * 360_SCENE_IMAGE or GAME.
     */
    public void setActionType(int type)
    {
        this.mType = type;
        switch (type)
        {
            case 1:
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_2D_VIDEO;
                break;
            }
            case 2:
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_AUDIO;
                break;
            }
            case 3:
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_3D_MODEL;
                break;
            }
            case 4:
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE;
                break;
            }
            case 5:
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_2D_IMAGE;
                break;
            }
            case 6:
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_FACE_RECORD;
                break;
            }
            case 11:
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_COMMENT;
                break;
            }
            case 8:
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_FACE_RECORD;
                break;
            }
            
        }
    }
    
    /**
     * Compares the exact, case-sensitive constant name. Null, empty or unlisted names change
     * nothing. Unlike the int overload, it leaves mType alone, so getType may still show an older
     * code. It can set nine kinds but never FACE_RECORD or COMMENT.
     */
    public void setActionType(String type)
    {
        if (!TextUtils.isEmpty(type))
        {
            if ("DE_ACTION_AUDIO".equals(type))
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_AUDIO;
            }
            else if ("DE_ACTION_2D_IMAGE".equals(type))
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_2D_IMAGE;
            }
            else if ("DE_ACTION_2D_VIDEO".equals(type))
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_2D_VIDEO;
            }
            else if ("DE_ACTION_3D_BUTTON".equals(type))
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_3D_BUTTON;
            }
            else if ("DE_ACTION_3D_MODEL".equals(type))
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_3D_MODEL;
            }
            else if ("DE_ACTION_3D_COMMON_MODEL".equals(type))
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_3D_COMMON_MODEL;
            }
            else if ("DE_ACTION_WEBSITE".equals(type))
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE;
            }
            else if ("DE_ACTION_360_SCENE_IMAGE".equals(type))
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_360_SCENE_IMAGE;
            }
            else if ("DE_ACTION_GAME".equals(type))
            {
                this.mActionType = MXRConstant.ACTION_TYPE.DE_ACTION_GAME;
            }
        }
    }
    
    public MXRConstant.ACTION_TYPE getActionType()
    {
        return this.mActionType;
    }
    
    public void setIsCustom(boolean isCustom)
    {
        this.mIsCustom = isCustom;
    }
    
    public boolean isCustom()
    {
        return this.mIsCustom;
    }
    
    public void setIsDiyDefault(boolean isDiyDefault)
    {
        this.mIsDiyDefault = isDiyDefault;
    }
    
    /**
     * Neither hook changes any state in this class.
     */
    public void responseEvent()
    {
        Log.v("DreamBook","BaseAction responseEvent");
    }
    
    public void noResponseEvent()
    {
        Log.v("DreamBook","BaseAction noResponseEvent");
    }
    
}
