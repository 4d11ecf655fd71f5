/*
 * Lets the user choose Alipay or WeChat for a coin package received through the launching Intent,
 * fetches a payment order from the server and hands it to the matching payment SDK. onCreate reads
 * the CoinPrice extra before initViews, which writes the package price into the price text and the
 * button label. Tapping a payment row only records the choice; the recharge button sends the order
 * request for that method. Only the Alipay path reports back here: its success callback sets
 * RESULT_OK, notifies shelf listeners and closes the screen.
 */
package com.syviria.dreambook.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.AliPay;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.ShelfNotifier;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.CoinPrice;
import com.syviria.dreambook.model.OrderInfo;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;

import net.sourceforge.gallarel.wxapi.WechatPayHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * @pakage com.syviria.dreambook.activity
 * @describe 选择充值金额
 */
public class SelectRechargeActivity extends ToolbarActivity implements View.OnClickListener,AliPay.PaySucceedCallBack{

    private ViewGroup aliPayLayout;
    private ViewGroup wechatLayout;
    private ImageView aliPayChoice;
    private ImageView wechatChoice;
    private TextView priceText;
    private Button rechargeButton;
    /**
     * Package being bought, read from the "CoinPrice" Intent extra in initData. initViews and both
     * order requests dereference it, so the extra must be present.
     */
    private CoinPrice coinPrice;
    /**
     * Selected payment method: 0 for Alipay, 1 for WeChat. It starts at 0, so pressing recharge
     * without tapping a row requests an Alipay order.
     */
    private int payType = 0;
    private RelativeLayout loadingLayout;
    private View contentView;
    private void initViews() {
        aliPayLayout = (ViewGroup)findViewById(R.id.rl_aipay );
        wechatLayout = (ViewGroup)findViewById(R.id.rl_wechat);
        aliPayChoice = (ImageView)findViewById(R.id.aipay_choice);
        wechatChoice = (ImageView)findViewById(R.id.wechat_choice);
        priceText = (TextView)findViewById(R.id.recharge_price);
        rechargeButton = (Button)findViewById(R.id.btn_recharge);
        contentView = findViewById(R.id.recharge_content);
        loadingLayout = (RelativeLayout)findViewById(R.id.rl_loading);
        priceText.setText("\uffe5"+coinPrice.getCoinPrice());
        rechargeButton.setText(getString(R.string.recharge,coinPrice.getCoinPrice()));
        toolbar.setTitle(R.string.recharge_2);
        aliPayLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        rechargeButton.setOnClickListener(this);
    }
    /**
     * The amount passed is the package price multiplied by 100, so a price of 6 is sent as 600.
     */
    private void payWechat(OrderInfo orderInfo){
        WechatPayHelper helper = new WechatPayHelper(this,orderInfo.getOrderNo());
        helper.requestWechatOrder(coinPrice.getCoinPrice()*100);
    }
    /**
     * Registers this activity as the success callback before paying with the server-signed order
     * string, so that onPaySucceed can close the screen afterwards.
     */
    private void payAliPay(String orderSign){
        AliPay aliPay = new AliPay(this);
        aliPay.setPaySucceedCallBack(this);
        aliPay.pay(orderSign);
    }
    /**
     * showContent decides whether the form stays visible under the loading overlay. Both order
     * requests pass true, so the form stays visible.
     */
    private void showLoading(boolean showContent){
        if(showContent){
            contentView.setVisibility(View.VISIBLE);
        }else{
            contentView.setVisibility(View.GONE);
        }
        loadingLayout.setVisibility(View.VISIBLE);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_recharge);
        initData();
        initViews();
    }
    private void initData(){
        coinPrice = (CoinPrice) getIntent().getSerializableExtra("CoinPrice");
    }
    /**
     * Does nothing when the overlay is already hidden, so both the success and error listeners can
     * call it unconditionally.
     */
    private void hideLoading(boolean showContent){
        if(loadingLayout.getVisibility() == View.VISIBLE){
            if(showContent){
                contentView.setVisibility(View.VISIBLE);
            }else{
                contentView.setVisibility(View.GONE);
            }
            loadingLayout.setVisibility(View.GONE);
        }

    }
    /**
     * With no active network this only shows an error dialog and sends nothing. Otherwise it
     * encrypts the logged-in user id and the package list id, Base64-encodes each as a query
     * parameter and queues a GET on the shared request queue.
     */
    private void requestAliPayOrder(){
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            AppUtil.getInstance().showToastDialog(SelectRechargeActivity.this, getString(R.string.network_error));
        } else {
            showLoading(true);
            int userId = DatabaseHelper.getInstance(this).findLoginUserId();
            String userIdStr = Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(userId), true));
            String coinPriceIdStr = Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(coinPrice.getListId()), true));
            String url = String.format("%s?user=%s&list_id=%s", URLS.COIN_ALIPAY_ORDER, userIdStr, coinPriceIdStr);
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The overlay is hidden before the header is checked, so a response flagged as
                    // an error leaves the form visible with no message.
                    hideLoading(true);
                    if (!ResponseHeaderParser.hasError(response)) {
                        // The order comes in the encrypted "Body" field. Once decrypted it is
                        // parsed as JSON and its orderSign goes to Alipay; a body that fails to
                        // parse is only printed as a stack trace.
                        String bodyStr = CryptoUtil.decrypt(response.optString("Body"));
                        try {
                            JSONObject bodyJson = new JSONObject(bodyStr);
                            String orderSign = bodyJson.optString("orderSign");
                            payAliPay(orderSign);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A transport failure hides the overlay and shows the network-bad dialog; the
                    // error text goes only to the debug log.
                    hideLoading(true);
                    AppUtil.getInstance().showToastDialog(SelectRechargeActivity.this, getResources().getString(R.string.network_bad));
                    Logger.logDebug(error.getMessage());
                }
            });
            RequestQueueManager.getInstance().addRequest(request);
        }
    }
    /**
     * 向服务器请求微信支付下单
     */
    private void requestWechatOrder() {
        // Same request shape as the Alipay order, but against the WeChat order URL. The decrypted
        // body is mapped onto OrderInfo with fastjson, and its order number drives payWechat.
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            AppUtil.getInstance().showToastDialog(SelectRechargeActivity.this, getString(R.string.network_error));
        } else {
            showLoading(true);
            int userId = DatabaseHelper.getInstance(this).findLoginUserId();
            String userIdStr = Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(userId), true));
            String coinPriceIdStr = Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(coinPrice.getListId()), true));
            String url = String.format("%s?user=%s&list_id=%s", URLS.MXZ_RODER_NUM, userIdStr, coinPriceIdStr);
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    hideLoading(true);
                    if (!ResponseHeaderParser.hasError(response)) {
                        String bodyStr = CryptoUtil.decrypt(response.optString("Body"));
                        OrderInfo orderInfo = JSON.parseObject(bodyStr, OrderInfo.class);
                        payWechat(orderInfo);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoading(true);
                    AppUtil.getInstance().showToastDialog(SelectRechargeActivity.this, getResources().getString(R.string.network_bad));
                    Logger.logDebug(error.getMessage());
                }
            });

            RequestQueueManager.getInstance().addRequest(request);
        }
    }
    @Override
    public void onClick(View v) {
        // Row taps only swap the check icons and set payType; the recharge button dispatches on
        // payType.
        switch (v.getId()){
            case R.id.rl_aipay:
                payType = 0;
                aliPayChoice.setImageResource(R.drawable.icon_recharge_choice);
                wechatChoice.setImageResource(R.drawable.icon_recharge_unchoice);
                break;
            case R.id.rl_wechat:
                payType = 1;
                aliPayChoice.setImageResource(R.drawable.icon_recharge_unchoice);
                wechatChoice.setImageResource(R.drawable.icon_recharge_choice);
                break;
            case R.id.btn_recharge:
                if(payType == 0){
                    requestAliPayOrder();
                }else{
                    requestWechatOrder();
                }
                break;

        }
    }

    @Override
    public void onPaySucceed() {
        // Posted to the main thread so that setResult, the shelf notification and finish run
        // there, whichever thread the Alipay SDK calls back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SelectRechargeActivity.this.setResult(RESULT_OK);
                ShelfNotifier.getInstance().notifyListeners();
                finish();
            }
        });
    }

    @Override
    public void onPayFailed() {

    }
}
