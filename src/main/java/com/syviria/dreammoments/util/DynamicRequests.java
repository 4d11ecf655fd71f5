/*
 * Wraps the dream-feed server calls: each public method builds an EncodedJsonRequest, queues it on
 * the shared RequestQueueManager and routes the outcome to callbacks. Most URLs and bodies carry
 * the logged-in user's id, which is read from DatabaseHelper each time rather than kept as state.
 * A Volley transport error goes to the error method of the call's own callback. A response whose
 * header ResponseHeaderParser flags as an error is reported, where at all, through the shared
 * DynamicActionCallback with a numeric action code that differs per method. For the read calls, a
 * successful response has its "Body" decrypted by CryptoUtil and turned into Dynamic or Topic
 * models by JsonModelParser.
 */
package com.syviria.dreammoments.util;

import android.text.TextUtils;

import com.alipay.Base64;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.Topic;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义众多请求数据接口
 */
public class DynamicRequests {

    /*
    * 处理点赞
    * */
    public void praiseDynamic(final PraiseCallback praiseCallback, final DynamicActionCallback dynamicActionCallback, final long dynamicId) {
        // POST with a null JSON argument; the payload comes from the getBody override below
        // instead.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.DYNAMIC_PRAISE_URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {//出问题了
                    ResponseHeader responseHeader = ResponseHeaderParser.parseHeader(response);
                    // A header error carrying 600002 is reported as a rejection and any other
                    // header error as a failure, both under action code 5, which is unique to this
                    // method so the shared callback can tell praise apart from other actions.
                    if (responseHeader != null && responseHeader.getErrCode() == 600002) {//该用户没有权限
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionRejected(5);
                    } else {//其他出错，这里不进行数据移除
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionFailed(5);
                    }
                } else {//请求成功
                    if (praiseCallback != null)
                        praiseCallback.onPraised();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only transport-level failures reach praiseCallback; DynamicActionCallback is not
                // told about them.
                if (praiseCallback != null)
                    praiseCallback.onPraiseError();
            }
        }) {
            // Volley asks for the body when the request is sent, so the login user is looked up at
            // that moment, not when praiseDynamic was called; findLoginUser is queried twice, once
            // for the logo path and once for the name.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> body = new HashMap<>();
                body.put("userId", DatabaseHelper.getInstance(AppUtils.getContext()).findLoginUserId());
                body.put("dynamicId", dynamicId);
                body.put("userLogo", DatabaseHelper.getInstance(AppUtils.getContext()).findLoginUser().getImagePath());
                body.put("userName", DatabaseHelper.getInstance(AppUtils.getContext()).findLoginUser().getName());
                // The map is handed to encodeBody, and the bytes it returns become the POST body.
                return encodeBody(body);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /*
    * 删除梦迹
    * */
    public void deleteDynamic(final DeleteCallback deleteCallback, final DynamicActionCallback dynamicActionCallback, final long dynamicId) {
        // String.format puts dynamicId into the DELETE_DYNAMIC template, and the encrypted login
        // user id is then appended to the end of the URL. The DELETE carries no body.
        EncodedJsonRequest deleteRequest = new EncodedJsonRequest(Request.Method.DELETE, String.format(URLS.DELETE_DYNAMIC, dynamicId) + CryptoUtil.encryptToString(String.valueOf(DatabaseHelper.getInstance(AppUtils
                .getContext()).findLoginUserId()), true), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {//出错
                    ResponseHeader responseHeader = ResponseHeaderParser.parseHeader(response);
                    // 600002 maps to onActionRejected(7) for delete. Every other error code maps
                    // to onActionFailed(7).
                    if (responseHeader != null && responseHeader.getErrCode() == 600002) {
                        //该用户没有权限
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionRejected(7);
                    } else {
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionFailed(7);
                    }
                } else {
                    // A header without an error counts as a successful delete; the response body
                    // is not read.
                    if (deleteCallback != null)
                        deleteCallback.onDeleted();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (deleteCallback != null)
                    deleteCallback.onDeleteError();
            }
        });
        RequestQueueManager.getInstance().addRequest(deleteRequest);
    }

    /*
    * 不感兴趣
    * */
    public void markNotInterested(final NotInterestCallback notInterestCallback, final DynamicActionCallback dynamicActionCallback, final int userId) {
        // The URL carries two encrypted ids: the logged-in user's first, then the target userId
        // after "&tuid=". No body is sent with this DELETE.
        final EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.DELETE, URLS.NOT_INTEREST_USER_DYNAMIC + CryptoUtil.encryptToString(String.valueOf(DatabaseHelper.getInstance
                (AppUtils
                        .getContext
                                ()).findLoginUserId()), true) + "&tuid=" + CryptoUtil.encryptToString(String.valueOf(userId), true), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Every header error, whatever its code, becomes onActionFailed(8); unlike the
                // praise, unlike and delete calls, this one has no separate rejection branch.
                if (ResponseHeaderParser.hasError(response)) {//出问题
                    if (dynamicActionCallback != null)
                        dynamicActionCallback.onActionFailed(8);
                } else {
                    if (notInterestCallback != null)
                        notInterestCallback.onMarkedNotInterested();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (notInterestCallback != null)
                    notInterestCallback.onNotInterestError();
            }
        });

        RequestQueueManager.getInstance().addRequest(request);
    }

    /*
      * 取消点赞
      * */
    public void unlikeDynamic(final UnlikeCallback unlikeCallback, final DynamicActionCallback dynamicActionCallback, final long dynamicId) {
        // The user id here is encrypted to bytes and Base64-encoded, unlike the encryptToString
        // used elsewhere in this class. For dynamicId 42 the URL is CANCEL_DYNAMIC_PRAISE_URL +
        // "42/unlike?uid=" followed by that Base64 text.
        EncodedJsonRequest unlikeRequest = new EncodedJsonRequest(Request.Method.DELETE, URLS.CANCEL_DYNAMIC_PRAISE_URL + dynamicId + "/unlike?uid=" + Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(DatabaseHelper
                .getInstance(AppUtils
                        .getContext()).findLoginUserId()), true)), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    ResponseHeader responseHeader = ResponseHeaderParser.parseHeader(response);
                    if (responseHeader != null && responseHeader.getErrCode() == 600002) {//该用户没有权限
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionRejected(6);
                    } else {
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionFailed(6);
                    }
                } else {
                    if (unlikeCallback != null)
                        unlikeCallback.onUnliked();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (unlikeCallback != null)
                    unlikeCallback.onUnlikeError();
            }
        });
        RequestQueueManager.getInstance().addRequest(unlikeRequest);
    }

    /*
    * 请求梦话列表
    * */
    public void loadDynamicList(final DynamicListCallback callback, final DynamicActionCallback dynamicActionCallback,
                                            final boolean isUpToDate) {
        // The page size is fixed at 20 rows; the encrypted login user id is appended directly
        // after the GET_DYNAMIC_LIST prefix.
        EncodedJsonRequest listRequest = new EncodedJsonRequest(Request.Method.GET, URLS.GET_DYNAMIC_LIST + CryptoUtil.encryptToString(String.valueOf(DatabaseHelper.getInstance(AppUtils
                .getContext()).findLoginUserId()), true) + "&rows=20", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {//没有梦话数据
                    ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                    // Error code 404 maps to onActionNotFound(3). Any other error maps to
                    // onActionFailed(3).
                    if (header != null && header.getErrCode() == 404) {
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionNotFound(3);
                    } else {
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionFailed(3);
                    }
                } else {//获取到所有数据,转为LinkedList<Dynamic>
                    String contentStr = response.optString("Body");
                    contentStr = CryptoUtil.decrypt(contentStr);
                    LinkedList<Dynamic> dynamicList = new LinkedList<>();
                    try {
                        // If the decrypted body is not valid JSON, the JSONException is only
                        // printed and neither callback fires.
                        JSONObject json = new JSONObject(contentStr);
                        // optJSONArray returns null when "list" is absent; that case is
                        // handled like an empty array.
                        final JSONArray dynamicArray = json.optJSONArray("list");

                        // A missing or empty "list" produces onDynamicListEmpty rather than
                        // onDynamicListLoaded with an empty list; isUpToDate is passed through
                        // unchanged from the caller.
                        if (dynamicArray != null && dynamicArray.length() > 0) {
                            for (int i = 0; i < dynamicArray.length(); i++) {
                                JSONObject dynamicObject = dynamicArray.getJSONObject(i);
                                Dynamic d = JsonModelParser.parseDynamic(dynamicObject);
                                dynamicList.add(d);
                            }
                            if (callback != null)
                                callback.onDynamicListLoaded(dynamicList, isUpToDate);
                        } else if (callback != null)
                            callback.onDynamicListEmpty();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.onDynamicListError();
            }
        });
        RequestQueueManager.getInstance().addRequest(listRequest);
    }

    /*
    * 刷新梦迹列表上面显示几条新梦迹的词句
    * */
    public void refreshDynamicCount(final RefreshCountCallback callback, final DynamicActionCallback dynamicActionCallback, long refreshTime) {
        // refreshTime is sent as the "timestamp" query value, so the server counts entries
        // relative to it.
        EncodedJsonRequest refreshRequest = new EncodedJsonRequest(Request.Method.GET, URLS.REFRESH_DYNAMIC_COUNT + CryptoUtil.encryptToString(String.valueOf(DatabaseHelper.getInstance
                (AppUtils
                        .getContext()).findLoginUserId()), true) + "&timestamp=" + refreshTime, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {//请求返回失败
                    ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                    // Only a 404 header is reported (action code 1); a header error with any other
                    // code produces no callback at all.
                    if (header != null && header.getErrCode() == 404) {
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionNotFound(1);
                    }
                } else {//请求返回成功，检测是否有新梦迹
                    String contentStr = response.optString("Body");
                    contentStr = CryptoUtil.decrypt(contentStr);
                    int count = 0;
                    try {
                        // The decrypted body is expected to be a plain integer: "3" yields 3. Any
                        // text that fails to parse leaves count at 0, and 0 is still delivered to
                        // onRefreshCountLoaded.
                        count = Integer.parseInt(contentStr);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (callback != null)
                        callback.onRefreshCountLoaded(count);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.onRefreshCountError();
            }
        });

        RequestQueueManager.getInstance().addRequest(refreshRequest);
    }

    /*
    * 推荐主题列表
    * */
    public void loadRecommendTopics(final RecommendTopicsCallback callback, final DynamicActionCallback dynamicActionCallback) {
        // This is the only GET here that sends no user id; the URL is used as is.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.GET_RECOMMEND_TOPIC, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {//出错
                    ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                    if (header != null && header.getErrCode() == 404) {// 没有数据
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionNotFound(2);
                    }
                } else {
                    String contentStr = response.optString("Body");
                    contentStr = CryptoUtil.decrypt(contentStr);
                    ArrayList<Topic> topicList = new ArrayList<>();
                    try {
                        // Here the decrypted body is a top-level JSON array rather than an object
                        // holding "list"; an empty array still reaches onRecommendTopicsLoaded as
                        // an empty list.
                        JSONArray array = new JSONArray(contentStr);
                        if (array.length() > 0) {//有数据，则循环处理添加
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject topicObject = array.optJSONObject(i);
                                Topic topic = JsonModelParser.parseTopic(topicObject);
                                topicList.add(topic);
                            }
                        }//回调
                        if (callback != null)
                            callback.onRecommendTopicsLoaded(topicList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.onRecommendTopicsError();
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /*
    * 主题列表点击主题后得到的该主题下的项目列表
    * */
    public void loadTopicByName(final TopicByNameCallback callback, final DynamicActionCallback dynamicActionCallback, String topicName) {
        // Query order is uid, name, rows, with both the login user id and topicName encrypted;
        // String.valueOf turns a null topicName into the text "null" before encryption.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.GET_TOPIC_DATA_FROM_NAME_URL + "?uid=" + CryptoUtil.encryptToString(String.valueOf(DatabaseHelper
                        .getInstance(AppUtils
                                .getContext())
                        .findLoginUserId()), true) + "&name=" + CryptoUtil.encryptToString(String.valueOf(topicName), true) + "&rows=20", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {//获取失败
                            ResponseHeader responseHeader = ResponseHeaderParser.parseHeader(response);
                            // 404 maps to onActionNotFound(11). Other error codes map to
                            // onActionFailed(11).
                            if (responseHeader != null && responseHeader.getErrCode() == 404) {//没有数据
                                if (dynamicActionCallback != null)
                                    dynamicActionCallback.onActionNotFound(11);
                            } else {
                                if (dynamicActionCallback != null)
                                    dynamicActionCallback.onActionFailed(11);
                            }
                        } else {//请求数据成功
                            String contentStr = response.optString("Body");
                            contentStr = CryptoUtil.decrypt(contentStr);
                            try {
                                JSONObject object = new JSONObject(contentStr);
                                // Only the topic is parsed into a model; the dynamics array is
                                // passed to the callback as raw JSON for the caller to parse.
                                final Topic topic = JsonModelParser.parseTopic(object.optJSONObject("topic"));
                                JSONObject dynamicQuery = object.optJSONObject("dynamics");
                                final JSONArray dynamicArray = dynamicQuery.optJSONArray("list");
                                // If "hasNextPage" is absent the value defaults to true, so
                                // callers assume more pages exist.
                                boolean hasNextPage = dynamicQuery.optBoolean("hasNextPage", true);
                                if (callback != null)
                                    callback.onTopicByNameLoaded(topic, dynamicArray, hasNextPage);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.onTopicByNameFailed();
            }
        }
        );
        RequestQueueManager.getInstance().addRequest(request);
    }

    /*
    * 主题列表页面排序得到的主题列表
    * */
    public void loadSortedDynamics(final SortedDynamicsCallback callback, final DynamicActionCallback dynamicActionCallback, int sortType, String lastDynamicId) {
        // url is only assigned inside the try; if URL encoding throws, it stays empty and the
        // check below skips the request, so no callback fires.
        String url = "";
        if (lastDynamicId == null)
            lastDynamicId = "";
        try {
            // Sort types -1 and 0 query without a topic filter; any other value is sent as
            // topicId. For sortType 3 and lastDynamicId "abc" the query is "?topicId=3&name=abc".
            if (sortType == -1 || sortType == 0) {
                // URLEncoder form-encodes the value, so "a b" is sent as "a+b"; a null
                // lastDynamicId was already replaced by "" above.
                url = URLS.GET_SORT_DYNAMIC + "?name=" + URLEncoder.encode(lastDynamicId, "UTF-8");
            } else {//其他类型则进行拼接url
                url = URLS.GET_SORT_DYNAMIC + "?topicId=" + sortType + "&name=" + URLEncoder.encode(lastDynamicId, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(url)) {
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Every header error maps to onActionFailed(13); there is no not-found or
                    // rejection branch for this call.
                    if (ResponseHeaderParser.hasError(response)) {//请求数据失败
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionFailed(13);
                    } else {//请求数据成功
                        String contentStr = response.optString("Body");
                        contentStr = CryptoUtil.decrypt(contentStr);
                        LinkedList<Dynamic> dynamicList = new LinkedList<>();
                        try {
                            // The body is a top-level array; an empty array still calls
                            // onSortedDynamicsLoaded with an empty list.
                            JSONArray dynamicArray = new JSONArray(contentStr);
                            if (dynamicArray != null && dynamicArray.length() > 0) {
                                for (int i = 0; i < dynamicArray.length(); i++) {
                                    JSONObject dynamicObject = dynamicArray.optJSONObject(i);
                                    Dynamic d = JsonModelParser.parseDynamic(dynamicObject);
                                    dynamicList.add(d);
                                }
                            }
                            if (callback != null)
                                callback.onSortedDynamicsLoaded(dynamicList);//回调
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (callback != null)
                        callback.onSortedDynamicsFailed();
                }
            });
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * 举报某条梦迹（也就是梦巷游中某条梦迹）
     */
    public void informDynamic(final InformCallback callback, final DynamicActionCallback dynamicActionCallback, final long dynamicId,
                              final String reason) {
        // POST whose payload is built in the getBody override; the response body is not parsed on
        // success.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.INFORM_DYNAMIC, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {
                            ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                            if (header != null && header.getErrCode() == 600002) {// 没有权限
                                if (dynamicActionCallback != null)
                                    dynamicActionCallback.onActionRejected(9);
                            } else {
                                // Header errors other than 600002 hand the caller's reason string
                                // to onActionMessage instead of an action code.
                                if (dynamicActionCallback != null)
                                    dynamicActionCallback.onActionMessage(reason);
                            }
                        } else {
                            if (callback != null)
                                callback.onInformSuccess();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a transport failure the report reason is passed back to
                        // onInformError.
                        if (callback != null)
                            callback.onInformError(reason);
                    }
                }) {
            // The body holds the login user id, the dynamicId as "reportId" and the reason as
            // "reportReason"; like praiseDynamic, it is built when Volley sends the request.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> body = new HashMap<>();
                body.put("userId", DatabaseHelper.getInstance(AppUtils.getContext()).findLoginUserId());
                body.put("reportId", dynamicId);
                body.put("reportReason", reason);
                return encodeBody(body);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /*
    * 梦巷游响应后返回下一页数据并处理
    * */
    public void loadMoreDynamics(final MoreDynamicsCallback callback, final DynamicActionCallback dynamicActionCallback, long lastId) {
        // lastId is sent as the "timestamp" parameter, so paging continues from that value, 20
        // rows at a time.
        final EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.LOAD_MORE_DYNAMIC + CryptoUtil.encryptToString(
                String.valueOf(DatabaseHelper.getInstance(AppUtils.getContext()).findLoginUserId()), true) + "&timestamp=" + lastId + "&rows=20", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {//没有梦话数据
                    ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                    // 404 maps to onActionNotFound(4). Other errors map to onActionFailed(4).
                    if (header != null && header.getErrCode() == 404) {
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionNotFound(4);
                    } else {
                        if (dynamicActionCallback != null)
                            dynamicActionCallback.onActionFailed(4);
                    }
                } else {//梦巷响应后的梦迹请求成功
                    String contentStr = response.optString("Body");
                    contentStr = CryptoUtil.decrypt(contentStr);
                    LinkedList<Dynamic> moreDynamic = new LinkedList<>();
                    try {
                        JSONObject json = new JSONObject(contentStr);
                        final JSONArray dynamicArray = json.optJSONArray("list");
                        // The null check sits in the loop condition, so a missing or empty "list"
                        // skips the loop and onMoreDynamicsLoaded still receives an empty list
                        // rather than a separate empty signal.
                        for (int index = 0; dynamicArray != null && index < dynamicArray.length(); index++) {
                            JSONObject dynamicObject = dynamicArray.getJSONObject(index);
                            Dynamic d = JsonModelParser.parseDynamic(dynamicObject);
                            moreDynamic.add(d);
                        }
                        if (callback != null)
                            callback.onMoreDynamicsLoaded(moreDynamic);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.onMoreDynamicsError();
            }
        });

        RequestQueueManager.getInstance().addRequest(request);
    }

    /*
    * 主题页面梦巷游获取主题页面的更多梦迹列表
    * */
    public void loadMoreTopicDynamics(final TopicDynamicsMoreCallback callback, final DynamicActionCallback dynamicActionCallback, int sortedType, long timeStamp,
                                                  int fromUserType) {
        // String.format fills sortedType into the LOAD_MORE_TOPIC_DYNAMIC template; the encrypted
        // user id, timeStamp, fromUserType as "orderNum" and a fixed 20 rows follow.
        EncodedJsonRequest moreTopicRequest = new EncodedJsonRequest(Request.Method.GET,
                String.format(URLS.LOAD_MORE_TOPIC_DYNAMIC, sortedType) + CryptoUtil.encryptToString(String.valueOf(DatabaseHelper.getInstance(AppUtils.getContext()).findLoginUserId()), true)
                        + "&timestamp="
                        + timeStamp
                        + "&orderNum=" + fromUserType + "&rows=20", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {//梦巷游请求失败
                    if (dynamicActionCallback != null)
                        dynamicActionCallback.onActionFailed(12);
                } else {//梦巷游请求主题页面更多梦迹列表成功
                    String contentStr = response.optString("Body");
                    contentStr = CryptoUtil.decrypt(contentStr);

                    try {
                        JSONObject object = new JSONObject(contentStr);
                        JSONObject dynamicQuery = object.optJSONObject("dynamics");
                        final JSONArray dynamicArray = dynamicQuery.optJSONArray("list");
                        // Defaults to true when absent, and it is read before the list check so
                        // both success callbacks receive it.
                        final boolean hasNextPage = dynamicQuery.optBoolean("hasNextPage", true);

                        // An empty or missing list goes to onNoMoreTopicDynamics, which still
                        // carries hasNextPage.
                        if (dynamicArray != null && dynamicArray.length() > 0) {
                            LinkedList<Dynamic> dynamicList = new LinkedList<>();
                            for (int index = 0; index < dynamicArray.length(); index++) {
                                JSONObject dynamicObject = dynamicArray.getJSONObject(index);
                                dynamicList.add(JsonModelParser.parseDynamic(dynamicObject));
                            }
                            if (callback != null)
                                callback.onTopicDynamicsMore(dynamicList, hasNextPage);
                        } else if (callback != null)
                            callback.onNoMoreTopicDynamics(hasNextPage);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.onTopicDynamicsFailed();
            }
        });
        RequestQueueManager.getInstance().addRequest(moreTopicRequest);
    }

    /*
      * 主题页面梦巷游刷新主题页面数据
      * */
    public void refreshTopicDynamics(final TopicDynamicsRefreshCallback callback, final DynamicActionCallback dynamicActionCallback, int sortedType, long timeStamp,
                                                 int fromUserType) {
        // Same URL shape as loadMoreTopicDynamics, built on the REFRESH_TOPIC_DYNAMIC template
        // instead.
        EncodedJsonRequest numberRequest = new EncodedJsonRequest(Request.Method.GET,
                String.format(URLS.REFRESH_TOPIC_DYNAMIC, sortedType) + CryptoUtil.encryptToString(String.valueOf(DatabaseHelper.getInstance(AppUtils.getContext()).findLoginUserId()), true) + "&timestamp=" +
                        timeStamp +
                        "&orderNum=" + fromUserType + "&rows=20", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {// 请求失败
                    if (dynamicActionCallback != null)
                        dynamicActionCallback.onActionFailed(10);
                } else {
                    String contentStr = response.optString("Body");
                    contentStr = CryptoUtil.decrypt(contentStr);
                    try {
                        JSONObject object = new JSONObject(contentStr);
                        // optInt yields 0 when "total" is missing or not numeric.
                        int total = object.optInt("total");
                        Topic topic = JsonModelParser.parseTopic(object.optJSONObject("topic"));
                        JSONObject dynamicQuery = object.optJSONObject("dynamics");
                        // The list is handed over as a raw JSONArray, not parsed into Dynamic
                        // models.
                        final JSONArray dynamicArray = dynamicQuery.optJSONArray("list");
                        if (callback != null)
                            callback.onTopicDynamicsRefreshed(total, topic, dynamicArray);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.onTopicDynamicsRefreshFailed();
            }
        });
        RequestQueueManager.getInstance().addRequest(numberRequest);
    }

    // 请求结果通用回调接口
    public interface DynamicActionCallback {
        /**
         * Receives the report reason from informDynamic when a header error is not 600002.
         */
        public void onActionMessage(String message);

        /**
         * Called with action codes 1 to 4 and 11 when the server header carries 404.
         */
        public void onActionNotFound(int actionCode);

        /**
         * Called for header errors with action codes 3 to 8 and 10 to 13.
         */
        public void onActionFailed(int actionCode);

        /**
         * Called with action codes 5, 6, 7 or 9 when the header error code is 600002.
         */
        public void onActionRejected(int actionCode);
    }

    //刷新数目接口
    public interface RefreshCountCallback {
        /**
         * countNumber is 0 when the decrypted body did not parse as an integer.
         */
        public void onRefreshCountLoaded(int countNumber);

        public void onRefreshCountError();
    }

    //请求梦迹列表接口
    public interface DynamicListCallback {
        /**
         * isUpToDate is the caller's own flag echoed back from loadDynamicList; the list is never
         * empty here.
         */
        public void onDynamicListLoaded(LinkedList<Dynamic> dynamicList, boolean isUpToDate);

        public void onDynamicListError();

        public void onDynamicListEmpty();
    }

    // 推荐主题列表数据
    public interface RecommendTopicsCallback {
        public void onRecommendTopicsLoaded(ArrayList<Topic> topicList);

        public void onRecommendTopicsError();
    }

    //点击主题后项目列表数据
    public interface  TopicByNameCallback {
        /**
         * dynamicArray is raw JSON and may be null if the response had no "list".
         */
        public void onTopicByNameLoaded(Topic topic, JSONArray dynamicArray, boolean hasNextPage);

        public void onTopicByNameFailed();
    }

    //用户举报某个项目接口
    public interface InformCallback {
        public void onInformSuccess();

        /**
         * Receives the report reason text that was passed to informDynamic.
         */
        public void onInformError(String dynamicId);

    }

    // 点赞
    public interface PraiseCallback {
        public void onPraised();

        public void onPraiseError();
    }

    // 取消点赞
    public interface UnlikeCallback {
        public void onUnliked();

        public void onUnlikeError();
    }


    // 删除梦迹
    public interface DeleteCallback {
        public void onDeleted();

        public void onDeleteError();
    }

    // 不感兴趣
    public interface NotInterestCallback {
        public void onMarkedNotInterested();

        public void onNotInterestError();
    }
    //主题页面梦巷游刷新页面接口
    public interface TopicDynamicsRefreshCallback {
        /**
         * totalRefreshTimes carries the response's "total" value, 0 when it is absent.
         */
        public void onTopicDynamicsRefreshed(int totalRefreshTimes, Topic topic, JSONArray dynamicArray);

        public void onTopicDynamicsRefreshFailed();
    }
    //主题页面下一页梦巷游刷新接口
    public interface TopicDynamicsMoreCallback {
        public void onTopicDynamicsMore(LinkedList<Dynamic> dynamicList, boolean hasNextPage);

        /**
         * Called when a page came back empty; hasNextPage is still the server's flag, defaulting
         * to true.
         */
        public void onNoMoreTopicDynamics(boolean hasNextPage);

        public void onTopicDynamicsFailed();
    }

    //梦话页面梦巷游请求下一页等数据得到更多梦迹接口
    public interface MoreDynamicsCallback {
        /**
         * The list may be empty when the response held no entries.
         */
        public void onMoreDynamicsLoaded(LinkedList<Dynamic> moredynamic);

        public void onMoreDynamicsError();
    }

    //主题列表排序列表得到主题列表数据
    public interface SortedDynamicsCallback {
        public void onSortedDynamicsLoaded(LinkedList<Dynamic> dynamicList);

        public void onSortedDynamicsFailed();
    }
}
