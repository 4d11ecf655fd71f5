/*
 * Holds one recommended book as a serializable value: a cover URL and display name, plus a name,
 * type, search, param, icon, detail name and two ids set through setters. The two-argument
 * constructor fills only the cover URL and recommended name; everything else stays null or 0 until
 * set.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;

public class RecommendBook implements Serializable{
    private String mRecommendCoverURL;
    private String mRecommendName;
    private String name;
    private String type ;
    private String search;
    /**
     * param, tempId and pressId report 0 when never set.
     */
    private int param;
    private String icon;   
    private String detailName;            
    private int tempId;
    private int pressId;
    
    public RecommendBook (){ 
    }
    /**
     * Leaves name, icon and the other fields unset, so getName on such an object returns null, not
     * bookName.
     */
    public RecommendBook (String coverURL , String bookName){
        mRecommendCoverURL = coverURL;
        mRecommendName = bookName;
    }
	public String getDetailName() {
		return detailName;
	}
	public String getIcon() {
		return icon;
	}
	public String getName() {
		return name;
	}
	public int getParam() {
		return param;
	}
	public int getPressId() {
		return pressId;
	}
	public String getSearch() {
		return search;
	}
	public int getTempId() {
		return tempId;
	}
	public String getType() {
		return type;
	}
	public String getmRecommendCoverURL() {
		return mRecommendCoverURL;
	}
	public String getmRecommendName() {
		return mRecommendName;
	}
	public void setDetailName(String detailName) {
		this.detailName = detailName;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setParam(int param) {
		this.param = param;
	}
	public void setPressId(int pressId) {
		this.pressId = pressId;
	}
	public void setSearch(String search) {
		this.search = search;
	}
	public void setTempId(int tempId) {
		this.tempId = tempId;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setmRecommendCoverURL(String mRecommendCoverURL) {
		this.mRecommendCoverURL = mRecommendCoverURL;
	}
	public void setmRecommendName(String mRecommendName) {
		this.mRecommendName = mRecommendName;
	}
}
