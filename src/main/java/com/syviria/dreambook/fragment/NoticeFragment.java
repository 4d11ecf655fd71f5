/*
 * Shows the logged-in user's notices in a pull-to-refresh list. Notices are loaded first from the
 * local database on a worker thread, then from the server, and both results go into the one
 * `notices` list that the adapter draws. A server fetch needs a device id; when none is stored,
 * one is requested and saved before the fetch runs. A tap or long press sets `selectedPosition`,
 * which the detail, mark-read and delete paths all index with, so it must be set before they run.
 * Each read or delete is written to the inbox record store and followed by an update of the host
 * activity's tab red dot.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.adapter.LetterAdapter;
import com.syviria.dreambook.adapter.NoticeAdapter;
import com.syviria.dreambook.bus.SimpleBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Message;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.Notice;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.InboxRecordDao;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.syviria.dreambook.view.widget.PullToRefreshView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeFragment extends Fragment implements View.OnClickListener,
        PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
    /**
     * Time in milliseconds of the last tap that was accepted; `NoticeItemClickListener` ignores
     * taps that come less than 800 ms after it.
     */
    private long lastClickTime = 0;
    /**
     * Index into `notices` of the item last tapped or long-pressed. It stays -1 until then, and
     * every method that reads it assumes it is a valid index.
     */
    private int selectedPosition = -1;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The same list instance is handed to the adapter, so it is changed in place (cleared,
     * appended, removed, sorted) and never replaced, and `notifyDataSetChanged` then shows the
     * change.
     */
    private List<Notice> notices;
    private NoticeAdapter adapter;
    private LinearLayout emptyLayout;
    private RelativeLayout loadingLayout;
    private ViewGroup failedLayout;
    private PullToRefreshView refreshView;
    /**
     * Set in `onAttach`; every database, UI-thread and red-dot call in this class goes through it.
     */
    private NewMessageCenterActivity activity;
    /**
     * `userId`, `extraInfo` (the login user name) and `pageType` (the account type) are read from
     * the login record in `onCreateView`, and `openSelectedDetail` passes them to `encodeParams`.
     */
    private int userId = 0;
    private String extraInfo = null;
    private int pageType = 0;
    /**
     * 设备号
     */
    private String deviceId;

    /**
     * Registers on the bus, reads the login user's id, name, account type and stored device id,
     * and then builds the views around an empty list. It starts only the local load; the network
     * load starts in `onViewCreated`.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SimpleBus.getInstance().register(this);
        View connt = inflater.inflate(R.layout.fragment_notice, container, false);
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity);
        userId = dbHelper.findLoginUserId();
        extraInfo = dbHelper.findLoginUserName();
        pageType = dbHelper.findLoginUserAccountType();
        deviceId = UserDeviceDao.getInstance().getDeviceId(activity, String.valueOf(userId));
        // Must exist before `initViews`, because the adapter is built around this exact list
        // instance.
        notices = new ArrayList<Notice>();
        initViews(connt);
        loadLocalNotices();
        bindRefreshListeners();
        return connt;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unregisters here to match the registration in `onCreateView`, so bus events stop once the
     * views that the subscribers touch are gone.
     */
    @Override
    public void onDestroyView() {
        SimpleBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The server fetch starts only once the view exists, since `loadNotices` toggles the
        // layouts found in `initViews`.
        loadNotices();
    }

    private void initViews(View view) {
        refreshView = (PullToRefreshView) view.findViewById(R.id.ptrv_msg_collection_refresh);
        refreshView.setScrollSensitive(25);
        // The list is never paged: the footer is marked as having no more items, and
        // `onFooterRefresh` only resets it.
        refreshView.setmHasNoMoreMessage(true);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView = (RecyclerView)view.findViewById(R.id.slv_msg_collection_list);
        recyclerView.setLayoutManager(layoutManager);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_no_message);
        failedLayout = (ViewGroup) view.findViewById(R.id.load_failed);
        failedLayout.setOnClickListener(this);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
        adapter = new NoticeAdapter(activity, notices);
        // A tap opens the detail page. A long press marks the notice read and then opens the item
        // menu.
        adapter.setOnItemClickListener(new NoticeItemClickListener());
        adapter.setOnItemLongClickListener(new NoticeItemButtonListener());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Re-reads the login id and its device id, then records the selected notice as read in the
     * store, the red dot and memory. It runs after the detail page returns `RESULT_OK` or when a
     * bus event asks for it, and it always acts on `selectedPosition`.
     */
    private void markSelectedAsRead() {
        userId = DatabaseHelper.getInstance(activity).findLoginUserId();
        deviceId = UserDeviceDao.getInstance().getDeviceId(activity, String.valueOf(userId));
        Notice notice = notices.get(selectedPosition);
        InboxRecordDao.getInstance(activity).updateRecord(notice.getmMessageID() + "", userId, 2, -1, 1);
        activity.updateTabRedDot(false, userId);
        // The in-memory notice is updated as well, so `refreshList` shows the new state without a
        // reload.
        notice.setmHasread(2);
        refreshList();
    }

    /**
     * 下拉刷新
     */
    private void bindRefreshListeners() {
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
    }

    /**
     * Shows the list and hides the empty, failed and loading views. An adapter is created only if
     * none exists; otherwise the existing one is notified.
     */
    private void refreshList() {
        emptyLayout.setVisibility(View.GONE);
        failedLayout.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
        if (adapter == null) {
            adapter = new NoticeAdapter(activity, notices);
            recyclerView.setAdapter(adapter);
            loadingLayout.setVisibility(View.GONE);
        } else {
            adapter.notifyDataSetChanged();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 加载本地数据
     */
    private void loadLocalNotices() {
        // The database read and the per-message read-state lookups run off the UI thread. Only the
        // merge into `notices` runs on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Message> localNotices = DatabaseHelper
                        .getInstance(activity).findMessages(DatabaseHelper.TableName.inboxTable, userId);
                final List<Notice> newNotices = new ArrayList<Notice>();
                for (int i = 0; i < localNotices.size(); i++) {
                    Message message = localNotices.get(i);
                    // The creation date is changed from '/' to '-' both for this lookup and for
                    // the stored Notice. A read state of -1 drops the message, the same test that
                    // `fetchNoticeList` applies to server results.
                    int messageReadState = InboxRecordDao.getInstance(activity)
                            .getReadState(userId, message.getMessageID(),
                                    2, message.getCreateDate().replace("/", "-"));
                    if (messageReadState != -1) {
                        newNotices.add(new Notice(
                                Integer.parseInt(message.getMessageID()),
                                message.getMessageTitle(),
                                message.getMessageUrl().replace("/?", "/message_page_v1.html?"),
                                message.getCreaterName(),
                                message.getMessageThumbImg(),
                                message.getCreateDate().replace("/", "-"), messageReadState));
                    }
                }
                // Nothing is posted when the database has no notices, so the views keep whatever
                // state the network load set.
                if (newNotices.size() > 0) {
                    // The list belongs to the adapter, so it is merged and shown on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Appends only notices whose id is not already listed. For example, if
                            // the server result with ids 7 and 9 arrived first, local ids 9 and 12
                            // add just 12.
                            for (int i = 0; i < newNotices.size(); i++) {
                                boolean hasContained = false;
                                for (int j = 0; j < notices.size(); j++) {
                                    if (newNotices.get(i).getmMessageID() == notices.get(j).getmMessageID()) {
                                        hasContained = true;
                                        break;
                                    }
                                }
                                if (!hasContained) {
                                    notices.add(newNotices.get(i));
                                }
                            }
                            refreshList();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Hides all four state views; callers then make exactly the one they need visible.
     */
    private void hideAllViews() {
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        refreshView.setVisibility(View.GONE);
        failedLayout.setVisibility(View.GONE);
    }

    /**
     * Offline, only the retry view is shown. Online, all views are hidden and the list is fetched,
     * after first obtaining a device id if none is stored. It is called from `onViewCreated`, from
     * the retry view and from the bus.
     */
    public void loadNotices() {
        if (!AppUtil.getInstance().isNetworkAvailable(activity)) {
            emptyLayout.setVisibility(View.GONE);
            refreshView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            failedLayout.setVisibility(View.VISIBLE);
        } else {
            hideAllViews();
            if (!TextUtils.isEmpty(deviceId)) {
                fetchNoticeList();
            } else {
                ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback() {
                    @Override
                    public void onError2(String errorMsg) {
                        // Without a device id nothing loads, so the retry view is shown.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                failedLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onGuid(String guid) {
                        // The new id is kept in the field and saved for this user, so later loads
                        // skip the request. The fetch is posted to the UI thread because it
                        // changes views.
                        deviceId = guid;
                        UserDeviceDao.getInstance().updateDeviceId(activity, String.valueOf(userId), deviceId);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchNoticeList();
                            }
                        });
                    }
                }, "2", AppUtil.getInstance().getDeviceInfo());
            }
        }
    }

    /**
     * Size 0 turns a visible list INVISIBLE and a GONE empty view VISIBLE; a non-zero size does
     * the reverse. Views already in any other state are left alone; for example, a GONE list stays
     * GONE at size 0.
     */
    public void setListVisibility(int listSize) {
        if (listSize == 0) {
            if (refreshView.getVisibility() == View.VISIBLE) {
                refreshView.setVisibility(View.INVISIBLE);
            }
            if (emptyLayout.getVisibility() == View.GONE) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (refreshView.getVisibility() == View.GONE) {
                refreshView.setVisibility(View.VISIBLE);
            }
            if (emptyLayout.getVisibility() == View.VISIBLE) {
                emptyLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // With no paging there is nothing to load, so the footer is only reset.
        refreshView.resetFooter();
    }

    /**
     * Opens the selected notice in the detail page. A URL is built only when the notice URL
     * contains '?': the parameters are encoded and "&user_id=42" is appended for user 42.
     * Otherwise null is passed to `appendVersionParams`. Request code 0 is the one
     * `onActivityResult` checks.
     */
    public void openSelectedDetail() {
        Notice clickNotice = notices.get(selectedPosition);
        if (clickNotice != null) {
            // 跳转到通知详情
            Intent intent = new Intent(activity, MessagePushContentActivity.class);
            String messageUrl = null;
            if (clickNotice.getmMessageURL().indexOf("?") != -1) {
                messageUrl = ServiceHub.getInstance().encodeParams(clickNotice.getmMessageURL(), userId, deviceId, pageType, extraInfo);
                messageUrl += "&user_id=" + userId;
            }
            intent.putExtra("MessageUrl", VersionParamUtil.appendVersionParams(activity, messageUrl));
            intent.putExtra("mMsgId", clickNotice.getmMessageID() + "");
            intent.putExtra("mCurrentPage", 4);
            intent.putExtra("shareTitle", clickNotice.getmMessageTitle());
            Log.i("TAG", "shareTitle:" + clickNotice.getmMessageTitle());
            startActivityForResult(intent, 0);
        }
    }

    /**
     * The reload is posted to the current thread's Handler, so it runs after this pull callback
     * has returned. It reapplies list or empty visibility for the current size and then fetches.
     */
    @Override
    public void onHeaderRefresh(final PullToRefreshView view) {
        refreshView.resetFooter();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setListVisibility(notices.size());
                fetchNoticeList();
            }
        });
    }

    /**
     * Option 0 opens the detail page and option 1 asks to confirm deletion; both act on
     * `selectedPosition`, which the long-press handler has set.
     */
    public void showItemMenu() {
        String[] options = {getResources().getString(R.string.check_comments),
                getResources().getString(R.string.str_delete)};
        DialogFactory.buildDefaultDialog(activity)
                .getBuilder()
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .items(options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int index, CharSequence text) {
                        if (index == 0) {
                            openSelectedDetail();
                        } else if (index == 1) {
                            confirmDelete();
                        }
                    }
                })
                .show();
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Only the positive button deletes.
     */
    public void confirmDelete() {
        DialogFactory.buildDefaultDialog(activity)
                .getBuilder()
                .cancelable(false)
                .content(getResources().getString(R.string.delete_message_confirm))
                .positiveText(getResources().getString(R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        deleteSelected();
                    }
                })
                .negativeText(getResources().getString(R.string.cancel_message))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Records the deletion in the store, updates the red dot and removes the item from memory.
     * When the last item goes, the list is swapped for the empty view, but only if that view was
     * GONE.
     */
    public void deleteSelected() {
        Notice clickNotice = notices.get(selectedPosition);
        InboxRecordDao.getInstance(activity).updateRecord(clickNotice.getmMessageID()
                + "", userId, 2, 1, -1);
        activity.updateTabRedDot(false, userId);
        notices.remove(selectedPosition);
        if (notices.size() > 0) {
            refreshList();
        } else {
            if (emptyLayout.getVisibility() == View.GONE) {
                refreshView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Encrypts the user id, the device id and an empty message type into the query string, then
     * queues a GET request. Volley delivers both callbacks on the main thread, so they may touch
     * views and `notices` directly.
     */
    public void fetchNoticeList() {
        loadingLayout.setVisibility(View.VISIBLE);
        String encryptedUserId = CryptoUtil.encryptToString(this.userId + "", true);
        String encryptedDeviceId = CryptoUtil.encryptToString(this.deviceId + "", true);
        String messageType = CryptoUtil.encryptToString("", true);
        final String url = URLS.MESSAGE_NOTICE_LIST + "?user_id=" + encryptedUserId
                + "&device_id=" + encryptedDeviceId + "&request_message_type=" + messageType;
        final EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject origJsonObject) {
                        refreshView.setmHasNoMoreMessage(true);
                        refreshView.resetHeader();
                        refreshView.resetFooter();
                        // On an error header the current list is kept if it has items; otherwise
                        // the empty view is shown.
                        if (ResponseHeaderParser.hasError(origJsonObject)) {
                            if (notices.size() > 0) {
                                refreshList();
                            } else {
                                hideAllViews();
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // The encrypted "Body" is decrypted and parsed as a JSON array. A
                            // parse failure is only logged and keeps any notices built before it.
                            String responseJson = CryptoUtil.decrypt(origJsonObject.optString("Body"));
                            List<Notice> messageList = new ArrayList<Notice>();
                            try {
                                JSONArray messageArray = new JSONArray(responseJson);
                                for (int i = 0; i < messageArray.length(); i++) {
                                    JSONObject jsonObject = messageArray.optJSONObject(i);
                                    int messageReadState = InboxRecordDao.getInstance(activity)
                                            .getReadState(userId, jsonObject.optInt("messageID") + "",
                                                    2, jsonObject.optString("sendTime"));
                                    if (messageReadState != -1) {
                                        messageList.add(new Notice(jsonObject.optInt("messageID"), jsonObject.optString("messageTitle"),
                                                jsonObject.optString("messageURL"), jsonObject.optString("senderName"), jsonObject.optString("senderIcon"),
                                                jsonObject.optString("sendTime"), jsonObject.optInt("readStatus"), jsonObject.optString("messageType")));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The list is replaced only when the server returned at least one
                            // notice. An empty result keeps the current, possibly local, notices.
                            if (messageList.size() > 0) {
                                InboxRecordDao.getInstance(activity).insertMessages(messageList, 2, userId);
                                DatabaseHelper.getInstance(activity).insertNotices(DatabaseHelper.TableName.inboxTable, messageList, userId);
                                notices.clear();
                                notices.addAll(messageList);
                            }
                            activity.updateTabRedDot(false, userId);
                            if (notices.size() > 0) {
                                // 按发送时间倒序
                                Collections.sort(notices, new Comparator<Notice>() {
                                    @Override
                                    public int compare(Notice notice1, Notice notice2) {
                                        // Compares the `sendTime` strings in reverse. This gives
                                        // newest first only while all send times share one
                                        // zero-padded format.
                                        return notice2.getmSendTime().compareTo(notice1.getmSendTime());
                                    }
                                });
                                refreshList();
                            } else {
                                hideAllViews();
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        refreshView.resetHeader();
                        refreshView.resetFooter();
                        Logger.logDebug("error");
                        if (notices.size() > 0) {
                            refreshList();
                        } else {
                            hideAllViews();
                            failedLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Sets every listed notice to read state 2 and updates the dot with true, then always writes
     * the store update with an empty id, even when the list is empty.
     */
    public void markAllRead() {
        userId = DatabaseHelper.getInstance(activity).findLoginUserId();
        if (notices.size() > 0) {
            for (int i = 0; i < notices.size(); i++) {
                notices.get(i).setmHasread(2);
            }
            activity.updateTabRedDot(true, userId);
            refreshList();
        }
        InboxRecordDao.getInstance(activity).updateRecord("", userId, 2, -1, 1);
    }

    @Override
    @SuppressWarnings("fallthrough")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with `RESULT_OK` marks the selected notice read; any other result
        // changes nothing.
        if (resultCode == NewMessageCenterActivity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    markSelectedAsRead();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast makes this fragment usable only inside `NewMessageCenterActivity`; any other
        // host throws `ClassCastException`.
        this.activity = (NewMessageCenterActivity) activity;
    }

    @Override
    public void onClick(View v) {
        // Only the retry view registers this listener; it hides itself and reloads.
        switch (v.getId()) {
            case R.id.load_failed:
                failedLayout.setVisibility(View.GONE);
                loadNotices();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void refreshInnerRedDot(MyOttoEvent ottoEvent) {
        // Marks the notice at `selectedPosition` read, so it depends on an item having been
        // selected earlier.
        if (ottoEvent.isRefreshInnerNoticeRedDot()) {
            markSelectedAsRead();
        }
    }

    @Subscribe
    public void refreshTab(MyOttoEvent ottoEvent) {
        boolean isFetchData = ottoEvent.isStartGetInfo();
        if (isFetchData) {
            loadNotices();
        }
    }

    class NoticeItemClickListener implements LetterAdapter.OnItemClickListener {
        @Override
        public void onItemClick(int position) {
            // Debounces taps by 800 ms. With the last accepted tap at t=1000, a tap at 1500 is
            // ignored and a tap at 1800 opens the detail page.
            if (System.currentTimeMillis() - lastClickTime >= 800) {
                lastClickTime = System.currentTimeMillis();
                selectedPosition = position;
                openSelectedDetail();
            }
        }
    }

    class NoticeItemButtonListener implements LetterAdapter.OnItemLongClickListener {
        @Override
        public void onItemLongClick(int position) {
            // Marks the notice read before the menu appears; both menu actions use the position
            // stored here.
            selectedPosition = position;
            Notice clickNotice = notices.get(position);
            if (clickNotice != null) {
                InboxRecordDao.getInstance(activity).updateRecord(clickNotice.getmMessageID() + "",
                        userId, 2, -1, 1);
                activity.updateTabRedDot(false, userId);
                clickNotice.setmHasread(2);
                refreshList();
                showItemMenu();
            }
        }
    }
}
