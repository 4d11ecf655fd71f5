package com.syviria.dreammoments.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.Base64;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.dialog.DeleteCommentDialog;
import com.syviria.dreambook.view.dialog.LetterImageShowDialog;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreammoments.adapter.CommentAdapter;
import com.syviria.dreammoments.adapter.ImageLoader;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.DynamicComment;
import com.syviria.dreammoments.util.DynamicRequests;
import com.syviria.dreammoments.util.JsonModelParser;
import com.syviria.dreammoments.view.widget.NineGridImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 梦想圈动态详情：作者、文字、图片、点赞数和全部评论。可以点赞、评论、回复别人的评论、赞评论，
 * 删除自己的评论；点赞数进入点赞列表。
 * Extra "dynamicId" (long). The dynamic is read from its own resource path, the one DELETE_DYNAMIC
 * names, with a GET.
 */
public class DynamicDetailActivity extends ToolbarActivity implements View.OnClickListener,
        CommentAdapter.CommentActionListener, DynamicRequests.PraiseCallback, DynamicRequests.UnlikeCallback,
        DynamicRequests.DynamicActionCallback {

    private long dynamicId;
    private Dynamic dynamic;
    private List<DynamicComment> comments = new ArrayList<DynamicComment>();
    private CommentAdapter commentAdapter;
    private DynamicRequests dynamicRequests = new DynamicRequests();
    /**
     * The comment being answered, or null when the input comments on the dynamic itself.
     */
    private DynamicComment replyTarget;
    private long lastClickTime = 0;
    private boolean active = false;

    private View contentLayout;
    private View loadingView;
    private View loadFailedView;
    private CircleImageView avatarView;
    private TextView nameView;
    private TextView timeView;
    private TextView contentView;
    private TextView transpondView;
    private NineGridImageView<String> picturesView;
    private ImageView likeIcon;
    private TextView likeCountView;
    private TextView commentCountView;
    private EditText commentEdit;

    private final ImageLoader<String> imageLoader = new ImageLoader<String>() {
        @Override
        public void displayImage(Context context, ImageView imageView, String url) {
            Picasso.with(context).load(url).placeholder(R.drawable.default_pic).error(R.drawable.default_pic)
                    .into(imageView);
        }

        /**
         * A tapped picture opens the viewer, zooming out of the tapped cell, as in the feed.
         */
        @Override
        public void onBindImage(Context context, int index, List<String> data, ImageView imageView) {
            int[] location = new int[2];
            imageView.getLocationOnScreen(location);
            LetterImageShowDialog dialog = new LetterImageShowDialog();
            Bundle bundle = new Bundle();
            bundle.putStringArray("urls", data.toArray(new String[data.size()]));
            bundle.putInt("initPosition", index);
            bundle.putInt("targetX", location[0] + imageView.getWidth() / 2);
            bundle.putInt("targetY", location[1] + imageView.getHeight() / 2);
            bundle.putInt("width", imageView.getWidth());
            bundle.putInt("height", imageView.getHeight());
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), "imageDialog");
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_detail_layout);
        toolbar.setTitle(R.string.dynamic_detail);
        active = true;
        dynamicId = getIntent().getLongExtra("dynamicId", 0);

        contentLayout = findViewById(R.id.ll_dynamic_content);
        loadingView = findViewById(R.id.rl_loading);
        loadFailedView = findViewById(R.id.load_failed);
        avatarView = (CircleImageView) findViewById(R.id.civ_avatar);
        nameView = (TextView) findViewById(R.id.tv_account);
        timeView = (TextView) findViewById(R.id.tv_time);
        contentView = (TextView) findViewById(R.id.tv_content);
        transpondView = (TextView) findViewById(R.id.tv_transpond_content);
        picturesView = (NineGridImageView<String>) findViewById(R.id.ngi_dynamic_pic);
        picturesView.setAdapter(imageLoader);
        likeIcon = (ImageView) findViewById(R.id.iv_like);
        likeCountView = (TextView) findViewById(R.id.tv_like_count);
        commentCountView = (TextView) findViewById(R.id.tv_comment_count);
        commentEdit = (EditText) findViewById(R.id.et_comment);
        likeIcon.setOnClickListener(this);
        likeCountView.setOnClickListener(this);
        findViewById(R.id.tv_send).setOnClickListener(this);
        findViewById(R.id.tv_load_failed).setOnClickListener(this);

        RecyclerView commentList = (RecyclerView) findViewById(R.id.rv_comment);
        commentList.setLayoutManager(new LinearLayoutManager(this));
        commentList.setNestedScrollingEnabled(false);
        commentAdapter = new CommentAdapter(this, comments);
        // Holders keep the listener they were made with, so it is set before any row exists.
        commentAdapter.setListener(this);
        commentList.setAdapter(commentAdapter);
        loadDynamic();
    }

    @Override
    protected void onDestroy() {
        active = false;
        super.onDestroy();
    }

    private String encryptedUserId() {
        return CryptoUtil.encryptToString(String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId()), true);
    }

    private void loadDynamic() {
        loadFailedView.setVisibility(View.GONE);
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            loadFailedView.setVisibility(View.VISIBLE);
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        String url = String.format(URLS.DELETE_DYNAMIC, dynamicId) + encryptedUserId();
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!active) {
                            return;
                        }
                        loadingView.setVisibility(View.GONE);
                        if (ResponseHeaderParser.hasError(response)) {
                            showLoadFailed();
                            return;
                        }
                        try {
                            dynamic = JsonModelParser.parseDynamic(new JSONObject(CryptoUtil.decrypt(response.optString("Body"))));
                            bindDynamic();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showLoadFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                if (active) {
                    loadingView.setVisibility(View.GONE);
                    showLoadFailed();
                }
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    private void showLoadFailed() {
        if (dynamic == null) {
            loadFailedView.setVisibility(View.VISIBLE);
        }
    }

    private void bindDynamic() {
        contentLayout.setVisibility(View.VISIBLE);
        nameView.setText(dynamic.getUserName());
        timeView.setText(AppUtil.getInstance().formatRelativeTime(dynamic.getCreateTime()));
        if (TextUtils.isEmpty(dynamic.getUserLogo())) {
            avatarView.setImageResource(R.drawable.head_default);
        } else {
            Picasso.with(this).load(dynamic.getUserLogo()).placeholder(R.drawable.head_default)
                    .error(R.drawable.head_default).into(avatarView);
        }
        // A forward shows the forwarder's words, then the original post under its author's name.
        if (dynamic.getAction() == 2) {
            contentView.setText(dynamic.getRetransmissionWord());
            transpondView.setVisibility(View.VISIBLE);
            transpondView.setText("@" + dynamic.getSrcUserName() + ": " + dynamic.getContentWord());
        } else {
            contentView.setText(dynamic.getContentWord());
            transpondView.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(dynamic.getContentPic())) {
            picturesView.setVisibility(View.GONE);
        } else {
            List<String> pictures = Arrays.asList(dynamic.getContentPic().split(","));
            picturesView.setVisibility(View.VISIBLE);
            picturesView.setImagesData(pictures);
            if (pictures.size() == 1 && !TextUtils.isEmpty(dynamic.getContentPicType())) {
                picturesView.setSingleImageType(dynamic.getContentPicType());
            }
        }
        comments.clear();
        if (dynamic.getDynamicCommentList() != null) {
            comments.addAll(dynamic.getDynamicCommentList());
        }
        commentAdapter.notifyDataSetChanged();
        refreshCounts();
    }

    private void refreshCounts() {
        likeIcon.setImageResource(dynamic.isHasPraised() ? R.drawable.dianzan_green_sel : R.drawable.dianzan_gray_sel);
        likeCountView.setText(String.valueOf(dynamic.getPraiseNum()));
        commentCountView.setText(String.valueOf(comments.size()));
    }

    private boolean checkLoginAndNetwork() {
        if (!AppUtil.getInstance().isLoggedIn(this)) {
            AppUtil.getInstance().showLoginPrompt(this);
            return false;
        }
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.tv_load_failed:
                loadDynamic();
                break;
            case R.id.iv_like:
                if (dynamic != null && checkLoginAndNetwork()) {
                    togglePraise();
                }
                break;
            case R.id.tv_like_count:
                if (dynamic != null && dynamic.getPraiseNum() > 0) {
                    Intent intent = new Intent(this, DynamicPraiseActivity.class);
                    intent.putExtra("dynamicId", dynamicId);
                    startActivity(intent);
                }
                break;
            case R.id.tv_send:
                sendComment();
                break;
            default:
                break;
        }
    }

    /**
     * The count changes at once; a failed request puts it back.
     */
    private void togglePraise() {
        boolean praised = !dynamic.isHasPraised();
        dynamic.setHasPraised(praised);
        dynamic.setPraiseNum(Math.max(0, dynamic.getPraiseNum() + (praised ? 1 : -1)));
        refreshCounts();
        if (praised) {
            dynamicRequests.praiseDynamic(this, this, dynamicId);
        } else {
            dynamicRequests.unlikeDynamic(this, this, dynamicId);
        }
    }

    private void revertPraise() {
        if (dynamic == null || !active) {
            return;
        }
        boolean praised = !dynamic.isHasPraised();
        dynamic.setHasPraised(praised);
        dynamic.setPraiseNum(Math.max(0, dynamic.getPraiseNum() + (praised ? 1 : -1)));
        refreshCounts();
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    // The server took the praise or unlike: the change stays on screen.
    @Override
    public void onPraised() {
    }

    @Override
    public void onPraiseError() {
        revertPraise();
    }

    @Override
    public void onUnliked() {
    }

    @Override
    public void onUnlikeError() {
        revertPraise();
    }

    @Override
    public void onActionMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActionNotFound(int actionCode) {
        revertPraise();
    }

    /**
     * Other server errors on a praise (5) or unlike (6) keep the change on screen.
     */
    @Override
    public void onActionFailed(int actionCode) {
    }

    /**
     * The user may not praise: the change is taken back.
     */
    @Override
    public void onActionRejected(int actionCode) {
        revertPraise();
    }

    private void sendComment() {
        final String content = commentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.input_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (dynamic == null || !checkLoginAndNetwork()) {
            return;
        }
        final User user = DatabaseHelper.getInstance(this).findLoginUser();
        final DynamicComment target = replyTarget;
        String url = target == null ? URLS.PUBLISH_DYNAMIC_COMMENT : URLS.REPLY_DYNAMIC_COMMENT;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!active) {
                            return;
                        }
                        if (ResponseHeaderParser.hasError(response)) {
                            Toast.makeText(DynamicDetailActivity.this, R.string.comment_failed_check_network, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(DynamicDetailActivity.this, R.string.comment_success, Toast.LENGTH_SHORT).show();
                        commentEdit.setText("");
                        setReplyTarget(null);
                        // Reloaded so the new comment shows with the id and time the server gave it.
                        loadDynamic();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                if (active) {
                    Toast.makeText(DynamicDetailActivity.this, R.string.comment_failed_check_network, Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("dyId", dynamicId);
                params.put("userId", user.getUserID());
                params.put("userName", user.getName());
                params.put("userLogo", user.getImagePath());
                params.put("content", content);
                if (target != null) {
                    params.put("srcUserId", target.getUserID());
                    params.put("srcUserName", target.getUsername());
                    params.put("srcContent", target.getContent());
                    params.put("srcId", target.getCommentID());
                }
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    private void setReplyTarget(DynamicComment target) {
        replyTarget = target;
        if (target == null) {
            commentEdit.setHint(R.string.say_sht);
        } else {
            commentEdit.setHint(getString(R.string.reply) + target.getUsername());
            commentEdit.requestFocus();
        }
    }

    /**
     * The like icon praises the comment; a tap on the row answers it, or, for the user's own
     * comment, offers to delete it.
     */
    @Override
    public void onItemChildClick(View parent, View v, int position) {
        if (position < 0 || position >= comments.size()) {
            return;
        }
        DynamicComment comment = comments.get(position);
        if (v.getId() == R.id.iv_comment_zan) {
            if (checkLoginAndNetwork()) {
                toggleCommentPraise(comment, position);
            }
        } else if (comment.getUserID() == DatabaseHelper.getInstance(this).findLoginUserId()) {
            confirmDeleteComment(comment);
        } else {
            setReplyTarget(replyTarget == comment ? null : comment);
        }
    }

    /**
     * Names in a comment are not linked to a page of their own here.
     */
    @Override
    public void onUserClick(String uid) {
    }

    private void toggleCommentPraise(final DynamicComment comment, final int position) {
        final boolean praised = !comment.isPraise();
        comment.setIsPraise(praised);
        comment.setPraiseNum(Math.max(0, comment.getPraiseNum() + (praised ? 1 : -1)));
        commentAdapter.notifyItemChanged(position);
        final User user = DatabaseHelper.getInstance(this).findLoginUser();
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST,
                praised ? URLS.DYNAMIC_COMMENT_PRAISE : URLS.CANCEL_DYNAMIC_COMMENT_PRAISE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {
                            undoCommentPraise(comment);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                undoCommentPraise(comment);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("id", comment.getCommentID());
                params.put("uid", user.getUserID());
                if (praised) {
                    params.put("dyId", dynamicId);
                    params.put("userName", user.getName());
                    params.put("userLogo", user.getImagePath());
                }
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    private void undoCommentPraise(DynamicComment comment) {
        if (!active) {
            return;
        }
        boolean praised = !comment.isPraise();
        comment.setIsPraise(praised);
        comment.setPraiseNum(Math.max(0, comment.getPraiseNum() + (praised ? 1 : -1)));
        commentAdapter.notifyDataSetChanged();
    }

    private void confirmDeleteComment(final DynamicComment comment) {
        DeleteCommentDialog dialog = DeleteCommentDialog.newInstance();
        dialog.setContent(getString(R.string.delete_comments));
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteComment(comment);
            }
        });
        dialog.show(getSupportFragmentManager(), "DeleteCommentDialog");
    }

    private void deleteComment(final DynamicComment comment) {
        if (!checkLoginAndNetwork()) {
            return;
        }
        String url = String.format(URLS.DELETE_DYNAMIC_COMMENT, dynamicId,
                Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(comment.getCommentID()), true)));
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!active) {
                            return;
                        }
                        if (ResponseHeaderParser.hasError(response)) {
                            Toast.makeText(DynamicDetailActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (replyTarget == comment) {
                            setReplyTarget(null);
                        }
                        comments.remove(comment);
                        commentAdapter.notifyDataSetChanged();
                        refreshCounts();
                        Toast.makeText(DynamicDetailActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                if (active) {
                    Toast.makeText(DynamicDetailActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }
}
