package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.UserCommentContent;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复输入框：从底部弹出，输入的文字同步到页面上的评论栏，发送后按消息类型提交回复。
 * <p>
 * The arguments say what is replied to: msgType 1 a notice comment, 5 to 7 a comment on a dream
 * moment ("dynamic_id"), anything else a book comment ("conentId", with "mMsgID" the reply being
 * answered). commentType 0 sends nothing: the text goes back to the host, which sends it itself.
 * The host hears onCommentSentWithText when the reply went out and onCommentSent when it failed.
 * A host that passes "fromwhere" also gets the new book reply as a UserCommentContent on the app
 * bus, marked as cached when it could not be uploaded yet.
 */
public class MessageComment extends DialogFragment implements View.OnClickListener, TextWatcher {

    public interface CommentCallback {
        /**
         * The reply could not be sent.
         */
        void onCommentSent(int commentType);

        /**
         * The reply went out (or, for commentType 0, is handed over to be sent).
         */
        void onCommentSentWithText(int commentType, String content);
    }

    public EditText editText;
    private TextView sendButton;
    private CommentCallback callback;
    /**
     * Kept after the dialog closes, because the host may call clickCommentButton on a dialog
     * that is no longer showing.
     */
    private Activity hostActivity;
    private boolean sending = false;

    public static MessageComment newInstance() {
        return new MessageComment();
    }

    public void setCallback(CommentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Comment_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message_comment_layout, container, false);
        editText = (EditText) view.findViewById(R.id.et_comment);
        sendButton = (TextView) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        String replyedUserName = getArguments() == null ? null : getArguments().getString("replyedUserName");
        if (!TextUtils.isEmpty(replyedUserName)) {
            editText.setHint(getString(R.string.reply) + replyedUserName);
        }
        // A draft typed earlier and kept in the page's comment bar is picked up again.
        EditText hostInput = findHostInput();
        if (hostInput != null && hostInput.length() > 0) {
            editText.setText(hostInput.getText());
            editText.setSelection(editText.length());
        }
        editText.addTextChangedListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        editText.requestFocus();
    }

    private Activity resolveActivity() {
        if (getActivity() != null) {
            return getActivity();
        }
        if (callback instanceof Activity) {
            return (Activity) callback;
        }
        if (callback instanceof Fragment && ((Fragment) callback).getActivity() != null) {
            return ((Fragment) callback).getActivity();
        }
        return hostActivity;
    }

    /**
     * The comment bar of the page behind the dialog, under one of the two ids the pages use.
     */
    private EditText findHostInput() {
        Activity activity = resolveActivity();
        if (activity == null) {
            return null;
        }
        View view = activity.findViewById(R.id.tv_comment_text);
        if (!(view instanceof EditText)) {
            view = activity.findViewById(R.id.et_replay);
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    public void hideKeyboard() {
        Activity activity = resolveActivity();
        if (activity != null && editText != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send) {
            clickCommentButton();
        }
    }

    /**
     * Sends the text of the dialog, or of the page's comment bar when the dialog is not showing.
     */
    public void clickCommentButton() {
        Activity activity = resolveActivity();
        if (activity == null || sending) {
            return;
        }
        String content = editText != null ? editText.getText().toString().trim() : "";
        if (TextUtils.isEmpty(content)) {
            EditText hostInput = findHostInput();
            content = hostInput == null ? "" : hostInput.getText().toString().trim();
        }
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(activity, R.string.input_text, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        int commentType = args.getInt("commentType");
        if (commentType == 0) {
            if (callback != null) {
                callback.onCommentSentWithText(commentType, content);
            }
            return;
        }
        int msgType = args.getInt("msgType");
        long dynamicId = args.getLong("dynamic_id");
        if (msgType == 1) {
            sendNoticeReply(activity, args, content);
        } else if (msgType >= 5 && msgType <= 7 || (dynamicId != 0 && (msgType < 1 || msgType > 4))) {
            sendDynamicReply(activity, args, content);
        } else {
            sendBookReply(activity, args, content);
        }
    }

    private void onSent(int commentType, String content) {
        sending = false;
        if (editText != null) {
            editText.setText("");
        }
        EditText hostInput = findHostInput();
        if (hostInput != null) {
            hostInput.setText("");
        }
        if (callback != null) {
            callback.onCommentSentWithText(commentType, content);
        }
    }

    private void onFailed(int commentType) {
        sending = false;
        if (callback != null) {
            callback.onCommentSent(commentType);
        }
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reply to a comment under a notice or article.
     */
    private void sendNoticeReply(Activity activity, Bundle args, final String content) {
        final int commentType = args.getInt("commentType");
        final int replyId = args.getInt("mMsgID");
        final String replyedName = args.getString("replyedUserName");
        final int userId = DatabaseHelper.getInstance(activity).findLoginUserId();
        final String deviceId = UserDeviceDao.getInstance().getDeviceId(activity, String.valueOf(userId));
        sending = true;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.MESSAGE_NOTICE_REPLY, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {
                            onFailed(commentType);
                        } else {
                            onSent(commentType, content);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                onFailed(commentType);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("replyContent", content);
                params.put("replyId", replyId);
                params.put("replyerId", userId);
                params.put("replyerDeviceId", deviceId);
                params.put("replyedNickName", replyedName == null ? "" : replyedName);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Reply to a comment on a dream moment; the replied comment's author becomes the source.
     */
    private void sendDynamicReply(Activity activity, Bundle args, final String content) {
        final int commentType = args.getInt("commentType");
        final long dynamicId = args.getLong("dynamic_id");
        final int srcId = parseId(args.getString("conentId"));
        final int srcUserId = args.getInt("mReplyeredID");
        final String srcUserName = args.getString("replyedUserName");
        final User user = DatabaseHelper.getInstance(activity).findLoginUser();
        sending = true;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.REPLY_DYNAMIC_COMMENT, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {
                            onFailed(commentType);
                        } else {
                            onSent(commentType, content);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                onFailed(commentType);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("dyId", dynamicId);
                params.put("userId", user == null ? 0 : user.getUserID());
                params.put("userName", user == null ? "" : user.getName());
                params.put("userLogo", user == null ? "" : user.getImagePath());
                params.put("content", content);
                params.put("srcUserId", srcUserId);
                params.put("srcUserName", srcUserName == null ? "" : srcUserName);
                params.put("srcContent", "");
                params.put("srcId", srcId);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Reply to a book comment ("conentId"), or to one of its replies ("mMsgID"). Without a network
     * a host that follows the bus still gets the reply, marked cached for its upload queue.
     */
    private void sendBookReply(final Activity activity, Bundle args, final String content) {
        final int commentType = args.getInt("commentType");
        final String fromWhere = args.getString("fromwhere");
        final User user = DatabaseHelper.getInstance(activity).findLoginUser();
        final UserCommentContent reply = new UserCommentContent();
        reply.setCommentID(parseId(args.getString("conentId")));
        reply.setReplayID(args.getInt("mMsgID"));
        reply.setContent(content);
        reply.setLoginUserId(user == null ? 0 : user.getUserID());
        reply.setReplayUserID(user == null ? 0 : user.getUserID());
        reply.setNickname(user == null ? "" : user.getName());
        reply.setTime(System.currentTimeMillis());
        reply.setClientUuid(UUID.randomUUID().toString());
        reply.setFromWhere(fromWhere);
        final int replyedId = reply.getReplayID();

        if (!AppUtil.getInstance().isNetworkAvailable(activity)) {
            if (!TextUtils.isEmpty(fromWhere)) {
                reply.setCache(true);
                postReply(reply, commentType);
            } else {
                onFailed(commentType);
            }
            return;
        }
        sending = true;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_MOBILE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {
                            if (!TextUtils.isEmpty(fromWhere)) {
                                reply.setCache(true);
                                postReply(reply, commentType);
                            } else {
                                onFailed(commentType);
                            }
                            return;
                        }
                        try {
                            JSONObject body = new JSONObject(CryptoUtil.decrypt(response.optString("Body")));
                            // The server's id for the new reply replaces the one it answered.
                            int newId = body.optInt("BPCId");
                            if (newId != 0) {
                                reply.setReplayID(newId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        reply.setCache(false);
                        postReply(reply, commentType);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                if (!TextUtils.isEmpty(fromWhere)) {
                    reply.setCache(true);
                    postReply(reply, commentType);
                } else {
                    onFailed(commentType);
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("BPC_BCId", reply.getCommentID());
                map.put("BPCCContent", content);
                map.put("BPCUserId", reply.getLoginUserId());
                map.put("BPCReplyedId", replyedId);
                map.put("BPClientId", reply.getClientUuid());
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    private void postReply(UserCommentContent reply, int commentType) {
        if (!TextUtils.isEmpty(reply.getFromWhere())) {
            AppBus.getInstance().post(reply);
        }
        onSent(commentType, reply.getContent());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Mirrors the draft into the page's comment bar, so it is still there if the dialog closes.
     */
    @Override
    public void afterTextChanged(Editable s) {
        EditText hostInput = findHostInput();
        if (hostInput != null && !TextUtils.equals(hostInput.getText(), s)) {
            hostInput.setText(s.toString());
        }
        sendButton.setEnabled(s.toString().trim().length() > 0);
    }
}
