/*
 * Shows the signed-in user's comments and replies in a pull-to-refresh list, and lets the user
 * open or delete an entry through a full-screen popup. onCreate reads the user fields from
 * DatabaseHelper and the device key from UserDeviceDao, registers this activity as the
 * CommentManager listener and on the event bus, then starts loading. CommentManager fills the
 * shared comments list and reports back through the onCommentsLoaded, onMoreLoaded, raw-response
 * and error callbacks, which switch between the loading, empty, login and list views and create
 * the adapter on first data. Tapping an entry stores selectedPosition, which the popup actions and
 * the bus handler read later. A login result (request code 1) reloads the user fields and the
 * list.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.MyCommentAdapter;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.MyComment;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.CommentManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.syviria.dreambook.view.widget.PullToRefreshView;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.dreammoments.model.OttoEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * 回复页
 */
public class MyCommentActivity extends ToolbarActivity implements View.OnClickListener, MyCommentAdapter.OnCommentReplyListener,
        CommentManager.CommentListener, BookDetailLoader.BookDetailCallback,
        PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

    // 通用列表项
    private RecyclerView commentRecyclerView;

    // LinearLayout管理
    private LinearLayoutManager layoutManager;

    // 我的评论
    private List<MyComment> comments;

    // 我的评论数据适配器
    private MyCommentAdapter commentAdapter;

    // 布局的刷新头
    private PullToRefreshView refreshView;

    // 无消息界面
    private LinearLayout emptyView;

    // 未登录界面
    private LinearLayout loginView;

    // 登录按钮
    private Button loginButton;

    // 加载界面
    private RelativeLayout loadingView;

    // 加载失败界面
    private ViewGroup loadFailedView;

    // 获取当前用户的Id
    private int userId = 0;

    // 获取用户的注册方式
    private int userRole = 0;

    // 选中的位置
    private int selectedPosition = -1;

    // 用于获取我的回复列表时需要传的参数
    private String requestKey;

    // Token
    private String userToken;

    // 用户头像名
    private String userSecret;

    // 未登录时的提示文本
    private TextView loginRemindText;

    /**
     * 弹出窗口
     */
    private PopupWindow popupWindow;

    /**
     * 弹出窗体界面相关变量声明
     */
    private View popupContentView;
    /**
     * Tapping this backdrop view dismisses the popup (see onClick). Its background alpha is reset
     * each time the popup is shown.
     */
    private View popupBackground;

    /**
     * Must run after setContentView and before bindListeners and loadComments, because both of
     * those dereference the view fields assigned here.
     */
    private void initViews() {
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        commentRecyclerView = (RecyclerView) findViewById(R.id.lv_my_comment_list);
        commentRecyclerView.setLayoutManager(layoutManager);
        refreshView = (PullToRefreshView) findViewById(R.id.ptrv_my_comment_refresh);
        emptyView = (LinearLayout) findViewById(R.id.rl_no_message);
        loginView = (LinearLayout) findViewById(R.id.ll_login);
        loginButton = (Button) findViewById(R.id.btn_login);
        loadingView = (RelativeLayout) findViewById(R.id.rl_loading);
        loadFailedView = (ViewGroup) findViewById(R.id.load_failed);
        loginRemindText = (TextView) findViewById(R.id.tv_login_remind);
        loginRemindText.setText(getResources().getString(R.string.login_my_comment_text));
    }

    /**
     * 加载消息列表
     */
    private void loadComments() {
        // With no network only the load-failed view is shown. Tapping it hides the view and calls
        // this method again (see onClick).
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            loadFailedView.setVisibility(View.VISIBLE);
        } else {
            // The login check comes after the network check, so an offline user who is not logged
            // in sees the load-failed view, not the login prompt.
            if (!AppUtil.getInstance().isLoggedIn(this)) {
                showLoginPrompt();
            } else {
                // The loading view stays up until a CommentManager callback or the GUID error path
                // hides it.
                loadingView.setVisibility(View.VISIBLE);
                // A stored device key lets the list be requested at once. Otherwise a GUID must be
                // fetched before any list request can be built.
                if (!TextUtils.isEmpty(requestKey)) {
                    CommentManager.getInstance().setCommentParams(userId, requestKey, comments)
                            .requestMyComments();
                } else {
                    // A GUID request that fails never reaches CommentManager, so only this error
                    // callback clears the loading state.
                    ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback() {
                        // A failure hides the loading view, shows the load-failed view and issues no request.
                        @Override
                        public void onError2(String error) {
                            loadingView.setVisibility(View.GONE);
                            loadFailedView.setVisibility(View.VISIBLE);
                        }

                        // The GUID becomes the request key for this session and is also saved for
                        // this user id, so later launches read it in onCreate and skip this round
                        // trip.
                        @Override
                        public void onGuid(String guid) {
                            requestKey = guid;
                            CommentManager.getInstance().setCommentParams(userId, requestKey, comments)
                                    .requestMyComments();
                            UserDeviceDao.getInstance().updateDeviceId(MyCommentActivity.this, String.valueOf(userId),
                                    requestKey);
                        }
                    }, "2", AppUtil.getInstance().getDeviceInfo());
                }
            }
        }
    }

    /**
     * 绑定监听事件
     */
    private void bindListeners() {
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        loginButton.setOnClickListener(this);
        loadFailedView.setOnClickListener(this);
    }

    /**
     * 删除回复
     */
    private void deleteReply() {
        // The entry is captured now, so the response handlers and getBody act on this object even
        // if selectedPosition changes while the request is in flight.
        final MyComment comment = comments.get(selectedPosition);
        String deleteUrl = null;
        // The endpoint depends on message type: 1 uses the notice-comment delete URL, 2 the
        // comment delete URL, and 3 or 4 the reply delete URL. getBody repeats the same branching
        // to choose the fields it sends.
        if (comment.getmMsgType() == 1) {
            deleteUrl = URLS.MESSAGE_NOTICE_COMMENT_DELETE;
        } else if (comment.getmMsgType() == 2) {
            deleteUrl = URLS.COMMENT_COMMENT_DELETE;
        } else if (comment.getmMsgType() == 3 || comment.getmMsgType() == 4) {
            deleteUrl = URLS.COMMENT_REPLY_DELETE;
        }
        // The JSON argument is null because the request body comes from the getBody override
        // below.
        EncodedJsonRequest deleteReplyRequest = new EncodedJsonRequest(Request.Method.POST, deleteUrl, null,
                new Response.Listener() {
                    // The item counts as deleted only when contentSet is true and
                    // ResponseHeaderParser reports no error. Every other outcome shows the failure
                    // toast and leaves the list unchanged.
                    public void handleDeleteResponse(JSONObject response) {
                        if (contentSet && !ResponseHeaderParser.hasError(response)) {
                            // Success removes the captured comment, so a later change of
                            // selectedPosition does not affect which item is removed.
                            comments.remove(comment);
                            commentAdapter.notifyDataSetChanged();
                            Toast.makeText(MyCommentActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MyCommentActivity.this, getResources().getString(R.string.delete_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onResponse(Object response) {
                        handleDeleteResponse((JSONObject) response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                Toast.makeText(MyCommentActivity.this, getResources().getString(R.string.delete_failed),
                        Toast.LENGTH_SHORT).show();
            }
        }) {

            // The field names follow the same type branches as the URL. For example, type 2 with
            // comment id 42 and user 7 sends bcId=42 and userId=7, type 3 sends bpcId taken from
            // the message id, and type 1 sends replyID and replyMessageID.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                if (comment.getmMsgType() == 1) {
                    params.put("replyID", comment.getmMsgId());
                    params.put("replyMessageID", comment.getmReplyMessageID());
                } else if (comment.getmMsgType() == 2) {
                    params.put("bcId", comment.getmCommentId());
                    params.put("userId", userId);
                } else if ((comment.getmMsgType() == 3) || (comment.getmMsgType() == 4)) {
                    params.put("bpcId", comment.getmMsgId());
                    params.put("userId", userId);
                }
                return encodeBody(params);
            }
        };
        // The request goes on the shared queue, so the listener callbacks above run later, after
        // this method has returned.
        RequestQueueManager.getInstance().addRequest(deleteReplyRequest);
    }

    /**
     * 查看跳转到详情页面
     */
    private void openDetail() {
        // The entry comes from selectedPosition, which onReplyClick set when the popup was opened.
        MyComment info = comments.get(selectedPosition);
        if (info != null) {
            if (info.getmMsgType() == 1) {
                // 跳转到消息内容详情页
                Intent intent = new Intent(this, MessagePushContentActivity.class);
                // The comment id is turned into a string, encrypted, Base64-encoded and passed as
                // the para query value appended to the entry's detail URL.
                String url = info.getmDetailUrl() + "?para=" + Base64.encode(CryptoUtil.encryptToBytes("" + info.getmCommentId(), true));
                // ServiceHub adds the user id, request key, role and token to the URL. user_id and
                // comment_Id are then appended in plain form, and the version parameters go on
                // last.
                String msgUrl = ServiceHub.getInstance().encodeParams(url, userId,
                        requestKey, userRole, userToken);
                String msgUrl2 = msgUrl + "&user_id=" + userId + "&comment_Id=" + info.getmCommentId();
                String replaceMsgUrl = VersionParamUtil.appendVersionParams(this, msgUrl2);
                intent.putExtra("MessageUrl", replaceMsgUrl);
                intent.putExtra("mMsgId", info.getmCommentId() + "");
                intent.putExtra("mCurrentPage", 4);
                startActivity(intent);
            } else if (info.getmMsgType() == 2) {
                // 跳转到作品详情页
                BookDetailLoader.fetchBookDetail(info.getmBookGUID(), this, false);
            } else if (info.getmMsgType() == 3 || info.getmMsgType() == 4) {
                // 跳转到消息内容详情页
                Intent intent = new Intent(this, MessagePushContentActivity.class);
                // The query uses plain values. For example, comment id 42, type 3, user 7 and
                // message id 9 give "?msgId=42&msgType=3&user_id=7&replyId=9" before the version
                // parameters are added.
                String bookUrl = VersionParamUtil.appendVersionParams(this, info.getmDetailUrl() + "?msgId="
                        + info.getmCommentId() + "&msgType=" + info.getmMsgType() + "&user_id=" + userId + "&replyId="
                        + info.getmMsgId());
                intent.putExtra("commentType", 2);
                intent.putExtra("commentId", info.getmCommentId() + "");
                intent.putExtra("MessageUrl", bookUrl);
                intent.putExtra("mMsgId", info.getmMsgId() + "");
                intent.putExtra("mCurrentPage", 2);
                // 当前被回复者的昵称
                intent.putExtra("mReplyedUserName", info.getmReplyedNickName());
                startActivity(intent);
            } else if (info.getmMsgType() == 5
                    || info.getmMsgType() == 7) {
                // Types 5 and 7 open the dynamic detail page by dynamic id. Any type not matched
                // by these branches opens nothing.
                Intent intent = new Intent(this, DynamicDetailActivity.class);
                intent.putExtra("dynamicId", info.getmDynamicId());
                startActivity(intent);
            }
        }
    }

    /**
     * The empty view is hidden so the login prompt is not shown on top of the no-message view.
     */
    private void showLoginPrompt() {
        emptyView.setVisibility(View.GONE);
        loginView.setVisibility(View.VISIBLE);
    }

    private void hideLoginPrompt() {
        emptyView.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
    }

    /**
     * Request code 1 is the value that onActivityResult handles for a returning login.
     */
    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.anim_login_up, 0);
    }

    /**
     * 删除动态评论
     */
    private void deleteDynamicComment() {
        // The entry is read before the network check. When offline the method returns with no
        // request and no message to the user.
        boolean isNetAvailable = AppUtil.getInstance().isNetworkAvailable(this);
        final MyComment myComment = comments.get(selectedPosition);
        if (isNetAvailable) {
            // The DELETE URL is formatted from the dynamic id and the Base64 form of the encrypted
            // message id.
            EncodedJsonRequest request = new EncodedJsonRequest(
                    Request.Method.DELETE,
                    String.format(URLS.DELETE_DYNAMIC_COMMENT,
                    myComment.getmDynamicId(), Base64.encode(CryptoUtil.encryptToBytes(
                    String.valueOf(myComment.getmMsgId()), true))),
                    null,
                    new Response.Listener() {
                        public void handleDeleteResponse(JSONObject response) {
                            // Unlike the reply delete, this path removes the captured entry on any
                            // response without an error header, whatever the value of contentSet.
                            if (ResponseHeaderParser.hasError(response)) {
                                Toast.makeText(MyCommentActivity.this,
                                        getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                            } else {
                                // 清除数据源中的对象
                                comments.remove(myComment);
                                commentAdapter.notifyDataSetChanged();
                                Toast.makeText(MyCommentActivity.this,
                                        R.string.delete_success, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onResponse(Object response) {
                            handleDeleteResponse((JSONObject) response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug(error.toString());
                    Toast.makeText(MyCommentActivity.this,
                            getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                }
            });
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * An empty count makes the list INVISIBLE, not GONE, so it keeps its layout space while the
     * no-message view shows.
     */
    public void showEmptyState(int commentSize) {
        if (commentSize == 0) {
            refreshView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both header and footer are reset because the failed request may have come from either
     * gesture. The visibility of the list and empty views is left as it was.
     */
    @Override
    public void onError(VolleyError error) {
        refreshView.resetHeader();
        refreshView.resetFooter();
        loadingView.setVisibility(View.GONE);
    }

    // 上拉刷新的时候调用
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // When offline, the footer is reset at once so the load-more indicator does not stay
        // spinning.
        if (ServiceHub.getInstance().getActiveNetwork(this) != null) {
            emptyView.setVisibility(View.GONE);
            Handler handler = new Handler();
            // The request is posted to the handler of the thread that created it, so it runs after
            // the current refresh callback returns, not inside it.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    CommentManager.getInstance().setCommentParams(userId, requestKey, comments).requestMoreComments();
                }
            });
        } else {
            refreshView.resetFooter();
        }
    }

    @Override
    public void onCommentsLoaded(List<MyComment> comments) {
        if (contentSet) {
            refreshView.resetHeader();
            refreshView.resetFooter();
            loadingView.setVisibility(View.GONE);
            // A null or empty result keeps the items already shown. The empty view appears below
            // only when the held list is empty as well.
            if (comments != null && comments.size() > 0) {
                // The list is refilled in place because the adapter and CommentManager hold this
                // same list object. Assigning a new list would leave them pointing at the old one.
                this.comments.clear();
                this.comments.addAll(comments);
                if (this.comments.size() > 0) {
                    // The adapter is created on the first non-empty result and bound to the
                    // RecyclerView. Later results only notify it.
                    if (commentAdapter == null) {
                        commentAdapter = new MyCommentAdapter(this, this.comments, userToken, userSecret);
                        commentAdapter.setListener(this);
                        commentRecyclerView.setAdapter(commentAdapter);
                    } else {
                        commentAdapter.notifyDataSetChanged();
                    }
                    refreshView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
            if (this.comments.size() <= 0) {
                // 设置无消息界面，隐藏下拉刷新和下啦加载的view
                emptyView.setVisibility(View.VISIBLE);
                refreshView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRawResponse(JSONObject response) {
        if (contentSet) {
            refreshView.resetHeader();
            refreshView.resetFooter();
            loadingView.setVisibility(View.GONE);
            if (comments.size() > 0) {
                refreshView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (commentAdapter == null) {
                    commentAdapter = new MyCommentAdapter(this, comments, userToken, userSecret);
                    commentAdapter.setListener(this);
                    commentRecyclerView.setAdapter(commentAdapter);
                } else {
                    commentAdapter.notifyDataSetChanged();
                }
            } else {
                // 设置无消息界面，隐藏下拉刷新和下啦加载的view
                refreshView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    // 弹框评论回复点击事件
    @Override
    public void onReplyClick(int position) {
        // Without an active network no selection is stored and no popup opens. Only a toast is
        // shown.
        if (ServiceHub.getInstance().getActiveNetwork(MyCommentActivity.this) != null) {
            selectedPosition = position;
            MyComment info = comments.get(position);
            if (info != null) {
                // The anchor is looked up with getChildAt, which indexes the RecyclerView's
                // current children, not the adapter position.
                openReplySelectionPopup(commentRecyclerView.getChildAt(position));
            }
        } else {
            Toast.makeText(MyCommentActivity.this, R.string.no_data, Toast.LENGTH_SHORT).show();
        }
    }

    // 上拉失败后调用
    @Override
    public void onMoreError(VolleyError error) {
        // Both indicators are reset and the loading view is hidden. The list keeps the items
        // already loaded.
        refreshView.resetHeader();
        refreshView.resetFooter();
        loadingView.setVisibility(View.GONE);
    }

    // 下拉刷新的时候调用
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        if (ServiceHub.getInstance().getActiveNetwork(this) != null) {
            // A pull-down clears the no-more flag so that load-more can run again after a fresh
            // first page.
            refreshView.setmHasNoMoreMessage(false);
            Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The view state is updated from the current count before the request, so an
                    // empty list shows the no-message view while the reload is pending.
                    showEmptyState(comments.size());
                    CommentManager.getInstance().setCommentParams(userId, requestKey, comments).requestMyComments();
                }
            });
        } else {
            refreshView.resetHeader();
        }
    }

    @Override
    public void onMoreLoaded(List<MyComment> comments) {
        if (contentSet) {
            refreshView.resetHeader();
            refreshView.resetFooter();
            loadingView.setVisibility(View.GONE);
            // An empty page means the end of the list, so further footer loads are marked as
            // having no more data.
            if (comments != null && comments.size() == 0) {
                refreshView.setmHasNoMoreMessage(true);
            }
            if (comments != null && comments.size() > 0) {
                // When hasCommonComment reports true for the held list and the new page, the page
                // is not appended and the list is treated as ended. This keeps a repeated page
                // from adding its entries a second time.
                if (!CommentManager.getInstance().hasCommonComment(this.comments, comments)) {
                    this.comments.addAll(comments);
                } else {
                    refreshView.setmHasNoMoreMessage(true);
                }
                if (this.comments.size() > 0) {
                    if (commentAdapter == null) {
                        commentAdapter = new MyCommentAdapter(this, this.comments, userToken, userSecret);
                        commentAdapter.setListener(this);
                        commentRecyclerView.setAdapter(commentAdapter);
                    } else {
                        commentAdapter.notifyDataSetChanged();
                    }
                    refreshView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
            if (this.comments.size() <= 0) {
                // 设置无消息界面，隐藏下拉刷新和下啦加载的view
                emptyView.setVisibility(View.VISIBLE);
                refreshView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onMoreRawResponse(JSONObject response) {
        if (contentSet) {
            refreshView.resetHeader();
            refreshView.resetFooter();
            loadingView.setVisibility(View.GONE);
            if (comments.size() > 0) {
                refreshView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (commentAdapter == null) {
                    commentAdapter = new MyCommentAdapter(this, comments, userToken, userSecret);
                    commentAdapter.setListener(this);
                    commentRecyclerView.setAdapter(commentAdapter);
                } else {
                    commentAdapter.notifyDataSetChanged();
                }
            } else {
                // 设置无消息界面，隐藏下拉刷新和下啦加载的view
                refreshView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results change nothing. super is still called below in every case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: // 登录
                    // All user fields and the device key are read again because a different
                    // account may now be logged in. The key is looked up for the new user id, so
                    // loadComments fetches a GUID when that user has none stored.
                    userId = DatabaseHelper.getInstance(MyCommentActivity.this).findLoginUserId();
                    requestKey = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
                    userToken = DatabaseHelper.getInstance(MyCommentActivity.this).findLoginUserName();
                    userSecret = DatabaseHelper.getInstance(MyCommentActivity.this).findLoginUserImgPath();
                    userRole = DatabaseHelper.getInstance(MyCommentActivity.this).findLoginUserAccountType();
                    hideLoginPrompt();
                    loadComments();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.load_failed:
                loadFailedView.setVisibility(View.GONE);
                loadComments();
                break;
            case R.id.btn_login:
                openLogin();
                break;
            case R.id.ll_content_look:
                popupWindow.dismiss();
                openDetail();
                break;
            case R.id.ll_content_delete:
                popupWindow.dismiss();
                // Types 5 and 7 are dynamic comments and use the DELETE endpoint. All other types
                // go through deleteReply, which picks its endpoint by type.
                MyComment info = comments.get(selectedPosition);
                if ((info.getmMsgType() == 7)
                        || (info.getmMsgType() == 5)) {// 删除动态评论
                    deleteDynamicComment();
                } else {
                    // 删除回复
                    deleteReply();
                }
                break;
            case R.id.ll_content_cancel:
                popupWindow.dismiss();
                break;
            case R.id.v_my_comment_bg:
                popupWindow.dismiss();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_comment);
        // This bus registration makes refreshData receive events. It is undone in onDestroy.
        AppBus.getInstance().register(this);
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        userId = dbHelper.findLoginUserId();
        userToken = dbHelper.findLoginUserName();
        userSecret = dbHelper.findLoginUserImgPath();
        userRole = dbHelper.findLoginUserAccountType();

        requestKey = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
        comments = new ArrayList<>();
        CommentManager.getInstance().setCommentParams(userId, requestKey, comments).setListener(this);
        initViews();
        loadComments();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        AppBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetailFailed(VolleyError error) {

    }

    @Override
    public void onDetailSuccess(Book book) {
        if (book != null) {
            Intent intent = new Intent(this, BookDetailActivity.class);
            intent.putExtra("bookGUID", book.getGUID());
            intent.putExtra("download_source_type", 0);
            startActivity(intent);
        }
    }

    /**
     * The content view is inflated and wired once and then reused. Its click listeners all go to
     * onClick in this activity.
     */
    public void openReplySelectionPopup(View anchorView) {
        if (popupContentView == null) {
            popupContentView = getLayoutInflater().inflate(R.layout.my_comment_select_popup, null);
            LinearLayout viewLook = (LinearLayout) popupContentView.findViewById(R.id.ll_content_look);
            LinearLayout viewDelete = (LinearLayout) popupContentView.findViewById(R.id.ll_content_delete);
            LinearLayout viewCancel = (LinearLayout) popupContentView.findViewById(R.id.ll_content_cancel);
            popupBackground = popupContentView.findViewById(R.id.v_my_comment_bg);
            viewLook.setOnClickListener(this);
            viewDelete.setOnClickListener(this);
            viewCancel.setOnClickListener(this);
            popupBackground.setOnClickListener(this);
        }
        if (popupWindow == null) {
            // The popup is created once, fills the screen and is focusable (fourth constructor
            // argument), so it takes input while shown.
            popupWindow = new PopupWindow(popupContentView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);
        }
        ColorDrawable background = new ColorDrawable(0xB0000000);
        popupWindow.setBackgroundDrawable(background);
        // Drawable alpha runs from 0 to 255, so 20 leaves the backdrop view's own background
        // nearly transparent.
        popupBackground.getBackground().setAlpha(20);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The popup is placed at the bottom centre of the root layout with zero offset. Being
        // full-screen, it covers the whole activity.
        popupWindow.showAtLocation(findViewById(R.id.rl_my_comment), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Subscribe
    public void refreshData(OttoEvent event) {
        if (event.isDynamicIsDelete()) {
            if (selectedPosition != -1 && selectedPosition < comments.size()) {
                MyComment info = comments.get(selectedPosition);
                if (info != null) {
                    if ((info.getmMsgType() == 7)
                            || (info.getmMsgType() == 5)) {// 删除动态评论
                        // CommentManager is told which kind of delete applies by message type,
                        // using the same 5-or-7 split as the popup's delete action.
                        CommentManager.getInstance().setCommentParams(userId, requestKey, comments)
                                .deleteDynamicComment(selectedPosition);
                    } else {
                        // 删除回复
                        CommentManager.getInstance().setCommentParams(userId, requestKey, comments)
                                .deleteComment(selectedPosition);
                    }
                }
                // The local list is then cut at the same index and the adapter notified, so the
                // row leaves the screen without a reload.
                comments.remove(selectedPosition);
                commentAdapter.notifyDataSetChanged();
            }
        }
    }
}
