/*
 * A reply that carries a list of MessageInfo entries on top of the reply text held by
 * BaseReplyContent.
 */
package com.syviria.dreambook.model;

import java.util.List;

/**
 * 多媒体的评论
 *
 */
public class MutableMediaReplyContent extends BaseReplyContent{
	/** 多媒体内容信息 */
	private List<MessageInfo> mMessageInfo;

	public MutableMediaReplyContent() {
		super();
	}
	
	/**
	 * The text goes to the parent constructor. The list reference is kept as is, so later changes
	 * to that list show up here.
	 */
	public MutableMediaReplyContent(String replyContent,List<MessageInfo> mMessageInfo) {
		super(replyContent);
		this.mMessageInfo = mMessageInfo;
	}

	public List<MessageInfo> getmMessageInfo() {
		return mMessageInfo;
	}

	public void setmMessageInfo(List<MessageInfo> mMessageInfo) {
		this.mMessageInfo = mMessageInfo;
	}
	
}
