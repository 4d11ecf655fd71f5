/*
 * When a broadcast reports an available active network, this receiver starts a background task
 * that retries report uploads queued in three JSON files. Each file holds a "list" array. The
 * matching method parses its entries into report models and POSTs those whose operateType it
 * handles. It then blocks on a CountDownLatch sized to the whole list until every entry is skipped
 * or answered. Success callbacks collect accepted reports into the paired "sent" list, and the
 * file is rewritten with everything else, so failed and unhandled entries wait for a later
 * broadcast.
 */
package com.syviria.report.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreammoments.util.FileUtils;
import com.syviria.dreammoments.util.JsonModelParser;
import com.syviria.report.model.DynamicCommentReport;
import com.syviria.report.model.DynamicReport;
import com.syviria.report.model.ReplyReport;
import com.syviria.report.paths.ReportPaths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadReportDataBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Reports parsed from the dynamic report file in the current run; minus the accepted ones,
	 * this is what gets written back.
	 */
	private List<DynamicReport> dynamicReports;
	/**
	 * Filled by success callbacks with the same object references held in dynamicReports;
	 * removeAll depends on that, since the model classes shown do not override equals and so match
	 * by identity.
	 */
	private List<DynamicReport> sentDynamicReports;
	private List<DynamicCommentReport> dynamicCommentReports;
	private List<DynamicCommentReport> sentCommentReports;
	private List<ReplyReport> replyReports;
	private List<ReplyReport> sentReplyReports;
	
	
	
	
	/**
	 * Uploads the queued dynamic reports, then rewrites the file without the reports the server
	 * accepted (sentDynamicReports). Malformed JSON is caught below and leaves the file untouched.
	 */
	private void uploadDynamicReports(){
		String json = FileUtils.readFile(ReportPaths.dreamGroupReportFile);
		try {
			JSONArray jsonArray = new JSONObject(json).optJSONArray("list");
			if(jsonArray != null && jsonArray.length() > 0){
				for(int i = 0; i < jsonArray.length(); i++){
					DynamicReport report = JSON.parseObject(jsonArray.optJSONObject(i).toString(),DynamicReport.class);
					dynamicReports.add(report);
				}
			}
			if(dynamicReports == null || dynamicReports.isEmpty()){
				return;
			}
			
			// The count covers every loaded report, not only those sent, so each entry must count
			// down exactly once: in the default branch, on success, on an error header, or in the
			// error listener. Example: types 1, 5 and 2 give a count of 3; the 5 counts down at
			// once and the others when answered.
			final CountDownLatch latch = new CountDownLatch(dynamicReports.size());
			for(final DynamicReport report : dynamicReports){
				// Only operate types 1 and 2 are posted here; any other entry gets no request and
				// is kept when the file is rewritten.
				switch (report.getOperateType()) {
				case 1:
				case 2:
					uploadDynamic(report, latch);
					break;
				default:
					latch.countDown();
					break;
				}
			}
			try {
				// Blocks the task thread until every request has finished, so the file is
				// rewritten only after all outcomes are known; if interrupted, the rewrite uses
				// whatever was accepted so far and writes in-flight reports back.
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Reports the server accepted are dropped and every other loaded report is saved back
			// under "list".
			dynamicReports.removeAll(sentDynamicReports);
			JsonModelParser.saveJsonList(dynamicReports, ReportPaths.dreamGroupReportFile, "list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Posts one comment report; every outcome counts the latch down once, and only an error-free
	 * response adds it to sentCommentReports.
	 */
	private void uploadDynamicComment(final DynamicCommentReport report,final CountDownLatch latch){
		EncodedJsonRequest request = new EncodedJsonRequest(Method.POST, URLS.INFORM_DYNAMIC_COMMENT, null, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if(ResponseHeaderParser.hasError(response)){
					latch.countDown();
				}else{
					sentCommentReports.add(report);
					latch.countDown();
				}
				
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logDebug(error.getMessage());
				latch.countDown();
			}
		}){
			// The body is built from the report's fields only when the request asks for it, then
			// encoded by the inherited encodeBody.
			@Override
			public byte[] getBody() {
				HashMap<String,Object> params = new HashMap<String, Object>();
				params.put("userId",report.getUserId());
				params.put("reportId", report.getReportId());
				params.put("reportReason",report.getReportReason());
				return encodeBody(params);
			}
			
		};
		RequestQueueManager.getInstance().addRequest(request);
	}
	/**
	 * Same flow and body fields as uploadDynamicComment, but posts to the dynamic-report endpoint
	 * and records success in sentDynamicReports.
	 */
	private void uploadDynamic(final DynamicReport report,final CountDownLatch latch){
		EncodedJsonRequest request = new EncodedJsonRequest(Method.POST, URLS.INFORM_DYNAMIC, null, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// An error header still releases the latch but leaves the report unmarked, so it
				// stays queued in the file.
				if(ResponseHeaderParser.hasError(response)){
					latch.countDown();
				}else{
					sentDynamicReports.add(report);
					latch.countDown();
				}
				
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A transport failure is only logged; the report is not marked sent and is written
				// back.
				Logger.logDebug(error.getMessage());
				latch.countDown();
			}
		}){
			@Override
			public byte[] getBody() {
				HashMap<String,Object> params = new HashMap<String, Object>();
				params.put("userId",report.getUserId());
				params.put("reportId", report.getReportId());
				params.put("reportReason",report.getReportReason());
				return encodeBody(params);
			}
			
		};
		RequestQueueManager.getInstance().addRequest(request);
	}
	/**
	 * Same callback flow; the body uses msgId, userId, repType and repReason, and success goes to
	 * sentReplyReports.
	 */
	private void uploadReply(final ReplyReport report,final CountDownLatch latch){
		EncodedJsonRequest request = new EncodedJsonRequest(Method.POST, URLS.COMMENT_REPLY_REPORT, null, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if(ResponseHeaderParser.hasError(response)){
					latch.countDown();
				}else{
					sentReplyReports.add(report);
					latch.countDown();
				}
				
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logDebug(error.getMessage());
				latch.countDown();
			}
		}){
			@Override
			public byte[] getBody() {
				HashMap<String,Object> params = new HashMap<String, Object>();
				params.put("msgId",report.getMsgId());
				params.put("userId", report.getUserId());
				params.put("repType",report.getRepType());
				params.put("repReason", report.getRepReason());
				return encodeBody(params);
			}
			
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * Same load, send, wait and rewrite sequence as uploadDynamicReports, for the comment report
	 * file; only operate type 3 is sent.
	 */
	private void uploadDynamicCommentReports(){
		String json = FileUtils.readFile(ReportPaths.commentReportFile);
		try {
			JSONArray jsonArray = new JSONObject(json).optJSONArray("list");
			if(jsonArray != null && jsonArray.length() > 0){
				for(int i = 0; i < jsonArray.length(); i++){
					DynamicCommentReport report = JSON.parseObject(jsonArray.optJSONObject(i).toString(),DynamicCommentReport.class);
					dynamicCommentReports.add(report);
				}
			}
			if(dynamicCommentReports == null || dynamicCommentReports.isEmpty()){
				return;
			}
			final CountDownLatch latch = new CountDownLatch(dynamicCommentReports.size());
			for(final DynamicCommentReport report : dynamicCommentReports){
				switch (report.getOperateType()) {
				case 3:
					uploadDynamicComment(report, latch);
					break;
				default:
					latch.countDown();
					break;
				}
			}
			try {
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dynamicCommentReports.removeAll(sentCommentReports);
			JsonModelParser.saveJsonList(dynamicCommentReports, ReportPaths.commentReportFile, "list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Same sequence for the reply report file, sending only operate type 4.
	 */
	private void uploadReplyReports(){
		String json = FileUtils.readFile(ReportPaths.replyReportFile);
		try {
			JSONArray jsonArray = new JSONObject(json).optJSONArray("list");
			if(jsonArray != null && jsonArray.length() > 0){
				for(int i = 0; i < jsonArray.length(); i++){
					ReplyReport report = JSON.parseObject(jsonArray.optJSONObject(i).toString(),ReplyReport.class);
					replyReports.add(report);
				}
			}
			if(replyReports == null || replyReports.isEmpty()){
				return;
			}
			final CountDownLatch latch = new CountDownLatch(replyReports.size());
			for(final ReplyReport report : replyReports){
				switch (report.getOperateType()) {
				case 4:
					uploadReply(report, latch);
					break;
				default:
					latch.countDown();
					break;
				}
			}
			try {
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			replyReports.removeAll(sentReplyReports);
			JsonModelParser.saveJsonList(replyReports, ReportPaths.replyReportFile, "list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Gives every list a fresh instance; it must run before any upload method, which only adds to
	 * these lists.
	 */
	private void initLists(){
		dynamicReports = new ArrayList<DynamicReport>();
		sentDynamicReports = new ArrayList<DynamicReport>();
		dynamicCommentReports = new ArrayList<DynamicCommentReport>();
		sentCommentReports = new ArrayList<DynamicCommentReport>();
		replyReports = new ArrayList<ReplyReport>();
		sentReplyReports = new ArrayList<ReplyReport>();
	}
	private void clearLists(){
		dynamicReports.clear();
		sentDynamicReports.clear();
		dynamicCommentReports.clear();
		sentCommentReports.clear();
		replyReports.clear();
		sentReplyReports.clear();
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		initLists();
		NetworkInfo networkInfo = ServiceHub.getInstance().getActiveNetwork(context);
        // A null NetworkInfo means no active network, and then no upload task starts.
        boolean isAvailabel = (networkInfo != null) && networkInfo.isAvailable();
        if(isAvailabel){
        	clearLists();
        	// The task works on this receiver's list fields, so they are set up before it is
        	// executed.
        	new ReportUploadTask().execute();
        }else{
        	// Without a network, any list holding both loaded and accepted entries is pruned and
        	// saved, as at the end of an upload method.
        	if(dynamicReports!= null && !dynamicReports.isEmpty()
        			&& sentDynamicReports != null && !sentDynamicReports.isEmpty()){
        		dynamicReports.removeAll(sentDynamicReports);
				JsonModelParser.saveJsonList(dynamicReports, ReportPaths.dreamGroupReportFile, "list");
        		dynamicReports.clear();
        		sentDynamicReports.clear();
        	}
        	if(dynamicCommentReports != null && !dynamicCommentReports.isEmpty() 
        			&& sentCommentReports != null && !sentCommentReports.isEmpty()){
        		dynamicCommentReports.removeAll(sentCommentReports);
				JsonModelParser.saveJsonList(dynamicCommentReports, ReportPaths.commentReportFile, "list");
        		dynamicCommentReports.clear();
        		sentCommentReports.clear();
        	}
        	if(replyReports != null && !replyReports.isEmpty() 
        			&& sentReplyReports != null && !sentReplyReports.isEmpty()){
        		replyReports.removeAll(sentReplyReports);
				JsonModelParser.saveJsonList(replyReports, ReportPaths.replyReportFile, "list");
        		replyReports.clear();
        		sentReplyReports.clear();
        	}
        }
		
	}
	
	public class ReportUploadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The three files are handled in sequence; each call returns only after its latch
			// releases and its file is rewritten.
			uploadDynamicReports();
			uploadDynamicCommentReports();
			uploadReplyReports();
			return null;
		}
	}
}
