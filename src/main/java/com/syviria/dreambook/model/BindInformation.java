/*
 * Plain data holder for one account binding: database and user IDs, bind kind, login and nick
 * names, and two flags. It is filled either field by field or through the all-fields constructor,
 * and nothing checks the values it is given.
 */
package com.syviria.dreambook.model;

public class BindInformation  {
    private int    dbId;
    private int    userId;
    private String bindType;
    private String loginName;
    private String nickName;
    /**
     * These two flags are boxed Booleans that start false. The constructor and setters accept
     * null, so the getters can then return null, and unboxing that result into a boolean throws
     * NullPointerException.
     */
    private Boolean isMain = false;
    private Boolean isSetPwd = false;

    public BindInformation(){
    }

    /**
     * Copies every argument as given, so null flags passed here replace the false defaults.
     */
    public BindInformation(int dbId, int userId, String bindType, String loginName, String nickName, Boolean isMain, Boolean isSetPwd) {
        this.dbId      = dbId;
        this.userId    = userId;
        this.bindType  = bindType;
        this.loginName = loginName;
        this.nickName  = nickName;
        this.isMain    = isMain;
        this.isSetPwd = isSetPwd;
    }

    public String  getBindType()  {
        return bindType;
    }
    public int     getDbId()      {
        return dbId;
    }
    public Boolean getIsMain()    {
        return isMain;
    }
    public String  getLoginName() {
        return loginName;
    }
    public String  getNickName()  {
        return nickName;
    }
    public int     getUserId()    {
        return userId;
    }
    public Boolean getIsSetPwd() { return isSetPwd;}
    public void setBindType(String bindType) {
        this.bindType = bindType;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }
    public void setIsMain(Boolean isMain)    {
        this.isMain = isMain;
    }
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
    public void setUserId(int userId) {
        this.userId = userId;
    }
    public void setIsSetPwd(Boolean isSetPwd) {
        this.isSetPwd = isSetPwd;
    }

    /**
     * Wraps the three strings in single quotes, so a null string appears as 'null'.
     */
    @Override
    public String toString()  {
        return "BindInformation{" +
                "dbId="      + dbId          +
                ", userId="  + userId        +
                ", bindType='" + bindType    + '\'' +
                ", loginName='" + loginName  + '\'' +
                ", nickName='"  + nickName   + '\'' +
                ", isMain="     + isMain     +
                '}';
    }
}
