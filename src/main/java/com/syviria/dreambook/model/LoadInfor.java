package com.syviria.dreambook.model;

public class LoadInfor implements Cloneable{
	private int id;
	private String bookName;
	private String bookType;
	private long bookSize;
	private int loadState;
	private String bookGUID;
	private boolean isPreview;
	
    /**
     * PART_ALL equals 0, the same value mPartNum starts with.
     */
    public static final int PART_ALL = 0;
    public static final int PART_ONE = 1;
    public static final int PART_TWO = 2;
	
    /**
     * Stays 0 until setPauseReason is called; neither constructor sets it.
     */
    private int pauseReason = 0;
    
    private String fileListURL = null;

    // 创建时间
    private String createDate = "";
    
    /** 分块号 */
    private int mPartNum = 0;
    
	/**
	 * Leaves every String null except createDate, which starts as an empty string.
	 */
	public LoadInfor() {
		super();
	}
	
	/**
	 * 构造方法 
	 */
	public LoadInfor(String bookGUID, String bookName, String bookType, long bookSize, int loadState, String fileListURL, String createDate, boolean isPreview) {
		// id, pauseReason and mPartNum are not taken here and stay 0; set them afterwards if
		// needed.
		this.bookName = bookName;
		this.bookType = bookType;
		this.bookSize = bookSize;
		this.loadState = loadState;
		this.bookGUID = bookGUID;
		this.fileListURL = fileListURL;
		this.createDate = createDate;
		this.isPreview = isPreview;
	}

	/**
	 * Shallow copy. Every field is a primitive or a String, and a String cannot change, so the
	 * copy shares nothing that can be altered through the original.
	 */
	@Override
	public LoadInfor clone() {
		LoadInfor copy = null;
		
		try {
			// The class implements Cloneable, so this call does not throw. The catch is there only
			// because the exception is checked; if it ever ran, copy would stay null.
			copy = (LoadInfor) super.clone();
		} catch(CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return copy;
	}
	
	public String getBookGUID() {
		return bookGUID;
	}
	
	public String getBookName() {
		return bookName;
	}
	
	public long getBookSize() {
		return bookSize;
	}
	
	public String getBookType() {
		return bookType;
	}
	
	public String getCreateDate() {
		return createDate;
	}
	
	public String getFileListURL() {
		return fileListURL;
	}
	
	public int getId() {
		return id;
	}
	
	public int getLoadState() {
		return loadState;
	}
	
	public boolean isPreview() {
		return isPreview;
	}

	/**
	 * @param bookGUID the bookGUID to set
	 */
	public void setBookGUID(String bookGUID) {
		this.bookGUID = bookGUID;
	}
	
	/**
	 * @param bookName the bookName to set
	 */
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
	
	/**
	 * @param bookSize the bookSize to set
	 */
	public void setBookSize(long bookSize) {
		this.bookSize = bookSize;
	}
	
	/**
	 * @param bookType the bookType to set
	 */
	public void setBookType(String bookType) {
		this.bookType = bookType;
	}
	
	/**
	 * @param createDate the createDate to set
	 */
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	
	/**
	 * @param fileListURL the fileListURL to set
	 */
	public void setFileListURL(String fileListURL) {
		this.fileListURL = fileListURL;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * @param loadState the loadState to set
	 */
	public void setLoadState(int loadState) {
		this.loadState = loadState;
	}
	
	/**
	 * @param isPreview the isPreview to set
	 */
	public void setPreview(boolean isPreview) {
		this.isPreview = isPreview;
	}
	
	/**
	 * 获取
	 * @return 分块号
	 */
	public int getPartNum(){
		return mPartNum;
	}
	
	/**
	 * 设置
	 * @param partNum 分块号
	 */
	public void setPartNum(int partNum){
		this.mPartNum = partNum;
	}

	public int getPauseReason() {
		return pauseReason;
	}

	public void setPauseReason(int pauseReason) {
		this.pauseReason = pauseReason;
	}
	
}
