/*
 * Replays reply operations on user comments that were queued offline in a JSON file, once a
 * broadcast arrives while a network is available. onReceive resets the lists and starts
 * UserCommentUploadTask. The task parses the file's "list" array into pendingContents, sends one
 * POST per reply or reply deletion, and waits on a CountDownLatch until every callback has
 * reported. Accepted entries are removed and the rest are written back to the file. onPostExecute
 * then posts the server-id binds from new replies on AppBus.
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
import com.syviria.dreambook.model.BusUserCommentBind;
import com.syviria.dreambook.model.UserCommentBind;
import com.syviria.dreambook.model.UserCommentContent;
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

public class UploadUserCommentBroadcastReceiver extends BroadcastReceiver {
    /**
     * Entries read from the offline file during the current run.
     */
    private List<UserCommentContent> pendingContents;
    /**
     * The entries the server accepted; the callbacks fill this list, and its entries are removed
     * from pending before the file is saved.
     */
    private List<UserCommentContent> completedContents;
    /**
     * Binds between server reply ids and client ids, collected from successful new replies.
     */
    private ArrayList<UserCommentBind> contentBinds;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Fresh lists are created on every broadcast, so no earlier run's state leaks into this
        // one.
        this.pendingContents = new ArrayList<>();
        this.completedContents = new ArrayList<>();
        this.contentBinds = new ArrayList<>();
        // Availability is queried through ServiceHub now, not read from the broadcast intent.
        NetworkInfo activeNetwork = ServiceHub.getInstance().getActiveNetwork(this.context);
        if (activeNetwork != null && activeNetwork.isAvailable()) {
            // 网络已连接
            //读文件，HTTP上传
            this.pendingContents.clear();
            this.completedContents.clear();
            // Runs as a task because the task blocks until every request has answered.
            new UserCommentUploadTask().execute();
        } else if (this.pendingContents != null && !this.pendingContents.isEmpty() && this.completedContents != null && !this.completedContents.isEmpty()) {
            //未上传
            //删除已上传的数据,保持剩余数据到本地
            this.pendingContents.removeAll(this.completedContents);
            JsonModelParser.saveJsonList(this.pendingContents, MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE, "list");
            this.pendingContents.clear();
            this.completedContents.clear();
        }
    }

    public class UserCommentUploadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Contents that are not valid JSON raise a JSONException that is caught below; nothing
            // is uploaded and the file stays unchanged.
            String readFile = FileUtils.readFile(MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE);

            try {
                JSONObject json = new JSONObject(readFile);
                JSONArray commentArray = json.optJSONArray("list");
                // A missing or empty "list" leaves pendingContents empty, so the file is not
                // rewritten.
                if (commentArray != null && commentArray.length() > 0) {
                    for (int i = 0; i < commentArray.length(); i++) {
                        JSONObject object = commentArray.optJSONObject(i);
                        UserCommentContent content = BookJsonStore.getInstance().parseUserCommentContent(object);
                        pendingContents.add(content);
                    }
                }

                if (pendingContents != null && !pendingContents.isEmpty()) {
                    // The latch holds one count per entry. For example, types 16, 17 and 5 give
                    // two requests plus one immediate countdown in default, and await returns once
                    // both callbacks fire.
                    final CountDownLatch latch = new CountDownLatch(pendingContents.size());
                    for (final UserCommentContent content : pendingContents) {
                        // Type 16 posts a reply and 17 deletes one; any other type is skipped but
                        // stays in the file across runs.
                        switch (content.getOperateType()) {
                            case 16:
                                uploadReply(content, latch);
                                break;
                            case 17:
                                uploadReplyDelete(content, latch);
                                break;
                            default:
                                latch.countDown();
                                break;
                        }
                    }
                    try {
                        // Needs the callbacks to arrive on another thread; if the wait is
                        // interrupted, the run saves with only the completions seen so far.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The same object references were added to completedContents, so removal
                    // matches them even under identity equality.
                    pendingContents.removeAll(completedContents);
                    // Overwrites the file with the remaining entries; an empty list is written
                    // when all succeeded.
                    JsonModelParser.saveJsonList(pendingContents, MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE, "list");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Binds are posted once after all uploads and then cleared.
            if (contentBinds != null && !contentBinds.isEmpty()) {
                BusUserCommentBind busUserCommentBind = new BusUserCommentBind(contentBinds);
                AppBus.getInstance().post(busUserCommentBind);
                contentBinds.clear();
            }
        }
    }

    private void uploadReply(final UserCommentContent content, final CountDownLatch latch) {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_MOBILE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // An error header counts down without marking the entry complete, so the reply
                // stays queued for the next run.
                if (ResponseHeaderParser.hasError(response)) {
                    latch.countDown();
                } else {
                    // Completion is recorded before decoding, so a malformed body still removes
                    // the entry but adds no bind.
                    completedContents.add(content);
                    final String body = response.optString("Body");
                    String result = CryptoUtil.decrypt(body);
                    try {
                        JSONObject object = new JSONObject(result);
                        UserCommentBind commentBind = new UserCommentBind();
                        // Pairs the decrypted BPCId, which optInt turns into 0 when absent, with
                        // the BPClientId from the same response.
                        commentBind.setBPCId(object.optInt("BPCId"));
                        commentBind.setBPClientId(JsonHelper.getString(object, "BPClientId"));
                        contentBinds.add(commentBind);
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

                map.put("BPC_BCId", content.getCommentID());
                map.put("BPCCContent", content.getContent());
                map.put("BPCUserId", content.getLoginUserId());
                // getReplayID supplies the id being replied to, and the comment id names the
                // parent comment.
                map.put("BPCReplyedId", content.getReplayID());
                map.put("BPClientId", content.getClientUuid());
                return encodeBody(map);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Same flow as the reply upload without a bind; only a response without an error header marks
     * the deletion complete.
     */
    private void uploadReplyDelete(final UserCommentContent content, final CountDownLatch latch) {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_DELETE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    latch.countDown();
                } else {
                    completedContents.add(content);
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures count down so await can still return; the entry stays in the
                // file.
                Logger.logDebug(error.getMessage());
                latch.countDown();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<>();
                // The deletion is keyed by getReplayID sent as bpcId, the same getter that
                // uploadReply sends as BPCReplyedId.
                map.put("bpcId", content.getReplayID());
                map.put("userId", content.getLoginUserId());

                return encodeBody(map);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }
}
