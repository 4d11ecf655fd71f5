package com.syviria.dreambook.model;

import android.util.Log;

/**
 * Web link opened through the AR context. mLinkSource names where the content comes from and is
 * shown to the reader when set.
 */
public class Website extends BaseAction
{
    
    private String mLink = null;
    
    private String mLinkSource = null;
    
    public String getLink()
    {
        return mLink;
    }
    
    public void setLink(String link)
    {
        mLink = link;
    }
    
    public String getLinkSource()
    {
        return mLinkSource;
    }
    
    public void setLinkSource(String linkSource)
    {
        mLinkSource = linkSource;
    }
    
    @Override
    public void responseEvent()
    {
        if (mContext instanceof ARInterface)
        {
            ((ARInterface)mContext).showWebsite(this);
        }
    }
    
    @Override
    public void noResponseEvent()
    {
        if (mContext instanceof ARInterface)
        {
            ((ARInterface)mContext).hideWebsite(this);
        }
    }
    
    @Override
    public void print()
    {
        super.print();
        Log.v("DreamBook", "mLink:" + mLink + "|mLinkSource:" + mLinkSource);
    }
}
