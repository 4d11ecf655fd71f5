/*
 * Shows which login accounts are linked to the signed-in user and lets the user link or unlink a
 * phone number and three social platform accounts. On creation it reads the local login user and
 * fetches that user's bind list from the server. It saves each entry's server id in a private
 * preference file, then paints one row per account type; the main account goes in the header row
 * and its own row is hidden. Tapping an unlinked row starts phone binding or a ShareSDK
 * authorization, whose callback posts the platform identity to the bind endpoint. Tapping a linked
 * row opens the phone details or confirms an unlink, which sends the saved id, so a list load or
 * bind must succeed for that type first.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BindInformation;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, ShareSDK platform listener and toolbar callback, so taps,
 * authorization results and phone bind changes all arrive in methods of this class.
 */
public class BindAccountActivity extends ToolbarActivity implements View.OnClickListener, PlatformActionListener, ToolbarActivity.ToolbarCallback {

    /**
     * Header row for the main account, filled by updateBindViews with that account's icon and name
     * or masked number.
     */
    private ImageView accountRegistIcon;
    private TextView accountRegistText;

    /**
     * Phone row; updateBindViews hides it and its divider when the phone is the main account,
     * because the header already shows it.
     */
    private FrameLayout phoneBindLayout;
    private ImageView phoneBindIcon;
    private TextView phoneBindText;
    private View phoneDivider;

    private FrameLayout weixinBindLayout;
    private ImageView weixinBindIcon;
    private TextView weixinBindText;
    private View weixinDivider;

    private FrameLayout qqBindLayout;
    private ImageView qqBindIcon;
    private TextView qqBindText;
    private View qqDivider;

    private FrameLayout sinaBindLayout;
    private ImageView sinaBindIcon;
    private TextView sinaBindText;

    /**
     * contentLayout and loadFailedView are swapped in and out; the failure view is also clickable
     * and retries the load through onClick.
     */
    private LinearLayout contentLayout;
    private ViewGroup loadFailedView;

    /**
     * Full phone login name from the bind list or onPhoneBound, passed to the phone details
     * screen.
     */
    private String phoneNumber;
    /**
     * Time in milliseconds of the last accepted click; it starts at 0, so the first click always
     * passes the debounce in onClick.
     */
    private long lastClickTime;

    /**
     * Type codes matched against the server's BindType after it is lowercased, and also used as
     * suffixes of preference keys, so changing one breaks lookups of ids saved under the old
     * value.
     */
    private final String phoneType = "phone";
    private final String qqType = "qq";
    private final String weiboType = "wb";
    private final String wechatType = "wx";
    private final String emailType = "email";
    private final int requestCodeOne = 101;
    private final int requestCodeTwo = 102;

    /**
     * Set from the main entry in loadBindList, then overwritten by the loops in updateBindViews,
     * so after a repaint they hold the last list entry's values, not the main account's.
     */
    private String loginName;
    private String nickName;
    /**
     * Stays 0 when no login user is found; it is used in the list URL, request bodies and every
     * preference key.
     */
    private int userId;
    private String bindType;

    /**
     * Holds the entry built from the last successful bind response.
     */
    private BindInformation bindInformation;
    /**
     * Recreated on each loadData call, so a retry does not append to entries from an earlier load.
     */
    private List<BindInformation> bindList;
    private User user;
    /**
     * Lowercased type of the entry flagged IsMain, or the type derived from the local user when
     * the list is empty; updateBindViews switches on it.
     */
    private String mainAccountType;

    /**
     * Decide in onClick whether a tap starts binding or manages an existing bind. They are set by
     * updateBindViews, a successful bind and onPhoneBound, cleared by unbindAccount and
     * onPhoneUnbound, and not reset by a reload.
     */
    private boolean phoneBound = false;
    private boolean weixinBound = false;
    private boolean qqBound = false;
    private boolean sinaBound = false;

    /**
     * Last dialog opened by showProgress; only this one can be closed by dismissProgress.
     */
    private Dialog progressDialog;
    /**
     * Opened in loadData, so saveBoolean, saveInt and getSavedInt need loadData to have run first.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be inflated before bindViews looks up views, and views must be bound
        // before loadData changes their visibility.
        setContentView(R.layout.activity_bind_layout);
        // Registers for the toolbar callbacks onPhoneUnbound and onPhoneBound. onDestroy removes
        // the registration so a finished activity stops receiving them.
        MainApplication.addListener(this);
        bindViews();
        loadData();
        setClickListeners();
    }

    @Override
    protected void onDestroy() {
        // Closes any dialog still showing before the window is torn down.
        dismissProgress();
        MainApplication.removeListener(this);
        super.onDestroy();
    }

    private void bindViews() {
        accountRegistIcon = (ImageView) findViewById(R.id.iv_account_regist);
        accountRegistText = (TextView) findViewById(R.id.tv_account_regist);

        phoneBindLayout = (FrameLayout) findViewById(R.id.fl_phone_bind);
        phoneBindIcon = (ImageView) findViewById(R.id.iv_phone_bind);
        phoneBindText = (TextView) findViewById(R.id.tv_phone_bind);
        phoneDivider = findViewById(R.id.v_phone);

        weixinBindLayout = (FrameLayout) findViewById(R.id.fl_weixin_bind);
        weixinBindIcon = (ImageView) findViewById(R.id.iv_weixin_bind);
        weixinBindText = (TextView) findViewById(R.id.tv_weixin_bind);
        weixinDivider = findViewById(R.id.v_weixin);

        qqBindLayout = (FrameLayout) findViewById(R.id.fl_qq_bind);
        qqBindIcon = (ImageView) findViewById(R.id.iv_qq_bind);
        qqBindText = (TextView) findViewById(R.id.tv_qq_bind);
        qqDivider = findViewById(R.id.v_qq);

        sinaBindLayout = (FrameLayout) findViewById(R.id.fl_sina_bind);
        sinaBindIcon = (ImageView) findViewById(R.id.iv_sina_bind);
        sinaBindText = (TextView) findViewById(R.id.tv_sina_bind);

        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        loadFailedView = (ViewGroup) findViewById(R.id.load_failed);
    }

    private void setClickListeners() {
        phoneBindLayout.setOnClickListener(this);
        weixinBindLayout.setOnClickListener(this);
        qqBindLayout.setOnClickListener(this);
        sinaBindLayout.setOnClickListener(this);
        loadFailedView.setOnClickListener(this);
    }

    /**
     * Runs at creation and again from the retry view, so it resets the list and visibility before
     * every fetch.
     */
    private void loadData() {
        preferences = getSharedPreferences("sequence",MODE_PRIVATE);
        // A fresh list so that the size check after parsing sees only the entries of this fetch.
        bindList = new ArrayList<BindInformation>();
        // When no login user is found, userId keeps its earlier value.
        user = DatabaseHelper.getInstance(this).findLoginUser();
        if (user != null) {
            userId = user.getUserID();
        }

        // Shows the content first; loadBindList swaps in the failure view if the device is offline
        // or the request fails.
        contentLayout.setVisibility(View.VISIBLE);
        loadFailedView.setVisibility(View.GONE);
        loadBindList();
    }

    /**
     * Paints all rows from mainAccountType and bindList. The header shows the main account, the
     * main type's row is hidden, and the other rows switch to their bound look for each matching
     * entry. A type that matches no case, such as an empty one, leaves the layout unchanged.
     */
    private void updateBindViews() {
        switch (mainAccountType) {
            case phoneType:
                accountRegistIcon.setImageResource(R.drawable.tel_cur_bind);
                // Masks the middle of an 11-character number, which needs loginName to have at
                // least 11 characters: "12345678901" gives "123" + "****" + "8901" =
                // "123****8901".
                accountRegistText.setText(loginName.substring(0, 3) + "****" + loginName.substring(7, 11));
                accountRegistText.setTextColor(getResources().getColor(R.color.black));
                phoneBound = true;

                // The phone row and its divider are hidden because the header already shows the
                // phone account; the other rows are forced visible since an earlier paint may have
                // hidden one.
                phoneBindLayout.setVisibility(View.GONE);
                phoneDivider.setVisibility(View.GONE);
                qqDivider.setVisibility(View.VISIBLE);
                weixinDivider.setVisibility(View.VISIBLE);
                weixinBindLayout.setVisibility(View.VISIBLE);
                qqBindLayout.setVisibility(View.VISIBLE);
                sinaBindLayout.setVisibility(View.VISIBLE);

                // Each case's loop checks only the three other types, so the main entry itself
                // never changes a row. Rows with no entry keep the look they already had.
                for (int i = 0; i < bindList.size(); i++) {
                    bindType = bindList.get(i).getBindType();
                    loginName = bindList.get(i).getLoginName();
                    nickName = bindList.get(i).getNickName();

                    if (bindType.equalsIgnoreCase(wechatType)) {
                        weixinBindIcon.setImageResource(R.drawable.weixin_cur_bind);
                        weixinBindText.setText(nickName);
                        weixinBindText.setTextColor(getResources().getColor(R.color.black));
                        weixinBound = true;
                    }

                    if (bindType.equalsIgnoreCase(qqType)) {
                        qqBindIcon.setImageResource(R.drawable.qq_cur_bind);
                        qqBindText.setText(nickName);
                        qqBindText.setTextColor(getResources().getColor(R.color.black));
                        qqBound = true;
                    }

                    if (bindType.equalsIgnoreCase(weiboType)) {
                        sinaBindIcon.setImageResource(R.drawable.sina_cur_bind);
                        sinaBindText.setText(nickName);
                        sinaBindText.setTextColor(getResources().getColor(R.color.black));
                        sinaBound = true;
                    }
                }
                break;

            // QQ is main: the QQ row and divider are hidden and the phone row may show a masked
            // number from a phone entry.
            case qqType:
                accountRegistIcon.setImageResource(R.drawable.qq_cur_bind);
                accountRegistText.setText(nickName);
                accountRegistText.setTextColor(getResources().getColor(R.color.black));
                qqBound = true;

                qqBindLayout.setVisibility(View.GONE);
                qqDivider.setVisibility(View.GONE);
                phoneDivider.setVisibility(View.VISIBLE);
                weixinDivider.setVisibility(View.VISIBLE);
                phoneBindLayout.setVisibility(View.VISIBLE);
                weixinBindLayout.setVisibility(View.VISIBLE);
                sinaBindLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < bindList.size(); i++) {
                    bindType = bindList.get(i).getBindType();
                    loginName = bindList.get(i).getLoginName();
                    nickName = bindList.get(i).getNickName();

                    if (bindType.equalsIgnoreCase(phoneType)) {
                        phoneBindIcon.setImageResource(R.drawable.tel_cur_bind);
                        // Same 11-character masking as the header, applied to the phone entry's
                        // login name.
                        phoneBindText.setText(loginName.substring(0, 3) + "****" + loginName.substring(7, 11));
                        phoneBindText.setTextColor(getResources().getColor(R.color.black));
                        phoneBound = true;
                    }

                    if (bindType.equalsIgnoreCase(wechatType)) {
                        weixinBindIcon.setImageResource(R.drawable.weixin_cur_bind);
                        weixinBindText.setText(nickName);
                        weixinBindText.setTextColor(getResources().getColor(R.color.black));
                        weixinBound = true;
                    }

                    if (bindType.equalsIgnoreCase(weiboType)) {
                        sinaBindIcon.setImageResource(R.drawable.sina_cur_bind);
                        sinaBindText.setText(nickName);
                        sinaBindText.setTextColor(getResources().getColor(R.color.black));
                        sinaBound = true;
                    }
                }
                break;

            // Weibo is main: the Weibo row is hidden and all three dividers are shown.
            case weiboType:
                accountRegistIcon.setImageResource(R.drawable.sina_cur_bind);
                accountRegistText.setText(nickName);
                accountRegistText.setTextColor(getResources().getColor(R.color.black));
                sinaBound = true;

                sinaBindLayout.setVisibility(View.GONE);
                weixinDivider.setVisibility(View.VISIBLE);
                phoneDivider.setVisibility(View.VISIBLE);
                qqDivider.setVisibility(View.VISIBLE);
                phoneBindLayout.setVisibility(View.VISIBLE);
                qqBindLayout.setVisibility(View.VISIBLE);
                weixinBindLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < bindList.size(); i++) {
                    bindType = bindList.get(i).getBindType();
                    loginName = bindList.get(i).getLoginName();
                    nickName = bindList.get(i).getNickName();

                    if (bindType.equalsIgnoreCase(phoneType)) {
                        phoneBindIcon.setImageResource(R.drawable.tel_cur_bind);
                        phoneBindText.setText(loginName.substring(0, 3) + "****" + loginName.substring(7, 11));
                        phoneBindText.setTextColor(getResources().getColor(R.color.black));
                        phoneBound = true;
                    }

                    if (bindType.equalsIgnoreCase(qqType)) {
                        qqBindIcon.setImageResource(R.drawable.qq_cur_bind);
                        qqBindText.setText(nickName);
                        qqBindText.setTextColor(getResources().getColor(R.color.black));
                        qqBound = true;
                    }

                    if (bindType.equalsIgnoreCase(wechatType)) {
                        weixinBindIcon.setImageResource(R.drawable.weixin_cur_bind);
                        weixinBindText.setText(nickName);
                        weixinBindText.setTextColor(getResources().getColor(R.color.black));
                        weixinBound = true;
                    }
                }
                break;

            // WeChat is main: the WeChat row and its divider are hidden and the other three rows
            // are shown.
            case wechatType:
                accountRegistIcon.setImageResource(R.drawable.weixin_cur_bind);
                accountRegistText.setText(nickName);
                accountRegistText.setTextColor(getResources().getColor(R.color.black));
                weixinBound = true;

                weixinBindLayout.setVisibility(View.GONE);
                weixinDivider.setVisibility(View.GONE);
                phoneDivider.setVisibility(View.VISIBLE);
                qqDivider.setVisibility(View.VISIBLE);
                phoneBindLayout.setVisibility(View.VISIBLE);
                qqBindLayout.setVisibility(View.VISIBLE);
                sinaBindLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < bindList.size(); i++) {
                    bindType = bindList.get(i).getBindType();
                    loginName = bindList.get(i).getLoginName();
                    nickName = bindList.get(i).getNickName();

                    if (bindType.equalsIgnoreCase(phoneType)) {
                        phoneBindIcon.setImageResource(R.drawable.tel_cur_bind);
                        phoneBindText.setText(loginName.substring(0, 3) + "****" + loginName.substring(7, 11));
                        phoneBindText.setTextColor(getResources().getColor(R.color.black));
                        phoneBound = true;
                    }

                    if (bindType.equalsIgnoreCase(qqType)) {
                        qqBindIcon.setImageResource(R.drawable.qq_cur_bind);
                        qqBindText.setText(nickName);
                        qqBindText.setTextColor(getResources().getColor(R.color.black));
                        qqBound = true;
                    }

                    if (bindType.equalsIgnoreCase(weiboType)) {
                        sinaBindIcon.setImageResource(R.drawable.sina_cur_bind);
                        sinaBindText.setText(nickName);
                        sinaBindText.setTextColor(getResources().getColor(R.color.black));
                        sinaBound = true;
                    }
                }
                break;
        }
    }

    private void startBindPhone() {
        // 进入绑定手机界面
        Intent intent = new Intent(this, BindPhoneActivity.class);
        startActivity(intent);
    }

    /**
     * Without an active network it only shows the network error; otherwise clearPlatformAccount
     * starts authorization and the result arrives in onComplete or onError.
     */
    private void loginQq() {
        if (ServiceHub.getInstance().getActiveNetwork(this) != null) {
            QQ plat = new QQ();
            clearPlatformAccount(plat);
        } else {
            showProgress(getString(R.string.network_error));
        }
    }

    private void loginWechat() {
        if (ServiceHub.getInstance().getActiveNetwork(this) != null) {
            // When the package named here is not installed, a notice is shown for 1000 ms and no
            // authorization starts.
            if (!AppUtil.getInstance().isPackageInstalled(this, "com.tencent.mm")) {
                AppUtil.getInstance().showToastDialogForMillis(this, getString(R.string.weixin_uninstall), 1000L);
            } else {
                Wechat wechat = new Wechat();
                clearPlatformAccount(wechat);
                // Shown after clearPlatformAccount returns, and clearPlatformAccount dismisses
                // progress itself, so this dialog stays until the next dismissProgress.
                showProgress(getResources().getString(R.string.wechat_login));
            }
        } else {
            showProgress(getString(R.string.network_error));
        }
    }

    private void loginWeibo() {
        if (ServiceHub.getInstance().getActiveNetwork(this) != null) {
            SinaWeibo sinaWeibo = new SinaWeibo();
            clearPlatformAccount(sinaWeibo);
        } else {
            showProgress(getString(R.string.network_error));
        }
    }

    /**
     * Fetches the server's bind entries for userId, saves their ids and flags, and repaints the
     * rows; any failure shows the retry view instead.
     */
    private void loadBindList() {
        // Offline: the failure view replaces the content and a toast explains; tapping the view
        // runs loadData again.
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            contentLayout.setVisibility(View.GONE);
            loadFailedView.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.error_net_work, Toast.LENGTH_SHORT).show();
        } else {
            // For userId 42 the request goes to URLS.USER_URL + "/account/show/42".
            String requestUrl = URLS.USER_URL + "/account/show/" + userId;
            EncodedJsonRequest getBindListRequest = new EncodedJsonRequest(Request.Method.GET, requestUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // A server error header shows its message in a dialog and leaves the
                            // retry view visible.
                            if (ResponseHeaderParser.hasError(response)) {
                                ResponseHeader rh = ResponseHeaderParser.parseHeader(response);
                                DialogFactory.buildConfirmDialog(BindAccountActivity.this)
                                        .getBuilder()
                                        .content(rh.getErrMsg())
                                        .positiveText(R.string.ok)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                contentLayout.setVisibility(View.GONE);
                                loadFailedView.setVisibility(View.VISIBLE);
                            } else {
                                // The Body field is an encrypted string; after decryption it must
                                // parse as a JSON array of entries.
                                String resultJson = response.optString("Body");
                                resultJson = CryptoUtil.decrypt(resultJson);
                                try {
                                    JSONArray resultData = new JSONArray(resultJson);
                                    for (int i = 0; i < resultData.length(); i++) {
                                        JSONObject bindObj = resultData.optJSONObject(i);
                                        BindInformation bindInformation = new BindInformation();
                                        bindInformation.setDbId(bindObj.optInt("Id"));
                                        bindInformation.setUserId(bindObj.optInt("UserId"));
                                        bindInformation.setBindType(bindObj.optString("BindType"));
                                        bindInformation.setLoginName(bindObj.optString("LgName"));
                                        bindInformation.setNickName(bindObj.optString("NickName"));
                                        bindInformation.setIsMain(bindObj.optBoolean("IsMain"));
                                        bindInformation.setIsSetPwd(bindObj.optBoolean("IsSetPwd"));

                                        // The entry flagged IsMain sets the header values; if more
                                        // than one is flagged, the last one wins.
                                        if (bindInformation.getIsMain()) {
                                            mainAccountType = bindInformation.getBindType().toLowerCase();
                                            Log.e("mMainAccount", mainAccountType);
                                            loginName = bindInformation.getLoginName();
                                            Log.e("mLoginName", loginName);
                                            nickName = bindInformation.getNickName();
                                            Log.e("mNickName",nickName);
                                        }

                                        // For the phone entry, the number and whether a password
                                        // is set are kept; with userId 42 the flag is saved under
                                        // "42Boolean_pwd".
                                        if (bindInformation.getBindType().toLowerCase().equals(phoneType)) {
                                            phoneNumber = bindInformation.getLoginName();
                                            saveBoolean(userId+"Boolean_pwd",bindInformation.getIsSetPwd());
                                            Log.e("Boolean_pwd", ""+bindInformation.getIsSetPwd());
                                        }

                                        // Saves the server id under userId plus the lowercased
                                        // type, so userId 42 with type "QQ" gives key "42qq", the
                                        // same key unbindAccount reads.
                                        saveInt(userId + bindInformation.getBindType().toLowerCase(),bindInformation.getDbId());
                                        bindList.add(bindInformation);
                                    }

                                    // With entries, the rows are painted straight from the server
                                    // list.
                                    if (bindList.size() > 0) {
                                        contentLayout.setVisibility(View.VISIBLE);
                                        loadFailedView.setVisibility(View.GONE);
                                        updateBindViews();
                                    } else {
                                        contentLayout.setVisibility(View.VISIBLE);
                                        loadFailedView.setVisibility(View.GONE);

                                        // With no entries, an entry is built from the local user
                                        // so the header still shows the account the user signed in
                                        // with. accountTypeOf maps the user's account source to a
                                        // type code.
                                        BindInformation bindInformation = new BindInformation();
                                        String accountType = accountTypeOf(user);
                                        bindInformation.setIsMain(true);
                                        bindInformation.setBindType(accountType);
                                        mainAccountType = accountType;
                                        // The header text comes from these fields, so a phone main
                                        // account is masked from the account value here, not from
                                        // the entry's login name.
                                        loginName = user.getAccount();
                                        nickName = user.getName();
                                        bindInformation.setLoginName(user.getName());
                                        bindInformation.setNickName(user.getName());
                                        bindList.add(bindInformation);

                                        updateBindViews();
                                    }

                                } catch (JSONException e) {
                                    // A parse failure is only logged; the content stays visible
                                    // with whatever the rows showed before.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP failure shows the retry view.
                    contentLayout.setVisibility(View.GONE);
                    loadFailedView.setVisibility(View.VISIBLE);
                }
            }) {
                @Override
                public byte[] getBody() {
                    // Also sends userId in an encoded body, built by encodeBody from this map.
                    HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                    paramsMap.put("userId", userId);

                    return encodeBody(paramsMap);
                }
            };

            RequestQueueManager.getInstance().addRequest(getBindListRequest);
        }
    }

    /**
     * Maps the stored account source to a type code: 0 to phone, 1 to qq, 2 to wb and 5 to wx. Any
     * other source returns an empty string, which matches no case in updateBindViews.
     */
    private String accountTypeOf(User user) {
        String type = "";
        switch (user.getAccountSource()) {
            case 0:
                type = phoneType;
                break;
            case 1:
                type = qqType;
                break;
            case 2:
                type = weiboType;
                break;
            case 5:
                type = wechatType;
                break;
        }
        return type;
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        if (QQ.NAME.equals(platform.getName())) {
            bindThirdParty("qq", platform);
        } else if (SinaWeibo.NAME.equals(platform.getName())) {
            bindThirdParty("wb", platform);
        } else if (Wechat.NAME.equals(platform.getName())) {
            bindThirdParty("wx", platform);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        // Only action 1 produces a failure notice, and it is posted with runOnUiThread so that the
        // dialog is shown on the main thread.
        if (action == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtil.getInstance().showToastDialog(BindAccountActivity.this, getString(R.string.band_failed));
                }
            });
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
    }

    /**
     * Clears any stored authorization so the user can sign in again, registers this activity for
     * the platform's callbacks, and asks for the user's information with showUser. The result
     * comes back through onComplete, onError or onCancel.
     */
    private void clearPlatformAccount(Platform plt) {
        if (plt.isAuthValid()) {
            plt.removeAccount(true);
        }
        plt.setPlatformActionListener(this);
        plt.SSOSetting(false);
        plt.showUser(null);
        dismissProgress();
    }


    /**
     * commit writes synchronously, so the value is stored before the method returns.
     */
    private void saveBoolean(String name, boolean bool){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, bool);
        editor.commit();
    }

    private void saveInt(String name, int value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    private int getSavedInt(String name){
        // Returns -1 when nothing was saved under the key, for example a type that was never
        // loaded or bound for this user.
        return preferences.getInt(name, -1);
    }

    /**
     * Posts the authorized platform account to the bind endpoint. On success it marks the matching
     * row as bound and saves the returned id for a later unlink; on a server error it offers to
     * rerun authorization.
     */
    private void bindThirdParty(final String type, final Platform plat) {
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            showProgress(getString(R.string.network_error));
        } else {
            EncodedJsonRequest bindRequest = new EncodedJsonRequest(Request.Method.POST, URLS.BIND_LOGIN, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The dialog's retry button reruns the login flow for the same type,
                            // which clears the platform authorization and asks again.
                            if (ResponseHeaderParser.hasError(response)) {
                                final ResponseHeader responseHeader = ResponseHeaderParser.parseHeader(response);
                                DialogFactory.buildConfirmDialog(BindAccountActivity.this)
                                        .getBuilder()
                                        .content(responseHeader.getErrMsg())
                                        .positiveText(R.string.str_re_bind)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                if (type.equals("qq")) {
                                                    loginQq();
                                                } else if (type.equals("wb")) {
                                                    loginWeibo();
                                                } else if (type.equals("wx")) {
                                                    loginWechat();
                                                }
                                                dialog.dismiss();
                                            }
                                        })
                                        .negativeText(R.string.cancel_message)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {

                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {
                                String resultJson = response.optString("Body");
                                resultJson = CryptoUtil.decrypt(resultJson);
                                JSONObject resultData;
                                try {
                                    // Unlike the list call, the decrypted body here is a single
                                    // JSON object for the new bind.
                                    resultData = new JSONObject(resultJson);
                                    bindInformation = new BindInformation();

                                    bindInformation.setDbId(resultData.optInt("Id"));
                                    bindInformation.setUserId(resultData.optInt("UserId"));
                                    bindInformation.setLoginName(resultData.optString("LgName"));
                                    bindInformation.setBindType(resultData.optString("BindType"));
                                    bindInformation.setNickName(resultData.optString("NickName"));

                                    // Only the row for the returned type changes; bindList is not
                                    // updated, so a later repaint from that list would not include
                                    // this bind.
                                    if (bindInformation.getBindType().equalsIgnoreCase(qqType)) {
                                        qqBindIcon.setImageResource(R.drawable.qq_cur_bind);
                                        qqBindText.setText(bindInformation.getNickName());
                                        qqBindText.setTextColor(getResources().getColor(R.color.black));
                                        qqBound = true;
                                    } else if (bindInformation.getBindType().equalsIgnoreCase(wechatType)) {
                                        weixinBindIcon.setImageResource(R.drawable.weixin_cur_bind);
                                        weixinBindText.setText(bindInformation.getNickName());
                                        weixinBindText.setTextColor(getResources().getColor(R.color.black));
                                        weixinBound = true;
                                    } else if (bindInformation.getBindType().equalsIgnoreCase(weiboType)) {
                                        sinaBindIcon.setImageResource(R.drawable.sina_cur_bind);
                                        sinaBindText.setText(bindInformation.getNickName());
                                        sinaBindText.setTextColor(getResources().getColor(R.color.black));
                                        sinaBound = true;
                                    }

                                    // Saving the id under userId plus the type is what allows this
                                    // new bind to be removed with unbindAccount without reloading
                                    // the list.
                                    saveInt(userId+bindInformation.getBindType().toLowerCase(), bindInformation.getDbId());
                                    Toast.makeText(BindAccountActivity.this, R.string.str_bind_success, Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }, new Response.ErrorListener() {
                // A network failure here shows a notice, and the rows keep their previous state.
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtil.getInstance().showToastDialog(BindAccountActivity.this, getString(R.string.band_failed));
                }
            }) {
                @Override
                public byte[] getBody() {
                    String akey = "";
                    // The platform's own user id becomes the login name and its user name becomes
                    // the nickname.
                    String loginName = plat.getDb().getUserId();

                    HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                    paramsMap.put("LgName", loginName);
                    paramsMap.put("UserId", userId);
                    paramsMap.put("BindType", type);
                    paramsMap.put("LgPwd", akey);
                    paramsMap.put("NickName", plat.getDb().getUserName());

                    return encodeBody(paramsMap);
                }
            };
            RequestQueueManager.getInstance().addRequest(bindRequest);
        }
    }

    @Override
    public void onClick(View v) {
        // Debounce: with the last accepted click at 10000 ms, a click at 10500 ms gives 500 < 800
        // and is dropped without updating lastClickTime, so a click at 10800 ms passes.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (v == null) {
            return;
        }

        // For each account row, the bound flag chooses between starting a bind and managing the
        // existing one.
        switch (v.getId()) {
            case R.id.fl_phone_bind:
                if (!phoneBound) {
                    startBindPhone();
                } else {
                    handleBindClick(phoneType);
                }
                break;
            case R.id.fl_weixin_bind:
                if (!weixinBound) {
                    loginWechat();
                } else {
                    handleBindClick(wechatType);
                }
                break;
            case R.id.fl_qq_bind:
                if (!qqBound) {
                    loginQq();
                } else {
                    handleBindClick(qqType);
                }
                break;
            case R.id.fl_sina_bind:
                if (!sinaBound) {
                    loginWeibo();
                } else {
                    handleBindClick(weiboType);
                }
                break;
            // Retry: hides the failure view and reloads everything from scratch.
            case R.id.load_failed:
                loadFailedView.setVisibility(View.GONE);
                loadData();
                break;
        }
    }

    /**
     * For the phone it opens the details screen. For other types it asks for confirmation and then
     * calls unbindAccount.
     */
    private void handleBindClick(final String type) {
        if (type.equals(phoneType)) {
            // When the local user's account source is 0 but the main account is not the phone, the
            // tap is ignored.
            if (user.getAccountSource() == 0 && !mainAccountType.equals(phoneType)) {
                return;
            }
            Intent intent = new Intent(this, BindPhoneSuccessActivity.class);
            intent.putExtra("phone_number", phoneNumber);
            startActivity(intent);
        } else {
            // Confirming calls unbindAccount with this type; cancelling only closes the dialog.
            DialogFactory.buildDefaultDialog(BindAccountActivity.this)
                    .getBuilder()
                    .content(R.string.delete_bind)
                    .positiveText(R.string.delete_bind_ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            unbindAccount(type);
                        }
                    })
                    .negativeText(R.string.cancel_message)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * 解除绑定
     */
    private void unbindAccount(final String type) {
        // Offline, only a toast is shown and no request is sent.
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.error_net_work, Toast.LENGTH_SHORT).show();
        } else {
            EncodedJsonRequest unbindRequest = new EncodedJsonRequest(Request.Method.POST, URLS.UNBIND, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // A server error header produces no message and the row stays as it
                            // was.
                            if (!ResponseHeaderParser.hasError(response)) {
                                String resultData = response.optString("Body");
                                resultData = CryptoUtil.decrypt(resultData);

                                // The decrypted body is compared with the quoted JSON strings; any
                                // other text gets no toast but still falls through to reset the
                                // row.
                                if (resultData.equals("\"OK\"")) {
                                    Toast.makeText(BindAccountActivity.this, R.string.unbind_success,
                                            Toast.LENGTH_SHORT).show();
                                } else if (resultData.equals("\"NO\"")) {
                                    Toast.makeText(BindAccountActivity.this, R.string.bind_failed, Toast.LENGTH_SHORT)
                                            .show();
                                    return;
                                }

                                // The row is reset when the header reports no error and the body
                                // did not refuse the unbind.
                                if (type.equals(phoneType)) {
                                    phoneBindIcon.setImageResource(R.drawable.tel_bind);
                                    phoneBindText.setText(R.string.example_2);
                                    phoneBindText.setTextColor(getResources().getColor(R.color.bind_text_color));
                                    phoneBound = false;
                                } else if (type.equals(wechatType)) {
                                    weixinBindIcon.setImageResource(R.drawable.weixin_bind);
                                    weixinBindText.setText(R.string.example_2);
                                    weixinBindText.setTextColor(getResources().getColor(R.color.bind_text_color));
                                    weixinBound = false;
                                } else if (type.equals(qqType)) {
                                    qqBindIcon.setImageResource(R.drawable.qq_bind);
                                    qqBindText.setText(R.string.example_2);
                                    qqBindText.setTextColor(getResources().getColor(R.color.bind_text_color));
                                    qqBound = false;
                                } else if (type.equals(weiboType)) {
                                    sinaBindIcon.setImageResource(R.drawable.sina_bind);
                                    sinaBindText.setText(R.string.example_2);
                                    sinaBindText.setTextColor(getResources().getColor(R.color.bind_text_color));
                                    sinaBound = false;
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(BindAccountActivity.this, R.string.bind_failed, Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                public byte[] getBody() {
                    // Reads the id saved under userId plus type, for example "42qq"; if nothing
                    // was saved the request carries -1.
                    String key = userId+type;
                    int id = getSavedInt(key);
                    HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                    paramsMap.put("Id", id);

                    return encodeBody(paramsMap);
                }
            };

            RequestQueueManager.getInstance().addRequest(unbindRequest);
        }

    }

    /**
     * Opens a toast-style dialog with the given text and keeps it for dismissProgress; null or
     * empty text opens nothing. A new call replaces the stored reference, so only the latest
     * dialog can be dismissed.
     */
    public void showProgress(String text) {
        if (!TextUtils.isEmpty(text)) {
            progressDialog = AppUtil.getInstance().showToastDialog(this, text);
        }
    }

    public void dismissProgress() {
        // Safe to call when no dialog was shown or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onPhoneUnbound() {
        phoneBindIcon.setImageResource(R.drawable.tel_bind);
        phoneBindText.setText(getResources().getString(R.string.example_2));
        phoneBindText.setTextColor(getResources().getColor(R.color.bind_text_color));
        phoneBound = false;
    }

    @Override
    public void onPhoneBound(String phone) {
        phoneBindIcon.setImageResource(R.drawable.tel_cur_bind);
        // Same masking as in updateBindViews, so phone needs at least 11 characters.
        phoneBindText.setText(phone.substring(0, 3) + "****" + phone.substring(7, 11));
        phoneBindText.setTextColor(getResources().getColor(R.color.black));
        // Keeps the new number so that the phone details screen opened from handleBindClick
        // receives it.
        phoneNumber = phone;
        phoneBound = true;
    }
}
