/*
 * Runs a feed screen of dynamics, with a horizontal strip of recommended topics as the list
 * header. It shows cached data first, then refreshes through DynamicRequests, whose replies come
 * back through the callback methods implemented here. A refresh is a chain: a count of newer items
 * from latestCreateTime, then the full list, then pinned entries merged in by their sort value,
 * while topics load alongside. Three flags (localDynamicsLoaded, topicsLoaded, dynamicsLoaded)
 * gate the switch to the content view, which goes through message 1 on the handler. Like, unlike,
 * delete, not-interested and report act on the entry at the shared position field, and are queued
 * in a JSON file of pending operations when offline or when a request fails.
 */
package com.syviria.dreammoments.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.ErrorCode;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.ToolbarFragment;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.view.widget.OverlayPopupWindow;
import com.syviria.dreammoments.adapter.DynamicAdapter;
import com.syviria.dreammoments.adapter.TopicAdapter;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.dreammoments.activity.PublishDynamicActivity;
import com.syviria.dreammoments.activity.TopicPageActivity;
import com.syviria.dreammoments.activity.TopicSearchActivity;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.DynamicRequests;
import com.syviria.dreammoments.util.JsonModelParser;
import com.syviria.report.pending.PendingReportStore;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.core.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment passes itself as the callback for every request, so the callback methods below run
 * in request-chain order, not in the order they appear. The position field and the readiness flags
 * are shared by all of them and are read again when each reply arrives.
 */
public class DreamGroupFragment extends ToolbarFragment implements View.OnClickListener,
        XRecyclerView.LoadingListener, DynamicAdapter.ItemActionListener, TopicAdapter.OnTopicClickListener,
        DynamicRequests.UnlikeCallback, DynamicRequests.NotInterestCallback,
        DynamicRequests.DeleteCallback, DynamicRequests.PraiseCallback,
        DynamicRequests.DynamicActionCallback, DynamicRequests.DynamicListCallback,
        DynamicRequests.RefreshCountCallback, DynamicRequests.RecommendTopicsCallback,
        DynamicRequests.SortedDynamicsCallback, DynamicRequests.InformCallback,
        DynamicRequests.MoreDynamicsCallback {

    /**************1. 全局变量  *********************/
    private List<Dynamic> unuploadedDynamics;
    /**
     * The feed that dynamicAdapter displays. Non-pinned entries are kept newest first, and pinned
     * entries are inserted at their sort slots. Most actions reach an entry through the position
     * field, so inserting or removing elements changes which entry a later callback will touch.
     */
    private LinkedList<Dynamic> dynamics;
    private List<Topic> topics;
    private DynamicAdapter dynamicAdapter;
    private TopicAdapter topicAdapter;
    /**
     * Authors marked not interested while this fragment lives. blockUser filters against the whole
     * list each time, so earlier blocks are applied again.
     */
    private List<Integer> blockedUserIds;
    /**
     * Dynamic ids recorded by onActionRejected. For these ids, praise and unpraise send no
     * request, and a report only shows a failure toast and removes the row.
     */
    private List<Long> pendingDynamicIds;

    private MainManageActivity mainActivity;
    private DynamicRequests dynamicRequests;
    /**
     * Receives reports that the server did not confirm. Offline reports, error replies and
     * action-message replies all pass the dynamic id and the reason text to it with type 1.
     */
    private PendingReportStore reportManager;

    private XRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout loadingRefreshLayout;
    private RecyclerView topicRecyclerView;
    private TextView newDynamicTip;
    private LinearLayout loadFailedLayout;
    private TextView loadFailedText;
    private LinearLayout noDynamicLayout;
    private TextView noDynamicText;
    private LinearLayout loadingLayout;
    private ImageView editButton;
    private ImageView questionImage;

    private View topicHeaderView;

    /**
     * Chooses which loading view state 1 uses. It is cleared as soon as cached or network data has
     * been requested, and again by the reload after login.
     */
    private boolean isFirstLoad = true;
    /**
     * Set when the server reports an empty feed. It makes state 3 show the empty layout instead of
     * the list, and it is cleared when a new post arrives on the bus.
     */
    private boolean hasNoMore = false;
    /**
     * All three flags below must be true before message 1 switches to the content view. Each
     * loader sets its own flag and then checks the other two.
     */
    private boolean localDynamicsLoaded = false;
    private boolean topicsLoaded = false;
    private boolean dynamicsLoaded = false;
    /**
     * Only a signal from the search loop to the early return inside praiseDynamic, cancelPraise
     * and informDynamic. Each of them resets it before returning, so it never carries over between
     * calls.
     */
    private boolean skipNextRefresh;

    /**
     * Debounce time shared by all click handlers. A click less than 800 ms after the last accepted
     * one, on any view, is ignored: after an accepted click at 1000, a click at 1500 is dropped
     * and one at 1800 is handled.
     */
    private long lastClickTime;

    private View clickedView;
    private int userId;
    private int newDynamicCount;
    /**
     * Index into dynamics of the item last clicked, computed as the adapter index minus two. The
     * popup, the dialogs and the request callbacks read it later, so a newer click changes the
     * entry they act on.
     */
    private int position;
    private int statusBarHeight;
    /**
     * Creation times of the first and last non-pinned entries. latestCreateTime bounds the count
     * request for newer items, and oldestCreateTime is the cursor for loading older ones. Both are
     * 0 when there is no non-pinned entry.
     */
    private long latestCreateTime;
    private long oldestCreateTime;
    /**
     * The entries captured when a delete or not-interested request is sent. The error callbacks
     * queue exactly these entries, even if position has moved since the request went out.
     */
    private Dynamic deletingDynamic;
    private Dynamic blockingDynamic;

    /**
     * Reused dialog. dismissDialog checks it for null and visibility, so it can be called at any
     * time.
     */
    private Dialog actionDialog;
    private PopupWindow popupWindow;

    private View popupView;
    private View popupContent;
    private View informDialogView;

    /**
     * Carries delayed runnables and message 1. onDestroy drops everything still queued, so no
     * delayed step touches views after the fragment is destroyed.
     */
    private final Handler handler = new DreamHandler(this);

    /**
     * Holds the fragment through a weak reference so queued messages do not keep it alive.
     * Messages that arrive after the fragment has been collected are dropped.
     */
    private static class DreamHandler extends Handler {
        private final WeakReference<DreamGroupFragment> fragmentRef;

        private DreamHandler(DreamGroupFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (fragmentRef.get() == null || msg == null) return;
            fragmentRef.get().handleLocalMessage(msg);
        }
    }

    /**************2. 全局方法  *********************/
    private void initData() {
        // Must run after onAttach, because the report store and the user lookup both use
        // mainActivity. userId decides which per-user cache file is read and written.
        dynamicRequests = new DynamicRequests();
        dynamics = new LinkedList<>();
        topics = new ArrayList<>();
        unuploadedDynamics = new ArrayList<>();
        blockedUserIds = new ArrayList<>();
        pendingDynamicIds = new ArrayList<>();
        reportManager = new PendingReportStore(mainActivity);
        userId = DatabaseHelper.getInstance(mainActivity).findLoginUserId();
    }

    /**
     * Starts loadingRefreshLayout spinning, so the first screen shows loading until data or a
     * failure arrives.
     */
    private void initView(View view) {
        toolbar.setTitle(getString(R.string.str_dream_group));
        FrameLayout topicContainer = (FrameLayout) view.findViewById(R.id.fl_topic);
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);
        editButton = (ImageView) view.findViewById(R.id.iv_edit);
        recyclerView = (XRecyclerView) view.findViewById(R.id.xrv_dynamic);
        newDynamicTip = (TextView) view.findViewById(R.id.tv_new_dynamic);
        loadFailedLayout = (LinearLayout) view.findViewById(R.id.load_failed);
        loadFailedText = (TextView) view.findViewById(R.id.tv_load_failed);
        noDynamicLayout = (LinearLayout) view.findViewById(R.id.ll_no_dynamic);
        noDynamicText = (TextView) view.findViewById(R.id.tv_no_dynamic);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);
        loadingRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sfl_loading);
        loadingRefreshLayout.setRefreshing(true);
        loadingRefreshLayout.setColorSchemeColors(ContextCompat.getColor(mainActivity, R.color.text_blue_color));
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sfl_refresh);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(mainActivity, R.color.text_blue_color));
        refreshLayout.setEnabled(true);

        // Manual pull. Load-more is disabled for the whole refresh and enabled again when the
        // result tip slides out or an error path ends the refresh. finishRequest also refetches
        // topics alongside the feed.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                recyclerView.setLoadingMoreEnabled(false);
                if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
                    dynamicRequests.refreshDynamicCount(DreamGroupFragment.this, DreamGroupFragment.this, latestCreateTime);
                    finishRequest();
                } else {
                    // An offline pull waits 2000 ms so the spinner is seen, then stops with a
                    // network-error toast.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            recyclerView.setLoadingMoreEnabled(true);
                            AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.network_error), Toast.LENGTH_SHORT);
                        }
                    }, 2000);
                }
            }
        });

        // The status bar height must be known before adjustTitleHeight adds it to the toolbar.
        statusBarHeight = ARUtil.getInstance().getStatusBarHeight(mainActivity);
        adjustTitleHeight();
        // The popup and report-dialog views are inflated once and reused for every item.
        // contentLayout only supplies layout params, because attachToRoot is false.
        popupView = LayoutInflater.from(mainActivity).inflate(R.layout.dream_group_popup_layout, contentLayout, false);
        popupWindow = new OverlayPopupWindow(mainActivity, popupView);
        popupContent = popupView.findViewById(R.id.ll_popup_view);
        informDialogView = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_inform_dynamic, contentLayout, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false));
        // The adapter is built over the dynamics list, and list changes reach the screen through
        // the notify and remove calls made after them.
        dynamicAdapter = new DynamicAdapter(dynamics, mainActivity);
        recyclerView.setAdapter(dynamicAdapter);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLoadingMoreProgressStyle(2);
        recyclerView.setRefreshProgressStyle(-1);
        // Clears earlier headers so the topic strip added below is the only header.
        recyclerView.removeAllHeaderView();
        topicHeaderView = LayoutInflater.from(mainActivity).inflate(R.layout.dream_group_topic, topicContainer, false);
        questionImage = (ImageView) topicHeaderView.findViewById(R.id.iv_question);
        topicRecyclerView = (RecyclerView) topicHeaderView.findViewById(R.id.rv_topic);
        topicRecyclerView.setLayoutManager(new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false));
        topicAdapter = new TopicAdapter(topics, mainActivity);
        topicRecyclerView.setAdapter(topicAdapter);
        recyclerView.addHeaderView(topicHeaderView);
    }

    /**
     * Topics come from cache first, which also starts their network fetch. The feed comes from the
     * localDynamicData argument: an empty list goes straight to the network, and a non-empty one
     * is shown at once and then checked for newer items. With no arguments, or no such list, only
     * topics load here.
     */
    private void loadLocalData() {
        loadLocalTopics();
        if (null != getArguments()) {
            ArrayList<Dynamic> dynamicArrayList = getArguments().getParcelableArrayList("localDynamicData");

            if (null != dynamicArrayList) {
                if (dynamicArrayList.isEmpty()) {
                    loadingRefreshLayout.setVisibility(View.VISIBLE);
                    isFirstLoad = false;
                    if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
                        dynamicRequests.loadDynamicList(this, this, false);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showLoadState(2);
                            }
                        }, 2000);
                    }
                } else {
                    // Cached entries are shown before any network reply, so localDynamicsLoaded is
                    // set and state 3 is entered directly, without waiting on the gate.
                    dynamics.addAll(dynamicArrayList);
                    dynamicAdapter.notifyDataSetChanged();
                    isFirstLoad = false;
                    localDynamicsLoaded = true;
                    showLoadState(3);
                    updateTimeRange();
                    if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
                        refreshLayout.setRefreshing(true);
                        // Passes latestCreateTime taken from the cached entries, so only items
                        // newer than those are counted.
                        dynamicRequests.refreshDynamicCount(DreamGroupFragment.this, this, latestCreateTime);
                    }
                }
            }
        }

        if (null != mainActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainActivity.setStatusBarVisible(true);
        }
    }

    /**
     * The tip slides in, stays 1000 ms, then slides out. The refresh spinner stops and load-more
     * is enabled again only when the exit animation starts, so a finished refresh always ends with
     * this tip.
     */
    private void showNewDynamicTip(String message) {
        newDynamicTip.setVisibility(View.VISIBLE);
        newDynamicTip.setText(message);

        Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.push_top_in);
        newDynamicTip.startAnimation(animation);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.push_top_out);
                newDynamicTip.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        refreshLayout.setRefreshing(false);
                        recyclerView.setLoadingMoreEnabled(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        newDynamicTip.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }, 1000);
    }

    private void loadLocalDynamicsAsync() {
        // Each call starts a new task that appends to dynamics. reloadAfterLogin clears the list
        // first so entries are not doubled.
        new LocalDynamicLoadTask().execute();
    }

    /**************3. 内部类  *********************/
    private class LocalDynamicLoadTask extends AsyncTask {

        /**
         * Reads the per-user feed cache in doInBackground and applies it in onPostExecute, the
         * step that touches the list and views.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return readLocalDynamics(params);
        }

        protected JSONArray readLocalDynamics(Object... params) {
            JSONArray jsonArray = null;
            // The path is formatted with userId, so each account reads its own cache. Invalid JSON
            // is caught and leaves the result null.
            String json = com.syviria.dreammoments.util.FileUtils.readFile(String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId));
            try {
                JSONObject jsonObject = new JSONObject(json);
                jsonArray = jsonObject.optJSONArray("list");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonArray;
        }

        @Override
        protected void onPostExecute(Object jsonArray) {
            showLocalDynamics((JSONArray) jsonArray);
        }

        /**
         * With cached entries, they are appended, the time range is updated and a network refresh
         * starts. With none, the full list is loaded from the network, or the failure view appears
         * after 2000 ms when offline.
         */
        protected void showLocalDynamics(JSONArray jsonArray) {
            if (null != jsonArray && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Dynamic dynamic = JsonModelParser.parseDynamic(jsonArray.optJSONObject(i));
                    dynamics.add(dynamic);
                }
                updateTimeRange();
                if (null != dynamics && !dynamics.isEmpty()) {
                    localDynamicsLoaded = true;
                }
                dynamicAdapter.notifyDataSetChanged();
                // The gate also needs topicsLoaded and dynamicsLoaded, so cached entries alone do
                // not leave the loading view on this path.
                if (localDynamicsLoaded && topicsLoaded && dynamicsLoaded) {
                    handler.sendEmptyMessage(1);
                }
                refreshDynamics();
            } else {
                if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
                    dynamicRequests.loadDynamicList(DreamGroupFragment.this, DreamGroupFragment.this, false);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showLoadState(2);
                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * 显示各状态下的页面
     */
    private void showLoadState(int loadState) {
        // State 1 is loading, 2 is the failure view, and 3 is the content, or the empty view when
        // hasNoMore is set. Any other value changes nothing.
        switch (loadState) {
            case 1:
                // The first load uses the full-screen spinner overlay; later loads use the smaller
                // loading layout.
                if (isFirstLoad) {
                    loadFailedLayout.setVisibility(View.GONE);
                    loadingRefreshLayout.setVisibility(View.VISIBLE);
                    loadingRefreshLayout.setRefreshing(true);
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    loadFailedLayout.setVisibility(View.GONE);
                    loadingRefreshLayout.setVisibility(View.GONE);
                    loadingRefreshLayout.setRefreshing(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                loadFailedLayout.setVisibility(View.VISIBLE);
                loadingRefreshLayout.setVisibility(View.GONE);
                loadingRefreshLayout.setRefreshing(false);
                // The failure view hides the feed's refresh layout, so only state 3 brings it
                // back.
                refreshLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                break;
            case 3:
                if (hasNoMore) {
                    loadingRefreshLayout.setVisibility(View.GONE);
                    loadingRefreshLayout.setRefreshing(false);
                    loadFailedLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    noDynamicLayout.setVisibility(View.VISIBLE);
                } else {
                    loadingRefreshLayout.setVisibility(View.GONE);
                    loadingRefreshLayout.setRefreshing(false);
                    loadFailedLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    noDynamicLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void loadLocalTopics() {
        JSONObject jsonObject;

        // Topics use one shared cache file, not a per-user one.
        String json = com.syviria.dreammoments.util.FileUtils.readFile(MXRConstant.RECOMMEND_TOPIC_LOCAL_DATA_FILE);
        try {
            jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.optJSONArray("topic");
            // The list is replaced only when the cache has entries, so an empty or missing cache
            // keeps whatever topics are already present.
            if (null != jsonArray && jsonArray.length() > 0) {
                topics.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Topic topic = JsonModelParser.parseTopic(jsonArray.optJSONObject(i));
                    topics.add(topic);
                }
                topicsLoaded = true;
                // Checks only the other two flags, since topicsLoaded was just set.
                if (localDynamicsLoaded && dynamicsLoaded) {
                    handler.sendEmptyMessage(1);
                }
                topicAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the network topic fetch starts whether or not the cache parsed.
            finishRequest();
        }
    }

    private void saveLocalData() {
        if (null != dynamics && !dynamics.isEmpty()) {
            // At most the first 60 entries are saved. With 75 entries, indexes 0 to 59 are
            // written, including any pinned entries in those slots.
            if (dynamics.size() <= 60) {
                JsonModelParser.saveJsonList(dynamics, String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId), "list");
            } else {
                List<Dynamic> dynamicList = new ArrayList<>();
                for (int i = 0; i < 60; i++) {
                    dynamicList.add(dynamics.get(i));
                }
                JsonModelParser.saveJsonList(dynamicList, String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId), "list");
            }
        } else if (null != dynamics && dynamics.isEmpty()) {
            // An empty feed deletes the cache, so the next start finds nothing and loads from the
            // network.
            FileUtils.deleteFilePath(String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId));
        }

        // Topics are written only when there are some, so an empty strip keeps the last cached
        // topic file.
        if (null != topics && !topics.isEmpty()) {
            JsonModelParser.saveJsonList(topics, MXRConstant.RECOMMEND_TOPIC_LOCAL_DATA_FILE, "topic");
        }
    }

    private void bindListeners() {
        // Every button routes to onClick, and its 800 ms debounce applies to all of them.
        editButton.setOnClickListener(this);
        loadFailedText.setOnClickListener(this);
        noDynamicText.setOnClickListener(this);
        informDialogView.findViewById(R.id.btn_opinion_reason).setOnClickListener(this);
        informDialogView.findViewById(R.id.btn_attack_reason).setOnClickListener(this);
        informDialogView.findViewById(R.id.btn_sexy_reason).setOnClickListener(this);
        informDialogView.findViewById(R.id.btn_others_reason).setOnClickListener(this);

        dynamicAdapter.setItemListener(this);
        topicAdapter.setOnTopicClickListener(this);
        questionImage.setOnClickListener(this);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });

        // A tap on the popup backdrop plays the slide-out, then dismisses after 200 ms so the
        // animation can finish first.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupContent.startAnimation(AnimationUtils.loadAnimation(mainActivity, R.anim.push_bottom_out));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
                }, 200);
            }
        });

        popupView.findViewById(R.id.btn_del).setOnClickListener(this);
        popupView.findViewById(R.id.btn_not_like).setOnClickListener(this);
        popupView.findViewById(R.id.btn_inform).setOnClickListener(this);
        popupView.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    private void updateTimeRange() {
        // Pinned entries (getIsSort not 0) are skipped. The first remaining entry gives the latest
        // time and the last gives the oldest, so this depends on the list staying newest first.
        // Example: pinned 900, A 500, B 300 gives latest 500 and oldest 300.
        if (null != dynamics && !dynamics.isEmpty()) {
            // 只用非置顶的动态计算时间范围
            LinkedList<Dynamic> tempList = new LinkedList<>();
            for (Dynamic dynamic : dynamics) {
                if (dynamic.getIsSort() == 0) {
                    tempList.add(dynamic);
                }
            }
            if (!tempList.isEmpty()) {
                latestCreateTime = tempList.getFirst().getCreateTime();
                oldestCreateTime = tempList.getLast().getCreateTime();
            } else {
                latestCreateTime = 0;
                oldestCreateTime = 0;
            }
        } else {
            latestCreateTime = 0;
            oldestCreateTime = 0;
        }
    }

    private void handleLocalMessage(Message msg) {
        // Message 1 is the only one handled. Removing queued copies means that when several
        // loaders finish together, the view switches only once.
        switch (msg.what) {
            case 1:
                showLoadState(3);
                handler.removeMessages(1);
                break;
        }
    }

    private void finishRequest() {
        // Despite the name, this starts the recommended-topic fetch when online. Offline, it marks
        // topics done at once, hides the strip when there are none, and may complete the gate.
        boolean networkAvailable = AppUtil.getInstance().isNetworkAvailable(mainActivity);
        topicRecyclerView.setVisibility(View.VISIBLE);
        if (networkAvailable) {
            dynamicRequests.loadRecommendTopics(this, this);
        } else {
            topicsLoaded = true;
            if (topics.isEmpty()) {
                topicRecyclerView.setVisibility(View.GONE);
            }
            if (localDynamicsLoaded && topicsLoaded && dynamicsLoaded) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The list's own pull-to-refresh only ends its indicator here. Data refresh goes through
        // refreshLayout.
        recyclerView.refreshComplete();
    }

    @Override
    public void onActionNotFound(int actionCode) {
        // Code 1 shows the no-new-items tip, 2 handles an absent topic list, 3 an empty feed, and
        // 4 the end of older items.
        switch (actionCode) {
            case 1:
                showNewDynamicTip(mainActivity.getString(R.string.have_no_new_dynamic));
                break;
            case 2:
                // While the strip is shown, it is hidden and the topic cache deleted, so a later
                // start does not bring back old topics.
                if (topicRecyclerView.getVisibility() == View.VISIBLE) {
                    topicRecyclerView.setVisibility(View.GONE);
                    FileUtils.deleteFilePath(MXRConstant.RECOMMEND_TOPIC_LOCAL_DATA_FILE);
                }
                topicsLoaded = true;
                if (localDynamicsLoaded && dynamicsLoaded) {
                    handler.sendEmptyMessage(1);
                }
                break;
            case 3:
                // hasNoMore makes state 3 show the empty layout, and the two loaded flags let the
                // gate pass without a list reply.
                hasNoMore = true;
                localDynamicsLoaded = true;
                dynamicsLoaded = true; // an empty feed has no pinned posts to wait for
                if (topicsLoaded && dynamicsLoaded) {
                    handler.sendEmptyMessage(1);
                }
                break;
            case 4:
                // Ends paging for good and turns pull refresh back on after onLoadMore disabled
                // it.
                refreshLayout.setEnabled(true);
                recyclerView.setNoMore(true);
                recyclerView.setLoadingMoreEnabled(false);
                break;
        }
    }

    @Override
    public void onNotInterestError() {
        // The entry captured in blockUser is already gone from the list, so it is queued as
        // operation 6 from the saved reference.
        if (null != blockingDynamic) {
            operateDynamic(blockingDynamic, 6);
        }
    }

    @Override
    public void onSortedDynamicsLoaded(LinkedList<Dynamic> sortedDynamics) {
        // Each pinned entry goes to index sort minus one, clamped to 0 and to the list end. On a
        // 10-item list, sort 3 goes to index 2, sort 0 to index 0, and sort 20 is appended.
        // Entries are inserted in iteration order, so a later insert can shift an earlier one
        // down.
        if(null != sortedDynamics && sortedDynamics.size() > 0) {
            Iterator<Dynamic> iterator = sortedDynamics.iterator();
            while (iterator.hasNext()) {
                Dynamic sortedDynamic = iterator.next();
                int sort = sortedDynamic.getSort()-1;
                if (sort < 0) {
                    sort = 0;
                }
                if (sort < dynamics.size()) {
                    dynamics.add(sort, sortedDynamic);
                } else {
                    dynamics.add(dynamics.size(), sortedDynamic);
                }
            }
        }

        // dynamicsLoaded is set only when the feed has entries. An empty feed reaches it through
        // onActionNotFound code 3 instead.
        if(null != dynamics && !dynamics.isEmpty()) {
            JsonModelParser.saveJsonList(dynamics, String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId), "list");
            dynamicsLoaded = true;
        }

        dynamicAdapter.notifyDataSetChanged();
        if (localDynamicsLoaded && topicsLoaded && dynamicsLoaded) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onSortedDynamicsFailed() {
        // A failed pinned-entry load shows the failure view even though the plain list was already
        // filled.
        showLoadState(2);
        recyclerView.setLoadingMoreEnabled(true);
        AppUtil.getInstance().showCustomToast(mainActivity, mainActivity.getString(R.string.network_bad), Toast.LENGTH_SHORT);
    }

    @Override
    public void onDynamicListLoaded(LinkedList<Dynamic> dynamics, boolean isFromRefresh) {
        // The parameter shadows the field, so the field is reached through this. The feed is
        // replaced, then pinned entries are requested and arrive in onSortedDynamicsLoaded.
        this.dynamics.clear();
        this.dynamics.addAll(dynamics);
        dynamicRequests.loadSortedDynamics(this, this, 0, null);
        // Computed before pinned entries are merged; pinned entries are skipped by updateTimeRange
        // anyway.
        updateTimeRange();
        if (isFromRefresh) {
            // newDynamicCount comes from onRefreshCountLoaded. A count of 4 formats the new-items
            // string with 4, and 0 shows the no-new-items text.
            if (0 == newDynamicCount) {
                showNewDynamicTip(mainActivity.getString(R.string.have_no_new_dynamic));
            } else {
                showNewDynamicTip(String.format(mainActivity.getString(R.string.have_new_dynamic), newDynamicCount));
            }
        }
        if (null != this.dynamics && !this.dynamics.isEmpty()) {
            JsonModelParser.saveJsonList(this.dynamics, String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId), "list");
            // Cached right away, then saved again with pinned entries once they arrive.
            localDynamicsLoaded = true;
        }
        if (localDynamicsLoaded && topicsLoaded && dynamicsLoaded) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onDynamicListError() {
        showLoadState(2);
        recyclerView.setLoadingMoreEnabled(true);
        AppUtil.getInstance().showCustomToast(mainActivity, mainActivity.getString(R.string.network_bad), Toast.LENGTH_SHORT);
    }

    @Override
    public void onDynamicListEmpty() {
        // Stops the refresh without changing the list or the loading state.
        refreshLayout.setRefreshing(false);
        recyclerView.setLoadingMoreEnabled(true);
    }

    @Override
    public void onInformSuccess() {
        // A reported entry is removed from the feed and the time range recomputed.
        refreshAfterAction();
        AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.inform_success), Toast.LENGTH_SHORT);
    }

    @Override
    public void onInformError(String message) {
        // The failure message is stored with the report for the entry at the current position,
        // then that entry is removed.
        reportManager.reportDynamic(1, dynamics.get(position).getDynamicId(), message);
        refreshAfterAction();
    }

    @Override
    public void onRefreshCountLoaded(int count) {
        // Keeps the count for the tip that onDynamicListLoaded shows, then reloads the whole list
        // as a refresh.
        newDynamicCount = count;
        if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
            dynamicRequests.loadDynamicList(this, this, true);
        } else {
            refreshLayout.setRefreshing(false);
            recyclerView.setLoadingMoreEnabled(true);
            AppUtil.getInstance().showCustomToast(mainActivity, mainActivity.getString(R.string.network_error), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onRefreshCountError() {
        refreshLayout.setRefreshing(false);
        recyclerView.setLoadingMoreEnabled(true);
        AppUtil.getInstance().showCustomToast(mainActivity, mainActivity.getString(R.string.network_bad), Toast.LENGTH_SHORT);
    }

    @Override
    public void onMoreDynamicsLoaded(LinkedList<Dynamic> dynamicList) {
        // Older entries are appended at the end, so updateTimeRange moves oldestCreateTime to the
        // new last non-pinned entry for the next page.
        dynamics.addAll(dynamicList);
        updateTimeRange();
        dynamicAdapter.notifyDataSetChanged();
        recyclerView.loadMoreComplete();
        refreshLayout.setEnabled(true);
    }

    @Override
    public void onMoreDynamicsError() {
        recyclerView.loadMoreComplete();
        recyclerView.resetFootView();
        refreshLayout.setEnabled(true);
        AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.network_bad), Toast.LENGTH_SHORT);
    }

    @Override
    public void onRecommendTopicsLoaded(ArrayList<Topic> data) {
        // The network list replaces the strip and overwrites the topic cache.
        topics.clear();
        topics.addAll(data);
        topicAdapter.notifyDataSetChanged();
        JsonModelParser.saveJsonList(topics, MXRConstant.RECOMMEND_TOPIC_LOCAL_DATA_FILE, "topic");
        topicsLoaded = true;
        if (localDynamicsLoaded && dynamicsLoaded) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onRecommendTopicsError() {
        // A failed topic fetch still counts as finished so the gate is not held up, and any cached
        // topics stay shown.
        topicsLoaded = true;
        if (localDynamicsLoaded && dynamicsLoaded) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onLoadMore() {
        // Pull refresh stays off while older entries load, with oldestCreateTime as the cursor.
        // Each completion path in this class turns it back on.
        refreshLayout.setEnabled(false);
        if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
            dynamicRequests.loadMoreDynamics(this, this, oldestCreateTime);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.loadMoreComplete();
                    recyclerView.resetFootView();
                    refreshLayout.setEnabled(true);
                    AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.network_error), Toast.LENGTH_SHORT);
                }
            }, 2000);
        }
    }

    public void refreshDynamics() {
        // Posted to the layout's queue so the spinner can be shown even when called before layout.
        // It follows the same chain as a manual pull.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMoreEnabled(false);
                if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
                    refreshLayout.setRefreshing(true);
                    dynamicRequests.refreshDynamicCount(DreamGroupFragment.this, DreamGroupFragment.this, latestCreateTime);
                    finishRequest();
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            recyclerView.setLoadingMoreEnabled(true);
                            AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.network_error), Toast.LENGTH_SHORT);
                        }
                    }, 2000);
                }
            }
        });
    }

    @Override
    public void onPartialClick(View clickView, View partialChild, int index, String section) {
        // Shares lastClickTime with the other click handlers, so a tap here also blocks other taps
        // for 800 ms.
        if (System.currentTimeMillis() - lastClickTime >= 800) {
            lastClickTime = System.currentTimeMillis();
            clickedView = clickView;
            // The adapter index is shifted by two: index 5 maps to dynamics[3], and indexes 0 and
            // 1 are clamped to 0.
            position = index - 2;
            if (position < 0) {
                position = 0;
            }

            switch (partialChild.getId()) {
                case R.id.ptv_dynamic_content:
                    // Only a span wrapped in # opens a topic page, and the name is passed with the
                    // # marks included.
                    if (section.startsWith("#") && section.endsWith("#")) {
                        Intent intent = new Intent(mainActivity, TopicPageActivity.class);
                        intent.putExtra("topicName", section);
                        startActivity(intent);
                    }
                    break;
                case R.id.ptv_transpond_content:
                    if (section.startsWith("#") && section.endsWith("#")) {
                        Intent intent = new Intent(mainActivity, TopicPageActivity.class);
                        intent.putExtra("topicName", section);
                        startActivity(intent);
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(View container, View clickView, int index) {
        if (System.currentTimeMillis() - lastClickTime >= 800) {
            lastClickTime = System.currentTimeMillis();
            clickedView = container;
            // Same shift as in onPartialClick: index 2 is the first feed entry, and lower indexes
            // are clamped to 0.
            position = index - 2;
            if (position < 0) {
                position = 0;
            }

            switch (clickView.getId()) {
                case R.id.ll_dream_group_dynamic:
                    // 梦圈 - 梦圈
                    EventTracker.getInstance(mainActivity).trackDreamCircleDetailClick();
                    Intent dreamDetailIntent = new Intent(mainActivity, DynamicDetailActivity.class);
                    dreamDetailIntent.putExtra("dynamicId", dynamics.get(position).getDynamicId());
                    startActivity(dreamDetailIntent);
                    break;
                case R.id.ll_like:
                    EventTracker.getInstance(mainActivity).trackDreamCircleLikeClick();
                    // Liking, commenting, forwarding and opening the item menu all require a
                    // login; without one, the login screen opens instead.
                    if (!AppUtil.getInstance().isLoggedIn(mainActivity)) {
                        gotoLogin();
                    } else {
                        togglePraise();
                    }
                    break;
                case R.id.ll_comment:
                    // 评论跳转到梦圈动态详情 - 梦圈
                    EventTracker.getInstance(mainActivity).trackDreamCircleCommentClick();
                    if (!AppUtil.getInstance().isLoggedIn(mainActivity)) {
                        gotoLogin();
                    } else {
                        Intent commentIntent = new Intent(mainActivity, DynamicDetailActivity.class);
                        commentIntent.putExtra("dynamicId", dynamics.get(position).getDynamicId());
                        startActivity(commentIntent);
                    }
                    break;
                case R.id.ll_transmit:
                    // 转发 - 梦圈
                    EventTracker.getInstance(mainActivity).trackDreamCircleForwardingClick();
                    if (!AppUtil.getInstance().isLoggedIn(mainActivity)) {
                        gotoLogin();
                    } else {
                        Intent transmitIntent = new Intent(mainActivity, PublishDynamicActivity.class);
                        // The whole entry is handed to the publish screen, with code 100 selecting
                        // forwarding and request code 109.
                        transmitIntent.putExtra("dynamic", dynamics.get(position));
                        transmitIntent.putExtra("transmit_or_publish_code", 100);
                        startActivityForResult(transmitIntent, 109);
                    }
                    break;
                case R.id.ll_book_info:
                case R.id.ll_transpond_book_info:
                    // 梦圈 - 梦圈 - 书籍
                    EventTracker.getInstance(mainActivity).trackDreamCircleBookClick();
                    Intent bookDetailIntent = new Intent(mainActivity, BookDetailActivity.class);
                    bookDetailIntent.putExtra("bookGUID", dynamics.get(position).getContentBookId());
                    bookDetailIntent.putExtra("download_source_type", 13);
                    startActivity(bookDetailIntent);
                    break;
                case R.id.ll_transpond_zone_info:
                case R.id.ll_zone_info:
                    Intent bookListIntent = new Intent(mainActivity, BooksActivity.class);
                    bookListIntent.putExtra("tagId", dynamics.get(position).getContentZoneId());
                    bookListIntent.putExtra("tagName", dynamics.get(position).getContentZoneName());
                    bookListIntent.putExtra("dynamicPage", true);
                    bookListIntent.putExtra("download_source_type", 6);
                    startActivity(bookListIntent);
                    break;
                case R.id.iv_edit_list:
                    if (!AppUtil.getInstance().isLoggedIn(mainActivity)) {
                        gotoLogin();
                    } else {
                        // Closes any popup still open before showing one built for the new
                        // position.
                        dismissPopup();
                        showPopup();
                    }
                    break;
                case R.id.tv_join_qa:
                    // The quiz screen opens only when the login and network check passes.
                    if (AppUtil.getInstance().checkLoginAndNetwork(mainActivity)) {
                        Intent intent = new Intent(mainActivity, ExamActivity.class);
                        intent.putExtra("qaId", dynamics.get(position).getQaId());
                        startActivity(intent);
                    }
                    break;
            }
        }
    }

    @Override
    public void onTopicClick(View clickView, View partialChild, int index) {
        if (System.currentTimeMillis() - lastClickTime >= 800) {
            lastClickTime = System.currentTimeMillis();
            EventTracker.getInstance(mainActivity).trackDreamCircleTopTopicClick();

            switch (partialChild.getId()) {
                case R.id.fl_topic:
                    // Index equal to topics.size() is the extra entry after the last topic, which
                    // opens topic search instead of a topic page.
                    if (index == topics.size()) {
                        Intent intent = new Intent(mainActivity, TopicSearchActivity.class);
                        intent.putExtra("tag", "topic_page_type");
                        startActivity(intent);
                    } else {
                        Intent topicIntent = new Intent(mainActivity, TopicPageActivity.class);
                        topicIntent.putExtra("topicName", topics.get(index).getName());
                        topicIntent.putExtra("topicId", topics.get(index).getId());
                        startActivity(topicIntent);
                    }
                    break;
            }
        }
    }

    @Override
    public void onPraiseError() {
        // Queues the like for the entry at the current position, which may differ from the liked
        // one if another item was clicked since.
        operateDynamic(3);
    }

    @Override
    public void onUnlikeError() {
        operateDynamic(4);
    }

    @Override
    public void onActionMessage(String reason) {
        // Same path as an inform error: the reason is stored with the report and the row removed.
        reportManager.reportDynamic(1, dynamics.get(position).getDynamicId(), reason);
        refreshAfterAction();
    }

    @Override
    public void onDeleted() {

    }

    @Override
    public void onDeleteError() {
        // Queues the deletion as operation 5 from the saved reference, because the row was already
        // removed from the list.
        if (null != deletingDynamic) {
            operateDynamic(deletingDynamic, 5);
        }
    }

    @Override
    public void onActionFailed(int actionCode) {
        // Failure codes 5 to 8 queue operations 3 to 6 for the current position. Codes 3 and 13
        // show the failure view, and code 4 ends a load-more.
        switch (actionCode) {
            case 3:
                showLoadState(2);
                break;
            case 4:
                recyclerView.loadMoreComplete();
                recyclerView.resetFootView();
                refreshLayout.setEnabled(true);
                break;
            case 5:
                operateDynamic(3);
                break;
            case 6:
                operateDynamic(4);
                break;
            case 7:
                operateDynamic(5);
                break;
            case 8:
                operateDynamic(6);
                break;
            case 13:
                showLoadState(2);
                break;
        }
    }

    @Override
    public void onActionRejected(int actionCode) {
        // Codes 5, 6 and 9 record the current entry's id, so later praise, unpraise or report on
        // it is skipped; code 9 also shows a report-failed toast. The bounds check leaves the list
        // unchanged when position is past its end.
        switch (actionCode) {
            case 5:
                if (pendingDynamicIds != null && dynamics != null && position < dynamics.size()) {
                    pendingDynamicIds.add(dynamics.get(position).getDynamicId());
                }
                break;
            case 6:
                if (pendingDynamicIds != null && dynamics != null && position < dynamics.size()) {
                    pendingDynamicIds.add(dynamics.get(position).getDynamicId());
                }
                break;
            case 9:
                if (pendingDynamicIds != null && dynamics != null && position < dynamics.size()) {
                    pendingDynamicIds.add(dynamics.get(position).getDynamicId());
                }
                AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.inform_failed), Toast.LENGTH_SHORT);
                break;
        }
    }

    private void gotoLogin() {
        // Type 1 and request code 112 are passed to the login screen, which slides in with the
        // upward animation.
        Intent intent = new Intent(mainActivity, LoginActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 112);
        mainActivity.overridePendingTransition(R.anim.anim_login_up, 0);
    }

    private void showPopup() {
        // The report and not-interested entries are hidden when the current user wrote the entry.
        if (this.dynamics.get(position).getUserId() == userId) {
            // 动态作者是当前登录用户
            popupView.findViewById(R.id.ll_inform).setVisibility(View.GONE);
            popupView.findViewById(R.id.ll_not_like).setVisibility(View.GONE);
        } else {
            popupView.findViewById(R.id.ll_inform).setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.ll_not_like).setVisibility(View.VISIBLE);
        }

        Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.push_bottom_in);
        popupContent.startAnimation(animation);
        popupWindow.showAtLocation(recyclerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void dismissPopup() {
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void dismissDialog() {
        if (null != actionDialog && actionDialog.isShowing()) {
            actionDialog.dismiss();
        }
    }

    private void adjustTitleHeight() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        // Falls back to a dimension resource when the toolbar is not measured yet. From Lollipop
        // on, the status bar height is added and used as top padding: a 168 px toolbar with a 72
        // px status bar becomes 240 px.
        int normalHeight = toolbar.getHeight() != 0 ? toolbar.getHeight() : (int) mainActivity.getResources().getDimension(R.dimen.login_register_56);
        if (!(null == mainActivity || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            lp.height = normalHeight + statusBarHeight;
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        } else {
            lp.height = normalHeight;
        }
    }

    private void deleteDynamic() {
        // Online, the entry is saved for onDeleteError before the request. Offline, operation 5 is
        // queued first, because operateDynamic reads dynamics at position before the row is
        // removed.
        if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
            deletingDynamic = dynamics.get(position);
            dynamicRequests.deleteDynamic(this, this, dynamics.get(position).getDynamicId());
        } else {
            operateDynamic(5);
        }
        // The row is removed at once whatever the outcome, so a failed delete is only retried
        // through the queue.
        if (dynamics != null && !dynamics.isEmpty()) {
            dynamicAdapter.removeDynamic(position);
        }
        updateTimeRange();
    }

    private void blockUser() {
        // As in deleteDynamic, the entry is captured or queued before the list changes below.
        if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
            blockingDynamic = dynamics.get(position);
            dynamicRequests.markNotInterested(this, this, dynamics.get(position).getUserId());
        } else {
            operateDynamic(6);
        }
        // Removes every entry whose author appears in blockedUserIds. If authors 7 and 9 are
        // blocked, entries by both are dropped again on each call.
        for (int i = 0; i < blockedUserIds.size(); i++) {
            Iterator<Dynamic> iterator = dynamics.iterator();
            while (iterator.hasNext()) {
                Dynamic dynamic = iterator.next();
                if (blockedUserIds.get(i).intValue() == dynamic.getUserId()) {
                    iterator.remove();
                }
            }
        }
        updateTimeRange();
        dynamicAdapter.notifyDataSetChanged();
    }

    private void reloadAfterLogin() {
        // Clearing isFirstLoad makes later loading states use the smaller loading layout.
        isFirstLoad = false;
        loadLocalDynamicsAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainManageActivity; any other host makes this cast throw.
        this.mainActivity = (MainManageActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so bus events can arrive before the view
        // is set up only if posted between these points.
        AppBus.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dream_group, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: data and mainActivity-based helpers first, then views, then listeners on
        // those views, then loading into the adapters.
        initData();
        initView(view);
        bindListeners();
        loadLocalData();
    }

    @Override
    public void onHiddenChanged(boolean isHiddenChanged) {
        super.onHiddenChanged(isHiddenChanged);
        // Becoming visible again restores the status bar, as loadLocalData does on first show.
        if (!isHiddenChanged && null != mainActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainActivity.setStatusBarVisible(true);
        }
    }

    @Override
    public void onUnliked() {
    }

    @Override
    public void onMarkedNotInterested() {
    }

    @Override
    public void onPraised() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes the feed and topic caches each time the fragment stops.
        saveLocalData();
    }

    @Override
    public void onDestroy() {
        AppBus.getInstance().unregister(this);
        // Drops pending delayed runnables and message 1, so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime >= 800) {
            lastClickTime = System.currentTimeMillis();
            switch (v.getId()) {
                case R.id.iv_edit:
                    // 加号 - 梦圈
                    EventTracker.getInstance(mainActivity).trackDreamCircleAddClick();
                    if (!AppUtil.getInstance().isLoggedIn(mainActivity)) {
                        gotoLogin();
                    } else {
                        Intent intent = new Intent(mainActivity, PublishDynamicActivity.class);
                        intent.putExtra("transmit_or_publish_code", 101);
                        // Code 101 selects a new post, returned with request code 108.
                        startActivityForResult(intent, 108);
                    }
                    break;
                case R.id.btn_del:
                    dismissPopup();
                    dismissDialog();
                    // Any earlier dialog is dismissed and replaced, so only one action dialog
                    // shows at a time.
                    actionDialog = DialogFactory.buildDefaultDialog(mainActivity);
                    ((MaterialDialog) actionDialog).getBuilder().cancelable(true).content(R.string.SureToDeleteThisDynamic)
                            .positiveText(this.getResources().getString(R.string.confirm_message))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    deleteDynamic();
                                }
                            })
                            .negativeText(this.getResources().getString(R.string.cancel_message))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    break;
                case R.id.btn_not_like:
                    dismissPopup();
                    dismissDialog();
                    actionDialog = DialogFactory.buildDefaultDialog(mainActivity);
                    ((MaterialDialog) actionDialog).getBuilder().cancelable(true).content(R.string.SureNotLikeThisUser)
                            .positiveText(this.getResources().getString(R.string.confirm_message))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // The author is added before blockUser, so its filter drops
                                    // that author's entries.
                                    blockedUserIds.add(dynamics.get(position).getUserId());
                                    blockUser();
                                }
                            })
                            .negativeText(this.getResources().getString(R.string.cancel_message))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    break;
                case R.id.btn_inform:
                    dismissPopup();
                    // Wraps the shared report view in a new dialog each time; the reason buttons
                    // close it through dismissDialog.
                    actionDialog = new MaterialDialog.Builder(mainActivity)
                            .cancelable(true).canceledOnTouchOutside(true).customView(informDialogView, true).build();
                    actionDialog.show();
                    break;
                case R.id.btn_cancel:
                    dismissPopup();
                    break;
                case R.id.btn_opinion_reason:
                    dismissDialog();
                    informDynamic(getString(R.string.opinion_error));
                    break;
                case R.id.btn_attack_reason:
                    dismissDialog();
                    informDynamic(getString(R.string.attack_error));
                    break;
                case R.id.btn_sexy_reason:
                    dismissDialog();
                    informDynamic(getString(R.string.sexy_error));
                    break;
                case R.id.btn_others_reason:
                    dismissDialog();
                    informDynamic(getString(R.string.others_error));
                    break;
                case R.id.tv_load_failed:
                    // Resets two gate flags and reloads both the list and topics. Offline, the
                    // failure view comes back after 2000 ms.
                    localDynamicsLoaded = false;
                    topicsLoaded = false;
                    showLoadState(1);
                    if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
                        dynamicRequests.loadDynamicList(this, this, false);
                        finishRequest();
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showLoadState(2);
                            }
                        }, 2000);
                    }
                    break;
                case R.id.tv_no_dynamic:
                    if (!AppUtil.getInstance().isLoggedIn(mainActivity)) {
                        gotoLogin();
                    } else {
                        Intent intent = new Intent(mainActivity, PublishDynamicActivity.class);
                        intent.putExtra("transmit_or_publish_code", 101);
                        startActivityForResult(intent, 108);
                    }
                    break;
            }
        }
    }

    @Subscribe
    public void refreshData(OttoEvent event) {
        // 1.若动态已删除
        if (event.isDynamicIsDelete()) {
            // The event carries no index, so the entry at the last clicked position is removed.
            dynamicAdapter.removeDynamic(position);
        }

        // 2.判断是否有投稿失败的动态
        if (event.getErrorCode() == ErrorCode.CODE_SRC_DYNAMIC_ISDELETE) {
            Iterator<Dynamic> iterator = unuploadedDynamics.iterator();
            while (iterator.hasNext()) {
                Dynamic dynamic = iterator.next();
                if (dynamic.getClientUuid().equals(event.getClientUuid())) {
                    iterator.remove();
                } else if (dynamic.getDynamicId() == event.getSrcId()) {
                    iterator.remove();
                }
            }

            if (!event.isLocalUpload()) {
                AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.oprate_error), Toast.LENGTH_SHORT);
            }
            dynamicAdapter.notifyDataSetChanged();
        }

        if (null != event.getDeleteDynamicIds() && !event.getDeleteDynamicIds().isEmpty()) {
            // Each id is looked up and removed by index; ids not in the feed are skipped.
            for (int i = 0; i < event.getDeleteDynamicIds().size(); i++) {
                int index = -1;
                for (int j = 0; j < dynamics.size(); j++) {
                    if (dynamics.get(j).getDynamicId() == event.getDeleteDynamicIds().get(i)) {
                        index = j;
                        break;
                    }
                }
                if (index >= 0) {
                    dynamicAdapter.removeDynamic(index);
                }
            }
        }

        if (null != event.getIsDeleteTopicName()) {
            for (int i = 0; i < topics.size(); i++) {
                if (topics.get(i).getName().equals(event.getIsDeleteTopicName())) {
                    topicAdapter.removeTopic(i);
                    // Returns after removing a matching topic, so the time-range update and the
                    // later steps do not run for that event.
                    return;
                }
            }
        }

        updateTimeRange();

        // Type 3 copies the comment count, praise count and praised state onto the matching entry
        // and stops at the first match.
        if (3 == event.getType()) {
            if (!dynamics.isEmpty()) {
                for (int i = 0; i < dynamics.size(); i++) {
                    if (dynamics.get(i).getDynamicId() == event.getDynamic().getDynamicId()) {
                        dynamics.get(i).setCommentNum(event.getDynamic().getCommentNum());
                        dynamics.get(i).setPraiseNum(event.getDynamic().getPraiseNum());
                        dynamics.get(i).setHasPraised(event.getDynamic().isHasPraised());
                        dynamicAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }

        if (1 == event.getType() || 2 == event.getType()) {
            if (null != event.getDynamic()) {
                dynamics.addFirst(event.getDynamic());
                dynamicAdapter.notifyDataSetChanged();
                // When the empty view is showing (refreshLayout hidden) and all loads are done,
                // hasNoMore is cleared and state 3 shown again, so the new post appears.
                if (localDynamicsLoaded && topicsLoaded && dynamicsLoaded && refreshLayout.getVisibility() == View.GONE) {
                    hasNoMore = false;
                    handler.sendEmptyMessage(1);
                }
            }
        }
    }

    // 上传成功后，用上传后的动态替换对应未上传的数据
    @Subscribe
    public void upLoadSuccessDynamic(Dynamic dynamic) {
        // Replaces the entry in place by client UUID, so the row keeps its index. An empty feed
        // just receives the entry, and a non-empty feed without a match is left unchanged.
        if (!dynamics.isEmpty()) {
            for (int i = 0; i < dynamics.size(); i++) {
                if (dynamics.get(i).getClientUuid().equals(dynamic.getClientUuid())) {
                    dynamics.remove(i);
                    dynamics.add(i, dynamic);
                    dynamicAdapter.notifyDataSetChanged();
                    return;
                }
            }
        } else {
            dynamics.add(dynamic);
            dynamicAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void refreshUserLogin(BusLogin busLogin) {
        // The new userId selects that account's cache file before the list is cleared and reloaded
        // from it.
        userId = busLogin.getUserId();
        dynamics.clear();
        dynamicAdapter.notifyDataSetChanged();
        reloadAfterLogin();
    }

    private void operateDynamic(int operateType) {
        // Does nothing when position is past the end of the list, for example after rows were
        // removed.
        if (null != dynamics && position < dynamics.size()) {
            operateDynamic(dynamics.get(position), operateType);
        }
    }

    private void operateDynamic(Dynamic dynamic, int operateType) {
        // Stamps the operation type and the logged-in user's id, avatar path and name on the entry
        // before queuing it.
        dynamic.setOperateType(operateType);
        User user = DatabaseHelper.getInstance(mainActivity).findLoginUser();
        dynamic.setLoginUserId(user.getUserID());
        dynamic.setLoginUserLogo(user.getImagePath());
        dynamic.setLoginUserName(user.getName());
        saveOperation(dynamic, operateType);
    }

    private void saveOperation(Dynamic dynamic, int operateType) {
        // The in-memory list is rebuilt from the file each time; invalid JSON is caught, which
        // leaves it empty before the save below.
        unuploadedDynamics.clear();
        boolean addOperation = true;
        String json = com.syviria.dreammoments.util.FileUtils.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.optJSONArray("list");
            if (null != jsonArray && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Dynamic newDynamic = JsonModelParser.parseDynamic(jsonArray.optJSONObject(i));
                    unuploadedDynamics.add(newDynamic);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For likes and unlikes, any queued like or unlike with the same client UUID is removed
        // and the new one not added. So a like followed by an unlike while offline leaves nothing
        // queued.
        if (operateType == 3 || operateType == 4) {
            Iterator<Dynamic> iterator = unuploadedDynamics.iterator();
            while (iterator.hasNext()) {
                Dynamic oldDynamic = iterator.next();
                if (dynamic.getClientUuid().equals(oldDynamic.getClientUuid())) {
                    if (oldDynamic.getOperateType() == 3 || oldDynamic.getOperateType() == 4) {
                        iterator.remove();
                        addOperation = false;
                    }
                }
            }
            if (addOperation) {
                unuploadedDynamics.add(dynamic);
            }
        } else if (operateType == 5 && dynamic.isNotUpLoad()) {
            // 删除未上传的动态时，移除其待上传记录
            Iterator<Dynamic> iterator = unuploadedDynamics.iterator();
            while (iterator.hasNext()) {
                Dynamic oldDynamic = iterator.next();
                if (dynamic.getClientUuid().equals(oldDynamic.getClientUuid())) {
                    iterator.remove();
                }
            }
        } else {
            // Every other case is appended as a new pending operation.
            unuploadedDynamics.add(dynamic);
        }
        // The whole list is written back, replacing the file's earlier contents.
        JsonModelParser.saveJsonList(unuploadedDynamics, MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, "list");
    }

    /**
     * A dynamic whose id was recorded as rejected gets no request; skipNextRefresh is set and
     * cleared again within the same call.
     */
    private void praiseDynamic() {
        for (int i = 0; i < pendingDynamicIds.size(); i++) {
            if (pendingDynamicIds.get(i) == dynamics.get(position).getDynamicId()) {
                skipNextRefresh = true;
                break;
            }
        }

        if (skipNextRefresh) {
            skipNextRefresh = false;
            return;
        }

        // Offline, the like is queued as operation 3; online, failures come back through
        // onPraiseError.
        if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
            dynamicRequests.praiseDynamic(this, this, dynamics.get(position).getDynamicId());
        } else {
            operateDynamic(3);
        }
    }

    private void cancelPraise() {
        // Same skip rule as praiseDynamic, checked against the current entry's id.
        for (int i = 0; i < pendingDynamicIds.size(); i++) {
            if (pendingDynamicIds.get(i) == dynamics.get(position).getDynamicId()) {
                skipNextRefresh = true;
                break;
            }
        }

        if (skipNextRefresh) {
            skipNextRefresh = false;
            return;
        }

        // Offline, the unlike is queued as operation 4; online, failures come back through
        // onUnlikeError.
        if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
            dynamicRequests.unlikeDynamic(this, this, dynamics.get(position).getDynamicId());
        } else {
            operateDynamic(4);
        }
    }

    private void togglePraise() {
        // clickedView is the row container saved by onItemClick, and it holds the animated text.
        final TextView aniText = (TextView) clickedView.findViewById(R.id.tv_comment_praise_ani);

        // The count is read before either branch. For a first like with 7 praises, the entry shows
        // 8 only when the 500 ms scale animation ends, after the request has been sent.
        final int praiseNum = dynamics.get(position).getPraiseNum();
        if (!dynamics.get(position).isHasPraised()) {
            aniText.clearAnimation();
            Animation animation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500);
            aniText.setVisibility(View.VISIBLE);
            aniText.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    aniText.setVisibility(View.INVISIBLE);
                    dynamics.get(position).setPraiseNum(praiseNum + 1);
                    dynamics.get(position).setHasPraised(true);
                    dynamicAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            praiseDynamic();
        } else {
            // Undoing a like updates the count and state at once, with no animation, then sends or
            // queues the unlike.
            aniText.clearAnimation();
            aniText.setVisibility(View.INVISIBLE);
            dynamics.get(position).setPraiseNum(praiseNum - 1);
            dynamics.get(position).setHasPraised(false);
            dynamicAdapter.notifyDataSetChanged();

            cancelPraise();
        }
    }

    private void refreshAfterAction() {
        // Removes the entry at position and recomputes the time range; an empty feed skips the
        // removal.
        if (dynamics != null && !dynamics.isEmpty()) {
            dynamicAdapter.removeDynamic(position);
        }
        updateTimeRange();
    }

    private void informDynamic(String reason) {
        for (int i = 0; i < pendingDynamicIds.size(); i++) {
            if (pendingDynamicIds.get(i) == dynamics.get(position).getDynamicId()) {
                skipNextRefresh = true;
                break;
            }
        }
        // A rejected id gets a failure toast and its row is removed without storing a report.
        if (skipNextRefresh) {
            skipNextRefresh = false;
            AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.inform_failed), Toast.LENGTH_SHORT);
            dynamicAdapter.removeDynamic(position);
            return;
        }

        if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
            dynamicRequests.informDynamic(this, this, dynamics.get(position).getDynamicId(), reason);
        } else {
            // Offline, the report is stored with its reason and the row removed, the same as after
            // a server reply.
            reportManager.reportDynamic(1, dynamics.get(position).getDynamicId(), reason);
            refreshAfterAction();
        }
    }

}
