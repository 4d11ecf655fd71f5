/*
 * Shows the ways a user can earn coins and acts on taps on each of them. initViews looks up the
 * views, reads the logged-in user id and its stored device id, then calls refreshCoinInfo. When no
 * device id is stored, refreshCoinInfo first obtains one through requestGuid; it then calls
 * loadCoinWays, which hands each decrypted CoinWay entry to bindCoinWay to fill its tile and store
 * its coin amount in a field. Taps go through onClick, which starts the sign-in request or the
 * login, register, store, feedback, share or coupon screens, and their results return in
 * onActivityResult. The caller learns of changes through setResult with a BackLogin extra of 1 or
 * 0.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.share.ShareManager;
import com.syviria.dreambook.view.dialog.EarnMoneyExplainDialog;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on every tile itself through onClick, and re-runs initViews whenever a BusLogin
 * event arrives on AppBus.
 */
public class DreamMoneyActivity extends ToolbarActivity implements View.OnClickListener {
    private LinearLayout registerLayout;
    private LinearLayout signLayout;
    private LinearLayout friendShareLayout;
    private LinearLayout momentsShareLayout;
    private LinearLayout feedbackLayout;
    private LinearLayout channelLayout;

    private LinearLayout contentLayout;
    private RelativeLayout loadingLayout;

    private HorizontalScrollView contentScroll;
    /**
     * Its only use is in initViews, where it hides the scroll bar of the horizontal tile list.
     */
    private final ScrollHelper scrollHelper = new ScrollHelper();

    /**
     * Time of the last accepted click, used by onClick to drop taps that come within 800 ms of it.
     */
    private long lastClickTime = 0;
    /**
     * At most one message dialog is kept here; showMessageDialog dismisses the old one before
     * replacing it, and onDestroy dismisses it too.
     */
    private Dialog tipDialog = null;
    private Dialog pendingDialog = null;

    private TextView registerCountView;
    private TextView signCountView;
    private TextView friendShareCountView;
    private TextView momentsCountView;
    private TextView feedbackCountView;

    private TextView moneyExplainView;
    private TextView moneyStoreView;

    private TextView signTextView;
    private TextView friendShareTextView;
    private TextView momentsTextView;
    private TextView feedbackTextView;

    private ImageView signIcon;
    private ImageView friendShareIcon;
    private ImageView momentsIcon;
    private ImageView feedbackIcon;
    /**
     * Request code for the coupon exchange screen; a successful result under this code reloads the
     * coin data.
     */
    private final int exchangeRequestCode = 8;
    private ViewGroup failedLayout;

    /**
     * Set by bindCoinWay for wayNo 10, then sent as coinNum in the sign request and shown in the
     * dialog for type 1.
     */
    private int signCoins = 0;
    private int friendShareCoins = 0;
    private int momentsCoins = 0;
    private int feedbackCoinsBase = 0;
    private int feedbackCoins = 0;
    /**
     * Amount shown by the last acquire-coins dialog.
     */
    private int acquiredCoins = 0;
    private String userIdCache = null;

    /**
     * Login user id as a string, read in initViews; the navigation click compares it with the
     * current id to detect a login change.
     */
    private String userId = "0";
    /**
     * An empty value means no device id is known yet, so refreshCoinInfo requests a GUID before
     * loading.
     */
    private String deviceId = "";
    private Handler handler = new Handler();

    /**
     * Type 1 shows the sign-in reward and type 6 shows feedbackCoinsBase; any other type keeps
     * whatever acquiredCoins held before.
     */
    private void showAcquireCoinsDialog(int type) {
        if (1 == type) {
            acquiredCoins = signCoins;
        } else if (6 == type) {
            acquiredCoins = feedbackCoinsBase;
        }
        GatherGoldDialog dialog = new GatherGoldDialog(this, this.getString(R.string.acquire_coins, acquiredCoins));
        dialog.show();
    }

    /**
     * Only sets gravity; the caller sets the text. Text longer than five characters is left
     * aligned and shorter text is centred, so a six-character description goes LEFT and a
     * five-character one is centred.
     */
    private void alignText(TextView input, String text) {
        if (text.length() > 5) {
            input.setGravity(Gravity.LEFT);
        } else {
            input.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * A null or empty hint does nothing and leaves any current dialog on screen.
     */
    private void showMessageDialog(String hintText) {
        if (!TextUtils.isEmpty(hintText)) {
            dismissTipDialog();
            tipDialog = AppUtil.getInstance().showToastDialog(this, hintText);
        }
    }

    /**
     * 初始化界面，获取活动中各个视图
     */
    private void initViews() {


        // This runs again on every BusLogin event, so each step here must be able to repeat: views
        // are looked up again, listeners and visibility are reset, and a new load starts.
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        registerLayout = (LinearLayout) findViewById(R.id.ll_register);
        signLayout = (LinearLayout) findViewById(R.id.ll_sign);
        friendShareLayout = (LinearLayout) findViewById(R.id.ll_friends_share);
        momentsShareLayout = (LinearLayout) findViewById(R.id.ll_moments_share);
        feedbackLayout = (LinearLayout) findViewById(R.id.ll_feedback);
        channelLayout = (LinearLayout) findViewById(R.id.ll_channel);

        contentScroll = (HorizontalScrollView) findViewById(R.id.hs_content);

        registerCountView = (TextView) findViewById(R.id.tv_register_count);
        signCountView = (TextView) findViewById(R.id.tv_signin_count);
        friendShareCountView = (TextView) findViewById(R.id.tv_share_friend_count);
        momentsCountView = (TextView) findViewById(R.id.tv_share_moments_count);
        feedbackCountView = (TextView) findViewById(R.id.tv_feedback_count);

        moneyExplainView = (TextView) findViewById(R.id.tv_money_explain);
        moneyStoreView = (TextView) findViewById(R.id.tv_money_store);

        signIcon = (ImageView) findViewById(R.id.iv_signin);
        friendShareIcon = (ImageView) findViewById(R.id.iv_share_friend);
        momentsIcon = (ImageView) findViewById(R.id.iv_share_moments);
        feedbackIcon = (ImageView) findViewById(R.id.iv_feedback);

        signTextView = (TextView) findViewById(R.id.tv_signin);
        friendShareTextView = (TextView) findViewById(R.id.tv_share_friend);
        momentsTextView = (TextView) findViewById(R.id.tv_share_moments);
        feedbackTextView = (TextView) findViewById(R.id.tv_feedback);

        // The register tile is shown when there is no login user or the user id is 0, and hidden
        // otherwise.
        User user = DatabaseHelper.getInstance(this).findLoginUser();
        if (user == null || (user != null && user.getUserID() == 0)) {
            registerLayout.setVisibility(View.VISIBLE);
            registerLayout.setOnClickListener(this);
        } else {
            registerLayout.setVisibility(View.GONE);
        }

        failedLayout = (ViewGroup) findViewById(R.id.load_failed);
        failedLayout.setOnClickListener(this);

        // userId and deviceId must be set before refreshCoinInfo, since the GET URL and the sign
        // request body both use them.
        userId = String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId());
        deviceId = UserDeviceDao.getInstance().getDeviceId(this, userId);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        // The loading view stays visible until a response or error handler replaces it with the
        // content or the failed view.
        loadingLayout.setVisibility(View.VISIBLE);
        scrollHelper.attach(contentScroll);
        moneyExplainView.setOnClickListener(this);
        moneyStoreView.setOnClickListener(this);
        registerLayout.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        friendShareLayout.setOnClickListener(this);
        momentsShareLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        channelLayout.setOnClickListener(this);

        // If the login user changed while this screen was open, BackLogin 1 is set as the result
        // before finishing so the caller can reload.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!userId.equals(String.valueOf(DatabaseHelper.getInstance(DreamMoneyActivity.this).findLoginUserId()))) {
                    Intent intent = new Intent();
                    intent.putExtra("BackLogin", 1);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
        // Called last because it needs failedLayout, loadingLayout and deviceId to be set.
        refreshCoinInfo();
    }

    /**
     * The exchange screen is started with type 1 under exchangeRequestCode, so a successful return
     * reloads the coin data.
     */
    private void openCouponExchange() {
        Intent intent = new Intent(this, ExchangeCouponsActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, exchangeRequestCode);
    }

    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    private void dismissTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }

    /**
     * GET request whose URL carries the current login id, the device id and the current time in
     * milliseconds, so each call builds a different URL; the listeners run later, after the
     * request is queued.
     */
    private void loadCoinWays() {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.GET_COIN_WAY +
                String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId())
                + "&deviceId=" + deviceId + "&currentTime=" + System.currentTimeMillis(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Views are only touched while contentSet holds, because the response can
                        // arrive after the screen has gone.
                        if (contentSet) {
                            // A header error swaps the loading view for the failed view without
                            // reading the body.
                            if (ResponseHeaderParser.hasError(response)) {
                                loadingLayout.setVisibility(View.GONE);
                                failedLayout.setVisibility(View.VISIBLE);
                            } else {
                                // The Body field is decrypted before it is parsed as JSON.
                                String body = CryptoUtil.decrypt(response.optString("Body"));
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(body);
                                    // A body without a CoinWay array throws here; the catch hides
                                    // the loading view and shows the failed view.
                                    JSONArray jsonArray = jsonObject.getJSONArray("CoinWay");
                                    // Entries are bound in array order; optInt yields 0 for a
                                    // missing field, and bindCoinWay ignores any wayNo it does not
                                    // know.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        int contDay = jsonArray.getJSONObject(i).optInt("contDay");
                                        int baseCoin = jsonArray.getJSONObject(i).optInt("baseCoin");
                                        int userLimt = jsonArray.getJSONObject(i).optInt("userLimt");
                                        int limtTimes = jsonArray.getJSONObject(i).optInt("limtTimes");
                                        int wayNo = jsonArray.getJSONObject(i).optInt("wayNo");
                                        String wayDesc = jsonArray.getJSONObject(i).optString("wayDesc");
                                        String url = jsonArray.getJSONObject(i).optString("url");
                                        bindCoinWay(contDay, baseCoin, userLimt, limtTimes, wayNo, wayDesc, url);
                                    }
                                    // The content appears only after every entry has been bound.
                                    loadingLayout.setVisibility(View.GONE);
                                    contentLayout.setVisibility(View.VISIBLE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    loadingLayout.setVisibility(View.GONE);
                                    failedLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request is logged and, while the screen is set, the failed
                        // view replaces the loading view.
                        Logger.logDebug("error");
                        if (contentSet) {
                            loadingLayout.setVisibility(View.GONE);
                            failedLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 签到
     */
    private void signIn() {
        // With no active network a message is shown and no request is sent.
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            showMessageDialog(getString(R.string.network_error));
            return;
        }
        EncodedJsonRequest signRequest = new EncodedJsonRequest(Request.Method.POST, URLS.SIGN, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!contentSet)
                            return;
                        if (!ResponseHeaderParser.hasError(response)) {
                            String body = CryptoUtil.decrypt(response.optString("Body"));
                            if (!TextUtils.isEmpty(body)) {
                                // The decrypted body is compared with the quoted strings, quotes
                                // included. True shows the sign reward, reloads and sets BackLogin
                                // 0; False only reloads; any other non-empty body shows the
                                // network_bad message; an empty body does nothing.
                                if ("\"True\"".equals(body)) {
                                    showAcquireCoinsDialog(1);
                                    refreshCoinInfo();
                                    Intent intent = new Intent();
                                    intent.putExtra("BackLogin", 0);
                                    setResult(RESULT_OK, intent);
                                } else if ("\"False\"".equals(body)) {
                                    refreshCoinInfo();
                                } else {
                                    showMessageDialog(getResources().getString(R.string.network_bad));
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed sign request is only logged, and the screen stays as it is.
                        Logger.logDebug("error");

                    }
                }
        ) {
            // Built when the request is sent, so it uses the userId, deviceId and signCoins held
            // at that time; wayNo 10 is the same number bindCoinWay uses for the sign tile.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", userId);
                params.put("deviceId", deviceId);
                params.put("wayNo", 10);
                params.put("coinNum", signCoins);
                return encodeBody(params);
            }
        };

        RequestQueueManager.getInstance().addRequest(signRequest);
    }

    /**
     * Without a network only the failed view is shown, and the loading view keeps its state. With
     * a known device id the coin ways load at once; otherwise a GUID is requested first, and
     * loading starts once it arrives.
     */
    public void refreshCoinInfo() {
        boolean isNetworkAvailable = AppUtil.getInstance().isNetworkAvailable(this);
        if (!isNetworkAvailable) {
            failedLayout.setVisibility(View.VISIBLE);
        } else {
            if (!TextUtils.isEmpty(deviceId)) {
                loadCoinWays();
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback() {
                    @Override
                    public void onError2(String reason) {
                        // Only the view changes are passed to runOnUiThread; onGuid touches no
                        // views itself and only queues a request through loadCoinWays.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingLayout.setVisibility(View.GONE);
                                failedLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onGuid(String guid) {
                        // deviceId is set before loadCoinWays because the URL reads it, and then
                        // stored for this userId so that later opens skip the GUID request.
                        deviceId = guid;
                        loadCoinWays();
                        UserDeviceDao.getInstance().updateDeviceId(DreamMoneyActivity.this, userId, deviceId);
                    }
                }, "2", AppUtil.getInstance().getDeviceInfo());
            }
        }
    }

    /**
     * Maps wayNo 10 to sign-in, 9 to friend share, 7 to moments and 8 to feedback; any other wayNo
     * changes nothing. Each branch sets the description, its alignment, the coin amount and the
     * count label.
     */
    public void bindCoinWay(int contDay, int baseCoin, int userLimit, int limtTimes, int wayNo, String wayDesc, String url) {
        if (10 == wayNo) {
            signTextView.setText(wayDesc);
            alignText(signTextView, wayDesc);
            // The sign reward counts at most seven days: with baseCoin 5, contDay 3 gives 15 and
            // contDay 10 gives 5 × 7 = 35.
            if (contDay > 7) {
                signCoins = baseCoin * 7;
                signCountView.setVisibility(View.VISIBLE);
                signCountView.setText(this.getString(R.string.earn_money, signCoins));
            } else {
                signCoins = contDay * baseCoin;
                signCountView.setVisibility(View.VISIBLE);
                signCountView.setText(this.getString(R.string.earn_money, signCoins));
            }

            // The tile is marked completed and no longer clickable when limtTimes equals
            // userLimit; for example, 1 and 1 gives 0. A later initViews sets its click listener
            // again, which makes it clickable until the next bind.
            if (limtTimes - userLimit == 0) {
                signIcon.setImageResource(R.drawable.completed);
                signLayout.setClickable(false);
            }
        } else if (9 == wayNo) {
            friendShareTextView.setText(wayDesc);
            alignText(friendShareTextView, wayDesc);
            friendShareCoins = baseCoin;
            friendShareCountView.setVisibility(View.VISIBLE);
            friendShareCountView.setText(this.getString(R.string.earn_money, friendShareCoins));
            if (limtTimes - userLimit == 0) {
                friendShareIcon.setImageResource(R.drawable.completed);
                friendShareLayout.setClickable(false);
            }
        } else if (7 == wayNo) {
            momentsTextView.setText(wayDesc);
            alignText(momentsTextView, wayDesc);
            momentsCoins = baseCoin;
            momentsCountView.setVisibility(View.VISIBLE);
            momentsCountView.setText(this.getString(R.string.earn_money, momentsCoins));
            if (limtTimes - userLimit == 0) {
                momentsIcon.setImageResource(R.drawable.completed);
                momentsShareLayout.setClickable(false);
            }
        } else if (8 == wayNo) {
            // Feedback has no completed state, so its tile always stays clickable.
            feedbackTextView.setText(wayDesc);
            alignText(feedbackTextView, wayDesc);
            feedbackCoins = baseCoin;
            feedbackCountView.setVisibility(View.VISIBLE);
            feedbackCountView.setText(this.getString(R.string.earn_money, feedbackCoins));
        }
    }

    /**
     * Hides the register tile and reloads the coin data.
     */
    public void onRegisterDone() {
        registerLayout.setVisibility(View.GONE);
        refreshCoinInfo();
    }

    /**
     * Only RESULT_OK results are handled here; every result is still passed on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Returns from the login started by the sign tile; the ids are reloaded, but the
                // coin data is not refreshed here.
                case 100:
                    userId = String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId());
                    deviceId = UserDeviceDao.getInstance().getDeviceId(this, userId);
                    break;
                // Returns from the register screen. getCoinType 1 shows the register reward and 2
                // shows the login reward; for any type, once data is non-null, the content is
                // hidden and BackLogin 1 is set.
                case 7:
                    if (data != null) {
                        int getCoinType = data.getIntExtra("getCoinType", 0);
                        if (getCoinType == 1) {
                            int coins = ARUtil.getInstance().getCoinNum(this, "register", 100);
                            GatherGoldDialog dialog = new GatherGoldDialog(this,
                                    this.getString(R.string.register_acquire_coins, coins));
                            dialog.show();
                        } else if (getCoinType == 2) {
                            int coins = ARUtil.getInstance().getCoinNum(this, "tpos", 100);
                            GatherGoldDialog dialog = new GatherGoldDialog(this,
                                    this.getString(R.string.login_acquire_coins, coins));
                            dialog.show();
                        }
                        contentLayout.setVisibility(View.GONE);
                        Intent intent = new Intent();
                        intent.putExtra("BackLogin", 1);
                        setResult(RESULT_OK, intent);
                    }
                    break;
                // Sets BackLogin 0 and reloads the coin data.
                case 4:
                    Intent intent = new Intent();
                    intent.putExtra("BackLogin", 0);
                    setResult(RESULT_OK, intent);
                    refreshCoinInfo();
                    break;
                case exchangeRequestCode:
                    refreshCoinInfo();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // A tap less than 800 ms after the last accepted tap is dropped without updating the time:
        // taps at 1000 and 1500 give one accepted, while a tap at 1800 is accepted again since
        // 1800 − 1000 = 800.
        if ((System.currentTimeMillis() - lastClickTime) >= 800) {
            this.lastClickTime = System.currentTimeMillis();
        } else {
            return;
        }
        if (v != null) {
            switch (v.getId()) {
                // The register screen returns under request code 7, which onActivityResult handles
                // with the reward dialog.
                case R.id.ll_register:
                    Intent intent = new Intent(this, RegistActivity.class);
                    startActivityForResult(intent, 7);
                    break;
                case R.id.tv_money_explain:
                    EarnMoneyExplainDialog dialog = new EarnMoneyExplainDialog(this, URLS.COIN_EARN_EXPLAIN);
                    dialog.show();
                    break;
                case R.id.tv_money_store:
                    EventTracker.getInstance(DreamMoneyActivity.this).trackBuyMxb();
                    Intent intent2 = new Intent(this, BooksActivity.class);
                    intent2.putExtra("tagId", 31);
                    intent2.putExtra("tagName", this.getString(R.string.my_mxb_balance));
                    intent2.putExtra("moneyPage", true);
                    intent2.putExtra("download_source_type", 4);
                    startActivity(intent2);
                    break;
                // Logged-in users sign in directly; anyone else is sent to login under code 100,
                // which reloads the ids on success.
                case R.id.ll_sign:
                    if (AppUtil.getInstance().isLoggedIn(this)) {
                        EventTracker.getInstance(DreamMoneyActivity.this).trackPressCheckIn();
                        signIn();
                    } else {
                        Intent loginIntent = new Intent(this, LoginActivity.class);
                        this.startActivityForResult(loginIntent, 100);
                    }
                    break;
                case R.id.ll_friends_share:
                    ShareManager.getInstance().shareDownloadApp(DreamMoneyActivity.this, Wechat.NAME);
                    break;
                case R.id.ll_moments_share:
                    ShareManager.getInstance().shareDownloadApp(DreamMoneyActivity.this, WechatMoments.NAME);
                    break;
                case R.id.ll_feedback:
                    Intent suggestIntent = new Intent(this, SuggestionActivity.class);
                    startActivity(suggestIntent);
                    break;
                case R.id.ll_channel:
                    openCouponExchange();
                    break;
                // Retry: the failed view is swapped for the loading view before reloading.
                case R.id.load_failed:
                    failedLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    refreshCoinInfo();
                    break;
            }
        }
    }

    /**
     * The screen registers on AppBus before initViews so that BusLogin events reach refreshUser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_money_layout);
        AppBus.getInstance().register(this);
        initViews();
    }


    /**
     * Dismisses the message dialog and unregisters from AppBus, the counterpart of the
     * registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissTipDialog();
        AppBus.getInstance().unregister(this);
    }

    /**
     * Reports the pause to the Umeng analytics agent before the superclass runs.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Reports the resume to the Umeng analytics agent before the superclass runs.
     */
    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A login event rebuilds the whole screen, including userId, deviceId, the register tile's
     * visibility and a fresh coin load.
     */
    @Subscribe
    public void refreshUser(BusLogin busLogin) {
        initViews();
    }

    /**
     * Attached to the horizontal list of ways to earn coins, whose scroll bar it hides; the screen calls only attach.
     */
    private static class ScrollHelper {
        void attach(HorizontalScrollView scrollView) {
            scrollView.setHorizontalScrollBarEnabled(false);
        }
    }
}
