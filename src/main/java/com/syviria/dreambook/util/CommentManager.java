/*
 * Loads and deletes the current user's comments through the shared Volley queue, using one lazily
 * created instance. setCommentParams must run first: it stores the user id, device id and the
 * comment list that the delete methods index into, and takes the paging cursor maxTime from the
 * list's last element. requestMyComments fetches the first page with a null dateTime,
 * requestMoreComments sends maxTime for the next page, and both decrypt the response Body, turn
 * each array element into a MyComment and hand the list to the listener set by setListener. Delete
 * requests go out with empty listeners, so their results are not reported and the stored list is
 * not changed.
 */
package com.syviria.dreambook.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.MyComment;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class CommentManager {

	/**
	 * Created on the first getInstance call; it is checked outside and again inside the lock, so
	 * the synchronized block is entered only while it is still null.
	 */
	public static CommentManager instance;
	
	private static final Object lock = new Object();

	private CommentListener listener;

	private int userId;
	
	private String deviceId;
	
	/**
	 * The list given to setCommentParams; deleteComment and deleteDynamicComment look comments up
	 * in it by position.
	 */
	private List<MyComment> comments;
	
	/**
	 * maxTime of the last stored comment, or null when the list is null or empty; sent as dateTime
	 * by requestMoreComments. Example: a list whose last element has maxTime "T" makes the next
	 * page request send dateTime "T".
	 */
	private String maxTime;
	
	private CommentManager() {
		
	}
	
	public static CommentManager getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new CommentManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns the shared instance so a call can be chained, as in
	 * getInstance().setCommentParams(...).requestMyComments().
	 */
	public CommentManager setCommentParams(int userId, String deviceId, List<MyComment> comments) {
		this.userId = userId;
		this.deviceId = deviceId;
		this.comments = comments;
		if (this.comments != null && this.comments.size() > 0) {
			maxTime = this.comments.get(this.comments.size() - 1).getmMaxTime();
		} else {
			maxTime = null;
		}
		return instance;
	}

	/**
	 * The callbacks use listener without a null check, so setListener must be called before a
	 * response arrives.
	 */
	public void requestMyComments() {
		String url = URLS.COMMENT_MY_COMMENT;
		EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// An error header passes the whole raw reply to onRawResponse and skips parsing.
				if (ResponseHeaderParser.hasError(response)) {
					listener.onRawResponse(response);
				} else {
					// Body holds the comment array as an encrypted string; CryptoUtil.decrypt
					// turns it into JSON text for JSONArray.
					String body = CryptoUtil.decrypt(response.optString("Body"));
					List<MyComment> comments = new ArrayList<>();
					try {
						JSONArray array = new JSONArray(body);
						if (array.length() == 0) {
							listener.onCommentsLoaded(comments);
						} else {
							for (int i = 0; i < array.length(); i ++) {
								JSONObject commentObj = array.optJSONObject(i);
                                // Missing keys fall back to the opt* defaults (0, empty string,
                                // 0L), so an incomplete object still yields a MyComment.
                                MyComment myComment = new MyComment(
                                        commentObj.optInt("msgId"),commentObj.optInt("msgType"),commentObj.optInt("replyedUserID"),
                                        commentObj.optString("replyContent"),commentObj.optString("replyedContent"),commentObj.optString("replyedNickName"),
                                        commentObj.optString("replyTime"),commentObj.optInt("status"),commentObj.optString("userIcon"),
                                        commentObj.optString("maxTime"),commentObj.optString("bookGUID"),commentObj.optInt("commentId"),
                                        commentObj.optString("detailUrl"),commentObj.optInt("replyMessageID"),commentObj.optLong("dynamicId")
										);
								comments.add(myComment);
							}
							listener.onCommentsLoaded(comments);
						}
					} catch (JSONException e) {
						// If parsing fails part way, the comments already built are still
						// delivered, which may be an empty list.
						e.printStackTrace();
						listener.onCommentsLoaded(comments);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.onError(error);
			}
		}) {
			
			// Volley calls getBody when it sends the request, so userId and deviceId are read
			// then, not when the request is queued; a null dateTime asks for the first page.
			@Override
			public byte[] getBody() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("userId", userId);
				params.put("deviceId", deviceId);
				params.put("dateTime", null);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(jsonRequest);
	}
	
	/**
	 * index refers to the list given to setCommentParams; an index outside it throws from List.get
	 * before any request is made.
	 */
	public void deleteComment(int index) {
		final MyComment comment = comments.get(index);
		String url = null;
		// msgType picks the endpoint here and the matching id fields in getBody: 1 sends replyID
		// and replyMessageID, 2 sends commentId as bcId, 3 and 4 send msgId as bpcId, and types 2
		// to 4 also send userId.
		if (comment.getmMsgType() == 1) {
			url = URLS.MESSAGE_NOTICE_COMMENT_DELETE;
		} else if (comment.getmMsgType() == 2) {
			url = URLS.COMMENT_COMMENT_DELETE;
		} else if (comment.getmMsgType() == 3 || comment.getmMsgType() == 4) {
			url = URLS.COMMENT_REPLY_DELETE;
		}
		EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {
			
			@Override
			public byte[] getBody() {
				Map<String, Object> params = new HashMap<String, Object>();
				if (comment.getmMsgType() == 1) {
					params.put("replyID", comment.getmMsgId());
					params.put("replyMessageID", comment.getmReplyMessageID());
				} else if (comment.getmMsgType() == 2) {
					params.put("bcId", comment.getmCommentId());
					params.put("userId", userId);
				} else if (comment.getmMsgType() == 3 || comment.getmMsgType() == 4) {
					params.put("bpcId", comment.getmMsgId());
					params.put("userId", userId);
				}
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(jsonRequest);
	}

	public void deleteDynamicComment(int index) {
		final MyComment comment = comments.get(index);
		// The dynamic id and the encrypted, Base64-encoded message id are filled into the URL
		// template; this DELETE request carries no body.
		String url = String.format(URLS.DELETE_DYNAMIC_COMMENT, comment.getmDynamicId(),
				Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(comment.getmMsgId()), true)));
		EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		RequestQueueManager.getInstance().addRequest(jsonRequest);
	}

	/**
	 * Same parsing as requestMyComments, but results go to the onMore callbacks.
	 */
	public void requestMoreComments() {
		String url = URLS.COMMENT_MY_COMMENT;
		EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (ResponseHeaderParser.hasError(response)) {
					listener.onMoreRawResponse(response);
				} else {
					String body = CryptoUtil.decrypt(response.optString("Body"));
					List<MyComment> comments = new ArrayList<>();
					try {
						JSONArray array = new JSONArray(body);
						if (array.length() == 0) {
							listener.onMoreLoaded(comments);
						} else {
							for (int i = 0; i < array.length(); i ++) {
								JSONObject commentObj = array.optJSONObject(i);
                                MyComment myComment = new MyComment(
                                        commentObj.optInt("msgId"),commentObj.optInt("msgType"),commentObj.optInt("replyedUserID"),
                                        commentObj.optString("replyContent"),commentObj.optString("replyedContent"),commentObj.optString("replyedNickName"),
                                        commentObj.optString("replyTime"),commentObj.optInt("status"),commentObj.optString("userIcon"),
                                        commentObj.optString("maxTime"),commentObj.optString("bookGUID"),commentObj.optInt("commentId"),
                                        commentObj.optString("detailUrl"), commentObj.optInt("replyMessageID"), commentObj.optLong("dynamicId")
										);
								comments.add(myComment);
							}
							listener.onMoreLoaded(comments);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onMoreLoaded(comments);
					}	
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.onMoreError(error);
			}
		}) {
			
			@Override
			public byte[] getBody() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("userId", userId);
				params.put("deviceId", deviceId);
				// maxTime is only updated by setCommentParams, so fetching a further page needs a
				// new call to it with the longer list.
				params.put("dateTime", maxTime);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(jsonRequest);
	}

	public void setListener(CommentListener listener) {
		this.listener = listener;
	}

	/**
	 * Compares every pair by msgId and returns true at the first match; e.g. ids [1,2] and [3,2]
	 * return true at i=1, j=1. An empty list on either side gives false.
	 */
	public boolean hasCommonComment(List<MyComment> comments1, List<MyComment> comments2) {
		boolean hasCommon = false;
		for (int i = 0; i < comments1.size(); i ++) {
			for (int j = 0; j < comments2.size(); j ++) {
				if (comments1.get(i).getmMsgId() == comments2.get(j).getmMsgId()) {
					hasCommon = true;
					return hasCommon;
				}
			}
		}
		return hasCommon;
	}

	/**
	 * The plain callbacks answer requestMyComments and the More ones answer requestMoreComments;
	 * the Raw variants receive replies whose header reports an error.
	 */
	public interface CommentListener {
		void onError(VolleyError error);
		void onCommentsLoaded(List<MyComment> comments);
		void onMoreError(VolleyError error);
		void onMoreLoaded(List<MyComment> comments);
		void onRawResponse(JSONObject response);
		void onMoreRawResponse(JSONObject response);
	}

}
