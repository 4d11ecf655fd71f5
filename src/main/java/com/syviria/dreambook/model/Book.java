/*
 * Holds the stored state of one book on top of the inherited BookInfo fields: identifiers,
 * publisher and series data, local paths, read and download progress, serial-lock and source
 * details, and spare extension slots. Nearly every member is a plain getter or setter with no
 * checks, so values are kept exactly as given, including null and negative numbers. Four accessors
 * override BookInfo's, keeping free-by-scan and book type in this class's own fields. The two
 * constructors that take arguments set only a name plus either a star rating or a numeric ID.
 */
package com.syviria.dreambook.model;

public class Book extends BookInfo
{
    
    /**
     * Numeric ID, separate from the String mBookID; setID(int) and setBookID write different
     * fields.
     */
    private int mID;
    
    private String mBookID;
    
    private String mBookAuthor;
    
    private String mDescription;
    
    private int mBookPublisherID;
    
    private String mPressID;
    
    private String mPressName;
    
    private String mSeries;
    
    private String mISBN;
    
    private String mPath;
    
    private String mSplashImagePath;
    
    private long mDownloadTime;
    
    private long mReadTime;
    
    /**
     * Starts at 0, unlike mReadIndex and mDownloadIndex below.
     */
    private int mLastReadIndex = 0;
    
    private int mReadCount;
    
    private String mBookMailURL;
    
    private int mSeriesID;
    
    private int mHotPoints;
    
    private int mReadedHotPoints;
    
    private boolean mHasRead;
    
    private String mBookType;
    
    private String mBookListID;
    
    private String mBookTagList;
    
    private int mBookStatus;
    
    /**
     * mReadIndex and mDownloadIndex both start at -2, so a 0 in either of them was stored by a
     * caller rather than left as the default.
     */
    private int mReadIndex = -2;
    
    private int mDownloadIndex = -2;
    
    private float mStar;
    
    private String mBookIconRealPath;
    
    /**
     * Starts at 0 and changes only through setOrderIndex.
     */
    private int orderIndex = 0;
    
    private int bookReadType;
    
    private String deletedPageNos;
    
    /**
     * These are the two named values for mBookSource. setBookSource accepts any int, so values
     * other than 0 and 1 are kept too.
     */
    public static final int BOOK_SOURCE_TYPE_DEFAULT = 0;
    
    public static final int BOOK_SOURCE_TYPE_GOLDEN_KEY = 1;
    
    public String getDeletedPageNos()
    {
        return deletedPageNos;
    }
    
    public void setDeletedPageNos(String deletedPageNos)
    {
        this.deletedPageNos = deletedPageNos;
    }
    
    public int getBookReadType()
    {
        return bookReadType;
    }
    
    public void setBookReadType(int bookReadType)
    {
        this.bookReadType = bookReadType;
    }
    
    public int getOrderIndex()
    {
        return orderIndex;
    }
    
    public void setOrderIndex(int orderIndex)
    {
        this.orderIndex = orderIndex;
    }
    
    /**
     * Declared among the methods but used like the other fields: it is null until setTemplateId is
     * called.
     */
    private String templateId = null;
    
    private boolean mFreeByScan;
    
    /**
     * Starts false; only setIsNeedUpdate changes it.
     */
    private boolean mIsNeedUpdate = false;
    
    /**
     * The ExtStr and ExtInt slots carry extra values with no meaning fixed in this class; the
     * strings start null and the ints start at 0.
     */
    private String mExtStr1 = null;
    
    private String mExtStr2 = null;
    
    private int mExtInt1 = 0;
    
    private int mExtInt2 = 0;
    
    private int handleType = 0;
    
    private String serialNum = null;
    
    /**
     * Starts true, so isSerialLock returns true for a new Book until setSerialLock(false) is
     * called.
     */
    private boolean isSerialLock = true;
    
    private boolean isFromScanToDownload = false; // 是扫一扫直接进行下载的书籍
    
    private boolean isFirstDownloadEgg = false; // 是否首次下载蛋
    
    /**
     * The default 0 matches neither LOAD_TYPE_DOWNLOAD (1) nor LOAD_TYPE_UPLOAD (2), so a new Book
     * carries neither load type.
     */
    private int mLoadType = 0; // 加载类型（下载/上传）
    
    public static final int LOAD_TYPE_DOWNLOAD = 1;
    
    public static final int LOAD_TYPE_UPLOAD = 2;
    
    /**
     * This field and mSourceContent start as empty strings rather than null, so their getters
     * return non-null values unless a setter is given null.
     */
    private String createrUserID = ""; // 金钥匙书籍用户ID
    
    private int mBookSource = BOOK_SOURCE_TYPE_DEFAULT; // 书籍来源
    
    private String mSourceContent = ""; // 书籍来源对应的内容
    
    /**
     * getShelfType returns 0x07 until setShelfType stores another int.
     */
    private int mShelfType = 0x07;
    
    public int getShelfType()
    {
        return mShelfType;
    }
    
    public void setShelfType(int mShelfType)
    {
        this.mShelfType = mShelfType;
    }
    
    public String getCreaterUserID()
    {
        return createrUserID;
    }
    
    public void setCreaterUserID(String createrUserID)
    {
        this.createrUserID = createrUserID;
    }
    
    public int getLoadType()
    {
        return mLoadType;
    }
    
    /**
     * Stores any int; only LOAD_TYPE_DOWNLOAD and LOAD_TYPE_UPLOAD have names here.
     */
    public void setLoadType(int typeLoad)
    {
        this.mLoadType = typeLoad;
    }
    
    public boolean isFirstDownloadEgg()
    {
        return isFirstDownloadEgg;
    }
    
    public void setFirstDownloadEgg(boolean isFirstDownloadEgg)
    {
        this.isFirstDownloadEgg = isFirstDownloadEgg;
    }
    
    public boolean isFromScanToDownload()
    {
        return isFromScanToDownload;
    }
    
    public void setFromScanToDownload(boolean isFromScanToDownload)
    {
        this.isFromScanToDownload = isFromScanToDownload;
    }
    
    public boolean isSerialLock()
    {
        return isSerialLock;
    }
    
    public void setSerialLock(boolean isSerialLock)
    {
        this.isSerialLock = isSerialLock;
    }
    
    public String getSerialNum()
    {
        return serialNum;
    }
    
    public void setSerialNum(String serialNum)
    {
        this.serialNum = serialNum;
    }
    
    public int getHandleType()
    {
        return handleType;
    }
    
    public void setHandleType(int handleType)
    {
        this.handleType = handleType;
    }
    
    public int getExtInt1()
    {
        return mExtInt1;
    }
    
    public void setExtInt1(int mExtInt1)
    {
        this.mExtInt1 = mExtInt1;
    }
    
    public int getExtInt2()
    {
        return mExtInt2;
    }
    
    public void setExtInt2(int mExtInt2)
    {
        this.mExtInt2 = mExtInt2;
    }
    
    public int getBookSource()
    {
        return mBookSource;
    }
    
    public void setBookSource(int mBookSource)
    {
        this.mBookSource = mBookSource;
    }
    
    public String getExtStr1()
    {
        return mExtStr1;
    }
    
    public void setExtStr1(String mExtStr1)
    {
        this.mExtStr1 = mExtStr1;
    }
    
    public String getExtStr2()
    {
        return mExtStr2;
    }
    
    public void setExtStr2(String mExtStr2)
    {
        this.mExtStr2 = mExtStr2;
    }
    
    public void setIsNeedUpdate(boolean isNeedUpdate)
    {
        mIsNeedUpdate = isNeedUpdate;
    }
    
    public boolean isNeedUpdate()
    {
        return mIsNeedUpdate;
    }
    
    public String getBookMailURL()
    {
        return mBookMailURL;
    }
    
    public float getStar()
    {
        return mStar;
    }
    
    public void setStar(float mStar)
    {
        this.mStar = mStar;
    }
    
    /**
     * Returns -2 until setReadIndex is called.
     */
    public int getReadIndex()
    {
        return mReadIndex;
    }
    
    public void setReadIndex(int mReadIndex)
    {
        this.mReadIndex = mReadIndex;
    }
    
    public int getLastReadIndex()
    {
        return mLastReadIndex;
    }
    
    public void setLastReadIndex(int lastReadIndex)
    {
        this.mLastReadIndex = lastReadIndex;
    }
    
    public int getDownloadIndex()
    {
        return mDownloadIndex;
    }
    
    public void setDownloadIndex(int index)
    {
        this.mDownloadIndex = index;
    }
    
    /**
     * Leaves every field at its declared default.
     */
    public Book()
    {
    }
    
    /**
     * Sets the star rating and passes the name to the inherited setBookName. For example, new
     * Book("A", 4.5f) has star 4.5, mID 0 and read index -2.
     */
    public Book(String bookName, float star)
    {
        this.mStar = star;
        this.setBookName(bookName);
    }
    
    /**
     * Sets the numeric mID, not mBookID, so getBookID still returns null.
     */
    public Book(int id, String bookName)
    {
        this.mID = id;
        this.setBookName(bookName);
    }
    
    public String getBookAuthor()
    {
        return mBookAuthor;
    }
    
    public String getBookID()
    {
        return mBookID;
    }
    
    public String getDescription()
    {
        return mDescription;
    }
    
    public long getDownloadTime()
    {
        return mDownloadTime;
    }
    
    public int getHotPoints()
    {
        return mHotPoints;
    }
    
    public int getID()
    {
        return mID;
    }
    
    public String getISBN()
    {
        return mISBN;
    }
    
    public int getBookPublisherID()
    {
        return mBookPublisherID;
    }
    
    public String getPath()
    {
        return mPath;
    }
    
    public int getReadedHotPoints()
    {
        return mReadedHotPoints;
    }
    
    public long getReadTime()
    {
        return mReadTime;
    }
    
    public int getSeriesID()
    {
        return mSeriesID;
    }
    
    public String getSplashImagePath()
    {
        return mSplashImagePath;
    }
    
    /**
     * False until setHasRead(true) is called.
     */
    public boolean hasRead()
    {
        return mHasRead;
    }
    
    public void setBookAuthor(String bookAuthor)
    {
        mBookAuthor = bookAuthor;
    }
    
    public void setBookID(String bookID)
    {
        mBookID = bookID;
    }
    
    public void setDescription(String description)
    {
        mDescription = description;
    }
    
    public void setDownloadTime(long downloadTime)
    {
        mDownloadTime = downloadTime;
    }
    
    public void setHasRead(boolean hasRead)
    {
        mHasRead = hasRead;
    }
    
    public void setHotPoints(int hotPoints)
    {
        mHotPoints = hotPoints;
    }
    
    public void setID(int id)
    {
        mID = id;
    }
    
    public void setISBN(String isbn)
    {
        mISBN = isbn;
    }
    
    public void setBookPublisherID(int mBookPublisherID)
    {
        this.mBookPublisherID = mBookPublisherID;
    }
    
    public void setPath(String path)
    {
        mPath = path;
    }
    
    public void setReadedHotPoints(int readedHotPoints)
    {
        mReadedHotPoints = readedHotPoints;
    }
    
    public void setReadTime(long readTime)
    {
        mReadTime = readTime;
    }
    
    public void setSeriesID(int seriesID)
    {
        mSeriesID = seriesID;
    }
    
    public void setSplashImagePath(String splashImagePath)
    {
        mSplashImagePath = splashImagePath;
    }
    
    public String getTemplateId()
    {
        return templateId;
    }
    
    public void setTemplateId(String templateId)
    {
        this.templateId = templateId;
    }
    
    public String getSourceContent()
    {
        return mSourceContent;
    }
    
    public void setSourceContent(String mSourceContent)
    {
        this.mSourceContent = mSourceContent;
    }
    
    public String getPressID()
    {
        return mPressID;
    }
    
    public void setPressID(String pressID)
    {
        mPressID = pressID;
    }
    
    public String getPressName()
    {
        return mPressName;
    }
    
    public void setPressName(String pressName)
    {
        mPressName = pressName;
    }
    
    /**
     * Overrides BookInfo's accessor so the flag lives in mFreeByScan. Code holding a Book through
     * a BookInfo reference therefore reads this field.
     */
    @Override
    public boolean isFreeByScan()
    {
        return mFreeByScan;
    }
    
    /**
     * Writes the same field that isFreeByScan reads, so both calls must stay overridden together.
     */
    @Override
    public void setFreeByScan(boolean mFreeByScan)
    {
        this.mFreeByScan = mFreeByScan;
    }
    
    /**
     * No range check, so negative counts are stored as given.
     */
    public void setReadCount(int mReadCount)
    {
        this.mReadCount = mReadCount;
    }
    
    public int getReadCount()
    {
        return mReadCount;
    }
    
    public void setBookMailURL(String mBookMailURL)
    {
        this.mBookMailURL = mBookMailURL;
    }
    
    public String getSeries()
    {
        return mSeries;
    }
    
    public void setSeries(String mSeries)
    {
        this.mSeries = mSeries;
    }
    
    /**
     * Like the free-by-scan pair, this getter and setBookType override BookInfo's and share
     * mBookType.
     */
    @Override
    public String getBookType()
    {
        return this.mBookType;
    }
    
    @Override
    public void setBookType(String bookType)
    {
        this.mBookType = bookType;
    }
    
    public String getBookListID()
    {
        return mBookListID;
    }
    
    public void setBookListID(String bookListID)
    {
        this.mBookListID = bookListID;
    }
    
    public String getBookTagList()
    {
        return mBookTagList;
    }
    
    public void setBookTagList(String bookTagList)
    {
        this.mBookTagList = bookTagList;
    }
    
    public int getBookStatus()
    {
        return mBookStatus;
    }
    
    /**
     * Starts at 0; any int is stored as given.
     */
    public void setBookStatus(int mBookStatus)
    {
        this.mBookStatus = mBookStatus;
    }
    
    public String getBookIconRealPath()
    {
        return mBookIconRealPath;
    }
    
    public void setBookIconRealPath(String bookIconRealPath)
    {
        this.mBookIconRealPath = bookIconRealPath;
    }
    
}
