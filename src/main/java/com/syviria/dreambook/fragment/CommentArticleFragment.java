/*
 * Shows a paged list of comment replies in an XRecyclerView and lets the user reply to or report
 * one of them. Each page is fetched with an encoded POST request whose Body field is decrypted,
 * parsed into CommentModel items and appended to a shared list. Load-more calls fetch the next
 * page until the server reports no next page. Taps on a row record its index in selectedPosition,
 * which the option and report dialogs read later. A third tap target opens the comment's detail
 * page.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.CommentActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.CommentModel;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the list's load-more listener and as the callback for the reply dialog's send results.
 */
public class CommentArticleFragment extends Fragment implements XRecyclerView.LoadingListener, MessageComment.CommentCallback {

    private XRecyclerView recyclerView;
    private LinearLayout loadFailedView;
    private CommentActivity activity;
    /**
     * Every successful page is appended here, and the shown code never clears it. The adapter, the
     * empty-view check and all click handlers read their data from this list.
     */
    private List<CommentModel> comments = new ArrayList<>();
    private CommentAdapter adapter;
    /**
     * Page number to request next. It starts at 1 and advances only after a response says another
     * page exists.
     */
    private int pageNo = 1;
    /**
     * Index into comments of the row whose main area was last tapped. The options, report and
     * report-request code all read it, so it must be set before those dialogs open.
     */
    private int selectedPosition = -1;
    /**
     * The reply dialog currently shown, or null. It is cleared when a send callback dismisses it.
     */
    private MessageComment messageComment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a CommentActivity, or this cast throws. Its userId and deviceId fields
        // are read later when request bodies are built.
        activity = (CommentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment_article_layout, container, false);
        initRecyclerView(view);
        return view;
    }

    private void initRecyclerView(View view) {
        recyclerView = (XRecyclerView) view.findViewById(R.id.recyclerView);
        loadFailedView = (LinearLayout) view.findViewById(R.id.load_failed);
        // Pull-to-refresh is turned off, so only the load-more footer triggers requests. That is
        // why onRefresh can stay empty.
        recyclerView.setLoadingMoreFooterText("");
        recyclerView.setLoadingListener(this);
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreProgressStyle(2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The first page is requested as soon as the view exists. The adapter is only created once
        // that response arrives.
        loadComments();
    }

    // Intentionally empty.
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // Reaching the list end fetches whichever page pageNo currently holds.
        loadComments();
    }

    public void loadComments() {
        // The body is built in getBody when the queue sends the request, so pageNo is read at send
        // time rather than at construction.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.GET_COMMENT,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // On a server-side error the footer spinner is stopped, and the failed
                        // view appears only if nothing has been loaded yet.
                        if (ResponseHeaderParser.hasError(response)) {
                            recyclerView.loadMoreComplete();
                            updateEmptyView();
                        } else {
                            // The payload sits encrypted in the Body field and must be decrypted
                            // before it can be parsed as JSON.
                            String res = CryptoUtil.decrypt(response.optString("Body"));
                            try {
                                JSONObject object = new JSONObject(res);
                                // optInt yields 0 when the key is missing, so a response without
                                // hasNextPage is treated as the last page.
                                int hasNextPage = object.optInt("hasNextPage");

                                List<CommentModel> newComments = CommentModel.parseList(object.optJSONArray("dataList"));

                                comments.addAll(newComments);
                                if (comments !=null && comments.size()>0) {
                                    if (CommentActivity.getInstance()!=null) {
                                        // Index 0 is the first item of the first loaded page,
                                        // because later pages are appended after it. Its reply
                                        // time is stored on the activity instance when one exists.
                                        CommentActivity.getInstance().lastReplyTime = comments.get(0).getReplyTime();
                                    }
                                }

                                updateEmptyView();

                                // A value of 0 ends paging for good. Any other value advances the
                                // page. For example, page 1 returning 1 makes pageNo 2 for the
                                // next onLoadMore.
                                if (hasNextPage == 0) {
                                    recyclerView.setNoMore(true);
                                    recyclerView.setLoadingMoreEnabled(false);
                                } else {
                                    recyclerView.loadMoreComplete();
                                    pageNo++;
                                }


                                // The adapter is created on the first successful response. Later
                                // pages only notify it, since it reads the shared list directly.
                                if (adapter == null) {
                                    adapter = new CommentAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }

                            } catch (JSONException e) {
                                // On a parse failure only the stack trace is printed. The list,
                                // the footer and pageNo stay as they were.
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or Volley failure the footer is reset so another load-more
                        // attempt can start.
                        Logger.logDebug("error");
                        recyclerView.loadMoreComplete();
                        updateEmptyView();
                    }
                }) {
            @Override
            public byte[] getBody() {

                HashMap<String, Object> params = new HashMap<>();

                params.put("userId", activity.userId);
                params.put("deviceId", activity.deviceId);

                // type is fixed at 1 and pageSize at 10, so each page asks the server for up to
                // ten items.
                params.put("type", 1);
                params.put("pageNo", pageNo);
                params.put("pageSize", 10);

                return encodeBody(params);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * The same view covers both "nothing yet" and "load failed". It is shown whenever the list
     * holds no items.
     */
    private void updateEmptyView() {
        if (comments == null || comments.size() <= 0) {
            loadFailedView.setVisibility(View.VISIBLE);
        } else {
            loadFailedView.setVisibility(View.GONE);
        }
    }

    /**
     * Relies on selectedPosition having been set by the row click. Choice 0 opens the reply dialog
     * with comment type 2, and choice 1 opens the report reasons.
     */
    public void showCommentOptions() {
        String[] items = new String[]{getResources().getString(R.string.huifu_pinglun), getResources().getString(R.string.jubaopinglun)};
        DialogFactory.buildDefaultDialog(activity).getBuilder()
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        CommentModel comment = comments.get(selectedPosition);
                        if (which == 0) {
                            showCommentDialog(comment, 2);
                        } else if (which == 1) {
                            showReportDialog();
                        }

                    }

                }).show();
    }

    private void showReportDialog() {
        String[] items = new String[]{getResources().getString(R.string.opinion_error), getResources().getString(R.string.attack_error), getResources().getString(R.string.sexy_error), getResources().getString(R.string.others_error)};
        DialogFactory.buildDefaultDialog(activity).getBuilder()
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Comments with msgType 6 go to the dynamic-comment report endpoint. Every
                        // other type goes to the reply report endpoint.
                        int commentType = comments.get(selectedPosition).getMsgType();
                        if (commentType == 6) {
                            reportDynamicComment(getReasonText(which));
                        } else {
                            reportReply(getReasonText(which));
                        }
                    }
                }).show();
    }

    private void reportDynamicComment(final String reason) {
        // When no network is available, nothing is sent and the user gets no feedback.
        boolean isNetOpen = AppUtil.getInstance().isNetworkAvailable(activity);
        if (isNetOpen) {
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.INFORM_DYNAMIC_COMMENT, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (!ResponseHeaderParser.hasError(response)) {
                                Toast.makeText(activity,R.string.report_success,Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.logDebug(error.toString());
                        }
                    }) {

                @Override
                public byte[] getBody() {
                    // The comment is looked up by selectedPosition when the body is built, not
                    // when the dialog item was chosen.
                    CommentModel comment = comments.get(selectedPosition);
                    // Set parameters
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // The user id comes from the static activity instance rather than the attached
                    // activity field.
                    params.put("userId", CommentActivity.getInstance().userId);
                    params.put("reportId", comment.getMsgId());
                    params.put("reportReason", reason);
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    private void reportReply(final String reason) {
        boolean isNetOpen = AppUtil.getInstance().isNetworkAvailable(activity);
        if (isNetOpen) {
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_REPORT, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A toast confirms success only when the response header carries no
                            // error. Failures are only logged.
                            if (!ResponseHeaderParser.hasError(response)) {
                                Toast.makeText(activity,R.string.accusation_success,Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.logDebug("error");
                        }
                    }) {

                @Override
                public byte[] getBody() {
                    CommentModel comment = comments.get(selectedPosition);
                    // Set parameters
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("msgId", comment.getMsgId());
                    params.put("userId", CommentActivity.getInstance().userId);
                    // The comment's msgType is sent as the report type, so the server can tell
                    // reply kinds apart.
                    params.put("repType", comment.getMsgType());
                    params.put("repReason", reason);
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * Maps a report-dialog index to its localized reason string, which is what gets sent to the
     * server. Indexes 0 to 2 have their own reasons, and 3 or any other value falls back to the
     * "others" reason.
     */
    private String getReasonText(int position) {
        String reasonText = getString(R.string.others_error);
        switch (position) {
            case 0:
                reasonText = getString(R.string.opinion_error);
                break;
            case 1:
                reasonText = getString(R.string.attack_error);
                break;
            case 2:
                reasonText = getString(R.string.sexy_error);
                break;
            default:
                reasonText = getString(R.string.others_error);
                break;
        }
        return reasonText;
    }


    /**
     * Passes the comment's identifiers to the reply dialog through its arguments. The type
     * parameter becomes commentType.
     */
    public void showCommentDialog(CommentModel comment, int type) {
        messageComment = MessageComment.newInstance();
        Bundle args = new Bundle();
        // The book GUID is added only for msgType 2 comments.
        if (comment.getMsgType() == 2) {
            args.putString("guid", comment.getBookGUID());
        }
        args.putLong("dynamic_id", comment.getDynamicId());
        args.putInt("commentType", type);
        args.putString("replyedUserName", comment.getReplyerNickName());
        // The comment id is turned into a string by concatenation with an empty string.
        args.putString("conentId", "" + comment.getCommentId());
        args.putInt("msgType", comment.getMsgType());
        args.putInt("mMsgID", comment.getMsgId());
        args.putInt("mReplyeredID", comment.replierUserId);
        messageComment.setArguments(args);
        // Registering this fragment routes the dialog's send results to the two callbacks below.
        messageComment.setCallback(this);
        messageComment.show(activity.getSupportFragmentManager(), "comment");
    }

    @Override
    public void onCommentSentWithText(int result, String reason) {
        // Both callbacks act only while the dialog is visible. This one dismisses it silently.
        if (messageComment != null && messageComment.isVisible()) {
            messageComment.dismiss();
            messageComment = null;
        }
    }

    @Override
    public void onCommentSent(int error) {
        // Any call here dismisses the dialog and shows the network-failure toast, whatever the
        // error value is.
        if (messageComment != null && messageComment.isVisible()) {
            messageComment.dismiss();
            Toast.makeText(activity, R.string.comment_failed_check_network, Toast.LENGTH_SHORT).show();
            messageComment = null;
        }
    }

    private void highlightText(TextView textView) {
        SpannableString spannableString = new SpannableString(textView.getText().toString());
        // Colors only the character at index 2. The text must be at least three characters long,
        // or setSpan rejects the range.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }


    class CommentAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CommentViewHolder viewHolder = (CommentViewHolder) holder;
            CommentModel commentModel = comments.get(position);
            String time = commentModel.getReplyTime();
            // Reply times are expected as year-month-day hour:minute:second.milliseconds. If
            // parsing fails, the raw string is shown unchanged.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            if (!TextUtils.isEmpty(time)) {
                try {
                    Date date = formatter.parse(time);
                    long replyTime = date.getTime();
                    // A parsed time is replaced by a relative description of how long ago it was.
                    time = AppUtil.getInstance().formatRelativeTime(replyTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            highlightText(viewHolder.replyMessageText);

            viewHolder.userName.setText(commentModel.getReplyerNickName());
            viewHolder.timeText.setText(time);
            viewHolder.titleText.setText(getString(R.string.zixun_text_two) + commentModel.getNoticeName());
            viewHolder.replyMessageText.setText(getString(R.string.reply_you) + commentModel.getReplyedContent());
            // Applied after setText so that the span covers the composed prefix-plus-content
            // string.
            highlightText(viewHolder.replyMessageText);
            String userIconUrl = commentModel.getUserIcon();
            if (!TextUtils.isEmpty(userIconUrl)) {
                Picasso.with(activity).load(userIconUrl).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(viewHolder.avatar);
            }

            // A readStatus of 1 shows the red dot, and any other value hides it. Both branches set
            // visibility because holders are reused across rows.
            if (commentModel.getReadStatus() == 1) {
                viewHolder.redDotIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.redDotIcon.setVisibility(View.GONE);
            }

            // With a reply target, the text becomes prefix + name + full-width colon + content.
            // For example, a three-character prefix, the name "xyz" and the content "hi" give a
            // colon at index 6, so indexes 3 to 6 color "xyz".
            if (!TextUtils.isEmpty(commentModel.getMyReplyToOtherName())) {
                viewHolder.myCommentText.setText(getString(R.string.my_reply) + commentModel.getMyReplyToOtherName() +"："+ commentModel.getContent());
                highlightAfterColon(viewHolder.myCommentText);
            } else {
                viewHolder.myCommentText.setText(getString(R.string.me_text) + commentModel.getContent());
                highlightFirstChar(viewHolder.myCommentText);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.comment_article_item, parent, false);
            return new CommentViewHolder(view);
        }

        /**
         * Colors index 0 only when the text has at least two characters. Shorter text is left as
         * it is.
         */
        private void highlightFirstChar(TextView textView) {
            String rawText = textView.getText().toString();
            SpannableString spannableString = new SpannableString(rawText);
            if (spannableString.length() >= 2) {
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannableString);
            }
        }
    }

    private void highlightAfterColon(TextView textView) {
        String rawText = textView.getText().toString();
        // Text shorter than seven characters is left uncolored. The span always starts at index 3,
        // which assumes a three-character prefix before the name.
        if (rawText.length()>=7) {
            int index = rawText.indexOf("：");
            SpannableString spannableString = new SpannableString(rawText);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 3, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }
    }

    /**
     * Holds one row's views. Three of its areas share a single click handler that tells them apart
     * by view id.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CircleImageView avatar;
        private TextView userName;
        private TextView timeText;
        private TextView myCommentText;
        private TextView titleText;
        private TextView replyMessageText;
        private ImageView replyIcon;
        private ImageView redDotIcon;
        private RelativeLayout mainLayout;
        private LinearLayout parentView;


        public CommentViewHolder(View itemView) {
            super(itemView);
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.comment_main);
            avatar = (CircleImageView) itemView.findViewById(R.id.iv_avatar);
            userName = (TextView) itemView.findViewById(R.id.tv_user_name);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            myCommentText = (TextView) itemView.findViewById(R.id.tv_my_comment);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            replyMessageText = (TextView) itemView.findViewById(R.id.tv_reply_message);
            replyIcon = (ImageView) itemView.findViewById(R.id.iv_replay);
            redDotIcon = (ImageView) itemView.findViewById(R.id.iv_red_comment);
            parentView = (LinearLayout) itemView.findViewById(R.id.ll_parent_view);

            replyIcon.setOnClickListener(this);
            mainLayout.setOnClickListener(this);
            parentView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view != null) {
                int id = view.getId();
                // Adapter positions are offset by one for the list header.
                if (id == R.id.comment_main) {
                    selectedPosition = getAdapterPosition() - 1;
                    showCommentOptions();
                } else if (id == R.id.iv_replay) {
                    // The reply icon skips the options dialog and opens a type 2 reply for its row
                    // directly.
                    showCommentDialog(comments.get(getAdapterPosition() - 1), 2);
                } else if (id == R.id.ll_parent_view) {
                    if (comments !=null) {
                        CommentModel commentModel = comments.get(getAdapterPosition()-1);
                        // The detail page opens only when the comment carries a detail URL.
                        // Otherwise the tap does nothing.
                        if (StringUtil.isNotEmpty(commentModel.getDetailUrl())) {
                            Intent in = new Intent(activity, MessagePushContentActivity.class);
                            // Defaults of 0 and an empty device id are used when no activity
                            // instance exists.
                            int userId = 0;
                            String deviceId = "";
                            if (CommentActivity.getInstance() != null) {
                                userId = CommentActivity.getInstance().userId;
                                deviceId = CommentActivity.getInstance().deviceId;
                            }
                            // The URL gets the encoded service parameters first, then a user_id
                            // query parameter, then the version parameters.
                            String url = ServiceHub.getInstance().encodeParams(commentModel.getDetailUrl(), userId, deviceId, 0, "");
                            url += "&user_id=" + userId;
                            url = VersionParamUtil.appendVersionParams(activity, url);
                            in.putExtra("MessageUrl", url);
                            // The message id is passed as a string, along with a fixed page marker
                            // of 4 and the detail title.
                            in.putExtra("mMsgId", commentModel.getMsgId()+"");
                            in.putExtra("mCurrentPage", 4);
                            in.putExtra("mTitleName", getString(R.string.message_detail));
                            startActivity(in);
                        }

                    }

                }

            }
        }
    }
}
