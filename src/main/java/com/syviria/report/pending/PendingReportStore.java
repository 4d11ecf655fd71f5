/*
 * Queues reports about dynamics, comments and replies in local JSON files until they can be
 * uploaded. Each public report method builds a model from its arguments plus the id of the
 * logged-in user found through DatabaseHelper. Its append method then reads the matching file,
 * parses the existing "list" array into models and adds the new one. A save method rewrites the
 * file from that full list. Every report is a full read-modify-write of one file, and each kind
 * uses only its own ReportPaths file.
 */
package com.syviria.report.pending;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreammoments.util.FileUtils;
import com.syviria.report.model.DynamicCommentReport;
import com.syviria.report.model.DynamicReport;
import com.syviria.report.model.ReplyReport;
import com.syviria.report.paths.ReportPaths;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingReportStore {
	private Context context;
	
	public PendingReportStore(Context context){
		this.context = context;
	}
	
	private void appendCommentReport(DynamicCommentReport cr){
		List<DynamicCommentReport> list = new ArrayList<DynamicCommentReport>();
		// If the content does not parse as a JSON object, the JSONException is caught. The list
		// then starts empty, and the file is rewritten holding only the new report.
		String content = FileUtils.readFile(ReportPaths.commentReportFile);
		try {
			JSONObject o = new JSONObject(content);
			JSONArray arr = o.optJSONArray("list");
			// Each stored element is turned back into text and parsed into the model with
			// fastjson. Order is kept, so the new report always ends up last.
			if(arr != null && arr.length() > 0){
				for(int i = 0; i<arr.length(); i++){
					DynamicCommentReport sr = JSON.parseObject(arr.optJSONObject(i).toString(), DynamicCommentReport.class);
					list.add(sr);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		list.add(cr);
		saveCommentReports(list);
	}
	
	private void appendDynamicReport(DynamicReport dr){
		List<DynamicReport> list = new ArrayList<DynamicReport>();
		// Same read, parse and append flow as appendCommentReport, but against the dynamic-report
		// file.
		String content = FileUtils.readFile(ReportPaths.dreamGroupReportFile);
		try {
			JSONObject o = new JSONObject(content);
			JSONArray arr = o.optJSONArray("list");
			if(arr != null && arr.length() > 0){
				for(int i = 0; i<arr.length(); i++){
					DynamicReport sr = JSON.parseObject(arr.optJSONObject(i).toString(), DynamicReport.class);
					list.add(sr);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		list.add(dr);
		saveDynamicReports(list);
	}
	
	private void appendReplyReport(ReplyReport rr){
		List<ReplyReport> list = new ArrayList<ReplyReport>();
		// Same read, parse and append flow as appendCommentReport, but against the reply-report
		// file.
		String content = FileUtils.readFile(ReportPaths.replyReportFile);
		try {
			JSONObject o = new JSONObject(content);
			JSONArray arr = o.optJSONArray("list");
			if(arr != null && arr.length() > 0){
				for(int i = 0; i<arr.length(); i++){
					ReplyReport sr = JSON.parseObject(arr.optJSONObject(i).toString(), ReplyReport.class);
					list.add(sr);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		list.add(rr);
		saveReplyReports(list);
	}
	
	private void saveDynamicReports(List<DynamicReport> list){
		JSONObject o = null;
		try {
			o = new JSONObject();
			JSONArray arr = new JSONArray();
			for(int i = 0; i<list.size(); i++){
				// Each entry is rebuilt by parsing the model's toString output as a JSON object,
				// so the saved form depends on that toString producing JSON text.
				JSONObject _o = new JSONObject(list.get(i).toString());
				arr.put(_o);
			}
			o.put("list", arr);
		} catch (JSONException e) {	
			e.printStackTrace();
		}
		// The rebuilt object replaces the whole file, so what is written is the complete queue and
		// not just the newest entry.
		FileUtils.writeFile(ReportPaths.dreamGroupReportFile, o.toString());
	}
	
	private void saveCommentReports(List<DynamicCommentReport> list){
		JSONObject o = null;
		try {
			o = new JSONObject();
			JSONArray arr = new JSONArray();
			for(int i = 0; i<list.size(); i++){
				JSONObject _o = new JSONObject(list.get(i).toString());
				arr.put(_o);
			}
			o.put("list", arr);
		} catch (JSONException e) {	
			e.printStackTrace();
		}
		// Same full rewrite as saveDynamicReports, applied to the comment-report file.
		FileUtils.writeFile(ReportPaths.commentReportFile, o.toString());
	}
	
	private void saveReplyReports(List<ReplyReport> list){
		JSONObject o = null;
		try {
			o = new JSONObject();
			JSONArray arr = new JSONArray();
			for(int i = 0; i<list.size(); i++){
				JSONObject _o = new JSONObject(list.get(i).toString());
				arr.put(_o);
			}
			o.put("list", arr);
		} catch (JSONException e) {	
			e.printStackTrace();
		}
		// Same full rewrite as saveDynamicReports, applied to the reply-report file.
		FileUtils.writeFile(ReportPaths.replyReportFile, o.toString());
	}
	
	public void reportReply(int operateType , int msgId  ,int repType , String repReason){
		// The report is tagged with the user DatabaseHelper finds as logged in at the moment of
		// the call.
		User u = DatabaseHelper.getInstance(this.context).findLoginUser();
		ReplyReport rr = new ReplyReport();
		rr.setMsgId(msgId);
		rr.setUserId(u.getUserID());
		rr.setRepType(repType);
		rr.setRepReason(repReason);
		rr.setOperateType(operateType);
		appendReplyReport(rr);
	}
	
	public void reportDynamicComment(int operateType , int reportId , String reason){
		User u = DatabaseHelper.getInstance(this.context).findLoginUser();
		DynamicCommentReport cr = new DynamicCommentReport();
		cr.setOperateType(operateType);
		cr.setReportId(reportId);
		cr.setReportReason(reason);
		cr.setUserId(u.getUserID());
		this.appendCommentReport(cr);
	}
	
	/**
	 * Takes reportId as a long, whereas reportDynamicComment takes an int id.
	 */
	public void reportDynamic(int operateType , long reportId , String reason){
		User u = DatabaseHelper.getInstance(this.context).findLoginUser();
		DynamicReport dr = new DynamicReport();
		dr.setOperateType(operateType);
		dr.setReportId(reportId);
		dr.setReportReason(reason);
		dr.setUserId(u.getUserID());
		this.appendDynamicReport(dr);
	}
}
