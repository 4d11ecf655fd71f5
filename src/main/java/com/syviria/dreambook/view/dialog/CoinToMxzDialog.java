/*
 * Shows a dialog where the logged-in user trades an MXZ balance for one of several MXB packages
 * loaded from the server. Opening the view starts a chain of calls: the package list is fetched
 * and decrypted, then the user's MXZ balance is fetched, and only then are the balance text and
 * the grid adapter built and the loading indicator hidden. Picking a package stores its id and
 * amounts in fields and enables the exchange button, which asks for confirmation and then posts
 * the exchange. After a successful exchange the dialog refreshes one host dialog or activity,
 * shows a result dialog and closes itself. A recharge link in the balance text opens a recharge
 * screen, and an OK result from that screen reloads the balance.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ExchangeDeblockingActivity;
import com.syviria.dreambook.activity.RechargeActivity;
import com.syviria.dreambook.adapter.CoinToMxzAdapter;
import com.syviria.dreambook.bus.EventRouter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Mxbz;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Acts as its own click listener for the close and exchange buttons and as the adapter's item
 * listener, so all three callbacks share the selection fields below.
 */
public class CoinToMxzDialog extends DialogFragment implements View.OnClickListener,CoinToMxzAdapter.OnCoinClickListener {
    /**
     * Set in onAttach and used for every resource, string and intent lookup, so nothing here can
     * run before the fragment is attached.
     */
    private Context context;
    private View rootLayout;
    private TextView currentCoinView;
    private Button exchangeButton;
    private View loadingView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private MaterialDialog confirmDialog;
    private CoinToMxzAdapter adapter;
    private List<Mxbz> coinList;
    private BookUnlockDialog bookUnlockDialog;
    private final int dialogStyle = 1;
    /**
     * MXZ balance from the last balance response. The server value is read as an int but stored as
     * a double, and it is compared against package costs and passed to the adapter.
     */
    private double userMxz = 0;
    /**
     * Read from the local database in loadData and sent in the exchange body along with deviceId.
     */
    private int userId = 0;
    /**
     * Id and amounts of the package last picked in onItemClick. They stay zero until a pick, and
     * the exchange button cannot be clicked before one.
     */
    private int listId = 0;
    private int mxbNumber = 0;
    private int mxzNumber = 0;
    private String deviceId = null;
    /**
     * Time of the last accepted recharge-link click, used for the 800 ms debounce.
     */
    private long lastClickTime = 0;

    public CoinToMxzDialog() {
    }

    /**
     * Wraps a balance line so that its last three characters act as a link to the recharge screen.
     * The line must be at least three characters long, or start goes negative. For a 20-character
     * line the span covers indices 17 to 20.
     */
    private SpannableString makeRechargeLink(String line) {

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v != null){
                    // Debounce: if a click is accepted at 1000 ms, a click at 1500 ms is ignored
                    // (500 < 800) and one at 1800 ms goes through.
                    if (System.currentTimeMillis() - lastClickTime >= 800){
                        lastClickTime = System.currentTimeMillis();
                        Intent rechargeIntent = new Intent(context,RechargeActivity.class);
                        // Request code 1 matches the case in onActivityResult, so an OK result
                        // from the recharge screen reloads the balance. The MXB extra carries the
                        // MXZ balance truncated to an int, so 12.0 becomes 12.
                        rechargeIntent.putExtra("TYPE", 1);
                        rechargeIntent.putExtra("MXB", (int) userMxz);
                        startActivityForResult(rechargeIntent, 1);
                    }
                }
            }
        };
        SpannableString coin_link = new SpannableString(line);
        int start = coin_link.length() - 3;
        int end = coin_link.length();
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the link is not absorbed
        // into the span.
        coin_link.setSpan(new ClickableListenerSpan(onClick), start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return coin_link;
    }

    public static CoinToMxzDialog newInstance() {
        return new CoinToMxzDialog();
    }

    private void initViews(View root){
        rootLayout = root.findViewById(R.id.root);
        loadingView = root.findViewById(R.id.iv_loading);
        currentCoinView = (TextView) root.findViewById(R.id.tv_current_coin);
        exchangeButton = (Button) root.findViewById(R.id.go_exchange);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        // The package grid has two columns.
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        root.findViewById(R.id.btn_close).setOnClickListener(this);
        exchangeButton.setOnClickListener(this);
        // This must come after setOnClickListener, which makes a view clickable again. The button
        // stays inert until onItemClick enables it.
        exchangeButton.setClickable(false);
        // The indicator stays visible until a balance response or an error hides it.
        showLoading();
        if (isLandscape()) {
            // The root was inflated without a parent, so it has layout params only once the dialog
            // attaches it; posting defers the margin change until then. The cast assumes that
            // parent is a FrameLayout.
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
                    params.setMargins(0, 0, 0, (int)context.getResources().getDimension(R.dimen.login_register_5));
                    rootLayout.setLayoutParams(params);
                }
            });
        }
    }

    /**
     * Builds a new adapter on every call and points its item clicks back to onItemClick.
     */
    private void setupAdapter(List<Mxbz> coinList){
        adapter = new CoinToMxzAdapter(context,coinList, userMxz);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Picks the enough or not-enough string and formats it with the current balance; both variants
     * get the recharge link.
     */
    private void showBalanceText(boolean isBalanceEnough){
        if (isBalanceEnough){
            currentCoinView.setText(makeRechargeLink(String.format(context.getString(R.string.current_mxbz_enough),
                    userMxz)));
        }else{
            currentCoinView.setText(makeRechargeLink(String.format(context.getString(R.string.current_mxbz_not_enough),
                    userMxz)));
        }
        // Without a LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        currentCoinView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The list request is only queued here. userId and deviceId are read right after,
     * synchronously, for later use in the exchange body.
     */
    private void loadData(){
        loadCoinList();
        userId = DatabaseHelper.getInstance(context).findLoginUserId();
        deviceId = UserDeviceDao.getInstance().getDeviceId(context, String.valueOf(userId));
    }

    /**
     * Returns the smallest MXZ cost among the packages; for costs 100, 50 and 200 it returns 50.
     * Collections.min throws on an empty list, so the caller checks coinList.isEmpty() first.
     */
    private int getMinMxz(){
        List<Integer> list = new ArrayList<>();
        for(Mxbz bz :coinList){
            list.add(bz.getMxz());
        }
        return Collections.min(list);
    }

    private void showLoading(){
        if (loadingView.getVisibility() != View.VISIBLE){
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading(){
        // Any running animation on the indicator is cleared before it is hidden.
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    private void loadCoinList(){
        EncodedJsonRequest request = new EncodedJsonRequest(JsonRequest.Method.GET, URLS.COIN_MXZ_LIST, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On a header error only the indicator is hidden; coinList keeps its old value and
                // no balance request follows.
                if (ResponseHeaderParser.hasError(response)) {
                    hideLoading();
                } else {
                    // The response Body is decrypted into the JSON array text of the packages.
                    String data = CryptoUtil.decrypt(response.optString("Body"));
                    // Each successful response replaces the list rather than adding to it.
                    coinList = new ArrayList<>();
                    try {
                        JSONArray array = new JSONArray(data);
                        for (int i = 0; i < array.length(); i++){
                            Mxbz mxbz = new Mxbz();
                            // Missing keys become 0 through optInt.
                            int id = array.optJSONObject(i).optInt("listID");
                            int mxz = array.optJSONObject(i).optInt("MXZNumber");
                            int mxb = array.optJSONObject(i).optInt("MXBNumber");
                            mxbz.setId(id);
                            mxbz.setMxz(mxz);
                            mxbz.setMxb(mxb);
                            coinList.add(mxbz);
                        }
                        // The balance is requested only after the list is parsed, because the
                        // balance step compares against the list and builds the adapter from it.
                        loadUserBalance();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                Logger.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Called after the list loads and again after a successful recharge. It relies on coinList
     * being non-null, which holds on both paths because the recharge link exists only after a
     * balance was shown.
     */
    private void loadUserBalance() {
        User loginUser = DatabaseHelper.getInstance(context).findLoginUser();
        // A user id of 0 hides the indicator and leaves the dialog without a list or balance text.
        if (loginUser.getUserID() == 0) {
            hideLoading();
            return;
        } else {
            // The id is encrypted, Base64-encoded and stripped of CR and LF, since the encoder may
            // insert line breaks, so it can be appended to the URL as one segment.
            byte[] bytes2Encrypt = CryptoUtil.encryptToBytes(String.valueOf(loginUser.getUserID()), true);
            String encryptUserID = Base64.encode(bytes2Encrypt);
            encryptUserID = encryptUserID.replace("\r", "");
            encryptUserID = encryptUserID.replace("\n", "");
            String url = URLS.GET_USER_INFO + encryptUserID;
            EncodedJsonRequest request = new EncodedJsonRequest(JsonRequest.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (ResponseHeaderParser.hasError(response)) {
                        hideLoading();
                    } else {
                        String data = CryptoUtil.decrypt(response.optString("Body"));
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // Read as an int and widened into the double field.
                            userMxz = jsonObject.optInt("userMXZ");
                            // isEmpty is checked first so getMinMxz never sees an empty list. With
                            // a minimum cost of 50, a balance of 40 picks the not-enough text and
                            // a balance of 50 picks the enough text.
                            if (coinList.isEmpty() || userMxz < getMinMxz()){
                                showBalanceText(false);
                            }else{
                                showBalanceText(true);
                            }
                            // The adapter is rebuilt from coinList on every balance load so the
                            // grid reflects the new balance.
                            setupAdapter(coinList);
                            adapter.setBalance(userMxz);
                            adapter.notifyDataSetChanged();
                            hideLoading();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoading();
                    Logger.logDebug(error.getMessage());
                }
            });
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * Records the picked package for the confirm text, the exchange body and the result dialog,
     * then turns the exchange button on and marks the pick in the grid.
     */
    @Override
    public void onItemClick(View view, Mxbz coin) {
        listId = coin.getId();
        mxbNumber = coin.getMxb();
        mxzNumber = coin.getMxz();
        // The position is looked up in coinList, the same list the adapter was built from.
        int selectPosition = coinList.indexOf(coin);
        // The button switches to its active background and text colour and becomes clickable,
        // which the initial setClickable(false) prevented.
        exchangeButton.setBackgroundResource(R.drawable.shape_textview_blue_50);
        exchangeButton.setTextColor(context.getResources().getColor(R.color.white));
        exchangeButton.setClickable(true);
        if (adapter != null){
            adapter.setSelectedPosition(selectPosition);
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reached from the confirm dialog's positive button. With no active network it shows a toast
     * and sends nothing; otherwise it posts userId, deviceId and listId.
     */
    public void exchangeCoins(){
        if (ServiceHub.getInstance().getActiveNetwork(context) == null){
            AppUtil.getInstance().showCustomToast(context,context.getString(R.string.network_error),Toast.LENGTH_SHORT);
        }else{
            EncodedJsonRequest request = new EncodedJsonRequest(JsonRequest.Method.POST, URLS.COIN_CHANGE_MXZ_LIST, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // On a header error nothing is shown, and both the confirm dialog and this
                    // dialog stay open.
                    if (!ResponseHeaderParser.hasError(response)) {
                        String data = CryptoUtil.decrypt(response.optString("Body"));
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            int userMXB = jsonObject.optInt("userMXBNumber");
                            float userMXZNumber = (float) jsonObject.optDouble("userMXZNumber");
                            WebDialog webDialog = null;
                            // Hosts are looked up by tag only while attached to an activity. Only
                            // one host is refreshed, in this order: an open BookUnlockDialog, then
                            // the DIAMONDS WebDialog with the new MXB count, then an
                            // ExchangeDeblockingActivity context.
                            if (getActivity() != null) {
                                bookUnlockDialog = (BookUnlockDialog)getActivity().getSupportFragmentManager().findFragmentByTag("BookUnlockDialog");
                                webDialog = (WebDialog)getActivity().getSupportFragmentManager().findFragmentByTag("DIAMONDS");
                            }
                            if (bookUnlockDialog != null){
                                bookUnlockDialog.prepareUnlockData();
                            } else if (webDialog != null) {
                                webDialog.loadRechargeList(userMXB);
                            } else if (context instanceof ExchangeDeblockingActivity){
                                ((ExchangeDeblockingActivity)context).loadActivateUrl(true);
                            }
                            // The result message uses mxbNumber from the picked package, not a
                            // value from the response.
                            GatherGoldDialog unlockResultdialog = new GatherGoldDialog(context,context.getString(R.string.acquire_coins,mxbNumber));
                            unlockResultdialog.show();
                            EventRouter.getInstance().refreshData();
                            // confirmDialog was assigned in onClick before this request could be
                            // sent, so it is set here.
                            confirmDialog.dismiss();
                            dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley error shows the network-error toast and leaves both dialogs open.
                    AppUtil.getInstance().showCustomToast(context,context.getString(R.string.network_error),Toast.LENGTH_SHORT);
                    Logger.logDebug("error");
                }
            }){
                // Volley calls this when it sends the request, so the body reads the selection
                // fields as they are at that moment.
                @Override
                public byte[] getBody() {
                    HashMap<String,Object> body = new HashMap<>();
                    body.put("userID",userId);
                    body.put("deviceID",deviceId);
                    body.put("listID",listId);
                    return encodeBody(body);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result for request code 1 (the recharge link) reloads the balance; super is
        // still called for every result.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    //刷新钻石余额
                    loadUserBalance();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The stored context is the host activity for the rest of the fragment's life.
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Close dismisses the dialog. The exchange button can only reach its case after a pick,
        // because it stays unclickable until then.
        if (v!= null){
            switch (v.getId()){
                case R.id.btn_close:
                    getDialog().dismiss();
                    break;
                case R.id.go_exchange:
                    // Kept in a field so exchangeCoins can dismiss it after a successful exchange.
                    confirmDialog = DialogFactory.buildDefaultDialog(context);
                    confirmDialog.getBuilder()
                            .content(getResources().getString(R.string.sure_mxz_to_mxb,mxzNumber,mxbNumber))
                            .positiveText(getResources().getString(R.string.confirm_message))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    exchangeCoins();
                                }
                            })
                            .negativeText(getResources().getString(R.string.cancel))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // requestFeature has to run before the dialog's content is set, so it happens here before
        // the view is returned; the window background is made fully transparent.
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Outside taps do not close the dialog; only the close button or a finished exchange does.
        getDialog().setCanceledOnTouchOutside(false);
        // Landscape and portrait use separate layouts, and initViews applies the landscape margin
        // only in landscape.
        if (!isLandscape()) {
            rootView = inflater.inflate(R.layout.dialog_coin_to_mxz_layout, null, false);
        } else {
            rootView = inflater.inflate(R.layout.dialog_coin_to_mxz_land_layout, null, false);
        }
        // initViews must run first because loadData starts requests whose callbacks fill these
        // views.
        initViews(rootView);
        loadData();
        return rootView;
    }

    /**
     * Adapts a View.OnClickListener to a ClickableSpan so the recharge link can reuse the
     * debounced listener. A null listener makes clicks do nothing.
     */
    class ClickableListenerSpan extends ClickableSpan {

        private final View.OnClickListener listener;

        public ClickableListenerSpan(View.OnClickListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onClick(widget);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {// 改变字体颜色
            ds.setColor(Color.RED);
            // 去掉下划线
            ds.setUnderlineText(false);
            // Paints a white background behind the link text.
            ds.bgColor = Color.WHITE;
        }

    }
}
