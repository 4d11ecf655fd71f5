/*
 * Lets the user write a book comment, optionally with a star grade, and submits it. The caller
 * supplies arguments (guid, commentType, fromwhere, isGrade, gradeStar), which onCreate reads.
 * onCreateView inflates the layout, binds listeners and resets the stars. Pressing send with
 * non-empty text calls submitComment, which posts to the server or, when offline or when the call
 * fails, builds a locally cached BookComment. Every resulting comment is published on AppBus. The
 * dialog shows a success toast and closes right after the request is queued, without waiting for
 * the reply.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookCommentActivity;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreammoments.util.JsonHelper;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCommentFragment extends DialogFragment implements View.OnClickListener,
        StarView.OnFinishGradeListener {
    private LinearLayout starLayout;
    private Context context;
    private View blankView;
    private TextView cancelView;
    private TextView sendView;
    private StarView starView;

    private EditText commentEdit;
    private String bookGuid;
    /**
     * Only the value 3 leads to a submission in onClick; with any other value, send does nothing
     * after the empty-text check.
     */
    private int commentType;
    private long lastClickTime;
    private InputMethodManager inputMethodManager;

    /**
     * Grade from the star widget, already doubled by onGradeFinished, so it ranges from 0 to 10.
     */
    private int grade;
    /**
     * When true, the star row is hidden and gradeStar from the arguments is sent instead of grade.
     */
    private boolean isGrade;
    private int gradeStar;

    private String fromWhere;

    /**
     * Returns a bare instance. The caller must set the arguments bundle before the fragment is
     * created, because onCreate reads it without a null check.
     */
    public static EditCommentFragment newInstance() {
        return new EditCommentFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    private void initViews(View layout) {
        blankView = layout.findViewById(R.id.view_blank);
        cancelView = (TextView) layout.findViewById(R.id.tv_cancel);
        sendView = (TextView) layout.findViewById(R.id.tv_send);
        starView = (StarView) layout.findViewById(R.id.sv_grade);
        commentEdit = (EditText) layout.findViewById(R.id.et_edit_comment);
        starLayout = (LinearLayout) layout.findViewById(R.id.ll_star);
    }

    /**
     * starNum is the locally chosen grade; gradeStar replaces it whenever isGrade is set.
     */
    private void submitComment(final String bcBookGuid, final String content, final int starNum) {
        boolean networkAvailable = AppUtil.getInstance().isNetworkAvailable(context);
        // When offline, no request is made and the comment goes straight to the cached path at the
        // end.
        if (networkAvailable) {
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.COMMENT_BOOK_MOBILE, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A response whose header reports an error is handled like a network failure.
                    // A local comment marked as cache is built from the typed content and the
                    // logged-in user.
                    if (ResponseHeaderParser.hasError(response)) {
                        // Cached comments are published only when the host is one of the two book
                        // screens; in any other host nothing is posted.
                        if (context instanceof BookDetailActivity || context instanceof BookCommentActivity) {
                            BookComment comment = new BookComment();

                            comment.setUserID(DatabaseHelper.getInstance(context).findLoginUserId());
                            comment.setUserAvatar(DatabaseHelper.getInstance(context).findLoginUser().getImagePath());
                            comment.setNickname(DatabaseHelper.getInstance(context).findLoginUser().getName());
                            comment.setContent(content);
                            comment.setTime(System.currentTimeMillis());
                            comment.setStatus(2);
                            // The client id is a random UUID with hyphens removed and letters
                            // upper-cased, giving each cached entry its own 32-character id.
                            String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                            comment.setClientUuid(uuid);
                            comment.setCache(true);
                            comment.setOperateType(14);
                            comment.setFromWhere(fromWhere);
                            if (isGrade) {
                                comment.setStarNum(gradeStar);
                            } else {
                                comment.setStarNum(starNum);
                            }

                            AppBus.getInstance().post(comment);

                        }
                    } else {

                        // On success the body is decrypted and parsed. The id, client id, user id,
                        // content and starNum come from the server, while avatar and nickname
                        // still come from the local database.
                        String body = CryptoUtil.decrypt(response.optString("Body"));
                        JSONObject jsonBody = null;
                        try {
                            jsonBody = new JSONObject(body);
                            BookComment comment = new BookComment();
                            comment.setCommentID(jsonBody.optInt("BCId"));
                            comment.setClientUuid(JsonHelper.getString(jsonBody, "BcClientId"));
                            comment.setUserID(jsonBody.optInt("BCUserId"));
                            comment.setContent(JsonHelper.getString(jsonBody, "BCContent"));
                            comment.setUserAvatar(DatabaseHelper.getInstance(context).findLoginUser().getImagePath());
                            comment.setNickname(DatabaseHelper.getInstance(context).findLoginUser().getName());
                            comment.setTime(System.currentTimeMillis());
                            comment.setStatus(2);
                            comment.setOperateType(14);
                            comment.setFromWhere(fromWhere);
                            // optInt yields 0 when the server omits starNum.
                            comment.setStarNum(jsonBody.optInt("starNum"));

                            AppBus.getInstance().post(comment);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley failures, such as timeouts or HTTP errors, produce the same cached
                    // comment as the error-header branch.
                    if (context instanceof BookDetailActivity || context instanceof BookCommentActivity) {
                        BookComment comment = new BookComment();

                        comment.setUserID(DatabaseHelper.getInstance(context).findLoginUserId());
                        comment.setUserAvatar(DatabaseHelper.getInstance(context).findLoginUser().getImagePath());
                        comment.setNickname(DatabaseHelper.getInstance(context).findLoginUser().getName());
                        comment.setContent(content);
                        comment.setTime(System.currentTimeMillis());
                        comment.setStatus(2);
                        String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                        comment.setClientUuid(uuid);
                        comment.setCache(true);
                        comment.setOperateType(14);
                        comment.setFromWhere(fromWhere);
                        if (isGrade) {
                            comment.setStarNum(gradeStar);
                        } else {
                            comment.setStarNum(starNum);
                        }
                        AppBus.getInstance().post(comment);
                    }
                }
            }
            ) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("BCBookGuid", bcBookGuid);
                    params.put("BCUserId", DatabaseHelper.getInstance(context).findLoginUserId());
                    params.put("BCContent", content);
                    if (isGrade) {
                        params.put("starNum", gradeStar);
                    } else {
                        params.put("starNum", starNum);
                    }
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
        } else {
            if (context instanceof BookDetailActivity || context instanceof BookCommentActivity) {
                BookComment comment = new BookComment();
                comment.setUserID(DatabaseHelper.getInstance(context).findLoginUserId());
                comment.setUserAvatar(DatabaseHelper.getInstance(context).findLoginUser().getImagePath());
                comment.setNickname(DatabaseHelper.getInstance(context).findLoginUser().getName());
                comment.setContent(content);
                comment.setTime(System.currentTimeMillis());
                comment.setStatus(2);
                String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                comment.setClientUuid(uuid);
                comment.setCache(true);
                comment.setOperateType(14);
                comment.setFromWhere(fromWhere);
                if (isGrade) {
                    comment.setStarNum(gradeStar);
                } else {
                    comment.setStarNum(starNum);
                }
                AppBus.getInstance().post(comment);
            }
        }
        // These steps run as soon as the request is queued, before any reply arrives. The
        // listeners run later and still use the context captured in onAttach.
        Toast.makeText(context, getString(R.string.comment_success), Toast.LENGTH_SHORT).show();
        hideKeyboard();
        this.dismiss();
    }

    private void bindListeners() {
        blankView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        sendView.setOnClickListener(this);
        starView.setOnFinishGradeListener(this);
    }

    private void initStarView() {
        // Resets the widget to zero stars each time the view is created.
        starView.setGrade(context, 0f);
        if (isGrade) {
            starLayout.setVisibility(View.GONE);
        } else {
            starLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideKeyboard() {
        // The input service is looked up once and then reused.
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Uses the edit box's window token, so it must run while the view is still attached; that
        // is why every caller calls it before dismiss.
        inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
    }

    @Override
    public void onGradeFinished() {
        // Example: 7 filled stars clamp to 5 and become 10, and -1 becomes 0.
        grade = starView.getFillStars();
        if (grade < 0) {
            grade = 0;
        } else if (grade > 5) {
            grade = 5;
        }
        //一个星星为两分
        grade = grade * 2;
    }

    @Override
    public void onClick(View v) {
        // Clicks within 800 ms of the last accepted one are ignored, so a quick double tap cannot
        // send twice.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            // A tap on the blank area behaves the same as cancel.
            case R.id.view_blank:
            case R.id.tv_cancel:
                hideKeyboard();
                dismiss();
                break;
            case R.id.tv_send:
                String content = commentEdit.getText().toString();
                // Text made only of whitespace counts as empty, but when text is present the
                // untrimmed string is what gets sent.
                if (TextUtils.isEmpty(content.trim())) {
                    AppUtil.getInstance().showToastDialog(context, getString(R.string.do_not_send_empty_message));
                    return;
                }
                switch (commentType) {
                    case 3:
                        submitComment(bookGuid, content, grade);
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so these fields are ready when initStarView checks
        // isGrade.
        setStyle(STYLE_NORMAL, R.style.Comment_Dialog);

        Bundle arguments = getArguments();
        bookGuid = arguments.getString("guid");
        commentType = arguments.getInt("commentType");
        fromWhere = arguments.getString("fromwhere");
        isGrade = arguments.getBoolean("isGrade");
        gradeStar = arguments.getInt("gradeStar");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resizing the window for the soft keyboard keeps the layout from being covered while
        // typing.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View layout = inflater.inflate(R.layout.edit_comment_layout, container, false);
        initViews(layout);
        bindListeners();
        // initViews must come first, because bindListeners and initStarView use the views it
        // finds.
        initStarView();
        return layout;
    }
}
