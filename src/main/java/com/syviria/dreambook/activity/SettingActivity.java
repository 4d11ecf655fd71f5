/*
 * Runs the settings screen: it shows rows for feedback, declarations, about, version update,
 * account binding, password change, cache clearing, reminders and login switching, and routes each
 * row tap through the debounced onClick. Account rows are shown or hidden from the logged-in user
 * read from the database, and are refreshed again whenever a BusLogin event arrives on the app
 * bus. Network calls for version checks, mobile-binding checks and password changes go through the
 * shared request queue. Their listeners hand results back either by posting to messageHandler or
 * by building an operate event that re-initialises the matching dialog's toolbar. Dialog fields
 * are kept so later calls can dismiss or refresh the most recently shown instance.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.NewVersionInfo;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.service.UpdateService;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.JsonUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ToastUtils;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.NetworkManager;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.dialog.ChangePwdDialog;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog2;
import com.permission.PermissionCallback;
import com.permission.PermissionHelper;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Operate-type codes carried by operate events; the account and mobile codes share the value
     * 1, so mobile-check results are routed to operateDialog just like account results.
     */
    private final int operateTypeAccount = 1;
    private final int operateTypeMobile = 1;
    private final int operateTypePwd = 2;

    /**
     * Message code for a successful password change; messageHandler shows a toast and closes every
     * password-related dialog when it receives it.
     */
    private final int messageUpdatePwd = 5;
    /**
     * Request code for the login screen started from the logout row; onActivityResult only acts on
     * this code.
     */
    private final int requestLogin = 6;

    /**
     * Time in milliseconds of the last accepted tap, used by onClick to drop taps closer than 800
     * ms apart.
     */
    private long lastClickTime = 0;

    private FrameLayout feedbackLayout;
    private FrameLayout aboutLayout;
    private FrameLayout updateVersionLayout;
    private FrameLayout accountBindLayout;
    private FrameLayout responsibilityLayout;
    private TextView latestVersionText;
    private TextView aboutText;
    private TextView logoutText;
    private View accountBindLine;
    private DialogFragment changePwdDialog;
    private FrameLayout clearCacheLayout;
    private ResetPasswordDialog operateDialog;
    private CheckCodeDialog verifyDialog;
    /**
     * Set by refreshAccountViews from the logged-in user and sent as "userID" by
     * updatePasswordById, so that refresh must have run before a password update.
     */
    private int userId;
    private ResetPasswordDialog2 resultDialog;
    /**
     * 0 marks an account whose change-password row is shown; any other value hides it and lets
     * account binding open without the numeric-account check.
     */
    private int accountSource = 0;

    private LinearLayout logoutLayout;
    private View alterPwdLine;
    private View alterPwdLayout;

    private User user;
    /**
     * Holds whichever was shown last, the update prompt or an error toast dialog, so
     * dismissUpdateDialog closes either one.
     */
    private Dialog updateDialog;
    /**
     * Filled only by messageHandler when the server reports a version different from the installed
     * one; null means the update row just shows the latest-version toast.
     */
    private NewVersionInfo newVersionInfo;

    private FrameLayout durationReminderLayout;

    /**
     * 修改密码，绑定账号，忘记密码的结果事件回调接口处理
     */
    private void handleOperateResult(MyOttoEvent myOttoEvent) {

        // Success and failure both re-initialise the same dialog's toolbar; type 1 targets
        // operateDialog, type 2 targets resultDialog, and any other type does nothing.
        if (myOttoEvent.getOperateType() == operateTypeAccount && myOttoEvent.isSuccess()) {
            if (null != operateDialog) {
                operateDialog.initToolbar();
            }
        } else if (myOttoEvent.getOperateType() == operateTypeAccount && !myOttoEvent.isSuccess()) {
            if (null != operateDialog) {
                operateDialog.initToolbar();
            }
        }

        // 忘记密码
        else if (myOttoEvent.getOperateType() == operateTypePwd && myOttoEvent.isSuccess()) {
            if (null != resultDialog) {
                resultDialog.initToolbar();
            }
        } else if (myOttoEvent.getOperateType() == operateTypePwd && !myOttoEvent.isSuccess()) {
            if (null != resultDialog) {
                resultDialog.initToolbar();
            }
        }
    }

    /**
     * Builds the event locally and handles it at once on the calling thread rather than posting it
     * on the bus.
     */
    private void postOperateEvent(boolean success, int type) {
        MyOttoEvent myOttoEvent = new MyOttoEvent();
        myOttoEvent.setOperateType(type);
        myOttoEvent.setSuccess(success);
        handleOperateResult(myOttoEvent);
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // Every view used later by bindClickListeners and refreshAccountViews is looked up here,
        // so this must run first after setContentView.
        latestVersionText = (TextView) findViewById(R.id.tv_latest_version);
        feedbackLayout = (FrameLayout) findViewById(R.id.fl_message_feedback);
        responsibilityLayout = (FrameLayout) findViewById(R.id.fl_responsibility_declare);
        aboutLayout = (FrameLayout) findViewById(R.id.fl_about_dream_book);
        logoutLayout = (LinearLayout) findViewById(R.id.ll_logout);
        accountBindLayout = (FrameLayout) findViewById(R.id.fl_account_bind);
        aboutText = (TextView) findViewById(R.id.tv_about);
        aboutText.setText(getString(R.string.about_dream_book, getString(R.string.app_name)));
        updateVersionLayout = (FrameLayout) findViewById(R.id.fl_update_version);
        logoutText = (TextView) findViewById(R.id.tv_logout);
        accountBindLine = findViewById(R.id.line_account_bind);
        alterPwdLine = findViewById(R.id.line_alter_pwd);
        alterPwdLayout = findViewById(R.id.fl_alter_pwd);
        clearCacheLayout = (FrameLayout) findViewById(R.id.fl_clear_cache);
        durationReminderLayout = (FrameLayout) findViewById(R.id.fl_duration_reminder);
    }

    /**
     * 设置登录账号的样式(从数据库读取)
     */
    private void refreshAccountViews() {
        // Caches userId and accountSource from the stored login user before deciding visibility;
        // the logged-in test comes from AppUtil, not from this user record.
        User user = DatabaseHelper.getInstance(this).findLoginUser();
        userId = user.getUserID();
        accountSource = user.getAccountSource();
        // Logged out hides logout, binding and password rows; logged in shows them, relabels
        // logout as switching account, and shows password change only for account source 0.
        if (!AppUtil.getInstance().isLoggedIn(this)) { //未登录
            logoutLayout.setVisibility(View.GONE);
            accountBindLayout.setVisibility(View.GONE);
            accountBindLine.setVisibility(View.GONE);
            alterPwdLayout.setVisibility(View.GONE);
            alterPwdLine.setVisibility(View.GONE);
        } else {
            accountBindLayout.setVisibility(View.VISIBLE);
            accountBindLine.setVisibility(View.VISIBLE);
            logoutLayout.setVisibility(View.VISIBLE);
            logoutText.setText(getString(R.string.switch_account));
            if (accountSource == 0) {
                alterPwdLayout.setVisibility(View.VISIBLE);
                alterPwdLine.setVisibility(View.VISIBLE);
            } else {
                alterPwdLayout.setVisibility(View.GONE);
                alterPwdLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 绑定点击事件
     */
    private void bindClickListeners() {
        feedbackLayout.setOnClickListener(this);
        responsibilityLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        updateVersionLayout.setOnClickListener(this);
        accountBindLayout.setOnClickListener(this);
        logoutText.setOnClickListener(this);
        alterPwdLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        durationReminderLayout.setOnClickListener(this);
    }

    /**
     * 检测版本更新
     */
    private void checkNewVersion() {
        // Without a network only an error toast is shown and no request is made.
        if (AppUtil.getInstance().isNetworkAvailable(this)) {
            String url = URLS.BASIC_URL + "/core/app/version/check";
            EncodedJsonRequest getRequest = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // The "Body" field is encrypted and is decrypted before parsing; JSON failures
                    // and request errors are ignored, leaving the version label as the layout set
                    // it.
                    if (!ResponseHeaderParser.hasError(jsonObject)) {
                        String body = jsonObject.optString("Body");
                        /** 解密后的body体 */
                        body = CryptoUtil.decrypt(body);
                        NewVersionInfo info = new NewVersionInfo();
                        JSONObject bodyJson;
                        try {
                            bodyJson = new JSONObject(body);
                            info.setNewVersionDesc(JsonUtils.safeGetString(bodyJson, "desc"));
                            info.setAppDownloadPath(JsonUtils.safeGetString(bodyJson, "path"));
                            String version = JsonUtils.safeGetString(bodyJson, "version");
                            // Any difference from the installed version name counts as newer;
                            // equal versions send no message. Example: server "2.1.0" against
                            // installed "2.0.9" queues message 1 with the parsed info.
                            if (!version.equals(AppUtil.getInstance().getAppVersionName(SettingActivity.this))) {
                                Message message = Message.obtain();
                                message.obj = info;
                                message.what = 1;
                                messageHandler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            RequestQueueManager.getInstance().addRequest(getRequest);
        } else {
            showErrorToast(getString(R.string.network_error));
        }
    }

    /**
     * 修改密码的对话框
     */
    private void showChangePwdDialog() {
        // A new fragment is created each time, and the field keeps the latest one for
        // dismissChangePwdDialog.
        changePwdDialog = ChangePwdDialog.newInstance();
        changePwdDialog.show(getSupportFragmentManager(), "changePwdDialog");
    }

    public void handleLoginSuccess() {
        // Initialises the activation DAO for the newly logged-in context. The application flags
        // change only when the account type is not UN_KNOW; then the type is reset to UN_KNOW and
        // the app is marked logged in.
        BookActivationDao.getInstance().init(SettingActivity.this);
        if (((MainApplication) getApplication()).getAccountType() != MXRConstant.ACCOUNT2_TYPE.UN_KNOW) {
            ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.UN_KNOW);
            ((MainApplication) getApplication()).setLoggedIn(true);
        }
    }

    /**
     * Replaces any earlier instance in the field, so later dismissals and toolbar refreshes reach
     * only the newest dialog.
     */
    public void showOperateDialog(int bindType) {
        operateDialog = new ResetPasswordDialog(this, bindType);
        operateDialog.show();
    }

    /**
     * 绑定手机号的弹框
     */
    public void showVerifyDialog(int verifyType, String mobile) {
        // Kept in verifyDialog so the permission callback and dismissVerifyDialog can reach it.
        verifyDialog = new CheckCodeDialog(this, verifyType, mobile);
        verifyDialog.show();
    }

    public void showErrorToast(String message) {
        // Empty or null messages show nothing; otherwise the previous update or toast dialog is
        // closed first, so at most one is tracked in updateDialog.
        if (!TextUtils.isEmpty(message)) {
            dismissUpdateDialog();
            updateDialog = AppUtil.getInstance().showToastDialog(this, message);
        }
    }

    /**
     * 结果提示框
     */
    public void showResultDialog(String mobile, String title) {
        // Stored so operate events of type 2 and dismissResultDialog can reach it.
        resultDialog = new ResetPasswordDialog2(this, mobile, title);
        resultDialog.show();
    }

    public void showUpdateDialog(final String url, String newVersionDesc, boolean hasNewVersion) {
        // Always closes the previous tracked dialog; with an empty url nothing new is shown.
        dismissUpdateDialog();
        if (!TextUtils.isEmpty(url)) {
            updateDialog = DialogFactory.buildDefaultDialog(this);
            String message = newVersionDesc;
            // When hasNewVersion is false the server description is replaced by a generic download
            // message.
            if (!hasNewVersion) {
                message = getResources().getString(R.string.download_app_content);
            }
            // The field is overwritten with the dialog returned by show(), which is the one
            // actually displayed and later dismissed.
            updateDialog = ((MaterialDialog) updateDialog).getBuilder()
                    .cancelable(false)
                    .title(getResources().getString(R.string.update_message))
                    .titleGravity(GravityEnum.CENTER)
                    .content(message)
                    .positiveText(getResources().getString(R.string.update_now))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            // The download runs in UpdateService, given the url and a
                            // "startActivity" value of 2.
                            Intent intent = new Intent(SettingActivity.this,
                                    UpdateService.class);
                            intent.putExtra("url", url);
                            intent.putExtra("startActivity", 2);
                            startService(intent);
                        }
                    })
                    .negativeText(getResources().getString(R.string.update_later))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * 关闭修改密码的弹框
     */
    public void dismissOperateDialog() {
        if (null != operateDialog && operateDialog.isShowing()) {
            operateDialog.dismiss();
        }
    }

    public void checkMobileBound(final int bindType, final String mobile) {
        // Without a network this shows an error and reports failure as type 1, which
        // re-initialises operateDialog's toolbar.
        if (NetworkManager.getInstance().getActiveNetwork(this) == null) {
            showErrorToast(getString(R.string.network_error));
            postOperateEvent(false, operateTypeMobile);
            return;
        }

        String bindCheckMobilePhoneRequestUrl = URLS.USER_URL + "/check/mobile";
        EncodedJsonRequest checkMobilePhoneJsonRequest = new EncodedJsonRequest(Request.Method.POST,
                bindCheckMobilePhoneRequestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Nothing is shown and no event is posted when contentSet is false.
                if (contentSet) {
                    // A header error shows the server message in a toast dialog that is not stored
                    // in updateDialog, so dismissUpdateDialog will not close it.
                    if (ResponseHeaderParser.hasError(response)) {
                        ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                        AppUtil.getInstance().showToastDialog(SettingActivity.this,
                                header.getErrMsg());
                        postOperateEvent(false, operateTypeMobile);
                    } else {
                        // Success is reported before the body is parsed; if parsing then throws, a
                        // failure event for the same type is also posted.
                        postOperateEvent(true, operateTypeMobile);
                        String body = response.optString("Body");
                        body = CryptoUtil.decrypt(body);
                        JSONObject resultJson;
                        try {
                            resultJson = new JSONObject(body);
                            // isExists of 1 means the number is registered. Bind type 2 then opens
                            // the verify dialog with type 2; other bind types show the cannot-bind
                            // alert. Any other value shows the not-registered message.
                            int isBind = resultJson.optInt("isExists");
                            if (isBind == 1) {
                                if (bindType == 2) {
                                    showVerifyDialog(2, mobile);
                                } else {
                                    showAlertDialog(getResources().getString(R.string.can_not_binding));
                                }
                            } else {
                                AppUtil.getInstance().showToastDialog(
                                        SettingActivity.this,
                                        SettingActivity.this.getResources().getString(
                                                R.string.not_regist));
                            }
                        } catch (JSONException e) {
                            postOperateEvent(false, operateTypeMobile);
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                postOperateEvent(false, operateTypeMobile);
                Logger.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                // Built when Volley sends the request, from the captured final mobile and encoded
                // by the request class.
                HashMap<String, Object> postParams = new HashMap<String, Object>();
                postParams.put("mobile", mobile);
                return encodeBody(postParams);
            }
        };
        RequestQueueManager.getInstance().addRequest(checkMobilePhoneJsonRequest);
    }

    /**
     * 不能绑定提示框（手机号已绑定其他账号）
     *
     * @param message 提示信息
     */
    public void showAlertDialog(String message) {
        // Closes the tracked update or toast dialog first; the alert itself is not stored in any
        // field.
        dismissUpdateDialog();
        DialogFactory.buildDefaultDialog(this).getBuilder()
                .cancelable(false)
                .content(message)
                .positiveText(getResources().getString(R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }


    /**
     * 忘记密码时,通过手机号码,重置密码
     *
     * @param mobile   手机号
     * @param password 新密码
     */
    public void resetPasswordByMobile(final String mobile, final String password) {

        // Failure events here use type 2, so resultDialog's toolbar is re-initialised rather than
        // operateDialog's.
        if (NetworkManager.getInstance().getActiveNetwork(this) == null) {
            showErrorToast(getString(R.string.network_error));
            postOperateEvent(false, operateTypePwd);
            return;
        }
        String bindVerifyCodeRegisterRequestUrl = URLS.USER_URL + "/update/pwd";
        EncodedJsonRequest verifyCodeRegisterJsonRequest = new EncodedJsonRequest(Request.Method.POST,
                bindVerifyCodeRegisterRequestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // When contentSet is false this else branch runs and posts a failure event, even for a
                // response without error.
                if (contentSet && !ResponseHeaderParser.hasError(response)) {
                    // Success goes through messageHandler, which shows the success toast and
                    // closes all four password-related dialogs.
                    messageHandler.sendEmptyMessage(messageUpdatePwd);
                } else {
                    // The server message is shown only when contentSet is true and a header
                    // parses; a failure event is posted either way.
                    ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                    if (contentSet && header != null) {
                        showErrorToast(header.getErrMsg());
                    }
                    postOperateEvent(false, operateTypePwd);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                postOperateEvent(false, operateTypePwd);
                Logger.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> postParams = new HashMap<String, Object>();
                postParams.put("mobile", mobile);
                postParams.put("pwd", password);
                return encodeBody(postParams);
            }
        };
        RequestQueueManager.getInstance().addRequest(verifyCodeRegisterJsonRequest);
    }

    /**
     * 关闭验证码提示框
     */
    public void dismissVerifyDialog() {
        if (null != verifyDialog && verifyDialog.isShowing()) {
            verifyDialog.dismiss();
        }
    }

    public void updatePasswordById(final String password) {
        // Unlike the other password calls, this one posts no operate events on any path, so
        // dialogs get no toolbar refresh on failure.
        if (NetworkManager.getInstance().getActiveNetwork(this) == null) {
            showErrorToast(getString(R.string.network_error));
            return;
        }
        String bindPwdRegisterRequestUrl = URLS.USER_URL + "/update/user/password/id";
        EncodedJsonRequest verifyCodeRegisterJsonRequest = new EncodedJsonRequest(Request.Method.POST,
                bindPwdRegisterRequestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (contentSet && !ResponseHeaderParser.hasError(response)) {
                    messageHandler.sendEmptyMessage(messageUpdatePwd);
                } else {
                    ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                    if (contentSet && header != null) {
                        showErrorToast(header.getErrMsg());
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
                HashMap<String, Object> postParams = new HashMap<String, Object>();
                // userId comes from the last refreshAccountViews run, not from a fresh database
                // read.
                postParams.put("userID", userId);
                postParams.put("userNewPassword", password);
                return encodeBody(postParams);
            }
        };
        RequestQueueManager.getInstance().addRequest(verifyCodeRegisterJsonRequest);
    }

    /**
     * 关闭结果提示框
     */
    public void dismissResultDialog() {
        if (null != resultDialog && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
    }

    public void dismissChangePwdDialog() {
        // DialogFragment's dialog exists only while the fragment is created, so it is null-checked
        // before asking whether it is showing.
        if (null != changePwdDialog && null != changePwdDialog.getDialog()
                && changePwdDialog.getDialog().isShowing()) {
            changePwdDialog.dismiss();
        }
    }

    public void dismissUpdateDialog() {
        // Safe to call repeatedly; it only acts when a tracked dialog is still showing.
        if (null != updateDialog && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    public int getLoginRequestCode() {
        return requestLogin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK for requestLogin is handled: login bookkeeping runs, the login result
        // intent is passed back to this activity's caller, and the screen closes. Other codes,
        // such as 999 from the settings page, fall through.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case requestLogin:
                        handleLoginSuccess();
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }

        // Called for every result so fragments still receive theirs.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        // Debounce: with a tap accepted at 1000 ms, a tap at 1500 ms (500 < 800) is dropped and
        // one at 1900 ms (900) is accepted.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        // Recorded before the null check, so even a null view starts a new 800 ms window.
        lastClickTime = System.currentTimeMillis();

        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.fl_message_feedback:
                Intent feedbackIntent = new Intent(this, SuggestionActivity.class);
                startActivity(feedbackIntent);
                break;
            case R.id.fl_responsibility_declare:
                startActivity(new Intent(this, DeclareActivity.class));
                break;
            case R.id.fl_about_dream_book:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.fl_update_version:
                // The update dialog is offered only if a newer version with a download path was
                // found earlier; otherwise the latest-version toast is shown.
                if (null != newVersionInfo && !TextUtils.isEmpty(newVersionInfo.getAppDownloadPath())) {
                    showUpdateDialog(newVersionInfo.getAppDownloadPath(),
                            newVersionInfo.getNewVersionDesc(), true);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.is_new_version), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fl_account_bind:
                // Re-reads the login user rather than using the cached fields. A null user does
                // nothing.
                user = DatabaseHelper.getInstance(this).findLoginUser();
                if (null != user) {
                    int accountSource = user.getAccountSource();
                    if (accountSource == 0) {
                        String account = user.getAccount();
                        // For source 0 the binding page opens only when the account is non-empty,
                        // digits only and not the text "null"; otherwise the tap has no effect.
                        if (!TextUtils.isEmpty(account) && TextUtils.isDigitsOnly(account) && !"null".equals(account)) {
                            Intent accountBindIntent = new Intent(this, BindAccountActivity.class);
                            startActivity(accountBindIntent);
                        }
                    } else {
                        Intent accountBindIntent = new Intent(this, BindAccountActivity.class);
                        startActivity(accountBindIntent);
                    }
                }
                break;
            case R.id.fl_clear_cache:
                startActivity(new Intent(this, ClearCacheActivity.class));
                break;
            case R.id.fl_duration_reminder:
                Intent intent = new Intent(this, SetReminderActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_logout:
                DialogFactory.buildDefaultDialog(this).getBuilder()
                        .cancelable(false)
                        .content(getResources().getString(R.string.logout_account_message))
                        .positiveText(getResources().getString(R.string.confirm_message))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The login screen gets type 1 and a "fromswitch" flag saying
                                // whether someone was logged in. It is started for requestLogin so
                                // onActivityResult can finish this screen after a successful
                                // login.
                                Intent intent = new Intent(SettingActivity.this,
                                        LoginActivity.class);
                                intent.putExtra("type", 1);
                                if (AppUtil.getInstance().isLoggedIn(SettingActivity.this)) {
                                    intent.putExtra("fromswitch", "hasLogin");
                                } else {
                                    intent.putExtra("fromswitch", "notLogin");
                                }
                                startActivityForResult(intent,
                                        getLoginRequestCode());
                                overridePendingTransition(R.anim.anim_login_up, 0);
                            }
                        })
                        .negativeText(getResources().getString(R.string.cancel_message))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.fl_alter_pwd:
                showChangePwdDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be loaded before lookup; the bus is registered before refreshAccountViews so
        // later login events are not missed; the version check runs last because its result writes
        // latestVersionText.
        setContentView(R.layout.activity_setting_layout);
        AppBus.getInstance().register(this);
        initViews();
        bindClickListeners();
        refreshAccountViews();
        checkNewVersion();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops BusLogin delivery to a destroyed activity; dismissing the tracked
        // dialog keeps its window from outliving the activity.
        AppBus.getInstance().unregister(this);
        dismissUpdateDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Umeng analytics session calls; onPause here pairs with onResume below.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Handles only request code 1004, whose rationale text refers to SMS permission; other codes
     * are ignored.
     */
    private PermissionCallback permissionCallback = new PermissionCallback() {

        @Override
        public void onGranted(int requestCode, List<String> perms) {
            if (requestCode == 1004) {
                // The toolbar re-initialisation is posted to the UI thread in case the helper
                // calls back from elsewhere.
                SettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (verifyDialog != null) {
                            verifyDialog.initToolbar();
                        }
                    }
                });
            }
        }

        @Override
        public void onDenied(int requestCode, final List<String> perms) {
            if (requestCode == 1004) {
                SettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingActivity.this, R.string.str_allow_sms_permission, Toast.LENGTH_SHORT).show();
                    }
                });

                // When a rationale should be shown, the dialog offers this app's system details
                // page, opened with request code 999, which onActivityResult does not act on.
                if (PermissionHelper.shouldShowRationale(SettingActivity.this, perms)) {
                    DialogFactory.buildDefaultDialog(SettingActivity.this).getBuilder()
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .title(R.string.title_dialog)
                            .titleColor(getResources().getColor(R.color.text_normal_color))
                            .content(R.string.message_permission_sms)
                            .positiveText(getResources().getString(R.string.btn_dialog_yes_permission))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", SettingActivity.this.getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, 999);
                                    dialog.dismiss();
                                }
                            }).negativeText(getResources().getString(R.string.btn_dialog_no_permission))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        }

    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper turns the raw results into calls on permissionCallback.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    /**
     * 账号登陆广播处理
     */
    @Subscribe
    public void refreshUserLogin(BusLogin login) {
        // Otto delivers BusLogin events here while the activity is registered, between onCreate
        // and onDestroy.
        refreshAccountViews();
    }

    /**
     * Built with no Looper argument, it runs on the looper of the thread that created the
     * activity, the main thread, so view updates from network callbacks happen there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && SettingActivity.this != null) {
                switch (msg.what) {
                    // Message 1 comes from checkNewVersion. It stores the info, shows the update
                    // prompt when a download path exists, and marks the version label orange as
                    // having a new version.
                    case 1:
                        if (msg.obj != null) {
                            newVersionInfo = (NewVersionInfo) msg.obj;
                            if (!TextUtils.isEmpty(newVersionInfo.getAppDownloadPath())) {
                                showUpdateDialog(newVersionInfo.getAppDownloadPath(),
                                        newVersionInfo.getNewVersionDesc(), true);
                            }
                            latestVersionText.setText(getString(R.string.has_new_version));
                            latestVersionText.setTextColor(getResources().getColor(R.color.orange));
                        } else {
                            latestVersionText.setText(getString(R.string.is_latest_version));
                        }
                        break;
                    // Closes the change-password, operate, result and verify dialogs; each dismiss
                    // method checks for null and showing, so absent dialogs are skipped.
                    case messageUpdatePwd:
                        ToastUtils.makeRestPwdToast(getResources().getString(R.string.revise_pwd_success)).show();
                        dismissChangePwdDialog();
                        dismissOperateDialog();
                        dismissResultDialog();
                        dismissVerifyDialog();
                        break;
                }
            }
        }

    };
}
