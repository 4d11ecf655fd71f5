/*
 * Describes one link within a text: its visible text, a type string, the content it leads to, and
 * an int start position. toString prints all four fields for logging.
 */
package com.syviria.dreambook.model;

/**
 * 跳转链接实例类
 */
public class MyLink {
	private String text;
	private String type;
	private String content;
	private int startPosition;
	
	public MyLink() {
		super();
	}

	/**
	 * startPosition is stored unchecked, so it can be negative or past the end of any text it is
	 * used with.
	 */
	public MyLink(String text, String type, String content, int startPosition) {
		super();
		this.text = text;
		this.type = type;
		this.content = content;
		this.startPosition = startPosition;
	}

	public String getContent() {
		return content;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Null strings print as "null", so a missing field still shows up in the output.
		return "MyLink [text=" + text + ", type=" + type + ", content="
				+ content + ", startPosition=" + startPosition + "]";
	}
	
}
