/*
 * Describes one book for listing, downloading and unlocking, and can be Java-serialized. Identity
 * rests on the GUID alone: equals and hashCode use only mGUID, so two objects with different names
 * or states but the same GUID count as equal in sets and maps. The lock settings work together:
 * setLockedPage turns the string "0" into null, and isExternalUnlock is true when an unlock type
 * is set but no locked page remains.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import java.io.Serializable;

public class BookInfo implements Serializable {
	/**
	 * A fixed serial version keeps previously serialized BookInfo data readable after compatible
	 * field changes; altering it makes old streams fail to load.
	 */
	private static final long serialVersionUID = -3842866005048911300L;
	/**
	 * 图书GUID
	 */
	private String mGUID;
	/**
	 * 图书类型
	 */
	private String mBookType;
	/**
	 * 图书名称
	 */
	private String mBookName;
	/**
	 * 图书人群分类
	 */
	private int mBookCategory;
	/**
	 * 创建时间
	 */
	protected String mCreateDate;

	/**
	 * 文件列表URL
	 */
	private String mFileListURL;
	/**
	 * 封面图片URL
	 */
	protected String mCoverImagePath;
	/**
	 * 图书价格
	 */
	private double mBookPrice;

	/**
	 * 加载状态
	 */
	private int mLoadState = -1;
	/**
	 * 图书大小
	 */
	protected long mBookSize;
	/**
	 * 下载进度
	 */
	private float mDownloadPercent;
	/**
	 * 问答ID
	 */
	private int mQaId = 0;
	/**
	 * 是否扫码免费
	 */
	private boolean mFreeByScan;
	/**
	 * 解锁类型，0不解锁
	 */
	private int mUnlockType = 0;
	/**
	 * 图书锁定页
	 */
	private String mLockedPage;

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof BookInfo) {
			// Any BookInfo, including a subclass, is compared by GUID through TextUtils.equals,
			// which also treats two null GUIDs as equal.
			return TextUtils.equals(((BookInfo) o).getGUID(), mGUID);
		}
		// Reached only for null or non-BookInfo arguments, and identity against this object is
		// then always false.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Hashes only the GUID to match equals; a null GUID hashes to 0, consistent with two null
		// GUIDs comparing equal.
		return mGUID == null ? 0 : mGUID.hashCode();
	}

	public int getBookCategory() {
		return mBookCategory;
	}

	public String getBookName() {
		return mBookName;
	}

	public double getBookPrice() {
		return mBookPrice;
	}

	public long getBookSize() {
		return mBookSize;
	}

	public String getBookType() {
		return mBookType;
	}

	public String getCoverImagePath() {
		return mCoverImagePath;
	}

	public String getCreateDate() {
		return mCreateDate;
	}

	public float getDownloadPercent() {
		return mDownloadPercent;
	}

	public String getFileListURL() {
		return mFileListURL;
	}

	public String getGUID() {
		return mGUID;
	}

	public int getLoadState() {
		return mLoadState;
	}

	public String getLockedPage() {
		return mLockedPage;
	}

	public int getQaId() {
		return mQaId;
	}

	public int getUnlockType() {
		return mUnlockType;
	}

	public boolean isExternalUnlock() {
		// Example: unlock type 2 with a null or empty locked page gives true; type 2 with page "5"
		// gives false; type 0 gives false whatever the page is.
		return mUnlockType != 0 && TextUtils.isEmpty(mLockedPage);
	}

	public boolean isFreeByScan() {
		return mFreeByScan;
	}

	public void setBookCategory(int bookCategory) {
		mBookCategory = bookCategory;
	}

	public void setBookName(String bookName) {
		this.mBookName = bookName;
	}

	public void setBookPrice(double bookPrice) {
		this.mBookPrice = bookPrice;
	}

	public void setBookSize(long bookSize) {
		mBookSize = bookSize;
	}

	public void setBookType(String bookType) {
		mBookType = bookType;
	}

	public void setCoverImagePath(String coverImagePath) {
		mCoverImagePath = coverImagePath;
	}

	public void setCreateDate(String createDate) {
		mCreateDate = createDate;
	}

	public void setDownloadPercent(float downloadPercent) {
		mDownloadPercent = downloadPercent;
	}

	public void setFileListURL(String fileListURL) {
		mFileListURL = fileListURL;
	}

	public void setFreeByScan(boolean isFreeByScan) {
		mFreeByScan = isFreeByScan;
	}

	public void setGUID(String gUID) {
		// Changing the GUID changes equals and hashCode, so do not call this while the object is
		// in a HashSet or is a HashMap key.
		mGUID = gUID;
	}

	public void setLoadState(int loadState) {
		mLoadState = loadState;
	}

	public void setLockedPage(String lockedPage) {
		// "0" is stored as null, so it reads as no locked page; for instance, setLockedPage("0")
		// plus a non-zero unlock type makes isExternalUnlock return true.
		if ("0".equals(lockedPage)) {
			mLockedPage = null;
		} else {
			mLockedPage = lockedPage;
		}
	}

	public void setQaId(int qaId) {
		mQaId = qaId;
	}

	public void setUnlockType(int unlockType) {
		this.mUnlockType = unlockType;
	}
}
