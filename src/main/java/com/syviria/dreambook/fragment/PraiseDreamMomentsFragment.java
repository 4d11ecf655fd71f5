/*
 * Shows a paged list of praise notifications for one user and opens the related post when a row is
 * tapped. The host activity is cast to PraiseActivity when the fragment attaches, and its userId
 * is used for the request. onCreateView records the screen width and then calls initViews, which
 * sets up the XRecyclerView and requests page 1. Each successful response is decrypted, parsed
 * into PraiseModel objects and appended to praiseList, which PraiseAdapter reads by position.
 * Scrolling to the footer calls onLoadMore, which requests the next page using the shared page
 * counter. The empty-state layout is shown again after every response, whether it succeeded or
 * failed.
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
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.PraiseActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.PraiseModel;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ScreenUtil;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.dreammoments.view.widget.PartialClickTextView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PraiseDreamMomentsFragment extends Fragment implements XRecyclerView.LoadingListener {
    private XRecyclerView recyclerView;
    private PraiseActivity activity;
    /**
     * Rows from every loaded page build up here in server order, and it is never cleared, so the
     * adapter's positions index straight into it.
     */
    private List<PraiseModel> praiseList = new ArrayList<PraiseModel>();
    private PraiseAdapter adapter;
    /**
     * Next page number to request. It starts at 1 and only goes up after a response with a nonzero
     * hasNextPage, so a failed or empty load requests the same page again.
     */
    private int page = 1;
    /**
     * Each PraiseViewHolder overwrites this with the image1 params of the newest holder.
     */
    public LinearLayout.LayoutParams photoLayoutParams;
    /**
     * Stays 0 until onCreateView reads the display width. View holders use it to size their
     * photos, so the adapter must only be created after that read.
     */
    public int screenWidth = 0;
    private LinearLayout failedLayout;
    private TextView failedText;

    public PraiseDreamMomentsFragment() {
    }

    /**
     * The loading listener is set before the first load, so later footer scrolls reach onLoadMore.
     * The first page is requested here instead of waiting for a scroll.
     */
    private void initViews(View rootView) {

        recyclerView = (XRecyclerView) rootView.findViewById(R.id.recyclerView);
        failedLayout = (LinearLayout) rootView.findViewById(R.id.load_failed);
        failedText = (TextView) rootView.findViewById(R.id.load_failed_text);
        // The empty-state text is set once here. updateEmptyView only toggles the visibility of
        // the layout around it.
        failedText.setText(getString(R.string.no_text));
        recyclerView.setLoadingMoreFooterText("");
        recyclerView.setLoadingListener(this);
        // Only footer paging is active, so onRefresh has no pull gesture that reaches it.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreProgressStyle(2);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        loadPraiseList();
    }

    /**
     * Colors every hashtag range that PartialClickTextView finds, then colors the text from the
     * start up to where the dream_text string first appears. If that string is absent, indexOf
     * returns -1 and setSpan throws. The catch then leaves the TextView's text unchanged, without
     * even the hashtag colors, because setText is the last step.
     */
    private void highlightPraiseText(TextView textView) {
        try {
            String yourString = textView.getText().toString();
            SpannableString spannableString = new SpannableString(yourString);

            List<int[]> startIndexList = new ArrayList<>();
            List<int[]> hashTagIndexList = PartialClickTextView.findHashtagRanges(yourString);
            startIndexList.addAll(hashTagIndexList);

            // Each int[] holds a start offset and an end offset. With SPAN_EXCLUSIVE_EXCLUSIVE,
            // the colour does not spread to characters typed at either edge.
            if (startIndexList != null && startIndexList.size() > 0) {
                for (int i = 0; i < startIndexList.size(); i++) {
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), startIndexList.get(i)[0],
                            startIndexList.get(i)[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            int endIndex = yourString.indexOf(getResources().getString(R.string.dream_text));
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 0,
                    endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }catch (Exception e){
        }


    }

    /**
     * Colors only the first character, and only when the text has at least two characters. Shorter
     * text is left as set.
     */
    private void highlightFirstChar(TextView textView) {
        String yourString = textView.getText().toString();
        SpannableString spannableString = new SpannableString(yourString);
        if (spannableString.length() >= 2) {
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 0,
                    1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }
    }

    @Override
    public void onRefresh() {

    }

    class PraiseAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return praiseList.size();
        }

        /**
         * Binds one row in a fixed order: time, name, optional comment, title, avatar, unread dot
         * and up to three images. Every visibility is set on both branches, so a recycled holder
         * never keeps a previous row's state.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PraiseViewHolder viewHolder = (PraiseViewHolder) holder;
            PraiseModel praiseModel = praiseList.get(position);
            // If parsing fails, the raw server string is shown as is. If parsing succeeds, it is
            // replaced with AppUtil's relative-time text built from the parsed milliseconds.
            String time = praiseModel.getPriseTime();
            SimpleDateFormat sdf = new SimpleDateFormat("");
            if (!TextUtils.isEmpty(time)) {
                Date date = null;
                try {
                    date = sdf.parse(time);
                    long millis = date.getTime();
                    time = AppUtil.getInstance().formatRelativeTime(millis);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            viewHolder.userName.setText(praiseModel.getPriseUserName());
            viewHolder.timeText.setText(time);
            if (TextUtils.isEmpty(praiseModel.getMyComment())) {
                viewHolder.commentLayout.setVisibility(View.GONE);
            } else {
                viewHolder.commentLayout.setVisibility(View.VISIBLE);
                // The me_text prefix comes before the comment. highlightFirstChar then colors just
                // its first character, so a one-character result stays uncolored.
                viewHolder.commentText.setText(getResources().getString(R.string.me_text) + praiseModel.getMyComment());
                highlightFirstChar(viewHolder.commentText);
            }

            // The title is built from the post author's name, the dream_texts string and the
            // content name. highlightPraiseText then looks for the dream_text string in that
            // result to decide how far the leading color reaches.
            viewHolder.titleText.setText(praiseModel.dynamicUserName +
                    getResources().getString(R.string.dream_texts) + praiseModel.getContentName());
            highlightPraiseText(viewHolder.titleText);
            String avatarUrl = praiseModel.getPriseUserIcon();
            // With an empty URL, no load starts and the avatar view keeps whatever a recycled
            // holder last showed.
            if (!TextUtils.isEmpty(avatarUrl)) {
                Picasso.with(activity).load(avatarUrl).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(viewHolder.avatar);
            }
            // Only a readStatus of exactly 1 shows the red dot. Any other value hides it.
            if (praiseModel.getReadStatus() == 1) {
                viewHolder.redDot.setVisibility(View.VISIBLE);
            } else {
                viewHolder.redDot.setVisibility(View.GONE);
            }
            String imgUrls = praiseModel.getContentImage();
            if (StringUtil.isNotEmpty(imgUrls)) {
                viewHolder.imageLayout.setVisibility(View.VISIBLE);
                // A non-empty string always yields at least one element, so image1 is always
                // loaded. A value such as "a,b" loads two images and hides the third slot.
                String[] imgs = imgUrls.split(",");
                if (imgs != null) {
                    if (imgs.length >= 1) {
                        Picasso.with(activity)
                                .load(imgs[0])
                                .placeholder(R.drawable.default_pic)
                                .error(R.drawable.default_pic)
                                .into(viewHolder.image1);
                    }
                    if (imgs.length >= 2) {
                        viewHolder.image2.setVisibility(View.VISIBLE);
                        Picasso.with(activity)
                                .load(imgs[1])
                                .placeholder(R.drawable.default_pic)
                                .error(R.drawable.default_pic)
                                .into(viewHolder.image2);
                    } else {
                        // INVISIBLE is used instead of GONE so the remaining images keep their
                        // places in the row.
                        viewHolder.image2.setVisibility(View.INVISIBLE);
                    }
                    if (imgs.length >= 3) {
                        viewHolder.image3.setVisibility(View.VISIBLE);
                        Picasso.with(activity)
                                .load(imgs[2])
                                .placeholder(R.drawable.default_pic)
                                .error(R.drawable.default_pic)
                                .into(viewHolder.image3);
                    } else {
                        viewHolder.image3.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                viewHolder.imageLayout.setVisibility(View.GONE);
            }

        }

        /**
         * Inflates without attaching to the parent. The RecyclerView attaches the row itself.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(activity).inflate(R.layout.praise_dream_moments_item, parent, false);
            return new PraiseViewHolder(rootView);
        }
    }

    @Override
    public void onLoadMore() {
        loadPraiseList();
    }

    /**
     * Each parameter is encrypted with CryptoUtil before it is added to the query string. The
     * request is handed to the shared Volley queue, and both callbacks run later and change
     * recyclerView, praiseList and adapter.
     */
    public void loadPraiseList() {

        String userIdStr = "" + activity.userId;
        String userId = CryptoUtil.encryptToString(userIdStr, true);
        String markStr = "";
        String mark = CryptoUtil.encryptToString(markStr, true);
        String pageIndex = "" + page;
        String pageIndexStr = CryptoUtil.encryptToString(pageIndex, true);
        String pageSizeStr = "";
        String pageSize = CryptoUtil.encryptToString(pageSizeStr, true);
        String url = URLS.GET_PRAISE + userId + "&type=" + mark + "&pageNo=" + pageIndexStr + "&pageSize=" + pageSize;
        EncodedJsonRequest praiseRequest = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                JSONObject jsonObject = (JSONObject) o;
                // On a header error, the footer spinner is stopped and the empty state is
                // re-evaluated. The page number is not changed, so the next scroll retries the
                // same page.
                if (ResponseHeaderParser.hasError(jsonObject)) {
                    recyclerView.loadMoreComplete();
                    updateEmptyView();
                    return;
                }
                String body = jsonObject.optString("Body");
                // The payload arrives encrypted in the Body field and must be decrypted before it
                // can be read as JSON.
                String bodyStr = CryptoUtil.decrypt(body);
                try {
                    JSONObject bodyJson = new JSONObject(bodyStr);
                    int hasNextPage = bodyJson.optInt("hasNextPage");
                    JSONArray array = bodyJson.optJSONArray("dataList");
                    List<PraiseModel> praiseLists = PraiseModel.parseList(array);
                    // Appended, not replaced, so page 2 follows page 1. Loading the same page
                    // twice would list its rows twice.
                    praiseList.addAll(praiseLists);
                    if (praiseList != null && praiseList.size() > 0) {
                        if(PraiseActivity.getInstance() != null) {
                            // The first item of the whole list is recorded on the PraiseActivity
                            // singleton. Later pages do not change which item that is, because
                            // they are added at the end.
                            PraiseActivity.getInstance().secondTimestamp = praiseList.get(0).getPriseTime();

                        }
                    }
                    updateEmptyView();
                    // A hasNextPage of 0, which is also optInt's result when the key is missing,
                    // turns load-more off for good. Any other value stops the spinner and moves on
                    // to the next page.
                    if (hasNextPage == 0) {
                        //没有下一页了
                        recyclerView.setNoMore(true);
                        recyclerView.setLoadingMoreEnabled(false);
                    } else {
                        recyclerView.loadMoreComplete();
                        page++;
                    }
                    // The adapter is created only after the first successful page. That is after
                    // onCreateView set screenWidth, which the view holders need for image sizing.
                    if (adapter == null) {
                        adapter = new PraiseAdapter();
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.logDebug("error");
                // On a network error, the spinner is stopped so the user can scroll again to retry
                // the same page.
                recyclerView.loadMoreComplete();
                updateEmptyView();
            }
        });
        RequestQueueManager.getInstance().addRequest(praiseRequest);
    }

    /**
     * The no-content layout is shown only while praiseList is empty. It is hidden as soon as any
     * row has loaded.
     */
    private void updateEmptyView() {
        if (praiseList != null && praiseList.size() > 0) {
            failedLayout.setVisibility(View.GONE);
        } else {
            failedLayout.setVisibility(View.VISIBLE);
        }
    }

    class PraiseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CircleImageView avatar;
        private TextView userName;
        private TextView timeText;
        private View commentLayout;
        private TextView commentText;
        private TextView titleText;
        private ImageView redDot;
        private LinearLayout imageLayout;
        private ImageView image1;
        private ImageView image2;
        private ImageView image3;
        private LinearLayout parentView;

        public PraiseViewHolder(View itemView) {
            super(itemView);
            commentLayout = itemView.findViewById(R.id.ll_my_comment);
            imageLayout = (LinearLayout) itemView.findViewById(R.id.iv_dream_moments_layout);
            image1 = (ImageView) itemView.findViewById(R.id.iv_dream_moments_1);
            image2 = (ImageView) itemView.findViewById(R.id.iv_dream_moments_2);
            image3 = (ImageView) itemView.findViewById(R.id.iv_dream_moments_3);
            image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image3.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The same LayoutParams object is given to all three images and kept in the fragment
            // field, so the three share one width and height.
            photoLayoutParams = (LinearLayout.LayoutParams) image1.getLayoutParams();
            // The image row is three squares sharing the width left after 78dp and five 10dp gaps.
            // For example, with screenWidth 1080 and dp2px returning 234 and 30, the side is (1080
            // - 234 - 150) / 3 = 232.
            int size = ((screenWidth - ScreenUtil.dp2px(getActivity(), 78.0F)
                    - ScreenUtil.dp2px(getActivity(), 10.0F) * 5)) / 3;

            photoLayoutParams.width = size;
            photoLayoutParams.height = size;

            image1.setLayoutParams(photoLayoutParams);
            image2.setLayoutParams(photoLayoutParams);
            image3.setLayoutParams(photoLayoutParams);
            avatar = (CircleImageView) itemView.findViewById(R.id.iv_avatar);
            userName = (TextView) itemView.findViewById(R.id.tv_user_name);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            commentText = (TextView) itemView.findViewById(R.id.tv_my_comment);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            redDot = (ImageView) itemView.findViewById(R.id.iv_red_comment);
            parentView = (LinearLayout) itemView.findViewById(R.id.ll_parent_view);
            // Only taps on ll_parent_view reach onClick. Other views in the row have no listener
            // set here.
            parentView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.ll_parent_view:
                    PraiseModel praiseModel =null;
                    if (praiseList != null) {
                        // the list has a header row, so shift the adapter position by one
                        praiseModel = praiseList.get(getAdapterPosition() - 1);
                        Intent intent = new Intent(getActivity(), DynamicDetailActivity.class);
                        // The post's contentIdLong is passed as the "dynamicId" extra of
                        // DynamicDetailActivity.
                        intent.putExtra("dynamicId", praiseModel.contentIdLong);
                        startActivity(intent);
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is a PraiseActivity. Any other host throws ClassCastException
        // here, before any view is created.
        activity = (PraiseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_praise_dream_moments_layout, container, false);
        // The width must be read before initViews runs, because the view holders' image size
        // depends on it.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        initViews(rootView);
        return rootView;
    }
}
