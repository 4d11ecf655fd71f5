/*
 * Describes one downloadable book resource: its file URL, GUID, bar code, name, icon, description,
 * series, type, price, size, activation and preview flags, and lock and unlock settings. It also
 * holds the list of resource files and a preview resource. It is a plain holder: each getter
 * returns the field as stored, and each setter stores its argument without checks. Most fields
 * have no access modifier, so code in the same package can read and write them directly without
 * the accessors.
 */
package com.syviria.dreambook.model;

import java.util.List;

public class ResBookInfo {
    String fileUrl = null;
    String bookGuid = null;
    String barCode = null;
    String bookName = null;
    String bookIconUrl = null;
    String bookDesc = null;
    /**
     * ageGroup, bookReadType and unlockType default to 0, and totalSize defaults to 0L when never
     * set.
     */
    int ageGroup = 0;
    String bookSeries = null;
    String bookMailUrl = null;
    /**
     * Book type is a String defaulting to "0", not an int, so a never-set object reports "0"
     * rather than null.
     */
    String bookType = "0";
    String createTime = null;
    String publishID = null; 
    long totalSize = 0;
    boolean isPreviewBook = false;
    int bookReadType = 0;
    /**
     * Defaults to true; getNeedActivate reports true unless setNeedActivate(false) has run.
     */
    boolean needActivate= true ;
	/**
	 * The list ID and tag list are each held as a single String; this class does not split them.
	 */
	private String mBookListID;
	private String mBookTagList;	
	private String lockedPage;	
	private int unlockType = 0;

	/** 相关资源文件 */
    List<ResFile> resFileList = null;
    /** 预览资源文件 */
    private PreviewRes previewRes = null;
    
    /**
     * Price defaults to 0.0.
     */
    private double bookPrice = 0;
    
    public int getAgeGroup() {
        return ageGroup;
    }
    public String getBarCode() {
        return barCode;
    }
    public String getBookDesc() {
        return bookDesc;
    }
    public String getBookGuid() {
        return bookGuid;
    }
    public String getBookIconUrl() {
        return bookIconUrl;
    }
	public String getBookListID() {
		return mBookListID;
	}
    public String getBookMailUrl() {
        return bookMailUrl;
    }
    public String getBookName() {
        return bookName;
    }
    public double getBookPrice() {
        return bookPrice;
    }
    public int getBookReadType() {
        return bookReadType;
    }
    public String getBookSeries() {
        return bookSeries;
    }
    public String getBookTagList() {
        return mBookTagList;
    }
    public String getBookType() {
        return bookType;
    }
    
    public String getCreateTime() {
        return createTime;
    }
	public String getFileUrl() {
		return fileUrl;
	}
	public String getLockedPage() {
		return lockedPage;
	}

	/**
	 * Uses the prefix get rather than is, unlike isPreviewBook.
	 */
	public boolean getNeedActivate() {
        return needActivate;
    }
	public PreviewRes getPreviewRes() {
		return previewRes;
	}
	public String getPublishID() {
		return publishID;
	}
	/**
	 * Returns null until setResFileList runs. The stored list is the caller's own object, so later
	 * changes to it show here.
	 */
	public List<ResFile> getResFileList() {
		return resFileList;
	}
	public long getTotalSize() {
		return totalSize;
	}
    public int getUnlockType() {
		return unlockType;
	}
	public boolean isPreviewBook() {
		return isPreviewBook;
	}
    public void setAgeGroup(int ageGroup) {
        this.ageGroup = ageGroup;
    }
    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }
    public void setBookDesc(String bookDesc) {
        this.bookDesc = bookDesc;
    }
    public void setBookGuid(String bookGuid) {
        this.bookGuid = bookGuid;
    }
    public void setBookIconUrl(String bookIconUrl) {
        this.bookIconUrl = bookIconUrl;
    }
	public void setBookListID(String bookListID) {
		this.mBookListID = bookListID;
	}
    public void setBookMailUrl(String bookMailUrl) {
        this.bookMailUrl = bookMailUrl;
    }
    public void setBookName(String bookName) {
        this.bookName = bookName;
    }
    public void setBookPrice(double bookPrice) {
        this.bookPrice = bookPrice;
    }
    public void setBookReadType(int bookReadType) {
        this.bookReadType = bookReadType;
    }
    public void setBookSeries(String bookSeries) {
        this.bookSeries = bookSeries;
    }
    
    public void setBookTagList(String bookTagList) {
		this.mBookTagList = bookTagList;
	}
    public void setBookType(String bookType) {
        this.bookType = bookType;
    }
    
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
	public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
	
	public void setLockedPage(String lockedPage) {
		this.lockedPage = lockedPage;
	}

	public void setNeedActivate(boolean needActivate) {
        this.needActivate = needActivate;
    }
	/**
	 * The setter is named setPreviewBook while the getter is isPreviewBook.
	 */
	public void setPreviewBook(boolean isPreviewBook) {
		this.isPreviewBook = isPreviewBook;
	}
	public void setPreviewRes(PreviewRes previewRes) {
		this.previewRes = previewRes;
	}
	
	public void setPublishID(String publishID) {
		this.publishID = publishID;
	}
	public void setResFileList(List<ResFile> resFileList) {
		this.resFileList = resFileList;
	}
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	public void setUnlockType(int unlockType) {
		this.unlockType = unlockType;
	}
}
