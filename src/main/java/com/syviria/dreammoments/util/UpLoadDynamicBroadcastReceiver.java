/*
 * Replays dynamic actions that were queued while offline. When the receiver fires with a usable
 * network, a background task reads the pending list from MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE,
 * parses each JSON entry into a Dynamic and sends one request per entry, chosen by its operate
 * type. The sender methods count down a shared CountDownLatch in their response and error
 * handlers. They add the entry to uploadedDynamics when the server accepted it or returned an
 * error code treated as done. The task blocks on the latch, removes the accepted entries and
 * writes the remainder back to the same file under "list", so failed actions stay queued for a
 * later broadcast.
 */
package com.syviria.dreammoments.util;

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
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.OttoEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.tsz.afinal.core.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class UpLoadDynamicBroadcastReceiver extends BroadcastReceiver {

    /**
     * Pending entries read from the file for the current run; onReceive recreates this list on
     * every broadcast.
     */
    private List<Dynamic> dynamics;
    /**
     * Entries the server accepted, or answered with an error code handled as done; they are
     * removed from dynamics before the file is rewritten.
     */
    private List<Dynamic> uploadedDynamics;

    /**
     * Runs the read, send, wait and rewrite cycle off the caller's thread, because latch.await
     * blocks until every queued request has answered.
     */
    public class DynamicUploadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String result = FileUtils.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
            try {
                // If the file content is not valid JSON, the JSONException handler below skips the
                // whole run and leaves the file unchanged.
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.optJSONArray("list");
                // A missing or empty "list" array leaves dynamics empty, so no latch is created
                // and the file is not rewritten.
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Dynamic dynamic = JsonModelParser.parseDynamic(jsonArray.getJSONObject(i));
                        dynamics.add(dynamic);
                    }
                }
                if (dynamics != null && !dynamics.isEmpty()) {
                    // One count per entry. Each branch below, including the default for unknown
                    // types, must bring it down once or await never returns. Example: three
                    // entries, two accepted and one failing, take the count from 3 to 0 and leave
                    // one entry in the file.
                    CountDownLatch latch = new CountDownLatch(dynamics.size());
                    for (Iterator it = dynamics.iterator(); it.hasNext(); ) {
                        Dynamic dynamic = (Dynamic) it.next();
                        switch (dynamic.getOperateType()) {
                            case 1:
                                publishDynamic(dynamic,it,latch);
                                break;
                            case 2:
                                forwardDynamic(dynamic,it,latch);
                                break;
                            case 3:
                                praiseDynamic(dynamic,it,latch);
                                break;
                            case 4:
                                cancelPraiseDynamic(dynamic,it,latch);
                                break;
                            case 5:
                                deleteDynamic(dynamic,it,latch);
                                break;
                            case 6:
                                notInterestDynamic(dynamic,it,latch);
                                break;
                            // Unrecognised operate types are released at once and never enter
                            // uploadedDynamics, so they are written back to the file unchanged.
                            default:
                                latch.countDown();
                                break;
                        }
                    }
                    try {
                        // Blocks this background thread until every sender's response or error
                        // callback has counted down.
                        latch.await();
                    } catch (InterruptedException e) {
                        // On interruption, execution falls through and rewrites the file with
                        // whatever has been accepted so far.
                        e.printStackTrace();
                    }
                    // The callbacks add the same Dynamic instances that were taken from dynamics,
                    // so the accepted entries drop out and everything else is saved again.
                    dynamics.removeAll(uploadedDynamics);
                    JsonModelParser.saveJsonList(dynamics, MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, "list");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sends a DELETE whose URL carries the encrypted login-user id and, as tuid, the encrypted
     * target user id; only a response without a header error marks the entry as uploaded.
     */
    private void notInterestDynamic(final Dynamic dynamic,Iterator it,final CountDownLatch latch) {
        final EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(Request.Method.DELETE, URLS.NOT_INTEREST_USER_DYNAMIC + CryptoUtil.encryptToString(String.valueOf(dynamic.getLoginUserId()), true) + "&tuid=" + CryptoUtil.encryptToString(String.valueOf(dynamic.getUserId()), true), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    ResponseHeaderParser.parseHeader(response);
                    latch.countDown();
                } else {
                    CryptoUtil.decrypt(response.optString("Body"));
                    uploadedDynamics.add(dynamic);
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug(error.toString());
                latch.countDown();
            }
        });
        RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
    }

    /**
     * Deletes by dynamic id, with a URL formatted from URLS.DELETE_DYNAMIC followed by the
     * encrypted login-user id.
     */
    private void deleteDynamic(final Dynamic dynamic,Iterator it,final CountDownLatch latch) {
        EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(Request.Method.DELETE, String.format(URLS.DELETE_DYNAMIC, dynamic.getDynamicId()) + CryptoUtil.encryptToString(String.valueOf(dynamic.getLoginUserId()), true), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    ResponseHeader responseHeader = ResponseHeaderParser.parseHeader(response);
                    // Error code 600002 is handled like success, so the entry leaves the queue;
                    // any other error code keeps it for a retry.
                    if (responseHeader.getErrCode() == 600002) {
                        uploadedDynamics.add(dynamic);
                    }
                    latch.countDown();
                } else {
                    CryptoUtil.decrypt(response.optString("Body"));
                    uploadedDynamics.add(dynamic);
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug(error.getMessage());
                latch.countDown();
            }
        });
        RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
    }

    private void cancelPraiseDynamic(final Dynamic dynamic,Iterator it,final CountDownLatch latch) {
        // The login-user id is encrypted to bytes and Base64-encoded into the uid query parameter.
        EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(Request.Method.DELETE, URLS.CANCEL_DYNAMIC_PRAISE_URL + dynamic.getDynamicId() + "/unlike?uid=" + Base64.encode(CryptoUtil.encryptToBytes(dynamic.getLoginUserId()+"",true)), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                    // Besides success, error codes 600002 and 104 also mark the entry as uploaded;
                    // any other error keeps it queued.
                    if (header.getErrCode() == 600002) {
                        uploadedDynamics.add(dynamic);
                    } else if (header.getErrCode() == 104) {
                        uploadedDynamics.add(dynamic);
                    }
                    latch.countDown();
                } else {
                    uploadedDynamics.add(dynamic);
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug(error.getMessage());
                latch.countDown();
            }
        });
        RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
    }

    /**
     * Posts a praise carrying the login user's id, logo and name; success or error code 600002
     * removes the entry from the queue.
     */
    private void praiseDynamic(final Dynamic dynamic,Iterator it,final CountDownLatch latch) {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.DYNAMIC_PRAISE_URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                    if (header.getErrCode() == 600002) {
                        uploadedDynamics.add(dynamic);
                    }
                    latch.countDown();
                } else {
                    uploadedDynamics.add(dynamic);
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
            // The body is built when Volley asks for it, from the Dynamic captured by this
            // anonymous subclass, and encoded by EncodedJsonRequest.encodeBody.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", dynamic.getLoginUserId());
                params.put("dynamicId", dynamic.getDynamicId());
                params.put("userLogo", dynamic.getLoginUserLogo());
                params.put("userName", dynamic.getLoginUserName());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Reposts a dynamic. On success the response Body is decrypted, parsed into a new Dynamic and
     * posted on AppBus so listeners receive the server's copy.
     */
    private void forwardDynamic(final Dynamic dynamic,Iterator it,final CountDownLatch latch) {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.FORWARD_DYNAMIC_URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                    // For error code 600002, an OttoEvent carrying the client uuid and source id,
                    // flagged as a local upload, is posted instead, and the entry is treated as
                    // done.
                    if (header.getErrCode() == 600002) {
                        OttoEvent event = new OttoEvent();
                        event.setErrorCode(600002);
                        event.setClientUuid(dynamic.getClientUuid());
                        event.setSrcId(dynamic.getSrcId());
                        event.setLocalUpload(true);
                        AppBus.getInstance().post(event);
                        uploadedDynamics.add(dynamic);
                    }
                    latch.countDown();
                } else {
                    String decryptedString = CryptoUtil.decrypt(JsonHelper.getString(response, "Body"));
                    try {
                        Dynamic newDynamic = JsonModelParser.parseDynamic(new JSONObject(decryptedString));
                        // The return still runs the finally block, so the latch is counted down
                        // even when parsing yields null; the entry then stays queued.
                        if(newDynamic == null){
                            return;
                        }
                        AppBus.getInstance().post(newDynamic);
                        uploadedDynamics.add(dynamic);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }finally {
                        latch.countDown();
                    }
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
                params.put("userId", dynamic.getUserId());
                params.put("contentBookId", dynamic.getContentBookId());
                params.put("contentBookName", dynamic.getContentBookName());
                params.put("contentWord", dynamic.getContentWord());
                params.put("contentBookLogo", dynamic.getContentBookLogo());
                params.put("contentPic", dynamic.getContentPic());
                params.put("userLogo", dynamic.getUserLogo());
                params.put("userName", dynamic.getUserName());
                params.put("topicIds", dynamic.getTopicIds());
                params.put("srcId", dynamic.getSrcId());
                params.put("srcUserId", dynamic.getUserId());
                params.put("srcUserName", dynamic.getUserName());
                params.put("retransmissionWord", dynamic.getRetransmissionWord());
                params.put("clientUuid", dynamic.getClientUuid());
                params.put("contentBookStarlevel", dynamic.getContentBookStarlevel());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Hands the dynamic to DynamicImageUploader and waits for its PublishCallback. A true status
     * posts the returned item on AppBus and marks the entry uploaded; false only releases the
     * latch.
     */
    private void publishDynamic(final Dynamic dynamic,Iterator it,final CountDownLatch latch) {
        DynamicImageUploader dynamicImageUploader = new DynamicImageUploader(new DynamicImageUploader.PublishCallback() {
            @Override
            public void onPublished(boolean status, Dynamic item) {
                if (status) {
                    AppBus.getInstance().post(item);
                    uploadedDynamics.add(dynamic);
                    latch.countDown();
                } else if (!status) {
                    latch.countDown();
                }
            }
        });
        dynamicImageUploader.submitDynamic(dynamic);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dynamics = new ArrayList<Dynamic>();
        uploadedDynamics = new ArrayList<Dynamic>();
        NetworkInfo info = ServiceHub.getInstance().getActiveNetwork(context);
        // With a usable network the task is started and onReceive returns at once; the uploads
        // finish in the background.
        if (info != null && info.isAvailable()) {//网络畅通
            dynamics.clear();
            uploadedDynamics.clear();
            new DynamicUploadTask().execute();
        } else {
            if (dynamics != null && !dynamics.isEmpty() && uploadedDynamics != null) {
                dynamics.removeAll(uploadedDynamics);
                JsonModelParser.saveJsonList(dynamics, MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, "list");
                dynamics.clear();
                uploadedDynamics.clear();
            }
        }
    }
}
