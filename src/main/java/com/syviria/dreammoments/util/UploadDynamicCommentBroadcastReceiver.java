/*
 * Replays comment actions that were queued while offline. On a broadcast with a usable network, a
 * background task reads MXRConstant.UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE, parses each "list" entry
 * into a DynamicComment through BookJsonStore and sends one request per entry, chosen by its
 * operate type. Each sender counts down a shared CountDownLatch in both its response and error
 * handlers, and adds the comment to uploadedComments only when the response has no header error.
 * Once the latch reaches zero, the accepted comments are removed and the rest are saved back to
 * the same file, so failed or unknown actions are retried on a later broadcast.
 */
package com.syviria.dreammoments.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.alipay.Base64;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreammoments.model.DynamicComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.tsz.afinal.core.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadDynamicCommentBroadcastReceiver extends BroadcastReceiver {

    /**
     * Pending comments read from the file for this run; onReceive recreates this list on every
     * broadcast.
     */
    private List<DynamicComment> comments;
    /**
     * Comments the server accepted without a header error; they are removed from comments before
     * the file is rewritten.
     */
    private List<DynamicComment> uploadedComments;

    /**
     * Performs the blocking read, send, wait and rewrite cycle in the background, because
     * latch.await waits for every request's callback.
     */
    public class CommentUploadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String result = FileUtils.readFile(MXRConstant.UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE);
            try {
                // Invalid JSON in the file sends the run to the JSONException handler, and the
                // file is left as it was.
                JSONObject resultJson = new JSONObject(result);
                JSONArray commentJsonArray = resultJson.optJSONArray("list");
                if (commentJsonArray != null && commentJsonArray.length() > 0) {
                    for (int i = 0; i < commentJsonArray.length(); i++) {
                        // optJSONObject yields null for an element that is not an object, and that
                        // null is handed to the parser unchanged.
                        JSONObject json = commentJsonArray.optJSONObject(i);
                        DynamicComment newComment = BookJsonStore.getInstance().parseDynamicComment(json);
                        comments.add(newComment);
                    }
                }
                if (comments != null && !comments.isEmpty()) {
                    // One count per comment, released once by each sender's response or error
                    // handler or by the default branch. Example: four comments with one failing
                    // take the count from 4 to 0 and leave one comment in the file.
                    CountDownLatch latch = new CountDownLatch(comments.size());
                    for (DynamicComment comment : comments) {
                        switch (comment.getOperateType()) {
                            case 7:
                                praiseComment(comment,latch);
                                break;
                            case 9:
                                publishComment(comment, latch);
                                break;
                            case 10:
                                replyComment(comment,latch);
                                break;
                            case 11:
                                deleteComment(comment,latch);
                                break;
                            case 8:
                                cancelPraiseComment(comment,latch);
                                break;
                            // Unknown operate types are released immediately and never marked
                            // uploaded, so they are saved back unchanged.
                            default:
                                latch.countDown();
                                break;
                        }
                    }
                    try {
                        // Waits until every queued request has answered; after an interruption the
                        // file is rewritten with what has been accepted so far.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The handlers add the same instances that were taken from comments, so only
                    // the accepted ones are dropped before saving.
                    comments.removeAll(uploadedComments);
                    JsonModelParser.saveJsonList(comments, MXRConstant.UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE, "list");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Posts a praise with the comment id, login user id, dynamic id and the login user's name and
     * logo; any header error keeps the comment queued, with no error code accepted as done.
     */
    private void praiseComment(final DynamicComment comment,final CountDownLatch latch){
        EncodedJsonRequest commentRequest = new EncodedJsonRequest(Request.Method.POST, URLS.DYNAMIC_COMMENT_PRAISE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    latch.countDown();
                } else {
                    uploadedComments.add(comment);
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug(error
                        .getMessage());
                latch.countDown();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("id", comment.getCommentID());
                params.put("uid", comment.getLoginUserId());
                params.put("dyId", comment.getDynamicID());
                params.put("userName", comment.getLoginUserName());
                params.put("userLogo", comment.getLoginUserLogo());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(commentRequest);
    }

    /**
     * Sends only the comment id and the login user id; success removes the comment from the queue.
     */
    private void cancelPraiseComment(final DynamicComment comment,final CountDownLatch latch){
        EncodedJsonRequest commentRequest = new EncodedJsonRequest(Request.Method.POST, URLS.CANCEL_DYNAMIC_COMMENT_PRAISE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    latch.countDown();
                } else {
                    uploadedComments.add(comment);
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug(error
                        .getMessage());
                latch.countDown();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("id", comment.getCommentID());
                params.put("uid", comment.getLoginUserId());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(commentRequest);
    }

    private void deleteComment(final DynamicComment comment,final CountDownLatch latch){
        // The comment id is encrypted to bytes, Base64-encoded and formatted into the DELETE URL
        // together with the dynamic id.
        EncodedJsonRequest commentRequest = new EncodedJsonRequest(Request.Method.DELETE, String.format(URLS.DELETE_DYNAMIC_COMMENT, comment.getDynamicID(), Base64.encode(CryptoUtil.encryptToBytes(comment.getCommentID() + "", true))), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    latch.countDown();
                } else {
                    uploadedComments.add(comment);
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug(error
                        .getMessage());
                latch.countDown();
            }
        });
        RequestQueueManager.getInstance().addRequest(commentRequest);
    }

    /**
     * A reply carries the new content together with the source comment's id, author and text, so
     * the server can link it to the comment being answered.
     */
    private void replyComment(final DynamicComment comment,final CountDownLatch latch){
        EncodedJsonRequest commentRequest = new EncodedJsonRequest(Request.Method.POST, URLS.REPLY_DYNAMIC_COMMENT, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    latch.countDown();
                } else {
                    uploadedComments.add(comment);
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug(error.getMessage());
                latch.countDown();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("dyId", comment.getDynamicID());
                params.put("userId", comment.getLoginUserId());
                params.put("userName", comment.getLoginUserName());
                params.put("userLogo", comment.getLoginUserLogo());
                params.put("content", comment.getContent());
                params.put("srcUserId", comment.getSrcUserID());
                params.put("srcUserName", comment.getSrcUsername());
                params.put("srcContent", comment.getSrcContent());
                params.put("srcId", comment.getSrcCommentID());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(commentRequest);
    }

    /**
     * Publishes a top-level comment on the dynamic, with the login user's id, name and logo and
     * the comment content.
     */
    private void publishComment(final DynamicComment comment,final CountDownLatch latch) {
        EncodedJsonRequest commentRequest = new EncodedJsonRequest(Request.Method.POST, URLS.PUBLISH_DYNAMIC_COMMENT, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    latch.countDown();
                } else {
                    uploadedComments.add(comment);
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug(error.getMessage());
                latch.countDown();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("dyId", comment.getDynamicID());
                params.put("userId", comment.getLoginUserId());
                params.put("userName", comment.getLoginUserName());
                params.put("userLogo", comment.getLoginUserLogo());
                params.put("content", comment.getContent());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(commentRequest);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        comments = new ArrayList<DynamicComment>();
        uploadedComments = new ArrayList<DynamicComment>();
        NetworkInfo info = ServiceHub.getInstance().getActiveNetwork(context);
        // With a usable network the task is started and onReceive returns immediately; the uploads
        // complete in the background.
        if (info != null && info.isAvailable()) {//网络可用
            comments.clear();
            uploadedComments.clear();
            new CommentUploadTask().execute();
        } else {
            if (comments != null && !comments.isEmpty() && uploadedComments != null && !uploadedComments.isEmpty()) {
                comments.removeAll(uploadedComments);
                JsonModelParser.saveJsonList(comments, MXRConstant.UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE, "list");
                comments.clear();
                uploadedComments.clear();
            }
        }
    }
}
