/*
 * Bean for one queued reply report, filled by fastjson from the reply report file; toString
 * serializes it back to JSON.
 */
package com.syviria.report.model;

import com.alibaba.fastjson.JSON;

/**
 * 回复举报的实体
 *
 */
public class ReplyReport {

	/**
	 * Only the value 4 makes the receiver post this report.
	 */
	private int operateType;
	
	/**
	 * These four fields form the request body under the keys msgId, userId, repType and repReason.
	 */
	private int msgId;
	private int userId;
	private int repType;
	private String repReason;
	public int getMsgId() {
		return msgId;
	}
	public int getOperateType() {
		return operateType;
	}
	public String getRepReason() {
		return repReason;
	}
	public int getRepType() {
		return repType;
	}
	public int getUserId() {
		return userId;
	}
	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}
	public void setRepReason(String repReason) {
		this.repReason = repReason;
	}
	public void setRepType(int repType) {
		this.repType = repType;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
	
	
}
