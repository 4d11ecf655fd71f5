/*
 * Shows a coin recharge screen in one of two modes chosen by the TYPE extra, each inflated from
 * its own ViewStub. Mode 1, the default, is a balance page; mode 0 is a purchase page showing
 * needed and total amounts. On resume it fetches the price list until one fetch succeeds, decrypts
 * the response body and fills the grid; tapping a price opens SelectRechargeActivity for a result.
 * A successful payment result, or WXPayEntryActivity.paySucceeded checked in onStart, ends the
 * activity with RESULT_OK in purchase mode and otherwise refreshes the balance from the server.
 * Without a logged-in user, a non-cancelable dialog sends the user to LoginActivity or closes the
 * screen.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alipay.AliPay.PaySucceedCallBack;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.CoinPriceAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.CoinPrice;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.syviria.dreambook.view.dialog.WebDialog;
import com.velrilor.motherbaby.wxapi.WXPayEntryActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class RechargeActivity extends ToolbarActivity implements OnClickListener, OnItemClickListener,
        PaySucceedCallBack {
    private static final String BACK_LOGIN = "BackLogin";
    private static final String COIN_PRICE = "CoinPrice";
    private static final String MXB = "MXB";
    private static final String NEED_MXB = "NEED_MXB";
    private static final String TOTAL_MXB = "TOTAL_MXB";
    private static final String TYPE = "TYPE";
    /**
     * Assigned 4, 5 and 6 in the constructor. onActivityResult matches the literals 4 and 5, so
     * these values must stay in step with it.
     */
    private final int REQUEST_CODE_LOGIN;
    private final int REQUEST_CODE_PAY;
    private final int REQUEST_CODE_RECORD;
    private final String tipText;
    private final int typeRecharge;
    private GridView gridView;
    private RelativeLayout loadingLayout;
    private View rechargeContentView;
    private ArrayList<CoinPrice> coinPrices;
    private CoinPriceAdapter coinPriceAdapter;
    private CoinPrice selectedCoinPrice;
    private int loginUserId;
    /**
     * Mode from the TYPE extra: 0 is the purchase page, 1 the balance page.
     */
    private int rechargeType;
    /**
     * Debounce timestamps: grid taps need 500 ms between them and other clicks need 800 ms.
     */
    private long lastItemClickTime;
    private TextView menuView;
    /**
     * Set only by a price response without an error, so each onResume retries the fetch until one
     * succeeds.
     */
    private boolean coinPricesLoaded;
    private long lastClickTime;

    /**
     * Final fields are assigned here, along with the initial debounce and load state.
     */
    public RechargeActivity() {
        this.tipText = AppUtils.getResources().getString(R.string.tip);
        this.typeRecharge = 1;
        this.REQUEST_CODE_LOGIN = 4;
        this.REQUEST_CODE_PAY = 5;
        this.REQUEST_CODE_RECORD = 6;
        this.coinPrices = new ArrayList();
        this.lastItemClickTime = 0;
        this.coinPricesLoaded = false;
        this.lastClickTime = 0;
    }

    /**
     * ViewStub.inflate replaces the stub, so a second call would find no stub. Each page may be
     * shown at most once per activity.
     */
    private void showMyPage(int i) {
        ((ViewStub) findViewById(R.id.recharge_mypage)).inflate();
        updateBalance(i);
        checkLogin();
        refreshPage();
    }

    private void showPurchasePage(int i, int i2) {
        ((ViewStub) findViewById(R.id.recharge_puchase)).inflate();
        ((TextView) findViewById(R.id.recharge_tip_sub)).setText(String.format(getString(R.string.recharge_tip_sub_mxb),
                new Object[]{Integer.valueOf(i2), Integer.valueOf(i)}));
        showLoginAccount();
        checkLogin();
        refreshPage();
    }

    /**
     * Always shows the loading layout; the argument decides whether the content stays visible
     * beside it. loadCoinPrices passes false, hiding the content while loading.
     */
    private void showLoading(boolean z) {
        if (z) {
            this.rechargeContentView.setVisibility(0);
        } else {
            this.rechargeContentView.setVisibility(8);
        }
        this.loadingLayout.setVisibility(0);
    }

    private void initViews() {
        this.menuView = (TextView) findViewById(R.id.tv_menu);
        this.loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        this.rechargeContentView = findViewById(R.id.recharge_content);
        this.gridView = (GridView) findViewById(R.id.recharge_grid);
        this.coinPriceAdapter = new CoinPriceAdapter(this.coinPrices);
        this.gridView.setAdapter(this.coinPriceAdapter);
        this.toolbar.setTitle(R.string.recharge_title);
        this.menuView.setVisibility(View.VISIBLE);
        this.menuView.setOnClickListener(this);
        this.gridView.setOnItemClickListener(this);
        // When no user is logged in and the stored login id differs from the one captured in
        // onNavigationClick, it returns RESULT_OK with BackLogin 1 before finishing.
        this.toolbar.setNavigationOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (!AppUtil.getInstance().isLoggedIn(RechargeActivity.this)) {
                    if (RechargeActivity.this.loginUserId != DatabaseHelper.getInstance(RechargeActivity.this)
                            .findLoginUserId()) {
                        Intent intent = new Intent();
                        intent.putExtra(RechargeActivity.BACK_LOGIN, 1);
                        RechargeActivity.this.setResult(-1, intent);
                    }
                }
                RechargeActivity.this.finish();
            }
        });
    }

    private void updateBalance(int i) {
        TextView textView = (TextView) findViewById(R.id.my_mxb);
        if (textView != null) {
            textView.setText(String.format(getString(R.string.recharge_mxz_balance), new Object[]{Integer.valueOf(i)}));
        }
    }

    /**
     * Does nothing unless loading is showing, so a late second response does not toggle the
     * content again.
     */
    private void hideLoading(boolean z) {
        if (this.loadingLayout.getVisibility() == View.VISIBLE) {
            if (z) {
                this.rechargeContentView.setVisibility(View.VISIBLE);
            } else {
                this.rechargeContentView.setVisibility(View.GONE);

            }
            this.loadingLayout.setVisibility(View.GONE);
        }
    }

    private void showLoginAccount() {
        TextView textView = (TextView) findViewById(R.id.login_account);
        User findLoginUser = DatabaseHelper.getInstance(this).findLoginUser();
        if (!(findLoginUser == null || findLoginUser.getUserID() == 0)) {
            textView.setText(String.format(getString(R.string.login_account), new Object[]{findLoginUser.getName()}));
            textView.setVisibility(View.VISIBLE);

        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on each page setup and after every activity result. The positive button opens login for
     * a result, and the negative button closes this screen.
     */
    private void checkLogin() {
        if (!AppUtil.getInstance().isLoggedIn(this)) {
            final MaterialDialog build = DialogFactory.buildDefaultDialog(this);
            build.setCancelable(false);
            build.setContent(R.string.must_login);
            build.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.confirm_message));
            build.getActionButton(DialogAction.POSITIVE).setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(RechargeActivity.this, LoginActivity.class);
                    intent.putExtra("type", 1);
                    RechargeActivity.this.startActivityForResult(intent, RechargeActivity.this.REQUEST_CODE_LOGIN);
                    RechargeActivity.this.overridePendingTransition(R.anim.anim_login_up, 0);
                    build.dismiss();
                }
            });
            build.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.cancel_message));
            build.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    RechargeActivity.this.finish();
                    build.dismiss();
                }
            });
            build.show();
        }
    }

    private void refreshPage() {
    }

    /**
     * Without an active network it shows a toast and finishes after one second. Response and error
     * handlers act only while contentSet is true.
     */
    private void loadCoinPrices() {
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            AppUtil.getInstance().showToastDialog(this, getString(R.string.network_error));
            this.loadingLayout.setVisibility(8);
            this.coinPricesLoaded = false;
            finishDelayed();
            return;
        }
        showLoading(false);
        EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(0, URLS.COIN_XMZ_LIST, null,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        RechargeActivity.this.hideLoading(true);
                        if (RechargeActivity.this.contentSet && !ResponseHeaderParser.hasError(response)) {
                            RechargeActivity.this.coinPricesLoaded = true;
                            String decrypt = CryptoUtil.decrypt(response.optString("Body"));
                            try {
                                // The adapter was built over coinPrices in initViews, so clearing
                                // and refilling that same list and notifying shows the new prices.
                                // A parse failure is swallowed after coinPricesLoaded is already
                                // true, so onResume will not refetch.
                                List parseArray = JSON.parseArray(decrypt, CoinPrice.class);
                                RechargeActivity.this.coinPrices.clear();
                                RechargeActivity.this.coinPrices.addAll(parseArray);
                                RechargeActivity.this.coinPriceAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                            }
                        }
                    }
                }, new ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                if (RechargeActivity.this.contentSet) {
                    RechargeActivity.this.hideLoading(true);
                    AppUtil.getInstance().showToastDialog(RechargeActivity.this, RechargeActivity.this.getString(R.string.network_bad));
                    Logger.logDebug(volleyError.getMessage());
                }
            }
        });
        RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
    }

    /**
     * Runs only for a non-zero user id. The id is encrypted, Base64-encoded and stripped of line
     * breaks so it can be appended to the URL. On success it shows userMXZ as the balance and sets
     * RESULT_OK with BackLogin 0.
     */
    private void refreshUserInfo() {
        User findLoginUser = DatabaseHelper.getInstance(this).findLoginUser();
        if (findLoginUser.getUserID() != 0) {
            EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(0,  URLS.GET_USER_INFO + Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(findLoginUser.getUserID()), true)).replace("\r", "").replace("\n", ""), null, new Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(JSONObject response) {
                    RechargeActivity.this.hideLoading(true);
                    if (!RechargeActivity.this.contentSet || ResponseHeaderParser.hasError(response)) {
                        return;
                    }
                    String decrypt = CryptoUtil.decrypt(response.optString("Body"));
                    try {
                        int userMxz = new JSONObject(decrypt).optInt("userMXZ");
                        RechargeActivity.this.updateBalance(userMxz);
                        Intent intent = new Intent();
                        intent.putExtra(RechargeActivity.BACK_LOGIN, 0);
                        RechargeActivity.this.setResult(-1, intent);
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new ErrorListener() {
                public void onErrorResponse(VolleyError volleyError) {
                    if (RechargeActivity.this.contentSet) {
                        RechargeActivity.this.hideLoading(true);
                        AppUtil.getInstance().showToastDialog(RechargeActivity.this, RechargeActivity.this.getResources().getString(R.string.network_bad));
                        Logger.logDebug(volleyError.getMessage());
                    }
                }
            });
            RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
        }
    }

    /**
     * Finishes the activity 1000 ms later from a one-shot Timer thread.
     */
    private void finishDelayed() {
        new Timer().schedule(new TimerTask() {
            public void run() {
                RechargeActivity.this.finish();
            }
        }, 1000);
    }

    /**
     * Called from onCreate. It records the login user id for comparison when navigating back, then
     * picks the page from TYPE; any TYPE other than 0 or 1 inflates neither page.
     */
    public void onNavigationClick() {
        this.loginUserId = DatabaseHelper.getInstance(this).findLoginUserId();
        this.rechargeType = getIntent().getIntExtra(TYPE, 1);
        switch (this.rechargeType) {
            case 0:
                showPurchasePage(getIntent().getIntExtra(NEED_MXB, 0), getIntent().getIntExtra(TOTAL_MXB, 0));
                return;
            case 1:
                showMyPage(getIntent().getIntExtra(MXB, 0));
                return;
            default:
                return;
        }
    }

    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Runs before the result code is checked, so even a cancelled login prompts again.
        checkLogin();
        if (i2 == -1) {
            switch (i) {
                // Login returned: the account line is refreshed in purchase mode, and the balance
                // is refetched in either mode.
                case 4:
                    if (this.rechargeType == 0) {
                        showLoginAccount();
                    }
                    refreshUserInfo();
                    refreshPage();
                    return;
                // Payment returned: purchase mode passes RESULT_OK up and closes, while the
                // balance page shows the gold dialog and refetches.
                case 5:
                    if (this.rechargeType == 0) {
                        setResult(-1);
                        finish();
                        return;
                    }

                    onPaySucceed();
                    return;
                default:
                    return;
            }
        }
    }

    public void onBackPressed() {
        // Back always reports a cancelled result, unlike the navigation button.
        setResult(0);
        super.onBackPressed();
    }

    public void onClick(View view) {
        // Example: clicks at 1000 and 1500 ms are 500 ms apart, so the second is ignored; one at
        // 1900 is 900 ms after the last accepted click and goes through.
        if (System.currentTimeMillis() - this.lastClickTime >= 800) {
            this.lastClickTime = System.currentTimeMillis();
            switch (view.getId()) {
                case R.id.tv_menu:
                    // The bill URL carries the user id encrypted and encoded the same way as in
                    // refreshUserInfo.
                    WebDialog newInstance = WebDialog
                            .newInstance(getString(R.string.bill_title),
                                    URLS.RECHARGE_BILL_LIST
                                            + Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(DatabaseHelper.getInstance(this)
                                            .findLoginUser().getUserID()), true)).replace("\r", "").replace("\n", ""));
                    newInstance.show(getSupportFragmentManager(), "BILL");
                    return;
                case R.id.recharge_tip:
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, this.REQUEST_CODE_LOGIN);
                    overridePendingTransition(R.anim.anim_login_up, 0);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * initViews must run first because page setup uses the toolbar and views it finds.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_recharge_layout);
        initViews();
        onNavigationClick();
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.lastItemClickTime >= 500) {
            this.lastItemClickTime = currentTimeMillis;
            // Kept so the success dialog can show this price's coin count after payment returns.
            this.selectedCoinPrice = (CoinPrice) this.coinPrices.get(i);
            Intent intent = new Intent(this, SelectRechargeActivity.class);
            intent.putExtra(COIN_PRICE, this.selectedCoinPrice);
            startActivityForResult(intent, this.REQUEST_CODE_PAY);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void onPayFailed() {
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. It needs selectedCoinPrice to
     * be set by a grid tap.
     */
    public void onPaySucceed() {
        runOnUiThread(new Runnable() {
            public void run() {
                new GatherGoldDialog(RechargeActivity.this, RechargeActivity.this.getString(R.string.acquire_mxz,
                        new Object[]{Integer.valueOf(RechargeActivity.this.selectedCoinPrice.getOriginalCoinNum())})).show();
                RechargeActivity.this.refreshUserInfo();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Retried on every resume until a load succeeds.
        if (!this.coinPricesLoaded) {
            loadCoinPrices();
        }
    }

    protected void onStart() {
        super.onStart();
        // The static flag is read only after a price was chosen, and it is cleared on every
        // onStart so a stale success is not applied twice.
        if (this.selectedCoinPrice != null && WXPayEntryActivity.paySucceeded) {
            if (this.rechargeType == 0) {
                setResult(-1);
                finish();
            } else {
                refreshUserInfo();
            }
        }
        WXPayEntryActivity.paySucceeded = false;
    }
}
