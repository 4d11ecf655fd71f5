/*
 * Shows a book-unlock dialog that loads the user's balance and lets them buy the book, go to
 * exchange or recharge when short, or move to a scan or uniform activation page. It also shows
 * coin-earning tasks and can perform the daily check-in. loadPayInfo picks a balance source by
 * payType, and the network callbacks post message 3 (balance ready) or 2 (failure) to
 * DialogHandler, which updates views on the main thread. Every exit posts a BusBookUnlocked with a
 * status number on AppBus. The order is onAttach (stores activity, registers receiver), then
 * onCreate (reads ids, registers EventRouter listeners); dismiss or onCancel removes the listeners
 * and onDestroyView drops the receiver and handler.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.RechargeActivity;
import com.syviria.dreambook.activity.ScanActivity;
import com.syviria.dreambook.activity.ScanMiddleActivity;
import com.syviria.dreambook.activity.ShareNoEnoughActivity;
import com.syviria.dreambook.activity.SuggestionActivity;
import com.syviria.dreambook.activity.UniformDeblockingActivity;
import com.syviria.dreambook.activity.UniformDeblockingMiddleActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.bus.EventRouter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookPurchaser;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.ToastUtils;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.PurchaseService;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.share.ShareManager;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * @ClassName: PayBaseDialog
 * @Description: 付费基本弹框，提供玩成赚书钻的操作
 */
public class PayBaseDialog extends MxrDialogFragment implements
        View.OnClickListener,EventRouter.SyncListener, EventRouter.RefreshListener,
        BookPurchaser.PurchaseCallback {
    /** 书籍的相关信息 */
    protected BookInfo book;
    /** DialogFragment对应的Activity */
    protected FragmentActivity activity;
    /** 从激活绘本界面跳转过来的标记 */
    protected boolean fromDeblocking;
    /** 用户信息和币种信息的监听 */
    private DialogHandler handler;
    /**
     * Registered in onAttach for the ".refresh_task" action and unregistered in onDestroyView.
     */
    private RefreshTaskReceiver receiver;
    /** 用户id */
    private String userId;
    /** 设备id */
    private String deviceId;
    /** 余额 */
    protected float balance;
    protected int unlockStatusA,  requiredDeblockDays;
    protected boolean flagF, flagG;
    /** 书币/书钻的操作 */
    protected int payType, purchaseMode, activateMode;
    /**
     * Compared against balance truncated to int, so a balance of 9.9 counts as 9 against a price
     * of 10.
     */
    protected int requiredAmount; // 需要书钻
    protected LinearLayout closeLayout;
    protected Button closeButton;
    /** 上部布局和按钮布局 */
    protected RelativeLayout   purchaseLayout;
    protected ProgressBar      progressBar;
    protected View             hintView;
    protected TextView         actionText,
                               balanceHintText,
                               balanceText;
    protected TextView         titleText10, earnText10;
    protected TextView         titleText9, earnText9;
    protected TextView         titleText7, earnText7;
    protected TextView         titleText8, earnText8;
    protected ImageView        statusImage10;
    protected ImageView        statusImage9;
    protected ImageView        statusImage7;
    protected LinearLayout     taskLayout10;
    protected LinearLayout     taskLayout9;
    protected LinearLayout     taskLayout7;
    protected LinearLayout     taskLayout8;
    private int coinReward10 = 0, coinReward9 = 0, coinReward7 = 0,
            coinReward8 = 0, acquiredCoins = 0;
    private final int     maxCount = 8;
    /**  防止重复点击 */
    private long          lastClickTime;
    /**
     * Holds the toast dialog from showProgressDialog so the next call can dismiss it first and
     * only one stays on screen.
     */
    private Dialog loadingDialog = null;

    /**
     * Holds the dialog only through a SoftReference, so queued messages don't keep a closed dialog
     * strongly reachable; when the referent is gone the message is dropped.
     */
    private static class DialogHandler extends Handler {
        private SoftReference<PayBaseDialog> dialogRef = null;

        public DialogHandler(PayBaseDialog dialogRef) {
            this.dialogRef = new SoftReference<>(dialogRef);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (dialogRef.get() != null) {
                dialogRef.get().handleStatusMessage(msg);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Debounce: a tap within 800 ms of the last accepted tap is ignored. lastClickTime moves
        // only on accepted taps, so taps at 0, 500 and 900 ms run the first and the third.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.ll_sign:// 签到
                EventTracker.getInstance(activity).trackPressCheckIn();
                signIn();
                break;
            case R.id.ll_friends_share:// 好友分享
                // Inside a BaseARActivity the share goes through ShareNoEnoughActivity with
                // shareType 0 (friends) or 1 (moments); elsewhere ShareManager shares the download
                // link directly to the matching platform.
                if (activity instanceof BaseARActivity) {
                    Intent intentToShare = new Intent(activity, ShareNoEnoughActivity.class);
                    intentToShare.putExtra("shareType", 0);
                    startActivity(intentToShare);
                } else {
                    ShareManager.getInstance().shareDownloadApp(activity, Wechat.NAME);
                }
                break;
            case R.id.ll_moments_share:// 朋友圈分享
                if (activity instanceof BaseARActivity) {
                    Intent intentToShare = new Intent(activity, ShareNoEnoughActivity.class);
                    intentToShare.putExtra("shareType", 1);
                    startActivity(intentToShare);
                } else {
                    ShareManager.getInstance().shareDownloadApp(activity, WechatMoments.NAME);
                }
                break;
            case R.id.ll_feedback:// 我要吐槽
                startActivity(new Intent(activity, SuggestionActivity.class));
                break;
            case R.id.btn_close:
                AppBus.getInstance().post(new BusBookUnlocked(book, 1));
                dismiss();
                break; // 关闭按钮
            case R.id.rl_purchase: // 手动解锁和兑换解锁的统一操作
                // Mode 1 buys at once without checking the balance; the other modes first compare
                // the balance with the price.
                if (purchaseMode == 1) {
                    showPurchaseLoading();
                    BookPurchaser.purchaseBook(book.getGUID(), this, false);
                    break;
                }
                if ((int) balance < requiredAmount) {
                    // When the balance is short, payType 1 opens the exchange dialog and payType 2
                    // opens recharge; any other payType does nothing on a short balance.
                    if (payType == 1) {
                        CoinToMxzDialog dialog = CoinToMxzDialog.newInstance();
                        dialog.show(activity.getSupportFragmentManager(), "coinToMxzDialog");
                    } else if (payType == 2) {
                        Intent intent = new Intent(activity, RechargeActivity.class);
                        int needMxb = requiredAmount;
                        intent.putExtra("NEED_MXB", needMxb); // 价格值
                        intent.putExtra("TOTAL_MXB", (int) balance); // 余额
                        intent.putExtra("TYPE", 0);
                        // Request code 1 makes onActivityResult reload the balance after a
                        // successful recharge, so the button and balance text catch up.
                        startActivityForResult(intent, 1);
                    }
                } else {
                    showPurchaseLoading();
                    BookPurchaser.purchaseBook(book.getGUID(), this, false);
                }
                break; // 购买/扫描解锁
            case R.id.rl_activate:
                // Mode 1 goes to scanning, and modes 0 and 2 go to uniform activation.
                // fromDeblocking picks the direct page over the middle page in both cases.
                if (activateMode == 1) {
                    if (fromDeblocking) { // 从激活绘本界面进入
                        Intent intent = new Intent(activity, ScanActivity.class);
                        intent.putExtra("BookGUID", book.getGUID()); // 表示bookinfo信息
                        intent.putExtra("fromwhere", "fromDeblocking"); // 表示从激活绘本界面进入
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, ScanMiddleActivity.class);
                        intent.putExtra("BookGUID", book.getGUID());// 表示bookinfo信息
                        startActivity(intent);
                    }
                } else if (activateMode == 2 || activateMode == 0) {
                    if (fromDeblocking) {
                        UniformDeblockingActivity.start2(activity, book);
                    } else {
                        Intent uniform = new Intent(activity, UniformDeblockingMiddleActivity.class);
                        uniform.putExtra("bookInfo", book);
                        startActivity(uniform);
                    }
                }
                AppBus.getInstance().post(new BusBookUnlocked(book, 2));
                // Stays the sync listener: the middle page's startSync/stopSync ends the unlock in onSyncStart/onSyncStop.
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; canceled results leave the balance and ids as they
        // were.
        if (resultCode == activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    loadPayInfo(); // 获取余额
                    break;
                case 100:
                    // 重新获取登录用户id和设备id
                    userId = String.valueOf(DatabaseHelper.getInstance(activity).findLoginUserId());
                    // Re-reads both ids from the database, so later balance, task and check-in
                    // requests use the current login.
                    deviceId = UserDeviceDao.getInstance().getDeviceId(activity, userId);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context activity) {
        // Stored before anything else because registerRefreshReceiver and initUserAndListeners
        // both need the host activity.
        this.activity = (FragmentActivity) activity;
        registerRefreshReceiver();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so activity is set when the user id is read; it also creates the
        // handler that every later network callback posts to.
        initUserAndListeners();
    }

    /** 初始化用户相关 */
    private void initUserAndListeners() {
        userId = String.valueOf(DatabaseHelper.getInstance(activity).findLoginUserId());
        deviceId = UserDeviceDao.getInstance().getDeviceId(activity, userId);
        handler = new DialogHandler(this);
        // Makes this dialog EventRouter's refresh and sync listener; dismiss and onCancel remove
        // it.
        EventRouter.getInstance().setRefreshListener(this);
        EventRouter.getInstance().setSyncListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window.requestFeature must be called before the window's content is set, so the title
        // removal is done ahead of building the view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); // 去标题
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false); // 点击其他区域 不消失
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Wires only the close button and its layout. The other protected views are not assigned here,
     * yet closeLayout, actionText and balanceText must be non-null before the loading or balance
     * methods touch them.
     */
    protected void bindViews(View view) {
        closeButton = (Button) view.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        closeLayout = (LinearLayout) view.findViewById(R.id.ll_close);
        if (isLandscape()) {
            // Posted so the padding is applied after the layout pass; it only runs in landscape.
            closeLayout.post(new Runnable() {
                @Override
                public void run() {
                    closeLayout.setPadding(
                            0,
                            0,
                            0,
                            (int) activity.getResources().getDimension(
                                    R.dimen.login_register_10));
                }
            });
        }
    }

    @Override
    public void dismiss() {
        // Listeners are removed before dismissing so later sync or refresh events no longer reach
        // this dialog. dismissAllowingStateLoss avoids the exception a plain dismiss throws after
        // the host has saved its state.
        EventRouter.getInstance().removeRefreshListener(this);
        EventRouter.getInstance().removeSyncListener(this);
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or other cancel skips dismiss, so the listeners are removed here as well.
        EventRouter.getInstance().removeRefreshListener(this);
        EventRouter.getInstance().removeSyncListener(this);
        super.onCancel(dialog);
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onDestroyView() {
        unregisterRefreshReceiver();
        if (handler != null) {
            // Clears pending messages and nulls the handler. Network callbacks check for null, so
            // replies that arrive after the view is gone change no views.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSyncStart() {
        // Sync start posts status 0, the same status a successful purchase posts; sync stop posts
        // 1, like closing or failing.
        AppBus.getInstance().post(new BusBookUnlocked(book, 0));
        dismiss();
    }

    @Override
    public void onSyncStop() {
        AppBus.getInstance().post(new BusBookUnlocked(book, 1));
        dismiss();
    }

    /** 刷新任务的广播 */
    private void registerRefreshReceiver() {
        receiver = new RefreshTaskReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(".refresh_task");
        // The filter holds only the ".refresh_task" action, and RefreshTaskReceiver checks the
        // action again before refreshing.
        getActivity().registerReceiver(receiver, filter);
    }

    /** 刷新支付信息 */
    @Override
    public void onRefresh() {
        loadPayInfo();
    }

    @Override
    public void onResultOk() {
        // Re-enables the purchase row and close button that showPurchaseLoading turned off. It
        // then records the purchase locally through BookActivationDao before posting status 0 and
        // closing.
        hidePurchaseLoading();
        String toast = AppUtils.getContext().getString(R.string.purchase_success);
        ToastUtils.makePurchaseSuccessToast(toast).show();
        BookActivationDao.getInstance().recordPurchase(activity,BookConverter.toBook(book));
        AppBus.getInstance().post(new BusBookUnlocked(book, 0));
        dismiss();
    }

    @Override
    public void onResultFailed() {
        hidePurchaseLoading();
        Toast.makeText(
            activity,
            AppUtils.getContext().getString(R.string.purchase_failed),
            Toast.LENGTH_SHORT).show();
        // A failed purchase also closes the dialog, posting status 1 as the close button does.
        AppBus.getInstance().post(new BusBookUnlocked(book, 1));
        dismiss();
    }


    /** 获取支付信息 */
    protected void loadPayInfo() {
        // A stored device id is used directly. Otherwise a GUID is requested first, and its
        // callback stores it, starts the same balance query and saves it for this user so the next
        // call skips the request.
        if (!TextUtils.isEmpty(deviceId)) {
            // payType 1 reads the coin balance through ServiceHub and payType 2 reads the
            // user-info endpoint; any other payType loads nothing.
            if (payType == 1) queryBalance();
            else if (payType == 2) requestUserInfo();
        } else {
            ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback() {

                @Override
                public void onGuid(String guid) {
                    deviceId = guid;
                    if (payType == 1) queryBalance();
                    else if (payType == 2) requestUserInfo();
                    UserDeviceDao.getInstance().updateDeviceId(activity, userId, deviceId);
                }

                @Override
                public void onError2(String message) {
                    // A GUID failure shows the network toast through message 2; no balance query
                    // is made.
                    if (handler != null)
                        handler.sendEmptyMessage(2);
                }
            }, "2", AppUtil.getInstance().getDeviceInfo());
        }
    }

    private void queryBalance() {
        ServiceHub.getInstance().fetchBalance(new PurchaseService.MxbCallback() {
            @Override
            public void onBalance(float balanceQuery) {
                    // Written from a callback and read later on the main thread when message 3 is
                    // handled.
                    balance = balanceQuery;
                if (handler != null)
                    handler.sendEmptyMessage(3);
            }
        }, userId, deviceId);
    }

    /** 获取userInfo */
    private void requestUserInfo() {
        byte[] userIdEncrypt = CryptoUtil.encryptToBytes(userId, true);
        // Removes any carriage returns and line feeds the encoder emits, so the encrypted id is
        // appended to the URL as a single token.
        String base64 = Base64.encode(userIdEncrypt).replace("\r", "").replace("\n", "");
         String url = URLS.GET_USER_INFO + base64;
        EncodedJsonRequest jsonRequest =
                new EncodedJsonRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (ResponseHeaderParser.hasError(response)) {
                                if (handler != null)
                                    handler.sendEmptyMessage(2);
                                return;
                            }
                            // The payload sits encrypted in the "Body" field. An error header,
                            // unparsable JSON or a network error all end in message 2.
                            String body = CryptoUtil.decrypt(response.optString("Body"));
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // optInt yields 0 when "userMXZ" is absent, so a reply without
                                // that field shows a zero balance rather than an error.
                                balance = jsonObject.optInt("userMXZ");
                                if (handler != null)
                                    handler.sendEmptyMessage(3);
                            } catch (JSONException e) {
                                if (handler != null)
                                    handler.sendEmptyMessage(2);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (handler != null)
                                handler.sendEmptyMessage(2);
                        }
                    });
        RequestQueueManager.getInstance().addRequest(jsonRequest);
    }

    /** 根据余额查询结果更新界面 */
    private void handleStatusMessage(Message msg) {
        switch (msg.what) {
            case 3:
                // Truncation matters here as well: a balance of 4.7 shows as 4 and is short of a
                // price of 5.
                if ((int) balance < requiredAmount) {
                    if (payType == 1) {
                        actionText.setText(R.string.go_exchange);
                        balanceText.setText(getString(R.string.remain_coin, (int)balance));
                        balanceText.setTextColor(activity.getResources().getColor(R.color.red_1));
                        if (hintView != null) {
                            hintView.setVisibility(View.VISIBLE);
                            balanceHintText.setVisibility(View.VISIBLE);
                        }
                    } else if (payType == 2) {
                        // In the short recharge case only the label and colour change; the balance
                        // text keeps its previous value.
                        actionText.setText(R.string.recharge_immediately);
                        balanceText.setTextColor(activity.getResources().getColor(R.color.red_1));
                    }
                } else {
                        actionText.setText(R.string.buy_this_book);
                    balanceText.setTextColor(activity.getResources().getColor(R.color.text_assistant_color));
                    if (payType == 1)
                        balanceText.setText(getString(R.string.remain_coin, (int)balance));
                    else if (payType == 2)
                        balanceText.setText(getString(R.string.remain_mxz, (int)balance));
                    if (hintView != null) {
                        hintView.setVisibility(View.GONE);
                        balanceHintText.setVisibility(View.GONE);
                    }
                }
                break;
            case 2:
                // getString needs an attached fragment and throws once it is detached, so the
                // toast is skipped when the fragment is no longer added.
                if (isAdded()) {
                    Toast.makeText(activity, getString(R.string.network_ill), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /** 更新pay按钮 */
    public void updatePayButton() {
        // Same balance test as the status handler, but with the "and unlock" labels. For payType 1
        // the task list is refreshed only when a hint view exists to show it.
        if ((int) balance < requiredAmount) {
            if (payType == 1) {
                actionText.setText(R.string.exchange_and_unlock);
                balanceText.setTextColor(activity.getResources().getColor(R.color.red_1));
                if (hintView != null) {
                    hintView.setVisibility(View.VISIBLE);
                    balanceHintText.setVisibility(View.VISIBLE);
                    refreshCoinInfo();
                }
            } else if (payType == 2) {
                actionText.setText(R.string.recharge_and_unlock);
                balanceText.setTextColor(activity.getResources().getColor(R.color.red_1));
            }
        } else {
            if (hintView != null) {
                hintView.setVisibility(View.GONE);
                balanceHintText.setVisibility(View.GONE);
            }
        }
    }

    /** 刷新任务列表信息 */
    public void refreshCoinInfo(){
        // Needs both a network connection and a device id. It fires the task request and a fresh
        // balance query independently, and either may answer first.
        if (AppUtil.getInstance().isNetworkAvailable(activity) && !TextUtils.isEmpty(deviceId)) {
            requestCoinWays();
            queryBalance();
        }
    }

    private void showProgressDialog(String message) {
        // An empty or null message is ignored and leaves any current dialog showing.
        if (!TextUtils.isEmpty(message)) {
            dismissProgressDialog();
            loadingDialog = AppUtil
                    .getInstance().showToastDialog(activity, message);
        }
    }

    /** 获取获取币种底部提示信息 */
    private void requestCoinWays() {
        // Appending the current time gives each call a distinct URL, and so a distinct Volley
        // cache key.
        String getCoinWay = URLS.GET_COIN_WAY + String.valueOf(DatabaseHelper
                .getInstance(activity).findLoginUserId()) + "&deviceId=" + deviceId
                + "&currentTime=" + System.currentTimeMillis();
        EncodedJsonRequest request = new EncodedJsonRequest(
                Request.Method.GET, getCoinWay, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {
                            // The hint area is hidden on an error header and shown otherwise,
                            // before the body is parsed.
                            if (hintView != null)
                                hintView.setVisibility(View.GONE);
                            return;
                        }
                        if (hintView != null)
                            hintView.setVisibility(View.VISIBLE);
                        String responseStr = CryptoUtil.decrypt(response
                                .optString("Body"));
                        try {
                            JSONObject json = new JSONObject(responseStr);
                            // getJSONArray throws when "CoinWay" is missing; the catch then leaves
                            // the hint visible with whatever the task views held before.
                            JSONArray jsonArray = json.getJSONArray("CoinWay");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                int contDay = jsonArray.getJSONObject(i).optInt("contDay");
                                int baseCoin = jsonArray.getJSONObject(i).optInt("baseCoin");
                                int userlimit = jsonArray.getJSONObject(i).optInt("userLimt");
                                int limitTimes = jsonArray.getJSONObject(i).optInt("limtTimes");
                                int wayNoStr = jsonArray.getJSONObject(i).optInt("wayNo");
                                String wayDesc = jsonArray.getJSONObject(i).optString("wayDesc");
                                String urlStr = jsonArray.getJSONObject(i).optString("url");
                                // Each array entry is handed on separately, so a bad entry skips
                                // only its own row.
                                showTaskReward(contDay, baseCoin, userlimit, limitTimes, wayNoStr,
                                    wayDesc, urlStr);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logDebug("error");
                    }
                });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /** 显示书币金额 */
    public void showTaskReward(int contDay, int baseCoin, int userlimit,
                               int limitTimes, int wayNoStr, String wayDesc, String inInfo) {
        try {
            if (10 == wayNoStr) {
                titleText10.setText(wayDesc);
                // Way 10's reward is baseCoin times the streak, capped at seven days: contDay 3
                // with baseCoin 5 gives 15, and contDay 9 gives 35. The value is also sent as
                // coinNum at check-in.
                if (contDay > 7) {
                    coinReward10 = baseCoin * 7;
                    earnText10.setVisibility(View.VISIBLE);
                    earnText10.setText(getString(R.string.earn_money, coinReward10));
                } else {
                    coinReward10 = contDay * baseCoin;
                    earnText10.setVisibility(View.VISIBLE);
                    earnText10.setText(getString(R.string.earn_money, coinReward10));
                }
                // A task shows as completed and stops taking clicks when the used count equals the
                // limit, for example limitTimes 1 and userLimt 1. Way 8 has no completed state,
                // and unknown way numbers are ignored.
                if (limitTimes - userlimit == 0) {
                    statusImage10.setImageResource(R.drawable.completed);
                    taskLayout10.setClickable(false);
                }
            } else if (9 == wayNoStr) {
                titleText9.setText(wayDesc);
                coinReward9 = baseCoin;
                earnText9.setVisibility(View.VISIBLE);
                earnText9.setText(getString(R.string.earn_money, coinReward9));
                if (limitTimes - userlimit == 0) {
                    statusImage9.setImageResource(R.drawable.completed);
                    taskLayout9.setClickable(false);
                }
            }
            else if (7 == wayNoStr) {
                titleText7.setText(wayDesc);
                coinReward7 = baseCoin;
                earnText7.setVisibility(View.VISIBLE);
                earnText7.setText(getString(R.string.earn_money, coinReward7));
                if (limitTimes - userlimit == 0) {
                    statusImage7.setImageResource(R.drawable.completed);
                    taskLayout7.setClickable(false);
                }
            } else if (8 == wayNoStr) {
                titleText8.setText(wayDesc);
                coinReward8 = baseCoin;
                earnText8.setVisibility(View.VISIBLE);
                earnText8.setText(getString(R.string.earn_money, coinReward8));
            }
        } catch (Exception ignored) {}
    }

    /** 收到刷新任务广播后刷新金币信息 */
    private class RefreshTaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is dereferenced without a null check; only the ".refresh_task" action
            // triggers a reload.
            if (intent.getAction().equals(".refresh_task")) {
                refreshCoinInfo();
            }
        }

    }

    /** 显示任务获得金币数 */
    private void showAcquireCoins(int coinReward) {
        // Only argument 1 takes the check-in reward from coinReward10; any other value shows
        // acquiredCoins as it already stands, 0 until set.
        if (coinReward == 1)
            acquiredCoins = coinReward10;
        GatherGoldDialog dialog = new GatherGoldDialog(
                activity, getString(
                R.string.acquire_coins, acquiredCoins));
        dialog.show();
    }

    /**
     * 签到
     */
    private void signIn() {
        // With no active network the message appears in the toast dialog and no request is sent.
        if (ServiceHub.getInstance().getActiveNetwork(activity) == null) {
            String msg = getString(R.string.network_error);
            showProgressDialog(msg);
        } else {
            EncodedJsonRequest request = new EncodedJsonRequest(
                    Request.Method.POST, URLS.SIGN, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (ResponseHeaderParser.hasError(response)) {
                                return;
                            }

                            String iRetValue = CryptoUtil.decrypt(response.optString("Body"));

                            if (!TextUtils.isEmpty(iRetValue)) {
                                // The decrypted body is compared with the quoted JSON strings.
                                // "True" shows the reward dialog and refreshes, "False" only
                                // refreshes, any other non-empty value shows the bad-network
                                // message, and an empty body does nothing.
                                if ("\"True\"".equals(iRetValue)) {
                                    showAcquireCoins(1);
                                    refreshCoinInfo();
                                } else if ("\"False\"".equals(iRetValue)) {
                                    refreshCoinInfo();
                                } else {
                                    showProgressDialog(getResources().getString(
                                            R.string.network_bad));
                                    return;
                                }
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
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("userId", userId);
                    params.put("deviceId", deviceId);
                    params.put("wayNo", 10);
                    params.put("coinNum", coinReward10);
                    return encodeBody(params);
                };
            };
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    public void unregisterRefreshReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that exception is caught and printed here.
        try {
            if (receiver != null)
                getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        if (loadingDialog!=null && loadingDialog.isShowing() ) {
            loadingDialog.dismiss();
        }
    }
    /** 显示购买进度 */
    protected void showPurchaseLoading() {
        // Disabling the purchase row blocks a second purchase while one is running. Hiding the
        // close row keeps the dialog open until onResultOk or onResultFailed calls
        // hidePurchaseLoading.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (purchaseLayout != null) {
            purchaseLayout.setEnabled(false);
        }
        // closeLayout has no null check, so bindViews must have run before any purchase starts.
        closeLayout.setVisibility(View.INVISIBLE);
    }

    private void hidePurchaseLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE); }
        if (purchaseLayout != null)
        {
            purchaseLayout.setEnabled(true); }
        closeLayout.setVisibility(View.VISIBLE);
    }
}
