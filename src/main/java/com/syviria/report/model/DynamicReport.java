/*
 * Bean for one queued dynamic report, filled by fastjson through its setters and serialized back
 * to JSON by toString.
 */
package com.syviria.report.model;

import com.alibaba.fastjson.JSON;

/**
 * 动态举报的实体
 *
 */
public class DynamicReport {

	private int userId;
	private long reportId;
	private String reportReason;
	
	/**
	 * The receiver sends the report only for values 1 and 2; other values keep it in the file.
	 */
	private int operateType;

	public int getOperateType() {
		return operateType;
	}

	public long getReportId() {
		return reportId;
	}

	public String getReportReason() {
		return reportReason;
	}

	public int getUserId() {
		return userId;
	}

	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public void setReportReason(String reportReason) {
		this.reportReason = reportReason;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
	
	
}
