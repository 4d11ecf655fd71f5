/*
 * Shows one book comment and its replies, loaded by the id in the launching intent. It lets the
 * logged-in user praise or unpraise the comment, reply to it or to a reply, and delete the comment
 * or their own replies. Each network action changes the screen first. When there is no network or
 * the request fails, sendBookOperate or sendReplyOperate records an operation code, which is
 * merged into a JSON list in a local file. New replies arrive as UserCommentContent events on
 * AppBus, cached replies get their server ids from BusUserCommentBind events, and results go back
 * to the caller through setResult with a callback_type extra.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.UserCommentAdapter;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.model.BusUserCommentBind;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.UserCommentBind;
import com.syviria.dreambook.model.UserCommentContent;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.dialog.DeleteCommentDialog;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreambook.view.widget.FullyLinearLayoutManager;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreammoments.util.FileUtils;
import com.syviria.dreammoments.util.JsonHelper;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the header views, as the reply adapter's item listener and as
 * the reply box's text watcher, so all three kinds of input come back into this class.
 */
public class UserCommentActivity extends ToolbarActivity implements View.OnClickListener,
        UserCommentAdapter.CommentClickListener, TextWatcher {

    private CircleImageView avatarImage;
    private TextView nicknameText;
    private TextView contentText;
    private TextView timeText;
    private TextView zanCountText;
    private ImageView zanIcon;
    private EditText inputEdit;
    private Button sendButton;
    private RecyclerView commentList;
    /**
     * Replies on show, with new ones inserted at index 0; loadComment adds only replies its
     * visibility rule admits, and onItemClick uses the clicked position directly as an index into
     * this list.
     */
    private List<UserCommentContent> replyList;
    private UserCommentAdapter replyAdapter;
    /**
     * Id of the book comment on show, read once from the "commentID" extra; it builds the load URL
     * and is the bcId sent by the praise and unpraise requests.
     */
    private int commentId;

    /**
     * In-memory model of the displayed comment: loadComment fills it, praise taps change it, it is
     * returned to the caller, and it is the object stamped and queued for offline book operations.
     */
    private BookComment bookComment;
    /**
     * Reply dialog currently shown, or null; showCommentDialog sets it and dealUserCommentContent
     * clears it once a reply for this screen arrives.
     */
    private MessageComment commentDialog;

    /**
     * Header taps and list item taps each keep their own clock, so each kind is ignored within 800
     * ms of its own last accepted tap without blocking the other.
     */
    private long lastItemClickTime;
    private long lastViewClickTime;
    private ViewGroup loadFailedLayout;
    private TextView loadFailedText;
    private RelativeLayout loadingLayout;

    /**
     * Mirror of bookComment.isZan(): loadComment seeds it from the server flag, and every accepted
     * tap on the praise icon flips it.
     */
    private boolean praised;
    private TextView praiseAnimText;
    private ImageView deleteIcon;
    /**
     * Index into replyList that sendReplyOperate acts on: onItemClick sets it, a newly cached
     * reply resets it to 0, and the deleteReply callbacks recompute it from the captured reply.
     */
    private int selectedPosition;
    private TextView remarkText;
    private StarView gradeStars;
    /**
     * Scratch lists: each save reloads them from their file, merges one operation and writes them
     * back, so they keep nothing between saves.
     */
    private List<UserCommentContent> unuploadedUserComments;
    private List<BookComment> unuploadedBookComments;
    private String guid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_comment_layout);
        // Registered before any request starts, so reply and bind events posted on AppBus reach
        // the @Subscribe methods; onDestroy unregisters it.
        AppBus.getInstance().register(this);
        // The order matters: the id must be read before loadComment builds its URL, the views must
        // exist before loadComment toggles the loading layout, and initData must create
        // bookComment and replyList before the response callback fills them.
        loadCommentId();//设置值
        initViews();//设置监听
        initData();
        loadComment();//加载 设置值
    }

    @Override
    protected void onDestroy() {
        AppBus.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Returns the reply box text as a String, empty when nothing is typed; setInputText writes the
     * same field.
     */
    public String getInputText() {
        return inputEdit.getText().toString();
    }

    /**
     * 处理点击事件
     */
    @Override
    public void onClick(View v) {
        // Taps within 800 ms of the last accepted tap are dropped before the login check, so even
        // the login prompt is not shown twice; the timestamp moves only for accepted taps.
        if (System.currentTimeMillis() - lastViewClickTime < 800) {
            return;
        }
        lastViewClickTime = System.currentTimeMillis();
        if (v != null) {
            // Every action below, retrying a failed load included, needs a logged-in user;
            // otherwise only the login prompt is shown.
            if (!AppUtil.getInstance().isLoggedIn(this)) {
                AppUtil.getInstance().showLoginPrompt(this);
            } else {
                switch (v.getId()) {
                    case R.id.iv_zan:
                        // The icon and the count change at once, before any request; praiseComment
                        // queues operation 12 if it cannot reach the server, so the local state
                        // holds either way. Example: a count of 4 becomes 5 and the icon turns
                        // green.
                        if (!praised) {
                            praised = true;
                            bookComment.setZanCount(bookComment.getZanCount() + 1);
                            bookComment.setZan(praised);
                            zanCountText.setVisibility(View.VISIBLE);
                            zanCountText.setText(String.valueOf(bookComment.getZanCount()));
                            //赞
                            zanIcon.setImageResource(R.drawable.select_comment_zan_green_small);
                            playPraiseAnimation();
                            praiseComment();
                        } else {
                            //取消赞
                            praised = false;
                            // The count is clamped at 0 and hidden there. Example: a count of 1
                            // drops to 0, the label is hidden and the gray icon is shown;
                            // cancelPraise queues operation 13 when it cannot reach the server.
                            bookComment.setZanCount(bookComment.getZanCount() - 1);
                            if (bookComment.getZanCount() <= 0) {
                                bookComment.setZanCount(0);
                                zanCountText.setVisibility(View.GONE);
                            } else {
                                zanCountText.setVisibility(View.VISIBLE);
                                zanCountText.setText(String.valueOf(bookComment.getZanCount()));
                            }
                            bookComment.setZan(praised);
                            zanIcon.setImageResource(R.drawable.select_comment_zan_gray_small);
                            cancelPraise();
                        }
                        // After every toggle the updated bookComment goes back to the caller with
                        // result code 1, so the last toggle decides the count the caller sees.
                        Intent data = new Intent();
                        data.putExtra("bookComment", bookComment);
                        setResult(1, data);
                        break;
                    case R.id.et_replay:
                        // Tapping the reply box opens the dialog for a reply to the comment
                        // itself: type 4, the comment id as content id, the comment author's name
                        // and message id 0.
                        showCommentDialog(4,
                                String.valueOf(commentId), bookComment.getNickname(), 0);
                        break;
                    case R.id.btn_send:
                        // With no dialog open, one is created first; showCommentDialog sets
                        // commentDialog before returning, so the next call has a dialog to act on.
                        if (commentDialog == null) {
                            showCommentDialog(4,
                                    String.valueOf(commentId), bookComment.getNickname(), 0);
                        }
                        commentDialog.clickCommentButton();
                        break;
                    case R.id.iv_delete:
                        confirmDeleteComment(commentId);
                        break;
                    case R.id.tv_load_failed:
                        // Retry swaps the failure layout for the loading layout and sends the same
                        // request again.
                        loadFailedLayout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        loadComment();
                        break;
                }
            }
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        bookComment = new BookComment();
        replyList = new ArrayList<>();
        unuploadedUserComments = new ArrayList<>();//未上传的回复操作
        unuploadedBookComments = new ArrayList<>();//未上传的书评操作
    }

    /**
     * 加载评论Id
     */
    private void loadCommentId() {
        // An absent extra yields 0, which the request URL then uses unchanged.
        commentId = getIntent().getIntExtra("commentID", 0);
    }

    /**
     * 获取用户回复评论（评论）
     */
    private void loadComment() {
        // The loading layout stays up until the request ends. Only a fully parsed response hides
        // it without showing the failure layout; no network shows the failure layout at once,
        // before any request.
        loadingLayout.setVisibility(View.VISIBLE);    //加载中画面
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            loadingLayout.setVisibility(View.GONE);   //关闭加载中画面
            loadFailedLayout.setVisibility(View.VISIBLE);  //加载失败画面
            return;
        }
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET,    //获取用户回复评论（评论）
                URLS.COMMENT_REPLY_LIST + "/" + commentId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A header error, a JSON error or a date that does not parse all lead to
                        // the same failure layout, from which tv_load_failed retries.
                        if (ResponseHeaderParser.hasError(response)) {   //通过response判断是否有错
                            loadingLayout.setVisibility(View.GONE);
                            loadFailedLayout.setVisibility(View.VISIBLE);
                        } else {
                            // The payload sits encrypted in the Body field; the decrypted text
                            // must be a JSON object or the JSONException branch shows the failure
                            // layout.
                            String decryptedBody = CryptoUtil.decrypt(response.optString("Body"));
                            try {       //解析Json
                                JSONObject body = new JSONObject(decryptedBody);
                                bookComment.setClientUuid(JsonHelper.getString(body, "clientId"));
                                bookComment.setCommentID(body.optInt("commentId"));
                                bookComment.setBookGUID(JsonHelper.getString(body, "bookGuid"));
                                bookComment.setUserID(body.optInt("creatorId"));
                                bookComment.setNickname(JsonHelper.getString(body, "creatorName"));
                                bookComment.setContent(
                                        JsonHelper.getString(body, "commentContent"));
                                bookComment.setZanCount(body.optInt("praisedNum"));
                                bookComment.setCommentCount(body.optInt("replyCount"));
                                // createTime must match this pattern, milliseconds included, and
                                // is read in the device's default time zone; any other format
                                // raises ParseException and the whole load counts as failed.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                Date date = formatter.parse(JsonHelper.getString(body, "createTime"));
                                bookComment.setTime(date.getTime());
                                bookComment.setStatus(body.optInt("commentStatus"));
                                bookComment.setUserAvatar(JsonHelper.getString(body, "creatorIcon"));
                                bookComment.setZan(body.optBoolean("isPraisedComment"));
                                // Seeding praised here makes the first tap on the icon toggle from
                                // the server's state.
                                praised = bookComment.isZan();
                                bookComment.setStarNum(body.optInt("starNum"));
                                if (bookComment.getZanCount() > 0) {
                                    zanCountText.setVisibility(View.VISIBLE);
                                    zanCountText.setText(String.valueOf(bookComment.getZanCount()));
                                } else {
                                    zanCountText.setVisibility(View.GONE);
                                }
                                if (!bookComment.isZan()) {
                                    zanIcon.setImageResource(R.drawable.select_comment_zan_gray_small);
                                } else {
                                    zanIcon.setImageResource(R.drawable.select_comment_zan_green_small);
                                }
                                // The delete icon appears only when the comment's creator id
                                // equals the logged-in user's id.
                                if (bookComment.getUserID() == DatabaseHelper.getInstance(
                                        UserCommentActivity.this).findLoginUserId()) {
                                    deleteIcon.setVisibility(View.VISIBLE);
                                } else {
                                    deleteIcon.setVisibility(View.GONE);
                                }
                                JSONArray jsonArray = body.optJSONArray("commentReplyList");        //Json数组
                                // A missing or empty reply array leaves replyList unchanged.
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    UserCommentContent userCommentContent;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        userCommentContent = new UserCommentContent();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        int userID = jsonObject.optInt("replierId");
                                        userCommentContent.setReplayUserID(userID);
                                        userCommentContent.setCommentID(jsonObject.optInt("commentId"));
                                        // Unlike the other fields, replyId is read with getInt, so
                                        // a reply without it throws JSONException and fails the
                                        // whole load.
                                        userCommentContent.setReplayID(jsonObject.getInt("replyId"));
                                        userCommentContent.setNickname(
                                                JsonHelper.getString(jsonObject, "replierName"));
                                        userCommentContent.setContent(
                                                JsonHelper.getString(jsonObject, "replyContent"));
                                        // A reply without createTime keeps the model's default
                                        // time instead of failing the load.
                                        String creatTime = jsonObject.optString("createTime");
                                        if (!TextUtils.isEmpty(creatTime)) {
                                            SimpleDateFormat fso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                            Date dateTime = fso.parse(creatTime);
                                            userCommentContent.setTime(dateTime.getTime());
                                        }
                                        userCommentContent.setOldNickname(
                                                JsonHelper.getString(jsonObject, "oldReplierName"));
                                        int replyStatus = jsonObject.optInt("replyStatus");
                                        userCommentContent.setStatus(replyStatus);
                                        //状态0所有人可见；状态2、3仅回复者本人可见
                                        if (replyStatus == 0
                                                ||
                                                (replyStatus == 2 &&
                                                        userID == DatabaseHelper.getInstance(
                                                                UserCommentActivity.this).findLoginUserId())
                                                || (replyStatus == 3 &&
                                                userID == DatabaseHelper.getInstance(
                                                        UserCommentActivity.this).findLoginUserId())) {
                                            // Example: with logged-in user 7, a status 2 reply by
                                            // user 7 is added and a status 2 reply by user 9 is
                                            // skipped; a reply with any status other than 0, 2 or
                                            // 3 is never added.
                                            replyList.add(userCommentContent);
                                        }
                                    }
                                }
                                //放用户头像
                                if (TextUtils.isEmpty(bookComment.getUserAvatar())) {
                                    avatarImage.setImageResource(R.drawable.head_default);
                                } else {
                                    // Picasso loads the avatar asynchronously and shows the
                                    // default head while loading and if the load fails.
                                    Picasso.with(UserCommentActivity.this)
                                            .load(bookComment.getUserAvatar())
                                            .placeholder(R.drawable.head_default)
                                            .error(R.drawable.head_default)
                                            .into(avatarImage);
                                }
                                //昵称
                                nicknameText.setText(bookComment.getNickname());
                                //评论内容
                                contentText.setText(bookComment.getContent());
                                if (bookComment.getZanCount() > 0) {
                                    zanCountText.setText(String.valueOf(bookComment.getZanCount()));
                                } else {
                                    zanCountText.setVisibility(View.GONE);
                                }
                                //时间
                                timeText.setText(AppUtil.getInstance().formatRelativeTime(bookComment.getTime()));
                                // A starNum of 0 hides the rating; otherwise half of it is passed
                                // as the grade. Example: starNum 7 gives a grade of 3.5.
                                if (bookComment.getStarNum() == 0) {
                                    remarkText.setVisibility(View.GONE);
                                    gradeStars.setVisibility(View.GONE);
                                } else {
                                    remarkText.setVisibility(View.VISIBLE);
                                    gradeStars.setVisibility(View.VISIBLE);
                                    gradeStars.setGrade(UserCommentActivity.this,
                                            (float) (bookComment.getStarNum()) / 2);
                                }
                                // The first successful load creates the adapter and makes this
                                // activity its item listener; later loads only notify it, because
                                // it was built on the same replyList instance.
                                if (replyAdapter != null) {
                                    replyAdapter.notifyDataSetChanged();
                                } else {
                                    replyAdapter = new UserCommentAdapter(UserCommentActivity.this, replyList);
                                    commentList.setAdapter(replyAdapter);
                                    replyAdapter.setListener(UserCommentActivity.this);
                                }
                                loadingLayout.setVisibility(View.GONE);


                            } catch (JSONException e) {
                                e.printStackTrace();
                                loadingLayout.setVisibility(View.GONE);
                                loadFailedLayout.setVisibility(View.VISIBLE);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                loadingLayout.setVisibility(View.GONE);
                                loadFailedLayout.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                loadingLayout.setVisibility(View.GONE);
                loadFailedLayout.setVisibility(View.VISIBLE);
            }
        });
        RequestQueueManager.getInstance().addRequest(request);    //添加请求Request
    }

    //点击评论回复的内容执行的方法
    @Override
    public void onItemClick(View view, int position) {
        // Item taps have their own 800 ms clock, separate from onClick's, so a header tap does not
        // block an item tap.
        if (System.currentTimeMillis() - lastItemClickTime < 800) {
            return;
        }
        lastItemClickTime = System.currentTimeMillis();
        if (!AppUtil.getInstance().isLoggedIn(this)) {
            AppUtil.getInstance().showLoginPrompt(this);
        } else {
            selectedPosition = position;
            switch (view.getId()) {
                case R.id.rl_content:
                    // Tapping one's own reply offers to delete it. Tapping anyone else's reply
                    // opens the dialog to answer it, with its reply id as mMsgID, which makes
                    // showCommentDialog use msgType 4.
                    if (replyList.get(selectedPosition).getReplayUserID() ==
                            DatabaseHelper.getInstance(UserCommentActivity.this).findLoginUserId()) {
                        confirmDeleteReply(replyList.get(selectedPosition).getReplayID(),
                                DatabaseHelper.getInstance(UserCommentActivity.this).findLoginUserId());
                    } else {
                        showCommentDialog(4,
                                String.valueOf(commentId), replyList.get(selectedPosition).getNickname(),
                                replyList.get(selectedPosition).getReplayID());
                    }
                    break;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Send is enabled at 0.8 alpha while the box has text and disabled at 0.4 when it is
        // empty; initViews sets the starting 0.4 because no text change has happened yet.
        if (s.length() > 0) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(0.8f);
        } else {
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.4f);
        }
    }
    //后台上传

    @Subscribe
    public void dealUserCommentBind(BusUserCommentBind busUserCommentBind) {
        // Each cached reply takes the server id from the first bind whose BPClientId equals its
        // client uuid and stops being cached. Replies with no match stay cached; only the
        // in-memory list changes, and the adapter is not notified.
        ArrayList<UserCommentBind> como = busUserCommentBind.getUserCommentBindList();
        for (UserCommentContent cont : replyList) {
            if (cont.isCache()) {
                for (UserCommentBind comm : como) {
                    if (comm.getBPClientId().equals(cont.getClientUuid())) {
                        cont.setReplayID(comm.getBPCId());
                        cont.setCache(false);
                        break;
                    }
                }
            }
        }
    }

    @Subscribe
    public void dealUserCommentContent(UserCommentContent userCommentContent) {
        // Only events whose origin equals the fromwhere tag set in showCommentDialog are handled;
        // all others are ignored.
        if ("UserCommentActivity".equals(userCommentContent.getFromWhere())) {
            // The dialog's text is cleared, the dialog is closed and the field is reset to null,
            // so the send button builds a fresh dialog next time.
            if (commentDialog != null && commentDialog.isVisible()) {
                commentDialog.editText.setText("");
                commentDialog.dismiss();
                commentDialog = null;
            }

            inputEdit.setText("");
            // The new reply goes to the top of the list, and the caller receives callback_type 2
            // with the reply.
            replyList.add(0, userCommentContent);
            if (replyAdapter != null) {
                replyAdapter.notifyDataSetChanged();
            }
            Intent data = new Intent();
            data.putExtra("callback_type", 2);
            data.putExtra("userComment", userCommentContent);
            setResult(RESULT_OK, data);
            if (userCommentContent.isCache()) {
                // sendReplyOperate records the reply at selectedPosition: the new one, at the top
                selectedPosition = 0;
                sendReplyOperate(16);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * 控件初始化
     */
    private void initViews() {
        avatarImage = (CircleImageView) findViewById(R.id.civ_img);
        nicknameText = (TextView) findViewById(R.id.tv_username);
        contentText = (TextView) findViewById(R.id.tv_content);
        timeText = (TextView) findViewById(R.id.tv_time);
        zanIcon = (ImageView) findViewById(R.id.iv_zan);
        zanCountText = (TextView) findViewById(R.id.tv_count_zan);
        commentList = (RecyclerView) findViewById(R.id.rv_content);
        inputEdit = (EditText) findViewById(R.id.et_replay);
        sendButton = (Button) findViewById(R.id.btn_send);
        praiseAnimText = (TextView) findViewById(R.id.tv_praise_ani);
        deleteIcon = (ImageView) findViewById(R.id.iv_delete);
        loadFailedLayout = (ViewGroup) findViewById(R.id.load_failed);
        loadFailedText = (TextView) findViewById(R.id.tv_load_failed);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        remarkText = (TextView) findViewById(R.id.tv_remark);
        gradeStars = (StarView) findViewById(R.id.sv_grade);

        // The keyboard must not open on focus, because taps on this box open the reply dialog
        // instead.
        disableSoftInput(inputEdit);//获取焦点时不弹出软键盘
        LinearLayoutManager layoutManager = new FullyLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // 设置平滑滚动
        layoutManager.setSmoothScrollbarEnabled(true);
        commentList.setLayoutManager(layoutManager);

        loadFailedText.setOnClickListener(this);//点击重新加载
        zanIcon.setOnClickListener(this); //点赞监听
        inputEdit.setOnClickListener(this);//点击编辑评论
        sendButton.setOnClickListener(this);//点击发送评论
        praiseAnimText.setOnClickListener(this);
        deleteIcon.setOnClickListener(this);//点击删除评论
        // Focus starts in the reply box; disableSoftInput above keeps this from raising the
        // keyboard.
        inputEdit.requestFocus();
        inputEdit.addTextChangedListener(this);
        sendButton.setAlpha(0.4f);//透明度设置为0.4
    }

    /**
     * 保存回复操作
     */
    private void sendReplyOperate(int replyOperateType) {
        // selectedPosition must point at the intended reply before this runs. The reply is stamped
        // with the logged-in user and the code, then persisted; for 17 it is also removed and
        // callback_type 3 is reported, just like an online delete.
        UserCommentContent userCommentContent = replyList.get(selectedPosition);
        userCommentContent.setLoginUserId(DatabaseHelper.getInstance(this).
                findLoginUser().getUserID());
        userCommentContent.setOperateType(replyOperateType);
        saveUserComment(userCommentContent);
        if (replyOperateType == 17) {
            Intent data = new Intent();
            data.putExtra("callback_type", 3);
            data.putExtra("replyID", userCommentContent.getReplayID());
            setResult(RESULT_OK, data);
            if (replyList != null && !replyList.isEmpty()) {
                replyList.remove(selectedPosition);
                if (replyAdapter != null) {
                    replyAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 保存批量用户评论
     */
    private void saveUserComments() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jo = new JSONObject();
        try {
            // Each entry is rebuilt from its toString(), which therefore has to produce JSON
            // object text; the file is overwritten with the whole list under "list".
            for (int i = 0 ; i < unuploadedUserComments.size() ; i++){
                JSONObject json = new JSONObject(unuploadedUserComments.get(i).toString());
                jsonArray.put(json);
            }
            jo.put("list",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeFile(MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE,jo.toString());
    }

    /**
     * 保存书籍评论
     */
    private void saveBookComments() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jo = new JSONObject();
        try {
            // Book operations follow the same format as the reply file: each toString() must be
            // JSON object text, and the whole list replaces the file.
            for (int i = 0 ; i < unuploadedBookComments.size() ; i++){
                JSONObject json = new JSONObject(unuploadedBookComments.get(i).toString());
                jsonArray.put(json);
            }
            jo.put("list",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FileUtils.writeFile(MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE,jo.toString());
    }

    /**
     * 用户点赞
     */
    private void praiseComment() {
        //判断网络
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            // No network queues the praise at once as operation 12. Otherwise a header error or a
            // transport error queues it the same way, and a successful response leaves nothing to
            // record.
            sendBookOperate(12);
            return;
        }
        //点赞网络请求
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.PRAISE_BOOK_COMMENT,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {   //是否有错
                    sendBookOperate(12);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                sendBookOperate(12);
            }
        }) {
            @Override
            public byte[] getBody() {
                // Volley asks for the body when it sends the request: the comment id as bcId and
                // the logged-in user's id, a map that encodeBody from EncodedJsonRequest turns
                // into bytes.
                HashMap<String, Object> map = new HashMap<>();
                map.put("bcId", commentId);
                map.put("userId", DatabaseHelper.getInstance(UserCommentActivity.this).findLoginUserId());
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 用户取消点赞
     */
    private void cancelPraise() {
        // Same flow as praiseComment, with code 13 queued when there is no network or the request
        // fails.
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            sendBookOperate(13);
            return;
        }
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.CANCEL_PRAISE_BOOK_COMMENT,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    sendBookOperate(13);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                sendBookOperate(13);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("bcId", commentId);
                map.put("userId", DatabaseHelper.getInstance(UserCommentActivity.this).findLoginUserId());
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 记录图书评论操作
     */
    private void sendBookOperate(int bookOperateType) {
        // Stamps bookComment with the logged-in user's id and name and the code, then merges it
        // into the pending book file; for 15 it also finishes with callback_type 1, as a
        // successful online delete does.
        User user = DatabaseHelper.getInstance(this).findLoginUser();//查找登录的用户
        bookComment.setLoginUserId(user.getUserID());
        bookComment.setLoginUserName(user.getName());
        bookComment.setOperateType(bookOperateType);
        //保存图书评论
        saveBookComment(bookComment);
        if (bookOperateType == 15) {
            Intent data = new Intent();
            data.putExtra("callback_type", 1);
            setResult(RESULT_OK, data);
            finish();
        }

    }

    /**
     * 播放赞动画
     */
    private void playPraiseAnimation() {
        // Grows the praise label from 1x to 1.5x about its centre over 500 ms; the listener hides
        // it again at the end.
        Animation animation = new ScaleAnimation(1, 1.5f, 1, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        praiseAnimText.setVisibility(View.VISIBLE);
        praiseAnimText.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                praiseAnimText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * 设置输入内容
     */
    public void setInputText(String inputText) {
        inputEdit.setText(inputText);
        inputEdit.requestFocus();
    }

    /**
     * 获取焦点时不弹出软键盘
     */
    private void disableSoftInput(EditText editText) {
        // On API 10 and below the input type is cleared instead. Newer systems try both method
        // names by reflection, and a name that is missing is silently skipped while the box keeps
        // its input type.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            try {
                Class<EditText> cls = EditText.class;
                Method setShowSoftInputOnFocus;
                setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editText, false);
            } catch (Exception e) {
            }
            try {
                Class<EditText> cls = EditText.class;
                Method setSoftInputShownOnFocus;
                setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(editText, false);
            } catch (Exception e) {
            }
        }
    }

    /**展示评论对话框 */
    private void showCommentDialog(int commentType, String conentId, String replyedUserName, int mMsgID) {
        // Leaves fullscreen before the dialog shows; runOnUiThread runs this at once when already
        // on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
        // Every call builds a new dialog and stores it in commentDialog, replacing any earlier
        // reference.
        commentDialog = MessageComment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("guid", guid);
        bundle.putInt("commentType", commentType);
        // An empty content id or user name is left out of the bundle rather than stored as empty.
        if (!TextUtils.isEmpty(conentId)) {
            bundle.putString("conentId", conentId);
        }
        if (!TextUtils.isEmpty(replyedUserName)) {
            bundle.putString("replyedUserName", replyedUserName);
        }
        bundle.putInt("mMsgID", mMsgID);
        // Callers pass 0 when answering the comment itself, giving msgType 3, and the answered
        // reply's id otherwise, giving msgType 4.
        if (mMsgID == 0) {
            bundle.putInt("msgType", 3);
        } else {
            bundle.putInt("msgType", 4);
        }
        // dealUserCommentContent checks this tag to pick out replies made from this screen.
        bundle.putString("fromwhere", "UserCommentActivity");
        commentDialog.setArguments(bundle);
        commentDialog.show(getSupportFragmentManager(), "comment");
    }

    /**确认删除回复 */
    private void confirmDeleteReply(final int replyId, final int creatorId) {
        // Nothing is deleted until the dialog's confirm button is pressed; the ids are fixed when
        // the dialog is built.
        DeleteCommentDialog deleteCommentDialog = DeleteCommentDialog.newInstance();
        deleteCommentDialog.setContent(getResources().getString(R.string.delete_reply));
        deleteCommentDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteReply(replyId, creatorId);
            }
        });
        deleteCommentDialog.show(getSupportFragmentManager(), "DeleteCommentDialog");
    }

    /**
     * 确认删除书 评论
     */
    private void confirmDeleteComment(final int bcId) {
        // As with replies, the comment is deleted only after the confirm button.
        DeleteCommentDialog deleteCommentDialog = DeleteCommentDialog.newInstance();
        deleteCommentDialog.setContent(getResources().getString(R.string.delete_comments));
        deleteCommentDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteComment(bcId);
            }
        });
        deleteCommentDialog.show(getSupportFragmentManager(), "DeleteCommentDialog");
    }

    /**
     * 删除书籍评论
     * bcId 书籍评论Id
     */
    private void deleteComment(final int bcId) {
        // Online, a successful POST finishes with callback_type 1. A header error, a transport
        // error or no network each queue operation 15 through sendBookOperate, which finishes the
        // same way.
        if (AppUtil.getInstance().isNetworkAvailable(this)) {    //判断网络状态
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.COMMENT_COMMENT_DELETE,
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (ResponseHeaderParser.hasError(response)) {
                        sendBookOperate(15);
                    } else {
                        Intent data = new Intent();
                        data.putExtra("callback_type", 1);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                    sendBookOperate(15);
                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("bcId", bcId);
                    map.put("userId", DatabaseHelper.getInstance(UserCommentActivity.this).findLoginUserId());
                    return encodeBody(map);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
            return;
        }
        sendBookOperate(15);
    }

    /**保存书评操作到本地文件 */
    private void saveBookComment(BookComment bookComment) {
        // Reloads the pending list from the file, merges this operation and writes the list back;
        // text that does not parse leaves the list empty, so only the new operation is written.
        unuploadedBookComments.clear();
        String data = FileUtils.readFile(MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE);
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray array = jsonObject.optJSONArray("list");
            if (array != null && array.length() > 0) {
                JSONObject json;
                BookComment comment;
                for (int i = 0; i < array.length(); i++) {
                    json = array.optJSONObject(i);
                    comment = BookJsonStore.getInstance().parseBookComment(json);
                    unuploadedBookComments.add(comment);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        boolean existed;
        // Praise toggles cancel out: any pending entry with the same comment id, whatever its
        // type, is dropped and this one is not added. Example: an offline praise queues 12, then
        // an offline unpraise finds it and leaves nothing for that comment.
        if (bookComment.getOperateType() == 12 ||
                bookComment.getOperateType() == 13) {
            Iterator<BookComment> iterator = unuploadedBookComments.iterator();
            existed = false;
            while (iterator.hasNext()) {
                BookComment comment = iterator.next();
                if (bookComment.getCommentID() == comment.getCommentID()) {
                    iterator.remove();
                    existed = true;
                }
            }
            if (!existed) {
                unuploadedBookComments.add(bookComment);
            }
        } else if (bookComment.getOperateType() == 15) {
            Iterator<BookComment> iterator = unuploadedBookComments.iterator();
            existed = false;
            while (iterator.hasNext()) {
                BookComment comment = iterator.next();
                if (comment.getClientUuid().equals(bookComment.getClientUuid()) &&
                        comment.getOperateType() == 14) {
                    iterator.remove();
                    existed = true;
                }
            }
            if (!existed) {
                unuploadedBookComments.add(bookComment);
            }
        } else {
            // Every other code is appended without merging.
            unuploadedBookComments.add(bookComment);
        }
        //保存图书评论
        saveBookComments();
    }

    /**
     * 保存回复数据变化
     */
    private void saveUserComment(UserCommentContent userCommentContent) {
        //从文件中读本地数据到unuploadedUserComments中
        unuploadedUserComments.clear();//清空用户评论列表，
        // Same reload as saveBookComment: stored text that does not parse leaves the list empty,
        // and the file is rewritten with only the new entry.
        String data = FileUtils.readFile(MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE);//读文件
        try {
            JSONObject jsonObject = new JSONObject(data) ;
            JSONArray array = jsonObject.optJSONArray("list");
            if (array != null && array.length()>0){
                JSONObject json;
                UserCommentContent storedComment;
                //unuploadedUserComments保存没有上传的数据操作
                for (int i = 0 ; i < array.length(); i++){
                    json = array.optJSONObject(i);
                    storedComment = BookJsonStore.getInstance().parseUserCommentContent(json);
                    unuploadedUserComments.add(storedComment);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //把数据保存文件
        if (userCommentContent.getOperateType() == 17){//当删除回复时，已新增的也一样删除
            Iterator<UserCommentContent> iterator = unuploadedUserComments.iterator();
            boolean existed = false;
            while (iterator.hasNext()){
                UserCommentContent storedComment = iterator.next();
                if (userCommentContent.getClientUuid().equals(storedComment.getClientUuid())&& storedComment.getOperateType() == 16){//同一条回复且为未上传的新增操作
                    iterator.remove();
                    existed = true ;
                }

            }
            // Example: a cached reply was queued as 16; deleting it before upload removes that
            // entry and queues no 17. A reply with no pending 16 gets a 17 entry.
            if (!existed) {
                unuploadedUserComments.add(userCommentContent);
            }
        }else {
            // Codes other than 17, such as the 16 from dealUserCommentContent, are appended
            // without merging.
            unuploadedUserComments.add(userCommentContent);
        }
        //写回文件
        saveUserComments();
    }

    /**
     * 删除回复
     * <p/>
     * replyId 回复评论ID
     * creatorId 创建用户Id
     */
    private void deleteReply(final int replyId, final int creatorId) {
        if (AppUtil.getInstance().isNetworkAvailable(this)) {
            // The reply object is captured rather than its index, because dealUserCommentContent
            // may insert at index 0 while the request runs. Example: a target at index 2 moves to
            // 3, and indexOf finds it there.
            final UserCommentContent target = replyList.get(selectedPosition);
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_DELETE,
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // On success the reply the delete was requested for is removed and
                    // callback_type 3 is returned with the reply id. Any failure queues operation
                    // 17 instead, with the same visible result.
                    selectedPosition = replyList.indexOf(target);
                    // If the reply is no longer in the list, the response is ignored.
                    if (selectedPosition < 0) {
                        return;
                    }
                    if (ResponseHeaderParser.hasError(response)) {
                        sendReplyOperate(17);
                    } else {
                        Intent data = new Intent();
                        data.putExtra("callback_type", 3);
                        data.putExtra("replyID", replyId);
                        setResult(RESULT_OK, data);
                        if (replyList != null && !replyList.isEmpty()) {
                            replyList.remove(selectedPosition);
                            if (replyAdapter != null) {
                                replyAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                    selectedPosition = replyList.indexOf(target);
                    if (selectedPosition >= 0) {
                        sendReplyOperate(17);
                    }
                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> map = new HashMap<>();
                    // The body names the reply as bpcId together with the creator id passed in,
                    // which onItemClick takes from the logged-in user.
                    map.put("bpcId", replyId);
                    map.put("userId", creatorId);
                    return encodeBody(map);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
            return;
        }
        // Without network the delete is queued as 17 for the reply at the current
        // selectedPosition, which onItemClick set before the confirm dialog.
        sendReplyOperate(17);
    }
}
