/*
 * Carries a count of deleted books; the no-argument constructor leaves that count at 0.
 */
package com.syviria.dreambook.model;

public class BusLoadShelfBooks {
	private int deleteBooksNum;

	public BusLoadShelfBooks(){}

	public BusLoadShelfBooks(int deleteBooksNum){
		this.deleteBooksNum = deleteBooksNum;
	}

	public int getDeleteBooksNum() {
		return deleteBooksNum;
	}

	public void setDeleteBooksNum(int deleteBooksNum) {
		this.deleteBooksNum = deleteBooksNum;
	}
	
}
