/*
 * Shows the logged-in user's system notices in a pull-to-refresh list, first from a per-user cache
 * file and then from the server. loadCachedNotices reads the login fields and the cache, then
 * requestNotices asks only for notices newer than the top item and puts them at the front. Fetched
 * batches, read marks, deletes and closing with notices present each rewrite the whole notices
 * list to the same cache file, and the adapter draws that list. A tap opens a dynamic detail
 * screen or a message page, a long press offers open or delete, and finishing marks everything
 * read.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.NoticeAdapter2;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Notice;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.FileObjectStore;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.syviria.dreammoments.activity.DynamicDetailActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemNotificationActivity extends ToolbarActivity implements XRecyclerView.LoadingListener,NoticeAdapter2.NoticeClickListener{
    private NoticeAdapter2 adapter;
    private XRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Stays 0 until loadCachedNotices reads the logged-in user; it is also part of the cache file
     * name, so each user's notices are stored apart.
     */
    private int userId = 0;
    private String deviceId;
    /**
     * Filled from the stored login user name and passed with userId, deviceId and userType when a
     * message URL is encoded.
     */
    private String token = null;
    private int userType = 0;
    /**
     * The list the adapter is built with. Item 0 is taken as the newest notice when asking the
     * server for updates, and each change to the list is followed by notifyDataSetChanged.
     */
    private List<Notice> notices = new ArrayList<>();
    /**
     * Created with the activity and used only to delay the offline message after a refresh
     * gesture.
     */
    private Handler handler = new Handler();

    /**
     * Returns epoch seconds read in the device time zone. Null, blank or unparseable input gives
     * 0.
     */
    public static long parseTimeToSeconds(String time) {
        if (time != null && !time.trim().equals("")) {
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            try {
                Date d = sourceFormat.parse(time);
                return d.getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Takes epoch seconds as a decimal string and writes them in the same pattern
     * parseTimeToSeconds reads, so the two round-trip. For example, "1" renders as one second past
     * the epoch in local time, and null gives a single space.
     */
    public static String formatTimeMillis(String time) {
        if (time == null) {
            return " ";
        } else {
            Date date = new Date();
            try {
                date.setTime(Long.parseLong(time) * 1000);
            } catch (NumberFormatException e) {
                // not a number: the current time is formatted instead
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            return dateFormat.format(date);
        }

    }
    /**
     * Must run before loadCachedNotices, which notifies the adapter and starts a request whose
     * callbacks touch refreshLayout and recyclerView.
     */
    private void initViews(){
        recyclerView = (XRecyclerView) findViewById(R.id.xrv_dynamic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLoadingMoreEnabled(true);//设置开启加载更多
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLoadingMoreProgressStyle(2);//设置加载更多时的样式
        recyclerView.setRefreshProgressStyle(-1);
        recyclerView.removeAllHeaderView();
        adapter = new NoticeAdapter2(this,notices);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sfl_refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.text_blue_color));
        refreshLayout.setEnabled(true);
        // Refreshing runs through the SwipeRefreshLayout. Load-more is switched off while it runs,
        // and each path that stops the spinner switches it back on.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                recyclerView.setLoadingMoreEnabled(false);
                if (AppUtil.getInstance().isNetworkAvailable(SystemNotificationActivity.this)) {
                    requestNotices();
                } else {
                    // When offline, the spinner stays visible for 2000 ms, then stops, and a
                    // network error toast is shown.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            recyclerView.setLoadingMoreEnabled(true);
                            AppUtil.getInstance().showCustomToast(SystemNotificationActivity.this, getString(R.string.network_error),Toast.LENGTH_SHORT);
                        }
                    },2 * 1000);
                }
            }
        });
    }

    /**
     * Login fields are read first because both the cache file name and the request parameters need
     * them. Cached notices go to the front before the request, so the request's timestamp starts
     * just after the newest cached notice.
     */
    private void loadCachedNotices() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        userId           = dbHelper.findLoginUserId();
        deviceId=UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
        token            = dbHelper.findLoginUserName();
        userType         = dbHelper.findLoginUserAccountType();

        List<Notice> cacheNotice = (List<Notice>) FileObjectStore.readObjectFile(this,".file_system_list" + userId);
        // A null or empty cache leaves the list empty, so requestNotices then sends the epoch as
        // its start time.
        if(cacheNotice != null && cacheNotice.size() > 0){
            notices.addAll(0,cacheNotice);
            adapter.notifyDataSetChanged();
        }
        requestNotices();
    }

    /**
     * The XRecyclerView pull and load-more callbacks leave the list as it is; refreshing is driven
     * by the SwipeRefreshLayout listener.
     */
    @Override
    public void onRefresh() {

    }
    @Override
    public void onLoadMore() {

    }
    @Override
    public void onSliding(View panel, float slideOffset) {
        super.onSliding(panel, slideOffset);

    }
    /**
     * The reported position is treated as one past the list index, hence position-1. The read
     * status 2 is set and saved before any navigation. A nonzero dynamicId opens the dynamic
     * detail screen. Otherwise a message URL opens the message page. With neither, the list is
     * only redrawn to show the read state.
     */
    @Override
    public void onItemClick(int position) {
        notices.get(position-1).setmHasread(2);
        FileObjectStore.writeObjectFile(SystemNotificationActivity.this,notices,".file_system_list" + userId);
        // The id is compared through its string form, so only exactly 0 counts as having no
        // dynamic.
        if(!String.valueOf(notices.get(position-1).getDynamicId()).equals("0")){
            Intent intent = new Intent(SystemNotificationActivity.this, DynamicDetailActivity.class);
            intent.putExtra("dynamicId",notices.get(position-1).getDynamicId());
            startActivity(intent);
        }else {
            if (StringUtil.isNotEmpty(notices.get(position - 1).getmMessageURL())) {
                openMessage(position - 1);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemLongClick(int position) {

        // Converts to a list index before the menu; showItemMenu, openMessage and confirmDelete
        // all take list indices.
        showItemMenu(position-1);

    }

    //<editor-fold desc="-------------------------openMessage-----------------------------
    public void openMessage(int position) {
        Notice msg = notices.get(position);
        if (msg != null) {
            Intent intent = new Intent(this, MessagePushContentActivity.class);
            String url =null;
            // Only URLs containing "?" are launched. ServiceHub encodes them with the login
            // fields, user_id is appended as plain text, and version parameters are added. A URL
            // without "?" leaves url null and nothing opens.
            if(msg.getmMessageURL().indexOf("?") != -1){
                url = ServiceHub.getInstance().encodeParams(msg.getmMessageURL(),userId ,deviceId,userType,token);
                url = url+"&user_id="+userId;
            }
            if(url != null) {
                intent.putExtra("MessageUrl", VersionParamUtil.appendVersionParams(this,url));
                intent.putExtra("mMsgId", msg.getmMessageID() + "");
                intent.putExtra("mCurrentPage", 4);
                intent.putExtra("shareTitle", msg.getmMessageTitle());
                intent.putExtra("msgType", msg.getMsgType());
                // Request code 0 is what onActivityResult checks before redrawing the list.
                startActivityForResult(intent, 0);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="-------------------------showItemMenu-----------------------------
    public void showItemMenu(final int position) {

        // The order matters: onSelection treats index 0 as open and index 1 as delete.
        String[] items = new String[] {
                getResources().getString(R.string.check_comments),
                getResources().getString(R.string.str_delete) };

        DialogFactory.buildDefaultDialog(this).getBuilder()
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .items(items).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int whichButton, CharSequence charSequence) {
                if (whichButton == 0) {
                    openMessage(position);
                } else if (whichButton == 1) {
                    confirmDelete(position);
                }
            }
        }).show();
    }
    //</editor-fold>

    //<editor-fold desc="-------------------------requestNotices-----------------------------
    public void requestNotices() {
        String currentTimestamp = null;
        if(notices != null && notices.size() > 0){
            // The newest send time is parsed to seconds, incremented and formatted back, so a time
            // ending ":05" is sent as ":06" and ":59" rolls into the next minute. An unparseable
            // time gives 0, and 1 second past the epoch is sent.
            long sendTime = parseTimeToSeconds(notices.get(0).getmSendTime());
            sendTime++;
            currentTimestamp = formatTimeMillis(String.valueOf(sendTime));
       }else{

            // With no notices, the clientTime sent is the epoch, the earliest time the format can
            // express, using the default locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            currentTimestamp = formatter.format(new Date(0));
        }

        // Each query value, including the empty message type, goes through
        // CryptoUtil.encryptToString before it is put into the URL.
        String userIdStr = CryptoUtil.encryptToString(userId + "", true);
        String deviceIdStr = CryptoUtil.encryptToString(deviceId + "", true);
        String requestMessageTypeStr = CryptoUtil.encryptToString( "",true);
        String timeStampStr = CryptoUtil.encryptToString(currentTimestamp, true);
        String url = URLS.MESSAGE_NOTICE_LIST  + "?user_id=" + userIdStr + "&device_id=" + deviceIdStr
                + "&request_message_type=" + requestMessageTypeStr+"&clientTime="+timeStampStr;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // An error header, an empty array, a stored batch and a network error each
                        // stop the spinner and re-enable load-more.
                        if(ResponseHeaderParser.hasError(response)){
                            refreshLayout.setRefreshing(false);
                            recyclerView.setLoadingMoreEnabled(true);
                            return;
                        }
                        // The Body field holds the encrypted JSON array; it is decrypted before
                        // parsing.
                        String responseStr = response.optString("Body");
                        responseStr = CryptoUtil.decrypt(responseStr);
                        List<Notice> result = new ArrayList<>();
                        try {
                            JSONArray array = new JSONArray(responseStr);
                            if(array.length() == 0){
                                refreshLayout.setRefreshing(false);
                                recyclerView.setLoadingMoreEnabled(true);
                                return;
                            }
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject topicJson = array.optJSONObject(i);
                                // Missing fields fall back to the opt defaults: 0 for numbers and
                                // an empty string for text. A notice without dynamicId therefore
                                // takes the message-URL path in onItemClick.
                                Notice notice = new Notice(topicJson.optInt("messageID"),
                                        topicJson.optString("messageTitle"),
                                        topicJson.optString("messageURL"),
                                        topicJson.optString("senderName"),
                                        topicJson.optString("senderIcon"),
                                        topicJson.optString("sendTime"),
                                        topicJson.optInt("readStatus"),
                                        topicJson.optString("messageType"),
                                        topicJson.optLong("dynamicId"));
                                result.add(notice);
                            }
                            // The new batch goes above the older items in the order the server
                            // sent it, then the whole list is rewritten to the cache.
                            notices.addAll(0,result);
                            FileObjectStore.writeObjectFile(SystemNotificationActivity.this,notices,".file_system_list" + userId);
                            adapter.notifyDataSetChanged();
                            refreshLayout.setRefreshing(false);
                            recyclerView.setLoadingMoreEnabled(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.logDebug("error");
                refreshLayout.setRefreshing(false);
                recyclerView.setLoadingMoreEnabled(true);
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }
    //</editor-fold>

    public void confirmDelete(final int position) {
        // Not cancelable, so only the confirm or cancel button closes it; confirm deletes the item
        // at the given list index.
        DialogFactory.buildDefaultDialog(this).getBuilder()
                .cancelable(false)
                .content(getResources().getString(R.string.delete_message_confirm))
                .positiveText(getResources().getString(R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        deleteNotice(position);
                    }
                }).negativeText(getResources().getString(R.string.cancel_message))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Removes by list index, rewrites the cache with the remaining notices and redraws.
     */
    public void deleteNotice(int position){
        notices.remove(position);
        FileObjectStore.writeObjectFile(this,notices,".file_system_list" + userId);
        adapter.notifyDataSetChanged();
    }

    /**
     * Before closing, every notice is set to read status 2, the list is saved, and RESULT_OK is
     * returned to the caller. With an empty list it closes without setting a result, so the caller
     * gets the default canceled result.
     */
    @Override
    public void finish() {
        if(notices == null || notices.size() == 0){
            super.finish();
            return;
        }
        for(int i = 0 ;i<notices.size();i++){
            if(notices.get(i).getmHasread() == 2){

            }else{
                notices.get(i).setmHasread(2);
            }
        }
        FileObjectStore.writeObjectFile(this,notices,".file_system_list" + userId);
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 0 returning RESULT_OK from the message page redraws the list, for example
        // to show the read mark set in onItemClick.
        if(resultCode == Activity.RESULT_OK && requestCode == 0){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_notification_layout);
        initViews();
        loadCachedNotices();
    }
}
