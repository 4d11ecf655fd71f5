/*
 * Holds a book GUID and a state code, set through the constructor or setters and stored unchecked.
 */
package com.syviria.dreambook.model;

/**
 *本地书架上的书籍的最后一次提交的变化状态
 */
public class ShelfUpdate {
    /**无需更改*/   
    public static final int STATE_NONE = 0;
    /**服务器操作成功*/
    public static final int STATE_SUCCESS = 1;
    /**服务器操作失败*/
    private static final int STATE_FAIL = 2;
    /**当前书籍的GUID*/
    private String mBookGuid;
    /**
     * Stays 0, equal to STATE_NONE, after the empty constructor. STATE_FAIL is private, so other
     * classes cannot name that code.
     */
    private int mUpdateState;
    
    public ShelfUpdate (){    	
    }
    
    public ShelfUpdate(String bookGuid ,int updateState){
    	mBookGuid = bookGuid;
    	mUpdateState = updateState;
    }
    
	public String getBookGuid() {
		return mBookGuid;
	}
	public int getUpdateState() {
		return mUpdateState;
	}
	public void setBookGuid(String bookGuid) {
		this.mBookGuid = bookGuid;
	}
	public void setUpdateState(int updateState) {
		this.mUpdateState = updateState;
	}

}
