/*
 * Shows a paged list of comment notifications inside CommentActivity, fetched by POST requests
 * whose response body is decrypted and parsed into CommentModel items that are appended to one
 * shared list. That list, the page counter and selectedPosition are shared by the adapter, the row
 * click handler, the option and report dialogs and the network callbacks. Loading starts as soon
 * as the view is built and continues on each load-more event; each successful page is appended,
 * advances pageNo when the server reports more pages, and either creates the adapter or refreshes
 * it. A row tap records selectedPosition first, and the option, reply and report steps then read
 * the comment at that index.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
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
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.CommentModel;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ScreenUtil;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.dreammoments.view.widget.PartialClickTextView;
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
 * 评论梦说说
 */
public class CommentDreamMomentsFragment extends Fragment implements XRecyclerView.LoadingListener, MessageComment.CommentCallback {

    /**
     * Set in onAttach by casting the host context, so the host must be a CommentActivity or the
     * cast throws; supplies userId and deviceId for requests and the context for toasts, dialogs
     * and Picasso.
     */
    private CommentActivity activity;
    private XRecyclerView recyclerView;
    private CommentAdapter adapter;
    /**
     * Reply dialog currently on screen, or null; both send callbacks dismiss it and reset it to
     * null.
     */
    private MessageComment commentDialog;

    /**
     * Holds every page fetched so far, in arrival order; nothing in this fragment clears it, and
     * row indexes in the adapter are indexes into it.
     */
    private List<CommentModel> comments = new ArrayList<CommentModel>();
    /**
     * One-based page number sent by the next loadComments; it is read when the request body is
     * built and advanced only after a successful page that reports more pages.
     */
    private int pageNo = 1;

    /**
     * Replaced by each new view holder with its first thumbnail's layout params after they are
     * resized to a square.
     */
    public LinearLayout.LayoutParams imageLayoutParams;
    /**
     * Filled in onCreateView before any holder exists, because holders derive the thumbnail size
     * from it.
     */
    public int screenWidth = 0;

    private LinearLayout loadFailedView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (CommentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is not attached here; the container only supplies layout params.
        View rootView = inflater.inflate(R.layout.fragment_comment_dream_moments_layout, container, false);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Recorded before initViews so the width is ready when the first response creates the
        // adapter and its holders.
        screenWidth = dm.widthPixels;
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.recyclerView);
        loadFailedView = (LinearLayout)rootView.findViewById(R.id.load_failed);
        // Pull-to-refresh is turned off below, so the only list event used is load-more, which
        // calls onLoadMore.
        recyclerView.setLoadingMoreFooterText("");
        recyclerView.setLoadingListener(this);
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreProgressStyle(2);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The first page is requested as soon as the views exist; the adapter is attached only
        // when that response arrives.
        loadComments();
    }


    /**
     * Left empty; pull-to-refresh is switched off in initViews.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onCommentSent(int position) {
        // Closes a visible reply dialog and shows the network-failure toast; the position argument
        // is not used, and nothing happens if the dialog is already gone.
        if (commentDialog != null && commentDialog.isVisible()) {
            commentDialog.dismiss();
            Toast.makeText(activity, R.string.comment_failed_check_network, Toast.LENGTH_SHORT).show();
            commentDialog = null;
        }
    }


    @Override
    public void onCommentSentWithText(int status, String commentText) {
        // Only closes and clears the dialog; status and commentText are not used and the list is
        // not reloaded.
        if (commentDialog != null && commentDialog.isVisible()) {
            commentDialog.dismiss();
            commentDialog = null;
        }
    }

    /**
     * 打开评论对话框
     */
    public void openCommentDialog(CommentModel mSelectedData, int commentType) {
        // Packs the chosen comment into the dialog arguments: guid is added only for msgType 2,
        // the comment id is turned into a string by concatenation, and commentType is 2 from the
        // options menu or 6 from the reply icon; key names such as conentId and mReplyeredID are
        // kept as they stand.
        commentDialog = MessageComment.newInstance();
        Bundle args = new Bundle();
        if (mSelectedData.getMsgType() == 2) {
            args.putString("guid", mSelectedData.getBookGUID());
        }
        args.putLong("dynamic_id", mSelectedData.getDynamicId());
        args.putInt("commentType", commentType);
        args.putString("conentId", mSelectedData.getCommentId() + "");
        args.putInt("msgType", mSelectedData.getMsgType());
        args.putInt("mMsgID", mSelectedData.getMsgId());
        args.putInt("mReplyeredID", mSelectedData.getReplayerID());
        commentDialog.setArguments(args);
        commentDialog.setCallback(this);
        commentDialog.show(activity.getSupportFragmentManager(), "comment");
    }

    @Override
    public void onLoadMore() {
        // Requests the page held in pageNo, which the previous successful load has already
        // advanced.
        loadComments();
    }

    /**
     * 加载下一页评论
     */
    public void loadComments() {
        // The body is produced in getBody when the queue sends the request, so it carries the
        // pageNo value current at that moment.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.GET_COMMENT
                , null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                // On a header error the load-more spinner is stopped and the empty view is shown
                // if no comment has been loaded yet.
                if (ResponseHeaderParser.hasError(result)) {
                    recyclerView.loadMoreComplete();
                    updateEmptyState();
                } else {
                    // The Body field carries an encrypted string that must be decrypted before it
                    // can be parsed; a parse failure is only printed.
                    String encodedBody = result.optString("Body");
                    String jsonStr = CryptoUtil.decrypt(encodedBody);
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // A value of 0 marks the last page; any other value, including a missing
                        // field read as 0 by optInt, decides between the two branches below.
                        int hasNextPage = jsonObj.optInt("hasNextPage");//是否有下一页
                        List<CommentModel> newNodes = CommentModel.parseList(jsonObj.optJSONArray("dataList"));
                        comments.addAll(newNodes);
                        // Because pages are appended, index 0 stays the newest item of the first
                        // page, so latestReplyTime is taken from it on every load.
                        if (comments != null && comments.size() > 0 && CommentActivity.getInstance() != null) {
                            CommentActivity.getInstance().latestReplyTime = comments.get(0).getReplyTime();
                        }
                        updateEmptyState();
                        // Last page: load-more is disabled and pageNo stays as it is; otherwise
                        // pageNo advances, for example from 1 to 2 after the first page reports
                        // more.
                        if (hasNextPage == 0) {
                            recyclerView.setNoMore(true);
                            recyclerView.setLoadingMoreEnabled(false);
                        } else {
                            recyclerView.loadMoreComplete();
                            pageNo = pageNo + 1;
                        }
                        // The first successful response creates and attaches the adapter; later
                        // responses only trigger a full refresh of the bound rows.
                        if (adapter == null) {
                            adapter = new CommentAdapter();
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is handled like a header error: spinner stopped, empty view
                // shown if the list is still empty.
                Logger.logDebug("error");
                recyclerView.loadMoreComplete();
                updateEmptyState();
            }
        }) {
            @Override
            public byte[] getBody() {
                // type 3 and pageSize 10 are fixed, so each page asks for ten items; the map is
                // serialized by encodeBody.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", activity.userId);
                params.put("deviceId", activity.deviceId);
                params.put("type", 3);
                params.put("pageNo", pageNo);
                params.put("pageSize", 10);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Index into comments of the row last tapped; it is -1 until a row tap, which sets it to the
     * adapter position minus one.
     */
    private int selectedPosition = -1;

    public void showOptionsDialog() {
        String[] contents = {
                getResources().getString(R.string.huifu_pinglun),
                getResources().getString(R.string.jubaopinglun)};
        // Item 0 opens the reply dialog with commentType 2 and item 1 opens the report dialog;
        // both rely on selectedPosition set by the row tap that opened this menu.
        DialogFactory.buildDefaultDialog(activity).getBuilder().cancelable(true).canceledOnTouchOutside(true).items(contents).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                CommentModel mSelectedData = comments.get(selectedPosition);
                if (position == 0) {
                    openCommentDialog(mSelectedData, 2);
                } else if (position == 1) {
                    showReportDialog();
                }
            }
        }).show();
    }

    public CommentModel getSelectedComment() {
        if (comments != null) {
            // Returns the comment at the index recorded by the last row tap.
            return comments.get(selectedPosition);
        }
        return null;
    }

    /**
     * Binds one row's views, sizes its three thumbnails to equal squares and routes taps on the
     * reply icon, the main area and the quoted dream moment.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RelativeLayout commentMain;
        private CircleImageView avatar;
        private TextView userName;
        private TextView time;
        private TextView title;
        private TextView replyMessage;
        private ImageView replayIcon;
        private LinearLayout parentView;
        private ImageView dreamImage1;
        private ImageView dreamImage2;
        private ImageView dreamImage3;
        private ImageView redDot;
        private View myCommentLayout;
        private TextView myComment;
        private LinearLayout dreamMomentsLayout;

        public CommentViewHolder(View itemView) {
            super(itemView);
            commentMain = (RelativeLayout) itemView.findViewById(R.id.comment_main);
            myCommentLayout = itemView.findViewById(R.id.ll_my_comment);
            avatar = (CircleImageView) itemView.findViewById(R.id.iv_avatar);

            userName = (TextView) itemView.findViewById(R.id.tv_user_name);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            myComment = (TextView) itemView.findViewById(R.id.tv_my_comment);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            replyMessage = (TextView) itemView.findViewById(R.id.tv_reply_message);
            replayIcon = (ImageView) itemView.findViewById(R.id.iv_replay);
            dreamMomentsLayout = (LinearLayout) itemView.findViewById(R.id.iv_dream_moments_layout);
            parentView = (LinearLayout) itemView.findViewById(R.id.ll_parent_view);
            dreamImage1 = (ImageView) itemView.findViewById(R.id.iv_dream_moments_1);
            dreamImage2 = (ImageView) itemView.findViewById(R.id.iv_dream_moments_2);
            dreamImage3 = (ImageView) itemView.findViewById(R.id.iv_dream_moments_3);

            dreamImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            dreamImage2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            dreamImage3.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // One params object is taken from the first image and applied to all three, so they
            // share the same width and height.
            imageLayoutParams = (LinearLayout.LayoutParams) dreamImage1.getLayoutParams();
            // Subtracts 78dp and five 10dp gaps from the screen width and splits the rest three
            // ways; if dpToPx gave 234 and 30 on a 1080px screen, the side would be (1080 - 234 -
            // 150) / 3 = 232px.
            int width = (screenWidth - ScreenUtil.dpToPx(getActivity(), 78.0F) - ScreenUtil.dpToPx(getActivity(), 10.0F) * 5) / 3;
            imageLayoutParams.width = width;
            imageLayoutParams.height = width;
            dreamImage1.setLayoutParams(imageLayoutParams);
            dreamImage2.setLayoutParams(imageLayoutParams);
            dreamImage3.setLayoutParams(imageLayoutParams);

            redDot = (ImageView) itemView.findViewById(R.id.iv_red_comment);

            replayIcon.setOnClickListener(this);
            parentView.setOnClickListener(this);
            commentMain.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != v) {
                switch (v.getId()) {
                    case R.id.iv_replay: {
                        // One is subtracted because XRecyclerView counts its header row at adapter
                        // position 0, while comments starts at index 0.
                        selectedPosition = getAdapterPosition() - 1;
                        openCommentDialog(comments.get(getAdapterPosition() - 1), 6);
                        break;
                    }
                    // The options menu reads selectedPosition, so it is set before the menu is
                    // shown.
                    case R.id.comment_main: {
                        selectedPosition = getAdapterPosition() - 1;
                        showOptionsDialog();
                        break;
                    }
                    case R.id.ll_parent_view: {
                        if (comments != null) {
                            int position = getAdapterPosition() - 1;
                            // Opens the dream moment detail screen for the dynamicId of the tapped
                            // comment.
                            CommentModel bean = comments.get(position);
                            Intent intent = new Intent(getActivity(), DynamicDetailActivity.class);
                            intent.putExtra("dynamicId", bean.getDynamicId());
                            startActivity(intent);
                            break;
                        }
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item count equals comments.size(); header and footer rows are added by XRecyclerView, not by
     * this adapter.
     */
    class CommentAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            CommentModel commentModel = comments.get(position);
            String dateStr = commentModel.getReplyTime();
            // Reply times are expected as yyyy-MM-dd HH:mm:ss.SSS; a parsed time is replaced by
            // relative text, an unparsable one is shown raw, and an empty one stays empty.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            if (!TextUtils.isEmpty(dateStr)) {
                try {
                    Date date = formatter.parse(dateStr);
                    long replyTime = date.getTime();
                    dateStr = AppUtil.getInstance().formatRelativeTime(replyTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            commentViewHolder.userName.setText(commentModel.getReplyerNickName());
            commentViewHolder.time.setText(dateStr);
            // Title is dynamicUserName, then the dream_text_two string, then the dynamic name;
            // highlightNames then colors hashtags and the part before dream_text.
            commentViewHolder.title.setText(commentModel.dynamicUserName + getResources().getString(R.string.dream_text_two) + commentModel.getDynamicName());
            highlightNames(commentViewHolder.title);
            // The reply_you prefix is prepended, and highlightText colors the character at index 2
            // of the result.
            commentViewHolder.replyMessage.setText(getResources().getString(R.string.reply_you) + commentModel.getReplyedContent());
            highlightText(commentViewHolder.replyMessage);

            String userIcon = commentModel.getUserIcon();
            // The avatar is requested only when a URL is present; the default head image covers
            // loading and errors.
            if (!TextUtils.isEmpty(userIcon)) {
                Picasso.with(activity).load(userIcon).placeholder(R.drawable.head_default)
                        .error(R.drawable.head_default).into(commentViewHolder.avatar);
            }

            String dynamicImg = commentModel.getDynamicImage();
            if (StringUtil.isNotEmpty(dynamicImg)) {
                commentViewHolder.dreamMomentsLayout.setVisibility(View.VISIBLE);
                // The image field is a comma-separated URL list and at most the first three are
                // shown; for "a,b" images 1 and 2 load while image 3 becomes INVISIBLE, keeping
                // its space rather than collapsing.
                String[] urls = dynamicImg.split(",");
                if (urls != null) {
                    if (urls.length >= 1) {
                        Picasso.with(activity).load(urls[0])
                                .placeholder(R.drawable.default_pic)
                                .error(R.drawable.default_pic)
                                .into(commentViewHolder.dreamImage1);
                    }
                    if (urls.length >= 2) {
                        commentViewHolder.dreamImage2.setVisibility(View.VISIBLE);
                        Picasso.with(activity).load(urls[1])
                                .placeholder(R.drawable.default_pic)
                                .error(R.drawable.default_pic)
                                .into(commentViewHolder.dreamImage2);
                    } else {
                        commentViewHolder.dreamImage2.setVisibility(View.INVISIBLE);
                    }
                    if (urls.length >= 3) {
                        commentViewHolder.dreamImage3.setVisibility(View.VISIBLE);
                        Picasso.with(activity).load(urls[2])
                                .placeholder(R.drawable.default_pic)
                                .error(R.drawable.default_pic)
                                .into(commentViewHolder.dreamImage3);
                    } else {
                        commentViewHolder.dreamImage3.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                commentViewHolder.dreamMomentsLayout.setVisibility(View.GONE);
            }

            // A readStatus of 1 shows the red dot; every other value hides it.
            if (commentModel.getReadStatus() == 1) {
                commentViewHolder.redDot.setVisibility(View.VISIBLE);
            } else {
                commentViewHolder.redDot.setVisibility(View.GONE);
            }

            // The own-comment row is hidden when there is no content; otherwise it reads either
            // my_reply, the other user's name, a full-width colon and the content, or me_text
            // followed by the content.
            if (TextUtils.isEmpty(commentModel.getContent())) {
                commentViewHolder.myCommentLayout.setVisibility(View.GONE);
            } else {
                commentViewHolder.myCommentLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(commentModel.getMyReplyToOtherName())) {
                    commentViewHolder.myComment.setText(getResources().getString(R.string.my_reply)
                            + commentModel.getMyReplyToOtherName() + "：" + commentModel.getContent());
                    highlightReplyPrefix(commentViewHolder.myComment);
                } else {
                    commentViewHolder.myComment.setText(getResources().getString(R.string.me_text) + commentModel.getContent());
                    highlightFirstChar(commentViewHolder.myComment);
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for layout params but not attached; RecyclerView attaches
            // the view itself.
            View view = LayoutInflater.from(activity).inflate(R.layout.comment_dream_comments_item, parent, false);
            return new CommentViewHolder(view);
        }
    }

    /**
     * 高亮显示第三个字符
     */
    private void highlightText(TextView textView) {
        // Colors only the span from index 2 to 3, the third character of the text, whatever the
        // text contains.
        SpannableString spannableString = new SpannableString(textView.getText().toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#06779A"));
        spannableString.setSpan(colorSpan, 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }

    /**
     * 高亮显示特定文字
     */
    private void highlightNames(TextView textView) {
        try {
            // Colors each [start, end) range found by findHashtagRanges, then everything from
            // index 0 up to the first occurrence of the dream_text string.
            String content = textView.getText().toString();
            SpannableString spannableString = new SpannableString(content);
            List<int[]> rangeList = new ArrayList<int[]>();
            rangeList.addAll(PartialClickTextView.findHashtagRanges(content));
            if (rangeList != null && rangeList.size() > 0) {
                for (int i = 0; i < rangeList.size(); i++) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#06779A"));
                    spannableString.setSpan(colorSpan, rangeList.get(i)[0], rangeList.get(i)[1],
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // If dream_text is absent, indexOf returns -1, setSpan throws, and the empty catch
            // swallows it before setText, so the title stays uncolored.
            int firstPosition = content.indexOf(getResources().getString(R.string.dream_text));
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#06779A"));
            spannableString.setSpan(colorSpan, 0, firstPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        } catch (Exception e) {
        }
    }

    private void highlightReplyPrefix(TextView textView) {
        String content = textView.getText().toString();
        // For text of at least seven characters, colors the span from index 3 up to the first
        // full-width colon plus the first character; for "xyzBob：hi", "Bob" and "x" are colored.
        if (content.length() >= 7) {
            int firstPosition = content.indexOf("：");
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 3, firstPosition,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }
    }

    private void highlightFirstChar(TextView textView) {
        SpannableString spannableString = new SpannableString(textView.getText().toString());
        // Colors the first character only when the text has at least two characters; shorter text
        // is left as set.
        if (spannableString.length() >= 2) {
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }
    }

    private void showReportDialog() {
        String[] contents = {getResources().getString(R.string.opinion_error),
                getResources().getString(R.string.attack_error),
                getResources().getString(R.string.sexy_error),
                getResources().getString(R.string.others_error)};
        // The four labels are in the same order as getReportReason's cases, so the chosen index
        // maps back to the same reason string.
        DialogFactory.buildDefaultDialog(activity).getBuilder().cancelable(true).canceledOnTouchOutside(true)
                .items(contents).itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        CommentModel bean = comments.get(selectedPosition);
                        // Comments with msgType 6 are reported through the dream moment comment
                        // endpoint; every other type goes to the comment reply endpoint.
                        if (bean.getMsgType() == 6) {//梦说说评论
                            reportDynamicComment(getReportReason(position));
                        } else {
                            reportComment(getReportReason(position));
                        }
                    }
                }).show();
    }

    //举报评论
    private void reportComment(final String reason) {
        // Nothing is sent and no message appears when no network is available; a success toast
        // appears only when the response header has no error, and failures are just logged.
        if (AppUtil.getInstance().isNetworkAvailable(activity)) {
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_REPORT
                    , null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject result) {
                    if (!ResponseHeaderParser.hasError(result)) {
                        Toast.makeText(activity, R.string.accusation_success, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                }
            }) {
                @Override
                public byte[] getBody() {
                    // The reported comment is read from selectedPosition when the body is built;
                    // its msgType is sent as repType.
                    CommentModel bean = comments.get(selectedPosition);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("msgId", bean.getMsgId());
                    params.put("userId", CommentActivity.getInstance().userId);
                    params.put("repType", bean.getMsgType());// 举报类型
                    params.put("repReason", reason); //举报内容
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    //梦说说举报评论
    private void reportDynamicComment(final String reason) {
        // Same flow as reportComment but with different endpoint and keys: reportId carries the
        // comment's msgId and reportReason the chosen text.
        if (AppUtil.getInstance().isNetworkAvailable(activity)) {
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.INFORM_DYNAMIC_COMMENT,
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject result) {
                    if (!ResponseHeaderParser.hasError(result)) {
                        Toast.makeText(activity, R.string.report_success, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug(error.toString());
                }
            }) {
                @Override
                public byte[] getBody() {

                    CommentModel bean = comments.get(selectedPosition);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("userId", CommentActivity.getInstance().userId);
                    params.put("reportId", bean.getMsgId());
                    params.put("reportReason", reason);
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    //根据位置得到每个Item的举报理由
    private String getReportReason(int position) {
        // Indexes 0 to 2 map to specific reasons; any other index, including the fourth menu item,
        // falls back to others_error.
        String reason = getString(R.string.others_error);
        switch (position) {
            case 0: {
                reason = getString(R.string.opinion_error);
                break;
            }
            case 1: {
                reason = getString(R.string.attack_error);
                break;
            }
            case 2: {
                reason = getString(R.string.sexy_error);
                break;
            }
            default: {
                reason = getString(R.string.others_error);
                break;
            }
        }
        return reason;
    }

    private void updateEmptyState() {
        // The failure view is shown whenever the list is empty, whether the last load failed or
        // returned no items, and hidden once any comment exists.
        if (comments != null && comments.size() > 0) {
            loadFailedView.setVisibility(View.GONE);
        } else {
            loadFailedView.setVisibility(View.VISIBLE);
        }
    }
}
