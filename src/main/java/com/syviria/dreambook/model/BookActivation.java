/*
 * Plain holder with one getter and one setter per field and no checks. A new instance has user ID
 * 0, null strings and state 201000 until a caller fills them in.
 */
package com.syviria.dreambook.model;

/**
 * 定义书籍激活的实体类
 *	userID					  用户ID
 *	deviceID                                  设备ID
 *	bookGUID                                  书籍GUID
 *	activationCode                            激活码
 *  activatState                              返回状态
 * */
public class BookActivation
{
    
    /**
     * userID is an int, so an unset user reads as 0 rather than null, unlike the three String
     * fields.
     */
    private int userID = 0;
    
    private String deviceID = null;
    
    private String bookGUID = null;
    
    private String activationCode = null;
    
    private int activatState = 201000;// 默认错误码
    
    public int getActivatState()
    {
        return activatState;
    }
    
    /**
     * Stores any int; nothing in this class maps state codes to outcomes.
     */
    public void setActivatState(int activatState)
    {
        this.activatState = activatState;
    }
    
    public String getActivationCode()
    {
        return activationCode;
    }
    
    public void setActivationCode(String activationCode)
    {
        this.activationCode = activationCode;
    }
    
    public String getBookGUID()
    {
        return bookGUID;
    }
    
    public void setBookGUID(String bookGUID)
    {
        this.bookGUID = bookGUID;
    }
    
    public String getDeviceID()
    {
        return deviceID;
    }
    
    public void setDeviceID(String deviceID)
    {
        this.deviceID = deviceID;
    }
    
    public int getUserID()
    {
        return userID;
    }
    
    public void setUserID(int userID)
    {
        this.userID = userID;
    }
    
}
