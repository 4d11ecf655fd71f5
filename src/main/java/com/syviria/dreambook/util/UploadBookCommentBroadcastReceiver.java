/*
 * Replays book-comment operations that were queued offline in a JSON file, once a broadcast
 * arrives while a network is available. onReceive resets the lists and starts
 * BookCommentUploadTask. The task parses the file's "list" array into pendingComments and sends
 * one POST per entry, chosen by its operate type. It then waits on a CountDownLatch until every
 * callback has reported. Entries the server accepted are removed and the rest are written back to
 * the same file. onPostExecute then posts the server-id binds collected from new comments on
 * AppBus.
 */
package com.syviria.dreambook.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.model.BookCommentBind;
import com.syviria.dreambook.model.BusBookCommentBind;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreammoments.util.FileUtils;
import com.syviria.dreammoments.util.JsonHelper;
import com.syviria.dreammoments.util.JsonModelParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.tsz.afinal.core.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadBookCommentBroadcastReceiver extends BroadcastReceiver {
    /**
     * Entries read from the offline file during the current run.
     */
    private List<BookComment> pendingComments;
    /**
     * The subset of pendingComments that the server accepted; the request callbacks fill it, and
     * its entries are removed from pending before the file is rewritten.
     */
    private List<BookComment> completedComments;
    /**
     * Server-id binds collected from successfully posted new comments, sent on AppBus after the
     * uploads finish.
     */
    private ArrayList<BookCommentBind> commentBinds;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Fresh lists are created on every broadcast, so no state from an earlier run carries into
        // this one.
        this.pendingComments = new ArrayList<BookComment>();
        this.completedComments = new ArrayList<BookComment>();
        this.commentBinds = new ArrayList<BookCommentBind>();
        // Availability is queried through ServiceHub at this moment, not read from the broadcast
        // intent.
        NetworkInfo activeNetwork = ServiceHub.getInstance().getActiveNetwork(this.context);
        if (activeNetwork != null && activeNetwork.isAvailable()) {
            // 网络已连接
            //读文件，HTTP上传
            this.pendingComments.clear();
            this.completedComments.clear();
            // Reading and uploading run in a task because the task blocks until every request has
            // answered.
            new BookCommentUploadTask().execute();
        } else if (this.pendingComments != null && !this.pendingComments.isEmpty() && this.completedComments != null && !this.completedComments.isEmpty()) {
            //未上传
            //删除已上传的数据,保持剩余数据到本地
            this.pendingComments.removeAll(this.completedComments);
            JsonModelParser.saveJsonList(this.pendingComments, MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE, "list");
            this.pendingComments.clear();
            this.completedComments.clear();
        }
    }

    public class BookCommentUploadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // If the contents are not valid JSON, the JSONException is caught below, nothing is
            // uploaded and the file is left as it is.
            String readFile = FileUtils.readFile(MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE);
            try {
                JSONObject json = new JSONObject(readFile);
                JSONArray commentArray = json.optJSONArray("list");
                // A missing or empty "list" leaves pendingComments empty, so the file is not
                // rewritten.
                if (commentArray != null && commentArray.length() > 0) {
                    for (int i = 0; i < commentArray.length(); i++) {
                        JSONObject object = commentArray.optJSONObject(i);
                        BookComment comment = BookJsonStore.getInstance().parseBookComment(object);
                        pendingComments.add(comment);
                    }
                }

                if (pendingComments != null && !pendingComments.isEmpty()) {
                    // The latch holds one count per entry, and every path must count down exactly
                    // once. For example, types 12, 14 and 99 give two requests whose callbacks
                    // count down, plus one immediate countdown in default, and then await returns.
                    final CountDownLatch latch = new CountDownLatch(pendingComments.size());
                    for (final BookComment comment : pendingComments) {
                        // Types 12 and 13 go to the praise and cancel-praise endpoints. Any other
                        // type is skipped, but it never reaches completedComments, so it stays in
                        // the file across runs.
                        switch (comment.getOperateType()) {
                            case 12:
                                uploadPraise(comment, latch);
                                break;
                            case 13:
                                uploadCancelPraise(comment, latch);
                                break;
                            case 14: // 发表评论
                                uploadComment(comment, latch);
                                break;
                            case 15: // 删除评论
                                uploadCommentDelete(comment, latch);
                                break;
                            default:
                                latch.countDown();
                                break;
                        }
                    }
                    try {
                        // Blocks this background thread until all callbacks have run, so those
                        // callbacks must be delivered on another thread. If the wait is
                        // interrupted, the run saves with only the completions recorded so far.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The same object references were added to completedComments, so removal
                    // matches them even if BookComment relies on identity equality.
                    pendingComments.removeAll(completedComments);
                    // Overwrites the file with the entries that are left; when every entry
                    // succeeded, an empty list is written.
                    JsonModelParser.saveJsonList(pendingComments, MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE, "list");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Posted once per run after all uploads; the list is then cleared so the same binds
            // are not posted twice.
            if (commentBinds != null && !commentBinds.isEmpty()) {
                BusBookCommentBind busBookCommentBind = new BusBookCommentBind(commentBinds);
                AppBus.getInstance().post(busBookCommentBind);
                commentBinds.clear();
            }

        }
    }

    private void uploadPraise(final BookComment comment, final CountDownLatch latch) {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.PRAISE_BOOK_COMMENT, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // An error header counts down without marking the entry complete, so the praise
                // stays queued for the next run.
                if (ResponseHeaderParser.hasError(response)) {
                    latch.countDown();
                } else {
                    completedComments.add(comment);
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures also count down; without this, await would never return.
                Logger.logDebug(error.getMessage());
                latch.countDown();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("bcId", comment.getCommentID());
                map.put("userId", comment.getLoginUserId());
                return encodeBody(map);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    private void uploadCancelPraise(final BookComment comment, final CountDownLatch latch) {
        // Same flow as uploadPraise, sent to the cancel-praise URL with the same bcId and userId
        // body.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.CANCEL_PRAISE_BOOK_COMMENT, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    latch.countDown();
                } else {
                    completedComments.add(comment);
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
                HashMap<String, Object> map = new HashMap<>();
                map.put("bcId", comment.getCommentID());
                map.put("userId", comment.getLoginUserId());
                return encodeBody(map);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    private void uploadComment(final BookComment comment, final CountDownLatch latch) {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.COMMENT_BOOK_MOBILE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    latch.countDown();
                } else {
                    // Completion is recorded before the body is decoded, so a malformed body still
                    // removes the entry from the file but produces no bind.
                    completedComments.add(comment);
                    final String body = response.optString("Body");
                    // The "Body" field holds an encrypted string that CryptoUtil decrypts into
                    // JSON text.
                    String result = CryptoUtil.decrypt(body);
                    try {
                        JSONObject object = new JSONObject(result);
                        BookCommentBind commentBind = new BookCommentBind();
                        // Pairs the server's BCId, which optInt turns into 0 when absent, with the
                        // client id read back under the key spelled "BcClientId".
                        commentBind.setBCId(object.optInt("BCId"));
                        commentBind.setBCClientId(JsonHelper.getString(object, "BcClientId"));
                        commentBinds.add(commentBind);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
                HashMap<String, Object> map = new HashMap<>();

                map.put("BCBookGuid", comment.getBookGUID());
                map.put("BCUserId", comment.getLoginUserId());
                map.put("BCContent", comment.getContent());
                map.put("BCClientId", comment.getClientUuid());
                map.put("starNum", comment.getStarNum());
                return encodeBody(map);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    private void uploadCommentDelete(final BookComment comment, final CountDownLatch latch) {
        // Deleting a comment sends the same bcId and userId body as praising; only the URL
        // differs.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.COMMENT_COMMENT_DELETE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    latch.countDown();
                } else {
                    completedComments.add(comment);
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
                HashMap<String, Object> map = new HashMap<>();
                map.put("bcId", comment.getCommentID());
                map.put("userId", comment.getLoginUserId());

                return encodeBody(map);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }
}
