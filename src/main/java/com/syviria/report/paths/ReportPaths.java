/*
 * File paths, under a Report folder in the app root path, where each of the three kinds of
 * not-yet-uploaded report is kept as JSON.
 */
package com.syviria.report.paths;

import com.syviria.dreambook.constant.MXRConstant;

import java.io.File;

public class ReportPaths {
	public  static final String reportDir = MXRConstant.APP_ROOT_PATH + "Report" + File.separator;
	
	public static final String dreamGroupReportFile = reportDir + "UnUploadDreamGroupDynamicReportData";
	
	public static final String commentReportFile = reportDir + "UnUploadDynamicDetailCommentReportData";
	
	public static final String replyReportFile = reportDir + "UnUploadCommentReplyReportData";
}
