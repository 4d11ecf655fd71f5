/*
 * Serializable record of one coin price option, with a price, current and original coin counts, an
 * icon URL and a list id. It stores each value as given and derives nothing from them.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;

public class CoinPrice implements Serializable{
    private int mCoinPrice;
    private int mCurrentCoinNum;
    private String mIconURL;
    private int mListId;
    /**
     * Kept alongside mCurrentCoinNum; nothing here checks that one is larger than the other.
     */
    private int mOriginalCoinNum;

    public int getCoinPrice() {
        return mCoinPrice;
    }

    public int getCurrentCoinNum() {
        return mCurrentCoinNum;
    }

    public String getIconURL() {
        return mIconURL;
    }

    public int getListId() {
        return mListId;
    }

    public int getOriginalCoinNum() {
        return mOriginalCoinNum;
    }

    public void setCoinPrice(int coinPrice) {
        this.mCoinPrice = coinPrice;
    }

    public void setCurrentCoinNum(int currentCoinNum) {
        this.mCurrentCoinNum = currentCoinNum;
    }

    public void setIconURL(String iconURL) {
        this.mIconURL = iconURL;
    }

    public void setListId(int listId) {
        this.mListId = listId;
    }

    public void setOriginalCoinNum(int originalCoinNum) {
        this.mOriginalCoinNum = originalCoinNum;
    }
    
}
