package com.syviria.dreambook.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书评被赞列表（PraiseActivity的第一个标签）：谁赞了我在哪本书下的评论，按页加载。
 * PraiseArticleFragment shows the praises of article comments the same way.
 */
public class PraiseBookFragment extends Fragment implements XRecyclerView.LoadingListener {

    private static final int PAGE_SIZE = 10;

    protected PraiseActivity activity;
    private XRecyclerView recyclerView;
    private LinearLayout failedLayout;
    private List<PraiseModel> praiseList = new ArrayList<PraiseModel>();
    private PraiseAdapter adapter;
    private int page = 1;

    public PraiseBookFragment() {
    }

    /**
     * Praise type sent to the server; book comments are type 2, as in the comment lists.
     */
    protected String getPraiseType() {
        return "2";
    }

    /**
     * The newest praise time goes back to the message centre through PraiseActivity.
     */
    protected void saveNewestTime(String time) {
        activity.firstTimestamp = time;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PraiseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_praise_list_layout, container, false);
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.recyclerView);
        failedLayout = (LinearLayout) rootView.findViewById(R.id.load_failed);
        TextView failedText = (TextView) rootView.findViewById(R.id.load_failed_text);
        failedText.setText(getString(R.string.no_text));
        recyclerView.setLoadingMoreFooterText("");
        recyclerView.setLoadingListener(this);
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreProgressStyle(2);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        praiseList.clear();
        page = 1;
        adapter = new PraiseAdapter();
        recyclerView.setAdapter(adapter);
        loadPraiseList();
        return rootView;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        loadPraiseList();
    }

    private void loadPraiseList() {
        String url = URLS.GET_PRAISE + CryptoUtil.encryptToString(String.valueOf(activity.userId), true)
                + "&type=" + CryptoUtil.encryptToString(getPraiseType(), true)
                + "&pageNo=" + CryptoUtil.encryptToString(String.valueOf(page), true)
                + "&pageSize=" + CryptoUtil.encryptToString(String.valueOf(PAGE_SIZE), true);
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isAdded()) {
                            return;
                        }
                        if (ResponseHeaderParser.hasError(response)) {
                            recyclerView.loadMoreComplete();
                            updateEmptyView();
                            return;
                        }
                        try {
                            JSONObject body = new JSONObject(CryptoUtil.decrypt(response.optString("Body")));
                            JSONArray array = body.optJSONArray("dataList");
                            praiseList.addAll(PraiseModel.parseList(array));
                            if (!praiseList.isEmpty()) {
                                saveNewestTime(praiseList.get(0).getPriseTime());
                            }
                            if (body.optInt("hasNextPage") == 0) {
                                recyclerView.setNoMore(true);
                                recyclerView.setLoadingMoreEnabled(false);
                            } else {
                                recyclerView.loadMoreComplete();
                                page++;
                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            recyclerView.loadMoreComplete();
                        }
                        updateEmptyView();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                if (isAdded()) {
                    recyclerView.loadMoreComplete();
                    updateEmptyView();
                }
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    private void updateEmptyView() {
        failedLayout.setVisibility(praiseList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    class PraiseAdapter extends RecyclerView.Adapter<PraiseViewHolder> {

        @Override
        public PraiseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PraiseViewHolder(LayoutInflater.from(activity).inflate(R.layout.praise_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PraiseViewHolder holder, int position) {
            PraiseModel praise = praiseList.get(position);
            holder.userName.setText(praise.getPriseUserName());
            holder.timeText.setText(formatTime(praise.getPriseTime()));
            holder.titleText.setText(getString(R.string.praise_my_comment_on, praise.getContentName()));
            if (TextUtils.isEmpty(praise.getMyComment())) {
                holder.commentText.setVisibility(View.GONE);
            } else {
                holder.commentText.setVisibility(View.VISIBLE);
                holder.commentText.setText(getString(R.string.me_text) + praise.getMyComment());
            }
            if (TextUtils.isEmpty(praise.getPriseUserIcon())) {
                holder.avatar.setImageResource(R.drawable.head_default);
            } else {
                Picasso.with(activity).load(praise.getPriseUserIcon()).placeholder(R.drawable.head_default)
                        .error(R.drawable.head_default).into(holder.avatar);
            }
            String image = praise.getContentImage();
            if (TextUtils.isEmpty(image)) {
                holder.contentImage.setVisibility(View.GONE);
            } else {
                holder.contentImage.setVisibility(View.VISIBLE);
                // Several pictures come comma-separated; the first one stands for the content.
                Picasso.with(activity).load(image.split(",")[0]).placeholder(R.drawable.default_pic)
                        .error(R.drawable.default_pic).into(holder.contentImage);
            }
            holder.redDot.setVisibility(praise.getReadStatus() == 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return praiseList.size();
        }
    }

    /**
     * Server times are "yyyy-MM-dd HH:mm:ss"; they are shown relative to now when they parse.
     */
    private String formatTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        long millis = AppUtil.getInstance().parseTimeMillis(time);
        return millis > 0 ? AppUtil.getInstance().formatRelativeTime(millis) : time;
    }

    static class PraiseViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView avatar;
        private TextView userName;
        private TextView timeText;
        private TextView titleText;
        private TextView commentText;
        private ImageView contentImage;
        private ImageView redDot;

        PraiseViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.iv_avatar);
            userName = (TextView) itemView.findViewById(R.id.tv_user_name);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            commentText = (TextView) itemView.findViewById(R.id.tv_my_comment);
            contentImage = (ImageView) itemView.findViewById(R.id.iv_content_image);
            redDot = (ImageView) itemView.findViewById(R.id.iv_red_comment);
        }
    }
}
