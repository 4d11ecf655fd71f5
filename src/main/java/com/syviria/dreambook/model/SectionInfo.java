/*
 * Plain holder for one section of a book chapter: its id, index and name, the ids of its chapter
 * and book, a lock flag, three lock status codes, a lock value and a correct rate. Each setter
 * stores its argument unchecked, and no field is derived from another.
 */
package com.syviria.dreambook.model;

public class SectionInfo {
	private int sectionId;
	private int chapterId;
	private int bookId;
	/**
	 * The boolean lock flag is separate from the int status fields; nothing here keeps them in
	 * step.
	 */
	private boolean isLock=false;

	private int finalLockStatus;
	private int lockStatus;
	private int questionLockStatus;
	/**
	 * Held as an int; unset sections report 0.
	 */
	private int correctRate;

	private String lockValue;
	
	/**
	 * Position of the section, kept apart from sectionId.
	 */
	private int sectionIndex;
	private String sectionName;

	public int getBookId() {
		return bookId;
	}
	public int getChapterId() {
		return chapterId;
	}
	public int getCorrectRate() {
		return correctRate;
	}

	public int getFinalLockStatus() {
		return finalLockStatus;
	}
	public int getLockStatus() {
		return lockStatus;
	}

	public String getLockValue() {
		return lockValue;
	}

	public int getQuestionLockStatus() {
		return questionLockStatus;
	}
	public int getSectionId() {
		return sectionId;
	}

	public int getSectionIndex() {
		return sectionIndex;
	}


	public String getSectionName() {
		return sectionName;
	}

	public boolean isLock() {
		return isLock;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	public void setCorrectRate(int correctRate) {
		this.correctRate = correctRate;
	}

	public void setFinalLockStatus(int finalLockStatus) {
		this.finalLockStatus = finalLockStatus;
	}

	public void setLock(boolean isLock) {
		this.isLock = isLock;
	}
	public void setLockStatus(int lockStatus) {
		this.lockStatus = lockStatus;
	}

	public void setLockValue(String lockValue) {
		this.lockValue = lockValue;
	}

	public void setQuestionLockStatus(int questionLockStatus) {
		this.questionLockStatus = questionLockStatus;
	}

	public void setSectionId(int sectionId) {
		this.sectionId = sectionId;
	}

	public void setSectionIndex(int sectionIndex) {
		this.sectionIndex = sectionIndex;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}



}
