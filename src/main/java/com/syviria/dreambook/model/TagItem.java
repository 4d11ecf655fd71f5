package com.syviria.dreambook.model;

/**
 * A tag that can be chosen (an attention label or a DIY book tag). selected is 1 when chosen,
 * 0 otherwise; colorNum (1–5) picks the tag's background colour.
 */
public class TagItem {

	private int id;
	public String name;
	private int selected;
	private int colorNum;

	public TagItem() {
		super();
	}

	public TagItem(int id, String name, int selected) {
		super();
		this.id = id;
		this.name = name;
		this.selected = selected;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSelected() {
		return selected;
	}

	public int getColorNum() {
		return colorNum;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public void setColorNum(int colorNum) {
		this.colorNum = colorNum;
	}
}
