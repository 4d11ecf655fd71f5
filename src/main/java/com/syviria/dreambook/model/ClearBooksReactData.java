/*
 * Holds the fields shown for one book in a clean-up list: name, GUID, size, category number and
 * cover image URL, each read and set through plain accessors.
 */
package com.syviria.dreambook.model;

/** 
 * 一键清理书列表举例数据类
 */
public class ClearBooksReactData {
    //书名
    private String bookName;
    //书id
    private String bookGUID;
    //书容量
    private String bookSize;
    //书分类
    private int bookCategory;
    //书封面图片url
    private String bookCoverUrl;


    /**
     * Leaves every field at its default: null strings and category 0.
     */
    public ClearBooksReactData() {
    }

    public int getBookCategory() {
        return bookCategory;
    }

    public String getBookCoverUrl() {
        return bookCoverUrl;
    }

    public String getBookGUID() {
        return bookGUID;
    }

    public String getBookName() {
        return bookName;
    }

    public String getBookSize() {
        return bookSize;
    }

    public void setBookCategory(int bookCategory) {
        this.bookCategory = bookCategory;
    }

    public void setBookCoverUrl(String bookCoverUrl) {
        this.bookCoverUrl = bookCoverUrl;
    }

    public void setBookGUID(String bookGUID) {
        this.bookGUID = bookGUID;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    /**
     * The size is kept as text exactly as given; no unit or number parsing happens here.
     */
    public void setBookSize(String bookSize) {
        this.bookSize = bookSize;
    }
}
