package com.syviria.dreambook.model;

/**
 * A chapter of an exam file ("id", "name", "parentId"; parentId 0 for a top-level chapter).
 */
public class Chapter {
	private int id;
	private String name;
	private int parentId;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
}
