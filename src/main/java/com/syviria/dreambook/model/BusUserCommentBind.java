/*
 * Wraps a list of user comment bindings; the list is kept and handed back by reference, with no
 * copy or null check.
 */
package com.syviria.dreambook.model;

import java.util.ArrayList;

public class BusUserCommentBind {
	private ArrayList<UserCommentBind> userCommentBindList;

	public BusUserCommentBind(ArrayList<UserCommentBind> userCommentBindList) {
		this.userCommentBindList = userCommentBindList;
	}

	public ArrayList<UserCommentBind> getUserCommentBindList() {
		return userCommentBindList;
	}

	public void setUserCommentBindList(ArrayList<UserCommentBind> userCommentBindList) {
		this.userCommentBindList = userCommentBindList;
	}

}
