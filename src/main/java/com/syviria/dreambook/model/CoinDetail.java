/*
 * Holds one coin entry: a way number and description, a base coin amount, a day count, a per-user
 * limit, a times limit and a URL. No setter checks its input and no field depends on another, so
 * any combination of values can be stored.
 */
package com.syviria.dreambook.model;

public class CoinDetail {
    /**
     * Every field keeps its Java default, 0 or null, until its setter is called.
     */
    private int mWayNo;
    private String mWayDesc;
    private int mBaseCoin;
    private int mContDay;
    private int mUserLimit;
    private String mUrl;
    private int mLimitTimes;

    public int getBaseCoin() {
        return mBaseCoin;
    }

    public int getContDay() {
        return mContDay;
    }

    public int getLimitTimes() {
        return mLimitTimes;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getUserLimit() {
        return mUserLimit;
    }

    public String getWayDesc() {
        return mWayDesc;
    }

    public int getWayNo() {
        return mWayNo;
    }

    public void setBaseCoin(int baseCoin) {
        this.mBaseCoin = baseCoin;
    }

    public void setContDay(int contDay) {
        this.mContDay = contDay;
    }

    public void setLimitTimes(int limitTimes) {
        this.mLimitTimes = limitTimes;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setUserLimit(int userLimit) {
        this.mUserLimit = userLimit;
    }

    public void setWayDesc(String wayDesc) {
        this.mWayDesc = wayDesc;
    }

    public void setWayNo(int wayNo) {
        this.mWayNo = wayNo;
    }

}
