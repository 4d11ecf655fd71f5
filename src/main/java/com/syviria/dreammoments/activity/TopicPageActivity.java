/*
 * Shows one topic's header and its list of dynamics. The topic is loaded by the name passed in the
 * intent; the list is then merged with sorted dynamics, extended at the top by pull refresh and at
 * the bottom by load-more, and the page switches to its loaded state once both topicLoaded and
 * listLoaded are set. Row clicks store the row index in position and the row view in clickedView,
 * and the popup menu, report dialog, praise toggle and request callbacks all read those fields
 * later. Without a network, praise, unpraise and delete actions are queued in a JSON file and
 * reports in a PendingReportStore. finish posts the ids removed from this page on the bus.
 */
package com.syviria.dreammoments.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.share.ShareManager;
import com.syviria.dreambook.view.widget.OverlayPopupWindow;
import com.syviria.dreammoments.adapter.DynamicAdapter;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.DynamicRequests;
import com.syviria.dreammoments.util.FileUtils;
import com.syviria.dreammoments.util.JsonModelParser;
import com.syviria.dreammoments.util.TextWidthUtil;
import com.syviria.report.pending.PendingReportStore;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题页面
 */
public class TopicPageActivity extends ToolbarActivity implements View.OnClickListener, XRecyclerView.LoadingListener, DynamicAdapter.ItemActionListener,
        DynamicRequests.UnlikeCallback, DynamicRequests.DeleteCallback, DynamicRequests
        .PraiseCallback, DynamicRequests.DynamicActionCallback, DynamicRequests.SortedDynamicsCallback, DynamicRequests.TopicByNameCallback, DynamicRequests
        .InformCallback, DynamicRequests.TopicDynamicsMoreCallback, DynamicRequests.TopicDynamicsRefreshCallback {
    /**
     * Read from the intent's "topicId" extra, -1 when absent, and passed only to
     * loadSortedDynamics; refresh and load-more use topic.getId() instead.
     */
    private int topicId;
    /**
     * Comes from the intent. An empty or null name sends the page straight to the failed state;
     * the name is also sent to loadSortedDynamics and posted on the bus by onActionNotFound.
     */
    private String topicName;
    /**
     * Only decides which toast onActionNotFound shows and whether it posts the topic name on the
     * bus.
     */
    private String fromWhere;
    /**
     * Null until onTopicByNameLoaded or onTopicDynamicsRefreshed sets it; pull refresh, load-more,
     * the join button, transmit and '#' clicks all dereference it.
     */
    private Topic topic;
    /**
     * Set by the first page and by every load-more result; once false, onLoadMore shows the
     * no-more footer instead of requesting.
     */
    private boolean hasMore;
    /**
     * Every delayed action on this page is posted here, so the single removeCallbacksAndMessages
     * call in onStop cancels all of them at once.
     */
    private final Handler handler = new Handler();
    /**
     * Banner that reports how many new dynamics a pull refresh brought.
     */
    private TextView newDynamicTip;
    // 非初次加载时显示的“正在加载...”布局
    private LinearLayout loadingLayout;
    // “正在加载...”显示的view
    private SwipeRefreshLayout loadingRefresh;
    // 没有网络后点击重新加载的TextView
    private TextView loadFailedText;
    // 加载失败的线性布局
    private LinearLayout loadFailedLayout;
    // 点击'+'加入话题的按钮
    private TextView joinButton;
    // 动态的group list的下拉刷新布局
    private SwipeRefreshLayout refreshLayout;
    // 动态相关的网络请求
    private DynamicRequests dynamicRequest;
    // 分享按钮
    private ImageView shareImage;
    // 动态操作菜单弹窗
    private OverlayPopupWindow popupWindow;
    // 动态的list view
    private XRecyclerView dynamicList;
    // 动态的list数据
    private LinkedList<Dynamic> dynamics;
    /**
     * Scratch list reused by onTopicDynamicsRefreshed; it is cleared on each non-empty refresh and
     * then prepended to dynamics.
     */
    private List<Dynamic> newDynamics;
    /**
     * In-memory copy of the offline queue file; saveUnuploadedDynamic rebuilds it from the file on
     * every call before changing it.
     */
    private List<Dynamic> unuploadedDynamics;
    // 上述popupWindow的自定义布局
    private View popupContent;
    // 上述popupWindow的自定义布局的根布局
    private View popupRoot;
    // 上次点击的时间，用于防止重复点击
    private long lastClickTime;
    // 点击了那行数据的位置
    private int position;
    // 点击'动作'按钮的布局
    private View clickedView;
    // 弹出的对话框
    private Dialog dialog;
    // 举报弹窗
    private View informDialogView;
    // 记录被举报过的id
    private List<Long> informedIds;
    // 刷新时与已有动态重复的数量
    private int newCount;
    /**
     * One-shot flag set by the informedIds scans in reportDynamic, praiseDynamic and cancelPraise;
     * each of them resets it right after reading it, so it is false between calls.
     */
    private boolean alreadyReported;
    // 话题描述
    private String topicDescription;
    // 话题动态数量
    private TextView tv_join_num;
    // 话题名字的textview
    private TextView tv_topic_name;
    // 话题图片的imageview
    private ImageView iv_topic;
    // 被删除的动态的dynamicId
    private List<Long> deletedIds;
    // 正在请求删除的动态
    private Dynamic deletingDynamic;
    // 本页面的适配器
    private DynamicAdapter adapter;
    // 无网络时暂存举报信息
    private PendingReportStore reportHelper;
    // 最顶部和最底部动态的排序信息
    private int firstOrderNum, lastOrderNum;
    // 最顶部和最底部动态的时间戳
    private long firstCreateTime, lastCreateTime;
    /**
     * Set by the topic callbacks; the loaded state (switchState(3)) is shown only when this and
     * listLoaded are both true.
     */
    private boolean topicLoaded = false;
    /**
     * Set only by onSortedDynamicsLoaded, even when the sorted list is null or empty.
     */
    private boolean listLoaded = false;
    private User user;
    /**
     * Set to false in initData; switchState(1) uses it to choose between the full-screen spinner
     * and the smaller loading layout.
     */
    private boolean firstLoad = true;

    /**
     * 关闭dialog
     */
    private void dismissDialog() {
        // Used before any new dialog is opened, so that at most one dialog held in this field is
        // showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 计算目前动态list中，最顶层和最底层的排序序号
     */
    private void refreshOrderRange() {
        // An empty list resets all four paging cursors to 0.
        if (dynamics == null || dynamics.isEmpty()) {
            firstOrderNum = 0;
            lastOrderNum = 0;
            firstCreateTime = 0;
            lastCreateTime = 0;
        } else {
            // Only entries whose isSort is 0 count toward the cursors, so entries placed by
            // onSortedDynamicsLoaded do not move them.
            LinkedList<Dynamic> sortedDynamics = new LinkedList<>();
            for (Dynamic dynamic : dynamics) {
                if (dynamic.getIsSort() == 0) {
                    sortedDynamics.add(dynamic);
                }
            }
            if (sortedDynamics.isEmpty()) {
                firstOrderNum = 0;
                lastOrderNum = 0;
                firstCreateTime = 0;
                lastCreateTime = 0;
                return;
            }
            // The first entry's values are sent by pull refresh and the last entry's by load-more.
            // Example: [A(isSort 1), B(order 40, time t2), C(order 38, time t1)] gives first =
            // 40/t2 and last = 38/t1.
            firstOrderNum = sortedDynamics.getFirst().getOrderNum();
            firstCreateTime = sortedDynamics.getFirst().getCreateTime();
            lastOrderNum = sortedDynamics.getLast().getOrderNum();
            lastCreateTime = sortedDynamics.getLast().getCreateTime();
        }
    }

    /**
     * 保存一条未上传的动态的操作信息
     *
     * @param dynamic
     * @param operateType
     */
    private void saveUnuploadedDynamic(Dynamic dynamic, int operateType) {
        // The queue file is the source of truth: whatever the list held from a previous call is
        // discarded and rebuilt from the file.
        unuploadedDynamics.clear();
        String jsonString = FileUtils.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
        try {
            // A parse failure is only logged; the list keeps whatever entries were read before the
            // failure, and the new entry is still added and saved below.
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.optJSONArray("list");
            Dynamic queuedDynamic;
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    queuedDynamic = JsonModelParser.parseDynamic(jsonArray.optJSONObject(i));
                    unuploadedDynamics.add(queuedDynamic);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Types 3 and 4, the ones praiseDynamic and cancelPraise queue, cancel out. Any queued
        // entry with the same client uuid, of any type, is removed and the new one is dropped;
        // with no match it is appended. Example: queue [X(uuid u1, type 3)] plus a new type 4 for
        // u1 leaves an empty queue.
        if (operateType == 3 || operateType == 4) {
            Iterator<Dynamic> newDynamicIter = unuploadedDynamics.iterator();
            boolean hasOldDynamic = false;
            while (newDynamicIter.hasNext()) {
                Dynamic oldDynamic = newDynamicIter.next();
                // The incoming dynamic's client uuid is dereferenced, so it must not be null here.
                if (dynamic.getClientUuid().equals(oldDynamic.getClientUuid())) {
                    newDynamicIter.remove();
                    hasOldDynamic = true;
                }
            }
            if (!hasOldDynamic) {
                unuploadedDynamics.add(dynamic);
            }
        } else {
            // All other types are appended without any duplicate check.
            unuploadedDynamics.add(dynamic);
        }
        // The whole list is written back under the same "list" key read above.
        JsonModelParser.saveJsonList(unuploadedDynamics, MXRConstant
                .UNUPLOAD_DYNAMIC_DATA_FILE, "list");
    }

    /**
     * 分享话题
     *
     * @param topic
     */
    private void shareTopic(final Topic topic) {
        // A StoreBook is filled in as the carrier for the share call, with share type 4 and book
        // type "topic_page_type".
        EventTracker.getInstance(this).trackDreamCircleTopicShareClick();
        StoreBook book = new StoreBook();
        book.setSdkShareType(4);
        book.setCoverImagePath(topic.getPic());
        String topicName = topic.getName();
        String topicDescription = topic.getDescription();
        // Shows the description in the field (read by getTopicDescription) and hands it with the
        // name to ARUtil.saveTopic before sharing.
        setTopicDescription(topicDescription);
        book.setBookName(topicName);
        ARUtil.getInstance().saveTopic(this, topicName, topicDescription);
        book.setBookType("topic_page_type");
        book.setPressID(String.valueOf(topic.getId()));
        // Example: topic id 17 gives ".../community/topic/share.html?appId=<app id>&tpid=17" on
        // the TOPIC_SHARE_URL base.
        String url = URLS.TOPIC_SHARE_URL + "/community/topic/share.html?appId=" + MXRConstant
                .MXR_APPID + "&tpid=" + topic.getId();
        ShareManager.getInstance().shareContent(this, book, topic.getPic(), url, MXRConstant
                .TOPIC_TITLE + topicName, "");
    }

    /**
     * 举报动态
     *
     * @param reason 举报理由
     */
    private void reportDynamic(String reason) {
        // informedIds collects ids whose earlier actions failed or were rejected (see
        // onActionFailed and onActionRejected); reporting one of them again only shows the
        // inform_failed toast.
        for (int i = 0; i < informedIds.size(); i++) {
            if (informedIds.get(i) == dynamics.get(position).getDynamicId()) {
                alreadyReported = true;
                break;
            }
        }
        if (alreadyReported) {
            AppUtil.getInstance().showCustomToast(TopicPageActivity.this, getString(R.string
                    .inform_failed), Toast.LENGTH_SHORT);
            // Reset so that the next scan starts from false.
            alreadyReported = false;
        } else {
            if (AppUtil.getInstance().isNetworkAvailable(this)) {
                // The outcome arrives in this activity's callback methods, which read position
                // again at the time they run.
                dynamicRequest.informDynamic(this, this, dynamics.get(position).getDynamicId(),
                        reason);
            } else {
                // Offline, the report is stored with type 2 for later and the row is removed at
                // once, as if the report had succeeded.
                reportHelper.reportDynamic(2, dynamics.get(position).getDynamicId(), reason);
                removeCurrentDynamic();
            }
        }
    }

    /**
     * 记录当前动态在没有网络情况下的操作
     *
     * @param operateType 操作类型
     */
    private void operateDynamic(int operateType) {
        // No-op when position is past the end of the list, for example after a row was removed.
        if (dynamics != null && position < dynamics.size()) {
            operateDynamic(dynamics.get(position), operateType);
        }
    }

    /**
     * Mutates the list entry itself: it stamps the operate type and the logged-in user's id, logo
     * and name, then queues it in the offline file.
     */
    private void operateDynamic(Dynamic dynamic, int operateType) {
        dynamic.setOperateType(operateType);
        // The result of findLoginUser is dereferenced without a null check, so a logged-in user is
        // required on every path that reaches here.
        User user = DatabaseHelper.getInstance(this).findLoginUser();
        dynamic.setLoginUserId(user.getUserID());
        dynamic.setLoginUserLogo(user.getImagePath());
        dynamic.setLoginUserName(user.getName());
        saveUnuploadedDynamic(dynamic, operateType);
    }

    /**
     * 展示“加载后的提示”
     *
     * @param text
     */
    private void showNewDynamicTip(String text) {
        // The tip slides in, stays for 1500 ms, then slides out. The pull-refresh spinner stops
        // and load-more is re-enabled only when the slide-out starts, so a refresh ends after its
        // result is shown. If onStop clears the handler first, onStop runs that reset itself.
        newDynamicTip.setVisibility(View.VISIBLE);
        newDynamicTip.setText(text);
        final Animation pushTopIn = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
        newDynamicTip.startAnimation(pushTopIn);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation pushTopOut = AnimationUtils.loadAnimation(TopicPageActivity.this, R
                        .anim.push_top_out);
                newDynamicTip.startAnimation(pushTopOut);
                pushTopOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        refreshLayout.setRefreshing(false);
                        dynamicList.setLoadingMoreEnabled(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden only when the slide-out ends, so the banner stays visible while
                        // it animates away.
                        newDynamicTip.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }, 1500);
    }

    /**
     * 切换到此次需要的状态，“正在加载”，“加载失败，请点击重新加载”，“加载完成”；
     *
     * @param state 表示提供前端界面转换状态的参数，“1”表示“正在加载”，“2”表示“加载失败，
     *              请点击重新加载”，“3”表示“加载完成”
     */
    private void switchState(int state) {
        // Any value other than 1, 2 or 3 changes nothing.
        switch (state) {
            case 1:
                if (firstLoad) {
                    loadFailedLayout.setVisibility(View.GONE);
                    loadingRefresh.setVisibility(View.VISIBLE);
                    loadingRefresh.setRefreshing(true);
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    loadFailedLayout.setVisibility(View.GONE);
                    loadingRefresh.setVisibility(View.GONE);
                    loadingRefresh.setRefreshing(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                // Hides the whole feed and shows the failed layout, whose text view retries
                // through onClick.
                refreshLayout.setVisibility(View.GONE);
                loadFailedLayout.setVisibility(View.VISIBLE);
                loadingRefresh.setRefreshing(false);
                loadingRefresh.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                break;
            case 3:
                // Shows the feed and hides every loading and failure view.
                refreshLayout.setVisibility(View.VISIBLE);
                loadFailedLayout.setVisibility(View.GONE);
                loadingRefresh.setVisibility(View.GONE);
                //加载完毕后，隐藏“正在加载界面”
                loadingLayout.setVisibility(View.GONE);
                loadingRefresh.setRefreshing(false);
                break;
        }
    }

    /**
     * 设置话题描述
     *
     * @param topicDescription
     */
    private void setTopicDescription(String topicDescription) {
        this.topicDescription = topicDescription;
    }

    /**
     * 获取话题描述
     *
     * @return
     */
    public String getTopicDescription() {
        // Null until shareTopic has run once.
        return topicDescription;
    }

    /**
     * 初始化变量
     */
    private void initData() {
        // The lists must exist before initViews, because the adapter is built over this same
        // dynamics instance and sees every later change to it.
        dynamics = new LinkedList<>();
        newDynamics = new ArrayList<>();
        unuploadedDynamics = new ArrayList<>();
        informedIds = new ArrayList<>();
        deletedIds = new ArrayList<>();
        dynamicRequest = new DynamicRequests();
        reportHelper = new PendingReportStore(this);
        firstLoad = false;//确定初次加载结束
        // Read at creation and again by showPopupMenu for the owner check.
        user = DatabaseHelper.getInstance(this).findLoginUser();
    }

    private void initViews() {
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        FrameLayout topicLayout = (FrameLayout) findViewById(R.id.fl_topic);
        dynamicList = (XRecyclerView) findViewById(R.id.xrv_topic);
        loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
        loadFailedText = (TextView) findViewById(R.id.tv_load_failed);
        loadingRefresh = (SwipeRefreshLayout) findViewById(R.id.sfl_loading);
        // The full-screen spinner starts before any request, so it is spinning while the topic is
        // fetched.
        loadingRefresh.setRefreshing(true);
        loadingRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.text_blue_color));
        shareImage = (ImageView) findViewById(R.id.iv_share);
        joinButton = (TextView) findViewById(R.id.tv_join);
        newDynamicTip = (TextView) findViewById(R.id.tv_new_dynamic);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sfl_refresh);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.text_blue_color));
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Load-more is turned off for the duration of a pull refresh. It is turned back on
                // by the tip's slide-out, by the refresh failure paths or by the offline branch
                // below.
                dynamicList.setLoadingMoreEnabled(false);
                // Counts refreshed items that were already in the list; onTopicDynamicsRefreshed
                // uses it to compute the number shown in the tip.
                newCount = 0;
                if (AppUtil.getInstance().isNetworkAvailable(TopicPageActivity.this)) {
                    // Asks for dynamics newer than the top cursors from refreshOrderRange; topic
                    // must already be loaded.
                    dynamicRequest.refreshTopicDynamics(TopicPageActivity.this,
                            TopicPageActivity.this, topic.getId(), firstCreateTime,
                            firstOrderNum);
                } else {
                    // Offline, the spinner keeps turning for 2 s before it stops and the
                    // network_error toast appears.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            dynamicList.setLoadingMoreEnabled(true);
                            AppUtil.getInstance().showCustomToast(TopicPageActivity.this,
                                    getString(R.string.network_error), Toast
                                            .LENGTH_SHORT);
                        }
                    }, 2000);
                }
            }
        });
        // Join stays disabled and grey until onTopicByNameLoaded has a topic to attach to the
        // publish screen.
        joinButton.setFocusable(false);
        joinButton.setClickable(false);
        joinButton.setEnabled(false);
        joinButton.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));

        // Inflated with contentLayout only for layout params (attach is false); the same view
        // backs the popup for its whole life.
        popupRoot = LayoutInflater.from(this).inflate(R.layout.dream_group_popup_layout,
                contentLayout, false);
        // 实例化popupWindow
        popupWindow = new OverlayPopupWindow(this, popupRoot);
        // 寻找自定义的布局
        popupContent = popupRoot.findViewById(R.id.ll_popup_view);
        // Inflated once and reused as the custom view of every report dialog built in onClick.
        informDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_inform_dynamic,
                contentLayout, false);

        dynamicList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false));
        // The adapter holds the dynamics list itself, so changes to the list take effect after a
        // notifyDataSetChanged call.
        adapter = new DynamicAdapter(dynamics, this);
        dynamicList.setAdapter(adapter);
        dynamicList.setLoadingMoreEnabled(true);
        dynamicList.setPullRefreshEnabled(true);
        dynamicList.setLoadingListener(this);
        dynamicList.setItemAnimator(new DefaultItemAnimator());
        dynamicList.setLoadingMoreProgressStyle(2);
        dynamicList.setRefreshProgressStyle(-1);
        // Clears headers first so the topic header added below is the only custom header.
        dynamicList.removeAllHeaderView();
        View topicView = LayoutInflater.from(this).inflate(R.layout.topic_page_head, topicLayout, false);
        iv_topic = (ImageView) topicView.findViewById(R.id.iv_topic);
        tv_topic_name = (TextView) topicView.findViewById(R.id.tv_topic);
        tv_join_num = (TextView) topicView.findViewById(R.id.tv_join_num);
        // 获取屏幕的分辨率
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Header height scales with screen width; for example, a 1080 px wide screen gives
        // (int)(0.49327… × 1080) = 532 px.
        int topicHeadHeight = (int) (0.49327354260089685f * metrics.widthPixels);
        topicView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topicHeadHeight));
        dynamicList.addHeaderView(topicView);
    }

    /**
     * 读取传来的intent
     */
    private void readIntent() {
        Intent intent = getIntent();
        // The intent may carry only topicName, as the '#' links in onPartialClick do, in which
        // case topicId stays -1.
        topicName = intent.getStringExtra("topicName");
        topicId = intent.getIntExtra("topicId", -1);
        fromWhere = intent.getStringExtra("fromwhere");
        // With no name there is nothing to look up, so the failed state is shown immediately.
        if (TextUtils.isEmpty(topicName)) {
            switchState(2);
        } else {
            if (AppUtil.getInstance().isNetworkAvailable(this)) {
                // The result arrives in onTopicByNameLoaded or onTopicByNameFailed.
                dynamicRequest.loadTopicByName(TopicPageActivity.this, this, topicName);
            } else {
                // Offline, the spinner runs for 2 s before the failed state is shown.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchState(2);
                    }
                }, 2000);
            }
        }
    }

    /**
     * 绑定需要的自定义的监听器
     */
    private void bindListeners() {
        // 绑定onClick的监听器
        shareImage.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        loadFailedText.setOnClickListener(this);
        informDialogView.findViewById(R.id.btn_opinion_reason).setOnClickListener(this);
        informDialogView.findViewById(R.id.btn_attack_reason).setOnClickListener(this);
        informDialogView.findViewById(R.id.btn_sexy_reason).setOnClickListener(this);
        informDialogView.findViewById(R.id.btn_others_reason).setOnClickListener(this);
        // 设置列表条目的点击监听
        adapter.setItemListener(this);
        // Leaving through the toolbar goes through finish, so deleted ids are still posted.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // 点击弹窗外部区域时收起弹窗
        popupRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation pushBottomOut = AnimationUtils.loadAnimation(TopicPageActivity.this, R
                        .anim.push_bottom_out);
                // The slide-out starts first, and the popup is dismissed 200 ms later so the
                // animation is visible.
                popupContent.startAnimation(pushBottomOut);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The popup may already have been dismissed by a menu button within those
                        // 200 ms.
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
                }, 200);
            }
        });
        // 用于获取点击事件的控件
        popupRoot.findViewById(R.id.btn_del).setOnClickListener(this);
        popupRoot.findViewById(R.id.btn_not_like).setOnClickListener(this);
        popupRoot.findViewById(R.id.btn_inform).setOnClickListener(this);
        popupRoot.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     * 删除一个动态
     */
    private void deleteDynamic() {
        // Online, the dynamic is kept in deletingDynamic so onDeleteError can queue it after the
        // row is already gone.
        if (AppUtil.getInstance().isNetworkAvailable(this)) {
            deletingDynamic = dynamics.get(position);
            dynamicRequest.deleteDynamic(this, this, dynamics.get(position)
                    .getDynamicId());
        } else {
            // Offline, the delete is queued with type 5.
            operateDynamic(5);
        }
        // The row is removed at once, whatever the request's result, and its id is recorded for
        // finish to post.
        if (dynamics != null && !dynamics.isEmpty()) {
            deletedIds.add(dynamics.get(position).getDynamicId());
            adapter.removeDynamicAt(position);
        }
        refreshOrderRange();
        // Removing the last dynamic closes the page after 300 ms.
        if (dynamics.isEmpty()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        }
    }

    /**
     * 移除当前选择的动态
     */
    private void removeCurrentDynamic() {
        // Same removal as in deleteDynamic; used after a report succeeds or is stored for later.
        if (dynamics != null && !dynamics.isEmpty()) {
            deletedIds.add(dynamics.get(position).getDynamicId());
            adapter.removeDynamicAt(position);
        }
        refreshOrderRange();
        if (dynamics.isEmpty()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        }
    }

    /**
     * 喜欢或者取消喜欢一个动态
     */
    private void togglePraise() {
        // clickedView is the row passed to the last onItemClick, so the animation plays on that
        // row.
        final TextView textView = (TextView) clickedView.findViewById(R.id
                .tv_comment_praise_ani);
        // The count is captured before the change. Example: 7 becomes 8 once the 500 ms scale ends
        // when praising, and becomes 6 at once when unpraising.
        final int praiseNum = dynamics.get(position).getPraiseNum();
        if (!dynamics.get(position).isHasPraised()) {
            textView.clearAnimation();
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation
                    .RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(500);//设置动画持续时间
            textView.setVisibility(View.VISIBLE);
            textView.startAnimation(scaleAnimation);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    textView.setVisibility(View.INVISIBLE);
                    // Every click handler ignores clicks within 800 ms of the previous one, so
                    // another click cannot change position before this 500 ms animation ends.
                    dynamics.get(position).setPraiseNum(praiseNum + 1);
                    dynamics.get(position).setHasPraised(true);
                    adapter.notifyDataSetChanged();
                }
            });
            // The request is sent immediately, while the displayed count waits for the animation.
            praiseDynamic();
        } else {
            textView.clearAnimation();
            textView.setVisibility(View.INVISIBLE);
            dynamics.get(position).setPraiseNum(praiseNum - 1);
            dynamics.get(position).setHasPraised(false);
            // Unpraising updates the row first and then sends the request.
            adapter.notifyDataSetChanged();
            cancelPraise();
        }
    }

    /**
     * 点赞一条动态
     */
    private void praiseDynamic() {
        // Ids in informedIds get no request and are not queued; only the local count changes.
        for (int i = 0; i < informedIds.size(); i++) {
            if (informedIds.get(i) == dynamics.get(position).getDynamicId()) {
                alreadyReported = true;
                break;
            }
        }
        if (alreadyReported) {
            alreadyReported = false;
        } else {
            if (AppUtil.getInstance().isNetworkAvailable(this)) {
                // Errors come back through onPraiseError or onActionRejected, which queue the
                // praise with type 3.
                dynamicRequest.praiseDynamic(this, this, dynamics.get(position).getDynamicId());
            } else {
                // Offline, the praise is queued with type 3, which saveUnuploadedDynamic cancels
                // against a queued entry with the same uuid.
                operateDynamic(3);
            }
        }
    }

    /**
     * 取消点赞一条动态
     */
    private void cancelPraise() {
        // Same informedIds check as in praiseDynamic.
        for (int i = 0; i < informedIds.size(); i++) {
            if (informedIds.get(i) == dynamics.get(position).getDynamicId()) {
                alreadyReported = true;
                break;
            }
        }
        if (alreadyReported) {
            alreadyReported = false;
        } else {
            if (AppUtil.getInstance().isNetworkAvailable(this)) {
                dynamicRequest.unlikeDynamic(this, this, dynamics.get(position).getDynamicId());
            } else {
                // Offline, the unpraise is queued with type 4.
                operateDynamic(4);
            }
        }
    }

    /**
     * 登录
     */
    private void gotoLogin() {

        Intent intent = new Intent(TopicPageActivity.this, LoginActivity.class);
        // Opens login with type 1 and request code 112, and slides it up over this page.
        intent.putExtra("type", 1);
        startActivityForResult(intent, 112);
        overridePendingTransition(R.anim.anim_login_up, 0);
    }

    /**
     * 展示popMenu菜单
     */
    private void showPopupMenu() {
        // The not-like entry is hidden for every dynamic on this page.
        popupRoot.findViewById(R.id.ll_not_like).setVisibility(View.GONE);
        // Reloaded on each opening because the user may have logged in after onCreate.
        user = DatabaseHelper.getInstance(this).findLoginUser();
        // The owner of the dynamic sees delete and everyone else sees report; both act on
        // position.
        if (dynamics.get(position).getUserId() == user.getUserID()) {
            popupRoot.findViewById(R.id.ll_inform).setVisibility(View.GONE);
            popupRoot.findViewById(R.id.ll_del).setVisibility(View.VISIBLE);
        } else {
            popupRoot.findViewById(R.id.ll_del).setVisibility(View.GONE);
            popupRoot.findViewById(R.id.ll_inform).setVisibility(View.VISIBLE);
        }
        Animation pushBottomIn = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
        popupContent.startAnimation(pushBottomIn);
        popupWindow.showAtLocation(dynamicList, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 移除弹窗
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onClick(final View v) {
        // 800 ms debounce shared with onItemClick and onPartialClick through lastClickTime.
        // Example: clicks at 1000 and 1500 ms leave the second ignored (500 < 800), while a click
        // at 1900 ms is handled.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.iv_share:
                // Sharing needs a network and a loaded topic with a name.
                if (AppUtil.getInstance().isNetworkAvailable(this) && topic != null && topic.getName() != null) {
                    shareTopic(topic);
                } else {
                    AppUtil.getInstance().showCustomToast(TopicPageActivity.this, getString(R.string
                            .network_error), Toast.LENGTH_SHORT);
                }
                break;
            case R.id.tv_join:
                if (!AppUtil.getInstance().isLoggedIn(this)) {
                    // A logged-out tap on join is tracked with the topic-share event and then goes
                    // to login.
                    EventTracker.getInstance(this).trackDreamCircleTopicShareClick();
                    gotoLogin();
                } else {
                    Intent intent;
                    // A topic with bind content publishes through BindPublishDynamicActivity. Code
                    // 101 carries the topic here, while code 100 in onItemClick carries a dynamic.
                    if (topic.getBindTopicContent() != null) {
                        intent = new Intent(TopicPageActivity.this, BindPublishDynamicActivity
                                .class);
                        intent.putExtra("transmit_or_publish_code", 101);
                        intent.putExtra("topic", topic);
                        startActivity(intent);
                    } else {
                        intent = new Intent(TopicPageActivity.this, PublishDynamicActivity.class);
                        intent.putExtra("transmit_or_publish_code", 101);
                        intent.putExtra("topic", topic);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.tv_load_failed:
                // Retrying shows the loading state and runs the whole topic lookup again from the
                // intent.
                switchState(1);
                readIntent();
                break;
            case R.id.btn_del:
                dismissPopup();
                dismissDialog();
                // Only the positive button deletes; position still points at the row that opened
                // the popup.
                dialog = DialogFactory.buildDefaultDialog(this);
                ((MaterialDialog) dialog).getBuilder().cancelable(true).content(R.string.SureToDeleteThisDynamic)
                        .positiveText(getResources().getString(R.string.confirm_message))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog,
                                    DialogAction dialogAction) {
                                deleteDynamic();
                            }
                        }).negativeText(getResources().getString(R.string.cancel_message))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog,
                                    DialogAction dialogAction) {
                                materialDialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.btn_opinion_reason:
                // Each reason button closes the report dialog and reports the current row with its
                // localized reason text.
                dismissDialog();
                String opinionReason = getString(R.string.opinion_error);
                reportDynamic(opinionReason);
                break;
            case R.id.btn_attack_reason:
                dismissDialog();
                String attackReason = getString(R.string.attack_error);
                reportDynamic(attackReason);
                break;
            case R.id.btn_sexy_reason:
                dismissDialog();
                String sexReason = getString(R.string.sexy_error);
                reportDynamic(sexReason);
                break;
            case R.id.btn_others_reason:
                dismissDialog();
                String otherReason = getString(R.string.others_error);
                reportDynamic(otherReason);
                break;
            case R.id.btn_inform:
                dismissPopup();
                // A new dialog is built each time around the same informDialogView and kept in
                // dialog so dismissDialog can close it.
                dialog = new MaterialDialog.Builder(this).cancelable(true).canceledOnTouchOutside(true).customView(informDialogView, true).build();
                dialog.show();
                break;
            case R.id.btn_cancel:
                dismissPopup();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_page);
        // The order matters: initData creates the list the adapter wraps, initViews creates the
        // views that readIntent's switchState touches, and bus registration comes last so events
        // arrive after the adapter exists.
        initData();
        initViews();
        readIntent();
        bindListeners();
        AppBus.getInstance().register(this);
    }

    @Override
    public void onRefresh() {
        // The list's own pull-refresh just completes at once; the real refresh is the
        // SwipeRefreshLayout listener set in initViews.
        dynamicList.refreshComplete();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        AppBus.getInstance().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also drops any pending delayed finish, failure toast or popup dismissal, so none of them
        // runs after the page stops.
        handler.removeCallbacksAndMessages(null);
        if (newDynamicTip.getVisibility() == View.VISIBLE) {
            newDynamicTip.clearAnimation();
            newDynamicTip.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            dynamicList.setLoadingMoreEnabled(true);
        }
    }

    /**
     * 点击了一条动态
     */
    @Override
    public void onItemClick(View source, View target, int pos) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        clickedView = source;
        // The adapter position is shifted down by two to index dynamics. Example: pos 5 gives
        // index 3, and pos 0 or 1 is clamped to 0.
        position = pos - 2;
        if (position < 0) {
            position = 0;
        }
        switch (target.getId()) {
            case R.id.ll_book_info:
                Intent bookIntent = new Intent(TopicPageActivity.this, BookDetailActivity.class);
                // Book and zone links open without any login check; the source types 13 and 6 are
                // passed along as they are.
                bookIntent.putExtra("bookGUID", dynamics.get(position).getContentBookId());
                bookIntent.putExtra("download_source_type", 13);
                startActivity(bookIntent);
                break;
            case R.id.ll_zone_info:
            case R.id.ll_transpond_zone_info:
                Intent zoneIntent = new Intent(TopicPageActivity.this, BooksActivity.class);
                zoneIntent.putExtra("tagId", dynamics.get(position).getContentZoneId());
                zoneIntent.putExtra("tagName", dynamics.get(position).getContentZoneName());
                zoneIntent.putExtra("dynamicPage", true);
                zoneIntent.putExtra("download_source_type", 6);
                startActivity(zoneIntent);
                break;
            case R.id.ll_transpond_book_info:
                Intent transpondIntent = new Intent(TopicPageActivity.this, BookDetailActivity
                        .class);
                transpondIntent.putExtra("bookGUID", dynamics.get(position).getContentBookId());
                transpondIntent.putExtra("download_source_type", 13);
                startActivity(transpondIntent);
                break;
            case R.id.tv_join_qa:
                //如果登录了，并且网络可用，那么再跳转
                if (AppUtil.getInstance().checkLoginAndNetwork(this)) {
                    Intent examIntent = new Intent(TopicPageActivity.this, ExamActivity.class);
                    examIntent.putExtra("qaId", dynamics.get(position)
                            .getQaId());
                    startActivity(examIntent);
                }
                break;
            case R.id.iv_edit_list:
                if (!AppUtil.getInstance().isLoggedIn(this)) {
                    gotoLogin();
                } else {
                    // Any open popup is closed before the menu for the new row is shown.
                    dismissPopup();
                    showPopupMenu();
                }
                break;
            case R.id.ll_transmit:
                if (!AppUtil.getInstance().isLoggedIn(this)) {
                    gotoLogin();
                } else {
                    Intent intent;
                    if (topic.getBindTopicContent() != null) {
                        intent = new Intent(TopicPageActivity.this, BindPublishDynamicActivity
                                .class);
                        // Code 100 forwards the clicked dynamic to the publish screen.
                        intent.putExtra("transmit_or_publish_code", 100);
                        intent.putExtra("dynamic", dynamics.get
                                (position));
                        startActivity(intent);
                    } else {
                        intent = new Intent(TopicPageActivity.this, PublishDynamicActivity.class);
                        intent.putExtra("transmit_or_publish_code", 100);
                        intent.putExtra("dynamic", dynamics.get
                                (position));
                        startActivity(intent);
                    }
                }
                break;
            case R.id.ll_comment:
                if (!AppUtil.getInstance().isLoggedIn(this)) {
                    gotoLogin();
                } else {
                    Intent intent = new Intent(TopicPageActivity.this, DynamicDetailActivity
                            .class);
                    intent.putExtra("dynamicId", dynamics.get(position).getDynamicId());
                    startActivity(intent);
                }
                break;
            case R.id.ll_like:
                if (!AppUtil.getInstance().isLoggedIn(this)) {
                    gotoLogin();
                } else {
                    togglePraise();
                }
                break;
            // Tapping the row body opens the detail page without a login check, unlike the comment
            // button above.
            case R.id.ll_dream_group_dynamic:
                Intent detailIntent = new Intent(TopicPageActivity.this, DynamicDetailActivity.class);
                detailIntent.putExtra("dynamicId", dynamics.get(position).getDynamicId());
                startActivity(detailIntent);
                break;
            default:
                break;
        }
    }

    /**
     * 点击了动态中的# 文本
     */
    @Override
    public void onPartialClick(View source, View target, int pos, String text) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        clickedView = source;
        // Same index shift and clamp as in onItemClick.
        position = pos - 2;
        if (position < 0) {
            position = 0;
        }
        switch (target.getId()) {
            case R.id.ptv_transpond_content:
                // Tapping this topic's own name does nothing. Text such as "#other#" opens a new
                // instance of this page for that name, and text without a leading and trailing '#'
                // does nothing.
                if (text.equals(topic.getName())) {
                    break;
                }
                if (text.startsWith("#") && text.endsWith("#")) {
                    Intent intent = new Intent(TopicPageActivity.this, TopicPageActivity.class);
                    intent.putExtra("topicName", text);
                    startActivity(intent);
                }
                break;
            case R.id.ptv_dynamic_content:
                if (text.equals(topic.getName())) {
                    break;
                }
                if (text.startsWith("#") && text.endsWith("#")) {
                    Intent topicIntent = new Intent(TopicPageActivity.this, TopicPageActivity.class);
                    topicIntent.putExtra("topicName", text);
                    startActivity(topicIntent);
                }
                break;
        }
    }

    @Override
    public void onTopicByNameLoaded(Topic topic, JSONArray jsonArray, boolean hasMore) {
        // The topic is stored before anything else because join, refresh and load-more all need
        // it.
        this.topic = topic;
        topicLoaded = true;

        joinButton.setFocusable(true);
        joinButton.setClickable(true);
        joinButton.setEnabled(true);
        joinButton.setBackgroundResource(R.drawable.ripper_green_background_selector);

        // Long names drop to 14 dip; the threshold 8.0 is in whatever unit
        // TextWidthUtil.getTextWidth returns.
        if (TextWidthUtil.getTextWidth(this.topic.getName()) > 8.0) {
            tv_topic_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        }
        tv_topic_name.setText(this.topic.getName());
        tv_join_num.setText(String.format(getString(R.string.dynamic_count), this.topic.getPublishDynamicNum()));
        // An empty picture path shows the default drawable, which also serves as the placeholder
        // and error image for real paths.
        if (TextUtils.isEmpty(this.topic.getPic())) {
            Picasso.with(this).load(R.drawable.defalt).into(iv_topic);
        } else {
            Picasso.with(this).load(this.topic.getPic()).placeholder(R.drawable.defalt).error(R.drawable.defalt).into(iv_topic);
        }
        // The first page is appended in the order the server sent it.
        for (int i = 0; i < jsonArray.length(); i++) {
            Dynamic dynamic = JsonModelParser.parseDynamic(jsonArray.optJSONObject(i));
            dynamics.add(dynamic);
        }
        // The sorted dynamics are requested with the intent's topicId and topicName, and they are
        // merged in onSortedDynamicsLoaded.
        dynamicRequest.loadSortedDynamics(this, this, topicId, topicName);
        // The cursors are computed now, before any sorted entries are inserted.
        refreshOrderRange();

        adapter.notifyDataSetChanged();
        // 话题和置顶动态列表都加载完毕后,将loadingview变为后继界面
        if (topicLoaded && listLoaded) {
            switchState(3);
        }
        this.hasMore = hasMore;
    }

    @Override
    public void onTopicByNameFailed() {
        switchState(2);
    }

    @Override
    public void onTopicDynamicsRefreshed(int alreadyHaveCount, Topic topic, JSONArray newList) {
        // The refreshed topic replaces the stored one, and only the dynamic count in the header is
        // updated.
        this.topic = topic;
        topicLoaded = true;
        tv_join_num.setText(String.format(getString(R.string.dynamic_count), this.topic
                .getPublishDynamicNum
                        ()));
        try {
            if (newList.length() > 0) {
                newDynamics.clear();
                // When alreadyHaveCount is 20 or more, the current list is discarded and replaced
                // by the new page, and newCount stays 0.
                if (alreadyHaveCount >= 20) {
                    dynamics.clear();
                    for (int i = 0; i < newList.length(); i++) {
                        Dynamic dynamic = JsonModelParser.parseDynamic(newList.getJSONObject(i));
                        newDynamics.add(dynamic);
                    }
                } else {
                    // Below 20, each new item first removes every existing entry with the same
                    // non-empty client uuid or the same dynamic id, and newCount counts those
                    // removals.
                    for (int i = 0; i < newList.length(); i++) {
                        Dynamic dynamic = JsonModelParser.parseDynamic(newList.getJSONObject(i));
                        Iterator<Dynamic> dynamicIterator = dynamics.iterator();
                        while (dynamicIterator.hasNext()) {
                            Dynamic oldDynamic = dynamicIterator.next();
                            // When the old entry has a uuid, the new item's uuid is dereferenced,
                            // so it must not be null.
                            if ((!TextUtils.isEmpty(oldDynamic.getClientUuid())
                                    && dynamic.getClientUuid().equals(oldDynamic.getClientUuid()))
                                    || dynamic.getDynamicId() == oldDynamic.getDynamicId()) {
                                dynamicIterator.remove();
                                newCount++;
                            }
                        }
                        newDynamics.add(dynamic);
                    }
                }
                // New items go to the top in the order received.
                dynamics.addAll(0, newDynamics);
                // The sorted dynamics are reloaded so they are put back at their slots above the
                // new items.
                dynamicRequest.loadSortedDynamics(this, this, topicId, topicName);
                refreshOrderRange();
                adapter.notifyDataSetChanged();
                // Example: alreadyHaveCount 5 with 2 items already present gives newCount 2 and a
                // tip reading 3; if all 5 were present, the tip says there are none.
                if (alreadyHaveCount - newCount > 0) {
                    showNewDynamicTip(String.format(getString(R.string.have_new_dynamic),
                            alreadyHaveCount - newCount));
                } else {
                    showNewDynamicTip(getString(R.string.have_no_new_dynamic));
                }
            } else {
                // An empty result still reloads the sorted dynamics and shows the no-new tip,
                // which also stops the spinner.
                dynamicRequest.loadSortedDynamics(this, this, topicId, topicName);
                showNewDynamicTip(getString(R.string.have_no_new_dynamic));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopicDynamicsRefreshFailed() {
        // The spinner keeps turning for 3 s before it stops and load-more is turned back on.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                dynamicList.setLoadingMoreEnabled(true);
                AppUtil.getInstance().showCustomToast(TopicPageActivity.this,
                        getString(R.string.network_bad), Toast.LENGTH_SHORT);
            }
        }, 3000);
    }

    @Override
    public void onSortedDynamicsLoaded(LinkedList<Dynamic> sortedDynamics) {
        listLoaded = true;
        // This local variable shadows the field, so the row selected by the user is not changed
        // here.
        int position;
        if (sortedDynamics != null && sortedDynamics.size() > 0) {
            for (Dynamic sortedDynamic : sortedDynamics) {
                // sort is a 1-based slot: sort 1 gives index 0 and sort 3 gives index 2; 0 or
                // negative values are clamped to 0.
                position = sortedDynamic.getSort();
                position -= 1;
                if (position < 0) {
                    position = 0;
                }
                // Copies already in the list, matched by non-empty client uuid or by dynamic id,
                // are removed first so the entry appears only once.
                Iterator<Dynamic> dynamicIterator = dynamics.iterator();
                while (dynamicIterator.hasNext()) {
                    Dynamic oldDynamic = dynamicIterator.next();
                    if ((!TextUtils.isEmpty(oldDynamic.getClientUuid()) && sortedDynamic.getClientUuid
                            ().equals(oldDynamic.getClientUuid())) || sortedDynamic
                            .getDynamicId() == oldDynamic.getDynamicId()) {
                        dynamicIterator.remove();
                    }
                }
                // A slot past the end appends instead. Example: with 2 entries, sort 5 is added at
                // index 2.
                if (position < dynamics.size()) {
                    dynamics.add(position, sortedDynamic);
                } else {
                    dynamics.add(dynamics.size(), sortedDynamic);
                }
            }
        }
        adapter.notifyDataSetChanged();
        if (topicLoaded && listLoaded) {
            switchState(3);
        }
    }

    @Override
    public void onTopicDynamicsMore(LinkedList<Dynamic> newDynamics, boolean hasMore) {
        this.hasMore = hasMore;
        // Older items go to the bottom, and refreshOrderRange moves the bottom cursors to the new
        // last entry.
        dynamics.addAll(newDynamics);
        refreshOrderRange();
        adapter.notifyDataSetChanged();
        dynamicList.loadMoreComplete();
        // Pull refresh was disabled in onLoadMore and is turned back on here.
        refreshLayout.setEnabled(true);
    }

    @Override
    public void onNoMoreTopicDynamics(boolean hasMore) {
        this.hasMore = hasMore;
        // Shows the no-more footer and stops further load-more calls.
        dynamicList.setNoMore(true);
        dynamicList.setLoadingMoreEnabled(false);
        refreshLayout.setEnabled(true);
    }

    @Override
    public void onTopicDynamicsFailed() {
        // The footer keeps spinning for 2 s before it resets and the network_bad toast appears.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dynamicList.loadMoreComplete();
                dynamicList.resetFootView();
                refreshLayout.setEnabled(true);
                AppUtil.getInstance().showCustomToast(TopicPageActivity.this,
                        getString(R.string.network_bad), Toast.LENGTH_SHORT);
            }
        }, 2000);
    }

    @Override
    public void finish() {
        // An OttoEvent carrying deletedIds is posted on the bus; any exception thrown by post is
        // swallowed so the page still finishes.
        if (deletedIds != null && !deletedIds.isEmpty()) {
            OttoEvent ottoEvent = new OttoEvent();
            ottoEvent.setDeleteDynamicIds(deletedIds);
            try {
                AppBus.getInstance().post(ottoEvent);
            } catch (Exception e) {
            }
        }
        super.finish();
    }

    @Override
    public void onLoadMore() {
        // Pull refresh is turned off during paging; every branch below and every paging callback
        // turns it back on.
        refreshLayout.setEnabled(false);
        if (!hasMore) {
            dynamicList.loadMoreComplete();
            dynamicList.setNoMore(true);
            dynamicList.setLoadingMoreEnabled(false);
            refreshLayout.setEnabled(true);
        } else {
            if (AppUtil.getInstance().isNetworkAvailable(TopicPageActivity.this)) {
                // Asks for dynamics older than the bottom cursors from refreshOrderRange.
                dynamicRequest.loadMoreTopicDynamics(TopicPageActivity.this,
                        TopicPageActivity.this, topic.getId(), lastCreateTime, lastOrderNum);
            } else {
                // Offline, the footer spins for 2 s before it resets and the toast appears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dynamicList.loadMoreComplete();
                        dynamicList.resetFootView();
                        refreshLayout.setEnabled(true);
                        AppUtil.getInstance().showCustomToast(TopicPageActivity.this,
                                getString(R.string.network_error), Toast.LENGTH_SHORT);
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onActionFailed(int actionCode) {
        // Codes not listed below are ignored.
        switch (actionCode) {
            case 5:
                // After a bounds check, the current row's id is added to informedIds, so later
                // praise, unpraise and report calls on it are skipped.
                if (informedIds != null && dynamics != null && position < dynamics.size()) {
                    informedIds.add(dynamics.get(position).getDynamicId());
                }
                break;
            case 6:
                // Queued with type 4, the type cancelPraise uses offline.
                operateDynamic(4);
                break;
            case 7:
                // Queued with type 5, the type deleteDynamic uses offline.
                operateDynamic(5);
                break;
            case 10:
                // Performs the reset the tip's slide-out would perform, without showing a tip.
                refreshLayout.setRefreshing(false);
                dynamicList.setLoadingMoreEnabled(true);
                break;
            case 11:
                switchState(2);
                break;
            case 12:
                // Performs the same reset as the delayed load-more failure path, but at once.
                dynamicList.loadMoreComplete();
                dynamicList.resetFootView();
                refreshLayout.setEnabled(true);
                AppUtil.getInstance().showCustomToast(TopicPageActivity.this,
                        getString(R.string.network_bad), Toast.LENGTH_SHORT);
                break;
            case 13:
                switchState(2);
                break;
        }
    }

    @Override
    public void onActionNotFound(int actionCode) {
        switch (actionCode) {
            // Without a fromWhere extra, the topic name is posted on the bus with the
            // this_topic_is_delete toast; otherwise only the no-dynamics toast is shown. The page
            // closes after 500 ms either way.
            case 11:
                OttoEvent ottoEvent = new OttoEvent();
                if (TextUtils.isEmpty(fromWhere)) {
                    ottoEvent.setIsDeleteTopicName(topicName);
                    AppBus.getInstance().post(ottoEvent);
                    AppUtil.getInstance().showCustomToast(TopicPageActivity.this, getString(R
                            .string.this_topic_is_delete), Toast.LENGTH_SHORT);
                } else {
                    AppUtil.getInstance().showCustomToast(TopicPageActivity.this, getString(R
                            .string.this_topic_have_not_dynamic), Toast.LENGTH_SHORT);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500);
                break;
        }
    }

    @Override
    public void onActionRejected(int actionCode) {
        switch (actionCode) {
            case 5:
                // Queued with type 3, the type praiseDynamic uses offline.
                operateDynamic(3);
                break;
            case 6:
                if (informedIds != null && dynamics != null && position < dynamics.size()) {
                    informedIds.add(dynamics.get(position).getDynamicId());
                }
                break;
            case 9:
                // The id is recorded so that reporting the same dynamic again only shows the
                // failed toast.
                if (informedIds != null && dynamics != null && position < dynamics.size()) {
                    informedIds.add(dynamics.get(position).getDynamicId());
                }
                AppUtil.getInstance().showCustomToast(TopicPageActivity.this, getString(R.string
                        .inform_failed), Toast.LENGTH_SHORT);
                break;
        }
    }

    @Override
    public void onInformError(String informReason) {
        // The report is stored in the pending store with type 2, as in the offline branch of
        // reportDynamic, and the row at the current position is removed.
        reportHelper.reportDynamic(2, dynamics.get(position).getDynamicId(), informReason);
        removeCurrentDynamic();
    }

    @Override
    public void onActionMessage(String informReason) {
        // Handled exactly like onInformError.
        reportHelper.reportDynamic(2, dynamics.get(position).getDynamicId(), informReason);
        removeCurrentDynamic();
    }

    @Override
    public void onDeleted() {
    }

    @Override
    public void onDeleteError() {
        // The remembered dynamic is queued rather than the row at position, since that row was
        // already removed; it is then cleared so a repeated error queues nothing.
        if (deletingDynamic != null) {
            operateDynamic(deletingDynamic, 5);
            deletingDynamic = null;
        }
    }

    @Override
    public void onInformSuccess() {
        // The reported row is removed before the success toast is shown.
        removeCurrentDynamic();
        AppUtil.getInstance().showCustomToast(TopicPageActivity.this, getString(R.string
                .inform_success), Toast.LENGTH_SHORT);
    }

    @Override
    public void onPraised() {
    }

    @Override
    public void onPraiseError() {
        // Queued with type 3 for a later upload.
        operateDynamic(3);
    }

    @Override
    public void onUnliked() {
    }

    @Override
    public void onUnlikeError() {
        // Queued with type 4 for a later upload.
        operateDynamic(4);
    }

    @Override
    public void onSortedDynamicsFailed() {
        // The sorted list is required for the loaded state, so its failure shows the failed
        // layout.
        switchState(2);
        dynamicList.setLoadingMoreEnabled(true);
        AppUtil.getInstance().showCustomToast(TopicPageActivity.this,
                getString(R.string.network_bad), Toast.LENGTH_SHORT);
    }

    @Subscribe
    public void refreshData(OttoEvent ottoEvent) {
        Dynamic dynamicOtto = ottoEvent.getDynamic();
        // Type 1 always prepends the dynamic, type 2 prepends only when the list is not empty, and
        // type 3 copies counts onto matching entries.
        switch (ottoEvent.getType()) {
            case 1:
                if (dynamicOtto != null) {
                    dynamics.addFirst(dynamicOtto);
                }
                break;
            case 2:
                if (dynamicOtto != null) {
                    if (dynamics.size() > 0) {
                        dynamics.addFirst(dynamicOtto);
                    }
                }
                break;
            case 3:
                if (!dynamics.isEmpty()) {
                    for (int i = 0; i < dynamics.size(); i++) {
                        // Every entry with the same id is updated, and the event's dynamic must
                        // not be null for type 3.
                        if (dynamics.get(i).getDynamicId() == ottoEvent.getDynamic().getDynamicId()) {
                            dynamics.get(i).setCommentNum(ottoEvent.getDynamic().getCommentNum());
                            dynamics.get(i).setPraiseNum(ottoEvent.getDynamic().getPraiseNum());
                            dynamics.get(i).setHasPraised(ottoEvent.getDynamic().isHasPraised()); // 是否点赞
                        }
                    }
                }
                break;
        }
        // The adapter is notified for every event type, even when nothing matched.
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void upLoadSuccessDynamic(Dynamic dynamicUpload) {
        // A matching client uuid replaces the entry in place at the same index and stops at the
        // first match; a non-empty list without a match stays unchanged.
        if (!dynamics.isEmpty()) {
            for (int i = 0; i < dynamics.size(); i++) {
                // Every listed entry's client uuid is dereferenced, so none may be null here.
                if (dynamics.get(i).getClientUuid().equals(dynamicUpload.getClientUuid())) {
                    dynamics.remove(i);
                    dynamics.add(i, dynamicUpload);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        } else {
            // An empty list simply receives the uploaded dynamic as its only entry.
            dynamics.add(dynamicUpload);
            adapter.notifyDataSetChanged();
        }
    }
}
