/*
 * Describes a DIY book for creating or showing it: name, creator, cover, preview pages,
 * description, tags, and a list of files, each with an MD5, name and size. The two full
 * constructors differ only in that the second also sets the selected page index. The file list and
 * the selected index are filled only through setters. Arrays and lists are stored and returned as
 * the same references, so changes made by a caller show through this object.
 */
package com.syviria.dreambook.model;

import java.util.List;

public class DIYBookInfo {
	private String mBookName;
	private int mBookCreator;
	private String mBookCreatorName;
	private String mBookCover;
	private String[] mBookPreviewPage;
	private String mBookDesc;
	private int[] mBookTagList;
	/**
	 * Null until setFileList is called, because no constructor sets it.
	 */
	private List<FileList> mFileList;
	private String mSelectedIndex;
	private String mSelectedPageIndex;
	
	/**
	 * One file entry, filled only through its setters; the size is an int, so it tops out at
	 * Integer.MAX_VALUE.
	 */
	public static class FileList {
		private String mFileMD5;
		private String mFileName;
		private int mFileSize;
		
		public FileList() {
			
		}
		
		public String getFileMD5() {
			return mFileMD5;
		}
		
		public String getFileName() {
			return mFileName;
		}
		
		public int getFileSize() {
			return mFileSize;
		}
		
		public void setFileMD5(String value) {
			mFileMD5 = value;
		}
		
		public void setFileName(String value) {
			mFileName = value;
		}
		
		public void setFileSize(int value) {
			mFileSize = value;
		}
	}
	
	public DIYBookInfo() {
	
	}
	
	/**
	 * Leaves mFileList, mSelectedIndex and mSelectedPageIndex null.
	 */
	public DIYBookInfo(String bookName, int bookCreator, String bookCreatorName, String bookCover,
			String[] bookPreviewPage, String bookDesc, int[] bookTagList) {
		mBookName = bookName;
		mBookCreator = bookCreator;
		mBookCreatorName = bookCreatorName;
		mBookCover = bookCover;
		// Keeps the caller's array rather than a copy, so later edits to that array change this
		// object.
		mBookPreviewPage = bookPreviewPage;
		mBookDesc = bookDesc;
		mBookTagList = bookTagList;
	}
	
	public DIYBookInfo(String bookName, int bookCreator, String bookCreatorName, String bookCover,
			String[] bookPreviewPage, String bookDesc, int[] bookTagList, String selectedPageIndex) {
		mBookName = bookName;
		mBookCreator = bookCreator;
		mBookCreatorName = bookCreatorName;
		mBookCover = bookCover;
		mBookPreviewPage = bookPreviewPage;
		mBookDesc = bookDesc;
		mBookTagList = bookTagList;
		mSelectedPageIndex = selectedPageIndex;
	}
	
	public String getBookName() {
		return mBookName;
	}
	
	public int getBookCreator() {
		return mBookCreator;
	}
	
	public String getBookCreatorName() {
		return mBookCreatorName;
	}
	
	public String getBookCover() {
		return mBookCover;
	}
	
	/**
	 * Hands out the stored array itself, so writing into it changes this object's preview pages.
	 */
	public String[] getBookPreviewPage() {
		return mBookPreviewPage;
	}
	
	public String getBookDesc() {
		return mBookDesc;
	}
	
	public int[] getBookTagList() {
		return mBookTagList;
	}
	
	public List<FileList> getFileList() {
		return mFileList;
	}
	
	public String getSelectedIndex() {
		return mSelectedIndex;
	}
	
	public String getSelectedPageIndex() {
		return mSelectedPageIndex;
	}
	
	public void setBookName(String value) {
		mBookName = value;
	}
	
	public void setBookCreator(int value) {
		mBookCreator = value;
	}
	
	public void setBookCreatorName(String value) {
		mBookCreatorName = value;
	}
	
	public void setBookCover(String value) {
		mBookCover = value;
	}
	
	public void setBookPreviewPage(String[] value) {
		mBookPreviewPage = value;
	}
	
	public void setBookDesc(String value) {
		mBookDesc = value;
	}
	
	public void setBookTagList(int[] value) {
		mBookTagList = value;
	}
	
	public void setSelectedIndex(String value) {
		mSelectedIndex = value;
	}
	
	public void setFileList(List<FileList> value) {
		mFileList = value;
	}
	
	public void setSelectedPageIndex(String value) {
		mSelectedPageIndex = value;
	}
	
}
