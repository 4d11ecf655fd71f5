/*
 * Describes one trigger event: its ID, its event kind, and the groups it owns, keyed by group ID
 * in a map that the constructor creates. One group ID can be marked as first, and getInstanceGroup
 * looks that ID up in the map. That group must therefore be pushed under the same key before it
 * can be found, though the two calls may come in either order. The event kind is parsed from an
 * enum constant's name. print logs the event line and then each group through its own print.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.constant.MXRConstant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BaseEvent
{
    
    protected String mID = null;
    
    /**
     * Stays DE_EVENT_TRACKED until setEventType matches one of its five names.
     */
    protected MXRConstant.EVENT_TYPE mEventType = MXRConstant.EVENT_TYPE.DE_EVENT_TRACKED;
    
    /**
     * getGroups hands out this same map rather than a copy, so changes that callers make to it
     * show up in this event.
     */
    protected HashMap<String, Group> mGroups = null;
    
    protected String mEventKeyID = null;
    
    /**
     * A key into mGroups; it is not checked against the map when set.
     */
    protected String mFirstGroupID = null;
    
    protected MXRConstant.ACTION_TYPE mFirstActionType = MXRConstant.ACTION_TYPE.DE_ACTION_3D_BUTTON;
    
    public BaseEvent()
    {
        mGroups = new HashMap<String, Group>();
    }
    
    public void print()
    {
        Log.v("DreamBook", "mID:" + mID + "|mEventType:" + mEventType
            + "|mEventKeyID:" + mEventKeyID + "|mFirstActionType:"
            + mFirstActionType);
        // Entries come out in HashMap order, not in the order they were pushed. The instanceof
        // check also skips null values, which HashMap allows.
        if (mGroups != null && mGroups.size() > 0)
        {
            Iterator<Map.Entry<String, Group>> iterator = mGroups.entrySet()
                .iterator();
            if (iterator != null)
            {
                Log.v("DreamBook", "++++++++++++++");
                while (iterator.hasNext())
                {
                    Map.Entry<String, Group> entry = iterator.next();
                    if (entry != null)
                    {
                        Log.v("DreamBook", "key:" + entry.getKey());
                        if (entry.getValue() instanceof Group)
                        {
                            Group group = (Group)entry.getValue();
                            group.print();
                        }
                    }
                }
            }
        }
    }
    
    public void setFirstActionType(MXRConstant.ACTION_TYPE actionType)
    {
        this.mFirstActionType = actionType;
    }
    
    public void setEventKeyID()
    {
        
    }
    
    public String getEventKeyID()
    {
        return this.mEventKeyID;
    }
    
    public void setFirstGroupID(String groupID)
    {
        this.mFirstGroupID = groupID;
    }
    
    /**
     * Returns null when the first group ID is unset or empty, or when no group is stored under it.
     * For example, setFirstGroupID("g1") together with pushGroup("g1", g) makes this return g.
     */
    public Group getInstanceGroup()
    {
        Group group = null;
        if (mGroups != null && !TextUtils.isEmpty(mFirstGroupID))
        {
            group = mGroups.get(mFirstGroupID);
        }
        return group;
    }
    
    public HashMap<String, Group> getGroups()
    {
        return this.mGroups;
    }
    
    /**
     * put replaces any group already stored under the same id, and a null id is accepted as a key.
     */
    public void pushGroup(String id, Group group)
    {
        if (mGroups != null)
        {
            mGroups.put(id, group);
        }
    }
    
    /**
     * 设置类型
     */
    public void setEventType(String typeStr)
    {
        // Case-sensitive exact match; null, empty or unknown strings leave mEventType as it was.
        if (!TextUtils.isEmpty(typeStr))
        {
            if ("DE_EVENT_TRACKED".equals(typeStr))
            {
                this.mEventType = MXRConstant.EVENT_TYPE.DE_EVENT_TRACKED;
            }
            else if ("DE_EVENT_TOUCH_BUTTON".equals(typeStr))
            {
                this.mEventType = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON;
            }
            else if ("DE_EVENT_TOUCH_ZONE_BUTTON".equals(typeStr))
            {
                this.mEventType = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_ZONE_BUTTON;
            }
            else if ("DE_EVENT_TOUCH_MODEL".equals(typeStr))
            {
                this.mEventType = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_MODEL;
            }
            else if ("DE_EVENT_TOUCH_360_SCENE".equals(typeStr))
            {
                this.mEventType = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_360_SCENE;
            }
        }
    }
    
    public MXRConstant.EVENT_TYPE getEventType()
    {
        return this.mEventType;
    }
    
    public void setID(String iD)
    {
        mID = iD;
    }
    
    public String getID()
    {
        return mID;
    }
}
