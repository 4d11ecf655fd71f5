/*
 * Carries a single message-type string that callers can reach directly or through the accessors,
 * and is Serializable.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;

public class BaseReplyContent implements Serializable
{
    public String mMessageType;
    
    /**
     * Leaves mMessageType null.
     */
    public BaseReplyContent()
    {
        
    }
    
    public BaseReplyContent(String type)
    {
        mMessageType = type;
    }
    
    public void setmMessageType(String type)
    {
        mMessageType = type;
    }
    
    public String getmMessageType()
    {
        return mMessageType;
    }
}
