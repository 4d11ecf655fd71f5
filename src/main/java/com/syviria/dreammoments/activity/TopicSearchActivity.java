/*
 * Shows a paged list of hot topics and lets the user search topics by typing. What happens when a
 * topic is picked depends on the "tag" extra: the topic is returned to the caller or its page is
 * opened. onCreate binds the views and the list, then reads the extra; for the three known entry
 * types it loads the first page of hot topics. Each hot page is appended to the shared topics
 * list, stored in BookTopicCache and shown through a lazily created TopicAdapter2. While online,
 * the first non-empty text fetches topics from the server by its first character, and later
 * keystrokes only filter the adapter until the text is cleared, which restores hot-topic paging.
 * The activity registers on AppBus in loadIntentData and unregisters in onDestroy.
 */
package com.syviria.dreammoments.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreammoments.adapter.TopicAdapter2;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.BookTopicCache;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicSearchActivity extends ToolbarActivity implements SearchView.OnQueryTextListener, View.OnClickListener
        , XRecyclerView.LoadingListener, TopicAdapter2.TopicClickListener {

    /**
     * Status views toggled by the load, search and retry paths; at most one of the failed,
     * no-network and no-topic messages is meant to be visible alongside the list.
     */
    private View hotTopicLayout, noNetworkView, noTopicView;
    private RelativeLayout loadingView;
    private XRecyclerView topicList;
    /**
     * Value of the "tag" extra. It decides whether hot topics load, whether the search view starts
     * expanded, which search type the adapter gets and what a topic click does.
     */
    private String entryType;
    private boolean networkAvailable = false;
    private LinearLayoutManager layoutManager;
    private TopicAdapter2 adapter;
    private String queryText;
    private View loadFailedView;
    /**
     * True until the first non-empty text of a search session triggers a server fetch;
     * resetSearchState sets it back so the next typed text fetches again.
     */
    public boolean firstQuery = true;
    private InputMethodManager inputMethodManager;
    /**
     * One-based page of hot topics to request next. It advances only after a response that reports
     * more pages, and returns to 1 on reset or retry.
     */
    private int pageNum = 1;
    private int pageSize = 15;
    /**
     * Taken from the last hot-topic response; false makes the list footer show that no more pages
     * exist.
     */
    private boolean hasNextPage = false;
    /**
     * Gates onLoadMore. It is cleared while search text is shown or while offline so that hot
     * pages are not appended under search results.
     */
    private boolean canLoadMore = true;
    /**
     * Accumulated hot topics, handed to the adapter and to BookTopicCache after every page.
     */
    private List<Topic> topics = new ArrayList<>();
    /**
     * Used only to delay the offline feedback of the retry button by one second.
     */
    private Handler handler = new Handler();

    /**
     * Must run after setContentView, because it looks up the views in the inflated layout. The
     * navigation arrow hides the soft keyboard before finishing so it does not stay up over the
     * previous screen.
     */
    private void initViews() {
        hotTopicLayout = findViewById(R.id.ll_hot_topic);
        noNetworkView = findViewById(R.id.tv_no_network);
        noTopicView = findViewById(R.id.tv_no_topic);
        loadFailedView = findViewById(R.id.load_failed);
        loadingView = (RelativeLayout) findViewById(R.id.rl_loading);
        findViewById(R.id.tv_load_failed).setOnClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });
    }

    /**
     * Pull-to-refresh is disabled, so onRefresh is never needed and only the load-more footer
     * drives paging through onLoadMore.
     */
    private void initRecyclerView() {
        topicList = (XRecyclerView) findViewById(R.id.rv);
        topicList.setLoadingMoreFooterText("");
        topicList.setLoadingListener(this);
        topicList.setPullRefreshEnabled(false);
        topicList.setLoadingMoreProgressStyle(2);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        topicList.setLayoutManager(layoutManager);
        topicList.setItemAnimator(new DefaultItemAnimator());
        topicList.addOnScrollListener(new ScrollListener());
    }

    /**
     * Registers with the bus first so deletion events are received for the whole life of the
     * screen. Entry types other than the three listed load nothing here.
     */
    private void loadIntentData() {
        AppBus.getInstance().register(this);
        Intent intent = getIntent();
        entryType = intent.getStringExtra("tag");
        if (entryType.equals("topic_search_type") || entryType.equals("topic_page_type")
                || entryType.equals("topic_dynamic_comment_type")) {
            hotTopicLayout.setVisibility(View.VISIBLE);
            checkNetworkAndLoad();
        }
    }

    /**
     * With no network only the failed view is shown and its retry button is the way back.
     * Otherwise it shows the spinner and requests page pageNum.
     */
    private void checkNetworkAndLoad() {
        networkAvailable = AppUtil.getInstance().isNetworkAvailable(this);
        if(!networkAvailable){
            loadFailedView.setVisibility(View.VISIBLE);
        }else{
            loadFailedView.setVisibility(View.GONE);
            showLoading();
            loadHotTopics();
        }
    }

    /**
     * The first call creates the adapter in mode 1 over the shared list and wires clicks back to
     * this activity; later calls hand it the list again and redraw every row.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new TopicAdapter2(this, topics, 1);
            topicList.setAdapter(adapter);
            adapter.setListener(this);
        } else {
            adapter.setTopics(topics);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the entry type into the adapter; any other tag leaves the adapter's search type
     * unchanged.
     */
    private void updateAdapterType() {
        if (entryType.equals("topic_page_type")) {
            adapter.setSearchType("topic_page_type");
        } else if (entryType.equals("topic_search_type")) {
            adapter.setSearchType("topic_search_type");
        } else if (entryType.equals("topic_dynamic_comment_type")) {
            adapter.setSearchType("topic_dynamic_comment_type");
        }
    }

    /**
     * Clears canLoadMore before search results are shown, so scrolling to the footer does not
     * append hot topics under them.
     */
    private void hideResultViews() {
        canLoadMore = false;
        noNetworkView.setVisibility(View.GONE);
        hotTopicLayout.setVisibility(View.GONE);
    }

    /**
     * Returns the screen to hot-topic browsing: page 1, load-more enabled, firstQuery set so the
     * next typed text triggers a server fetch, and the adapter emptied and put back into mode 1.
     */
    private void resetSearchState() {
        hideLoading();
        pageNum = 1;
        canLoadMore = true;
        firstQuery = true;
        topicList.setNoMore(false);
        topicList.setLoadingMoreEnabled(true);
        loadFailedView.setVisibility(View.GONE);
        loadFailedView.setVisibility(View.GONE);
        hotTopicLayout.setVisibility(View.VISIBLE);
        noTopicView.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.clearTopics();
            adapter.setMode(1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lazily fetches the input method service; it does nothing when no view has focus, since there
     * is then no window token to hide from.
     */
    private void hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
        }
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Requests one page of hot topics. With pageNum 1 and pageSize 15 the query is
     * "?page=1&rows=15". The response's Body is decrypted and parsed as an object that holds
     * "list" and "hasNextPage".
     */
    private void loadHotTopics() {
        String url = URLS.GET_HOT_TOPIC_URL + "?page=" + pageNum + "&rows=" + pageSize;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response flagged as an error stops the footer spinner and the loading view
                // without touching pageNum, so the next load-more asks for the same page again.
                if (ResponseHeaderParser.hasError(response)) {
                    topicList.loadMoreComplete();
                    hideLoading();
                } else {
                    String result = CryptoUtil.decrypt(response.optString("Body"));
                    List<Topic> addTopics = new ArrayList<>();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        jsonObject.optInt("pageNum");
                        jsonObject.optInt("pageSize");
                        jsonObject.optInt("total");
                        jsonObject.optInt("pages");
                        hasNextPage = jsonObject.optBoolean("hasNextPage");
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Topic topic = new Topic();
                            topic.setId(jsonArray.optJSONObject(i).optInt("id"));
                            topic.setName(jsonArray.optJSONObject(i).optString("name"));
                            topic.setPic(jsonArray.optJSONObject(i).optString("pic"));
                            topic.setSearchPic(jsonArray.optJSONObject(i).optString("searchPic"));
                            topic.setParticipateUserNum(jsonArray.optJSONObject(i).optInt("participateUserNum"));
                            topic.setPublishDynamicNum(jsonArray.optJSONObject(i).optInt("publishDynamicNum"));
                            jsonArray.optJSONObject(i).optInt("creatorID");
                            jsonArray.optJSONObject(i).optInt("isRecommend");
                            jsonArray.optJSONObject(i).optString("createTime");
                            addTopics.add(topic);
                        }
                        // On the last page the footer switches to its no-more state and stops
                        // calling onLoadMore. Otherwise the footer is reset and pageNum moves on:
                        // after page 1 with hasNextPage true, the next request asks for page 2.
                        if (!hasNextPage) {
                            topicList.setNoMore(true);
                            topicList.setLoadingMoreEnabled(false);
                        } else {
                            topicList.loadMoreComplete();
                            TopicSearchActivity.this.pageNum++;
                        }
                        // New rows are appended to the accumulated list, the whole list goes to
                        // the cache and the adapter is refreshed with it.
                        topics.addAll(addTopics);
                        BookTopicCache.getInstance().setMyTopics(topics);
                        hideLoading();
                        setupAdapter();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures go to the shared error handler, then the footer and spinner are
                // stopped so the user can scroll to load again.
                EncodedJsonRequest.handleNetworkError(TopicSearchActivity.this, volleyError);
                topicList.loadMoreComplete();
                hideLoading();
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Hides the soft keyboard as soon as the list is scrolled toward later rows (dy > 0), once an
     * adapter exists.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (dy > 0 && adapter != null) {
                hideKeyboard();
            }
        }
    }

    /**
     * Only clicks on a topic_item view act. A search entry returns the topic under "topic" with
     * result code 107 and closes. A dynamic-comment entry does the same with code 108. A page
     * entry opens TopicPageActivity with the topic's name and id and stays open.
     */
    @Override
    public void onTopicClick(View v, Object object) {
        if (v != null) {
            TextView tv_join_num = (TextView) v.findViewById(R.id.tv_join_num);
            switch (v.getId()) {
                case R.id.topic_item:
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", (Topic) object);
                    if (entryType.equals("topic_search_type")) {
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        setResult(107, intent);
                        finish();
                    } else if (entryType.equals("topic_page_type")) {
                        Intent intent = new Intent(this, TopicPageActivity.class);
                        intent.putExtra("topicName", ((Topic) object).getName());
                        intent.putExtra("topicId", ((Topic) object).getId());
                        startActivity(intent);
                    } else if (entryType.equals("topic_dynamic_comment_type")) {
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        setResult(108, intent);
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * Fetches topics matching the text from the server. With no active network it only shows the
     * no-network message and sends nothing.
     */
    public void queryTopics(String queryText) {
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            noNetworkView.setVisibility(View.VISIBLE);
        } else {
            showLoading();
            // The text is URI-encoded and appended straight to the query URL. The response Body
            // decrypts to a JSON array of topics.
            String url = URLS.QUERY_TOPIC_URL + Uri.encode(queryText);
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (ResponseHeaderParser.hasError(response)) {
                        hideLoading();
                        if (adapter != null) {
                            adapter.setMode(1);
                        }
                    } else {
                        String result = CryptoUtil.decrypt(response.optString("Body"));
                        List<Topic> addTopics = new ArrayList<Topic>();
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject topicJson = jsonArray.optJSONObject(i);
                                Topic topic = new Topic();
                                topic.setId(topicJson.optInt("id"));
                                topic.setName(topicJson.optString("name"));
                                topic.setPic(topicJson.optString("pic"));
                                topic.setSearchPic(topicJson.optString("searchPic"));
                                topic.setParticipateUserNum(topicJson.optInt("participateUserNum"));
                                topic.setPublishDynamicNum(topicJson.optInt("publishDynamicNum"));
                                topic.setCreateTime(topicJson.optLong("createTime"));
                                addTopics.add(topic);
                            }
                            hideLoading();
                            // The fetched topics are stored in the cache as the topic list instead
                            // of being added to the hot-topic list.
                            BookTopicCache.getInstance().setTopicList(addTopics);
                            if (adapter != null) {
                                Filter filter = adapter.getFilter();
                                // Filters with the activity's current text rather than the
                                // argument. If the user typed "sl" while the request for "s" was
                                // in flight, the list is narrowed to "sl".
                                filter.filter(TopicSearchActivity.this.queryText);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    hideLoading();
                    EncodedJsonRequest.handleNetworkError(TopicSearchActivity.this, volleyError);
                }
            });
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * Sends only the first character to the server, so "sleep" becomes a query for "s". Empty or
     * null text sends nothing.
     */
    public void searchByFirstLetter(String queryText, int length) {
        if (!TextUtils.isEmpty(queryText)) {
            queryText = queryText.substring(0, 1);
            queryTopics(queryText);
        }
    }

    /**
     * Footer callback from XRecyclerView. While load-more is blocked, the footer is switched off
     * instead of requesting a page.
     */
    @Override
    public void onLoadMore() {
        if (canLoadMore) {
            loadHotTopics();
        } else {
            topicList.setLoadingMoreEnabled(false);
        }
    }

    /**
     * Null-checked so calls made before initViews binds loadingView do nothing.
     */
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void showNoTopicView() {
        noTopicView.setVisibility(View.VISIBLE);
    }

    public void hideNoTopicView() {
        noTopicView.setVisibility(View.GONE);
    }

    /**
     * Otto subscriber: when another screen posts a deletion event, the topic with that name is
     * removed from the adapter if one exists.
     */
    @Subscribe
    public void getTopicName(OttoEvent mEvent) {
        String isDeleteTopicName = mEvent.getIsDeleteTopicName();
        if (adapter != null) {
            adapter.removeTopic(isDeleteTopicName);
        }
    }

    /**
     * The keyboard is hidden after the back navigation has been handed to the superclass.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
    }

    /**
     * Retry button of the load-failed view. It clears every status view and shows the spinner,
     * then checks the network again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.tv_load_failed:
                    if(entryType.equals("topic_page_type") || entryType.equals("topic_search_type")
                            || entryType.equals("topic_dynamic_comment_type")){
                        loadFailedView.setVisibility(View.GONE);
                        hotTopicLayout.setVisibility(View.GONE);
                        noNetworkView.setVisibility(View.GONE);
                        noTopicView.setVisibility(View.GONE);
                        showLoading();
                        networkAvailable = AppUtil.getInstance().isNetworkAvailable(TopicSearchActivity.this);
                        if(!networkAvailable){
                            // Offline, the spinner stays visible for 1000 ms before the failed
                            // view returns, so the tap gets visible feedback.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    loadFailedView.setVisibility(View.VISIBLE);
                                }
                            },1000);
                        }else{
                            hotTopicLayout.setVisibility(View.VISIBLE);
                            loadFailedView.setVisibility(View.GONE);
                            if(adapter != null){
                                adapter.clearTopics();
                                adapter.notifyDataSetChanged();
                            }
                            // Paging and footer state are reset before checkNetworkAndLoad
                            // requests page 1 again.
                            pageNum = 1;
                            canLoadMore = true;
                            topicList.setNoMore(false);
                            topicList.setLoadingMoreEnabled(true);
                            checkNetworkAndLoad();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_search_layout);
        initViews();
        initRecyclerView();
        loadIntentData();
    }

    /**
     * Styles the search field. For search and comment entries the field starts expanded so the
     * user can type at once; for the topic-page entry it starts collapsed. The query listener is
     * attached last.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchTextView.setHintTextColor(getResources().getColor(R.color.search_color));
        searchTextView.setTextColor(getResources().getColor(R.color.white));
        searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        searchTextView.setHint(getResources().getString(R.string.topic_message));

        if (entryType.equals("topic_page_type")) {
            searchView.onActionViewCollapsed();
        } else if (entryType.equals("topic_search_type") || entryType.endsWith("topic_dynamic_comment_type")) {
            searchView.onActionViewExpanded();
        }
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppBus.getInstance().unregister(this);
    }

    /**
     * Home finishes the screen; every item is reported as handled because true is returned for all
     * of them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returning false leaves submission to SearchView's default handling; all searching happens on
     * text change.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * Main search dispatcher, run on every keystroke. It first makes sure the adapter exists and
     * carries the entry type, then branches on network state and on whether the text is empty.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        queryText = query;
        networkAvailable = AppUtil.getInstance().isNetworkAvailable(this);
        if (adapter == null) {
            adapter = new TopicAdapter2(this, topics, 1);
            topicList.setAdapter(adapter);
            adapter.setListener(this);
            updateAdapterType();
        } else {
            updateAdapterType();
        }
        if (networkAvailable) {
            // Clearing the text while online resets paging and reloads hot topics from page 1.
            if (TextUtils.isEmpty(query)) {
                    resetSearchState();
                    showLoading();
                    loadHotTopics();
            } else {
                hideResultViews();
                // Only the first non-empty text of a session goes to the server; later keystrokes
                // filter what the adapter already holds.
                if (firstQuery) {
                    firstQuery = false;
                    searchByFirstLetter(queryText, 1);
                } else {
                    if (adapter != null) {
                        Filter filter = adapter.getFilter();
                        filter.filter(query);
                    }
                }
            }
        } else {
            // Offline, paging is blocked. Empty text shows the failed view; other text shows the
            // no-network message, which is hidden again for page entries, and filters the loaded
            // rows.
            canLoadMore = false;
            if (TextUtils.isEmpty(query)) {
                hideLoading();
                noNetworkView.setVisibility(View.GONE);
                loadFailedView.setVisibility(View.VISIBLE);
                if (adapter != null) {
                    adapter.setMode(1);
                }
            } else {
                loadFailedView.setVisibility(View.GONE);
                noNetworkView.setVisibility(View.VISIBLE);
                topicList.setNoMore(true);
                hotTopicLayout.setVisibility(View.GONE);
                if (entryType.equals("topic_page_type")) {
                    noNetworkView.setVisibility(View.GONE);
                }
                // No null check is needed here because the adapter was created at the top of this
                // method.
                adapter.setMode(1);
                Filter filter = adapter.getFilter();
                filter.filter(query);
            }
        }
        return true;
    }
}
