/*
 * Shows a paged list of special topics fetched from the server. Swipe-to-refresh reloads page 1,
 * and the list footer loads the next page. Every fetch goes through loadTopics, whose callbacks
 * decrypt the response body, parse it into SpecialTopic items, and then restore the refresh
 * spinner, footer and failure view according to loadMode. The fields page, loadMode and
 * hasNextPage are shared between the listeners that start a fetch and the callbacks that finish
 * it, so each starter sets loadMode and page before calling loadTopics. Tapping an item opens
 * BooksActivity with that topic's fields as extras.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.SpecialTopicAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.SpecialTopic;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreammoments.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialTopicActivity extends ToolbarActivity implements View.OnClickListener, XRecyclerView.LoadingListener, SpecialTopicAdapter.SpecialTopicClickListener {

    /**
     * Backing list handed to the adapter. It is created in initData, cleared by a successful
     * non-empty refresh and appended to by load-more.
     */
    private List<SpecialTopic> topics;
    private XRecyclerView recyclerView;
    private SpecialTopicAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout loadFailedView;
    private RelativeLayout loadingView;
    private Dialog dialog;
    /**
     * Counts taps on the failure view and only ever grows. Taps one to six retry, and every tap
     * from the seventh on shows the change-network dialog instead.
     */
    private int clickCount;

    /**
     * loadMode holds one of these two values. Refresh replaces the list; load-more appends to it
     * and steps page back on failure.
     */
    private final int modeRefresh = 1;

    private final int modeLoadMore = 2;
    private int page = 1;
    private int pageSize = 10;
    private int loadMode = modeRefresh;
    /**
     * Set from each response's hasNextPage flag, or forced false by an empty list. After a
     * load-more it decides whether the footer switches to the no-more text.
     */
    private boolean hasNextPage = true;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private void loadTopics(int rows, int page, final int loadMode) {
        // The query carries rows and page; the first load-more after a refresh asks for
        // rows=10&page=2.
        EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(Request.Method.GET, URLS.ALL_SPECIAL_TOPIC_URL + "?rows=" + rows + "&page=" + page, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // An error header is treated like a transport error. Refresh shows the failure
                // view, while load-more steps page back so the same page is requested next time.
                if (ResponseHeaderParser.hasError(response)) {
                    Toast.makeText(SpecialTopicActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();

                    // This branch reads the activity's current loadMode field, unlike the clearing
                    // check below, which uses the parameter captured when the request was made.
                    if (SpecialTopicActivity.this.loadMode == modeRefresh) {
                        refreshLayout.setRefreshing(false);
                        recyclerView.setLoadingMoreEnabled(true);
                        loadFailedView.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                    } else if (SpecialTopicActivity.this.loadMode == modeLoadMore) {
                        SpecialTopicActivity.this.page--;
                        refreshLayout.setEnabled(true);
                        recyclerView.loadMoreComplete();
                        recyclerView.resetFootView();
                    }
                } else {


                    // The payload sits encrypted in the Body field and holds hasNextPage plus a
                    // list of topic objects carrying id, name, cover and description.
                    String decrypt = CryptoUtil.decrypt(response.optString("Body"));
                    try {
                        JSONObject jsonObject = new JSONObject(decrypt);
                        hasNextPage = jsonObject.getBoolean("hasNextPage");
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        // An empty list leaves the existing items untouched, even on refresh, and
                        // only marks that no further page exists.
                        if (jsonArray.length() > 0) {
                            // The final parameter shadows the field here, so a refresh response
                            // clears the old items before the new ones are appended.
                            if (loadMode == modeRefresh) {
                                topics.clear();
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                SpecialTopic topic = new SpecialTopic();
                                topic.setRecommendId(object.getInt("id"));
                                topic.setSpecialTopicName(JsonHelper.getString(object, "name"));
                                topic.setSpecialTopicImage(JsonHelper.getString(object, "cover"));
                                topic.setSpecialTopicDescription(JsonHelper.getString(object, "description"));

                                topics.add(topic);
                            }
                        } else {
                            hasNextPage = false;
                        }
                        loadFailedView.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                        // The adapter is built on the first successful response and wraps the same
                        // topics list, so later responses only need a change notification.
                        if (adapter == null) {
                            adapter = new SpecialTopicAdapter(topics, SpecialTopicActivity.this);
                            adapter.setItemListener(SpecialTopicActivity.this);
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs whether parsing succeeds or throws, so the spinner or footer is
                        // released once a response without an error header arrives.
                        if (SpecialTopicActivity.this.loadMode == modeRefresh) {
                            refreshLayout.setRefreshing(false);
                            recyclerView.setLoadingMoreEnabled(true);
                            recyclerView.setNoMore(false);
                        } else {
                            refreshLayout.setEnabled(true);
                            recyclerView.loadMoreComplete();
                            // With no next page, the footer switches to the no-more text set in
                            // initViews; otherwise it is reset for another load.
                            if (!hasNextPage) {
                                recyclerView.setNoMore(true);
                            } else {
                                recyclerView.setNoMore(false);
                                recyclerView.resetFootView();
                            }
                        }
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (SpecialTopicActivity.this.loadMode == modeRefresh) {
                    refreshLayout.setRefreshing(false);
                    recyclerView.setLoadingMoreEnabled(true);
                    loadFailedView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);

                } else {
                    // Undoes the increment made in onLoadMore, so a retry asks for the page that
                    // failed.
                    SpecialTopicActivity.this.page--;
                    refreshLayout.setEnabled(true);
                    recyclerView.loadMoreComplete();
                    recyclerView.resetFootView();
                }
                // Shared network error reporting runs last, after the list state has been restored
                // for either mode.
                EncodedJsonRequest.handleNetworkError(SpecialTopicActivity.this, volleyError);
            }
        });

        RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
    }

    private void bindListeners() {
        loadFailedView.setOnClickListener(this);

        recyclerView.setLoadingListener(this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Load-more is disabled for the duration of a refresh, and every refresh outcome
                // turns it back on.
                recyclerView.setLoadingMoreEnabled(false);
                if (AppUtil.getInstance().isNetworkAvailable(SpecialTopicActivity.this)) {
                    loadMode = modeRefresh;
                    page = 1;
                    loadTopics(pageSize, page, loadMode);
                } else {

                    // Offline, no request is made. After a 2000 ms delay the spinner is stopped,
                    // load-more is re-enabled and the network error is shown.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            recyclerView.setLoadingMoreEnabled(true);
                            AppUtil.getInstance().showToastDialog(SpecialTopicActivity.this, getString(R.string.network_error));
                        }
                    }, 2000);

                }
            }
        });
    }

    private void initData() {
        topics = new ArrayList<>();
        // The loading view stays until the first response or error hides it; offline, it is
        // swapped for the failure view at once.
        loadingView.setVisibility(View.VISIBLE);
        if (AppUtil.getInstance().isNetworkAvailable(this)) {

            loadMode = modeRefresh;
            page = 1;
            loadTopics(pageSize, page, loadMode);
        } else {
            loadingView.setVisibility(View.GONE);
            loadFailedView.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        loadFailedView = (LinearLayout) findViewById(R.id.load_failed);
        loadingView = (RelativeLayout) findViewById(R.id.rl_loading);
        recyclerView = (XRecyclerView) findViewById(R.id.xr_recycler_view);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sfl_refresh);

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.text_blue_color));
        refreshLayout.setEnabled(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setRefreshProgressStyle(-1);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setLoadingMoreProgressStyle(2);
        recyclerView.setLoadingMoreFooterText(getString(R.string.have_no_more_special_topic));
        recyclerView.hideFootView();
    }

    @Override
    public void onRefresh() {
        // The XRecyclerView's own pull gesture loads nothing and is marked complete at once.
        // Reloading is driven by the SwipeRefreshLayout listener set in bindListeners.
        recyclerView.refreshComplete();
    }

    @Override
    public void onItemClick(int position) {
        // position indexes topics directly, so it relies on the adapter showing the same list in
        // the same order.
        EventTracker.getInstance(this).trackItemButton(topics.get(position).getSpecialTopicName());
        Intent intent = new Intent(this, BooksActivity.class);
        intent.putExtra("tagId", topics.get(position).getRecommendId());
        intent.putExtra("tagName", topics.get(position).getSpecialTopicName());
        intent.putExtra("special_icon", topics.get(position).getSpecialTopicImage());
        intent.putExtra("special_desc", topics.get(position).getSpecialTopicDescription());
        intent.putExtra("download_source_type", 6);
        startActivity(intent);
    }

    @Override
    public void onLoadMore() {
        // Pull-to-refresh is disabled while a page loads. It is re-enabled on every outcome: error
        // header, parsed response, transport error and the offline branch below.
        refreshLayout.setEnabled(false);
        loadMode = modeLoadMore;
        // page is advanced before the network check and is stepped back when offline or when the
        // request fails, so the next attempt asks for the same page again.
        page++;
        if (AppUtil.getInstance().isNetworkAvailable(SpecialTopicActivity.this)) {
            loadTopics(pageSize, page, loadMode);
        } else {
            AppUtil.getInstance().showToastDialog(this, getString(R.string.network_error));
            page--;
            refreshLayout.setEnabled(true);
            recyclerView.loadMoreComplete();
            recyclerView.resetFootView();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.load_failed:
                clickCount++;
                if (clickCount > 6) {
                    dialog = DialogFactory.buildConfirmDialog(SpecialTopicActivity.this);
                    ((MaterialDialog) dialog).getBuilder().content(getResources().getString(R.string.change_net_try))
                            .positiveText(getResources().getString(R.string.ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Dismisses through the activity field, which holds the dialog built
                            // just above.
                            SpecialTopicActivity.this.dialog.dismiss();
                        }
                    }).show();
                } else {
                    // A retry restarts at page 1 in refresh mode, the same way initData does.
                    loadingView.setVisibility(View.VISIBLE);
                    if (AppUtil.getInstance().isNetworkAvailable(SpecialTopicActivity.this)) {
                        loadMode = modeRefresh;
                        page = 1;
                        loadTopics(pageSize, page, loadMode);
                    } else {
                        loadingView.setVisibility(View.GONE);
                        loadFailedView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views, and listeners are bound
        // before initData starts the first request.
        setContentView(R.layout.special_topic_layout);
        initViews();
        bindListeners();
        initData();
    }


}
