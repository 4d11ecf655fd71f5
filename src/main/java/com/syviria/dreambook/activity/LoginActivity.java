/*
 * Drives the sign-in screen. It checks the account and password fields, or starts a QQ, Weibo or
 * WeChat authorization through ShareSDK, then sends encoded JSON requests with Volley and decrypts
 * the returned Body into a User. Account logins, and third-party logins that skip or come back
 * from the phone-binding step, reach handleLoginUser. That method gets a device id (a stored one,
 * or a fresh one through onGuid), may register a first login, binds the device and reports the
 * outcome to loginHandler as message 1 or 2. Message 1 stores the user as logged in, updates push
 * tags, posts BusLogin and finishes with RESULT_OK. Shared fields such as currentUser, userIdStr,
 * loginType and deviceBound carry state between these asynchronous steps, so each must be set
 * before the request whose callback reads it.
 */
package com.syviria.dreambook.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.permission.PermissionCallback;
import com.permission.PermissionHelper;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.manager.DeviceManager;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.BusLoginFail;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.MessageHandledTracker;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.StatusBarUtils;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.ToastUtils;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.HotPointDao;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.BindPhoneDialog;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.dreambook.view.dialog.PasswordToFindAlertDialog;
import com.syviria.dreambook.view.dialog.PasswordToFindDialog;
import com.syviria.dreambook.view.dialog.PicDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog2;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.syviria.dreambook.view.widget.ForgetPasswordPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */

public class LoginActivity extends AppCompatActivity implements
        View.OnClickListener, View.OnFocusChangeListener, PlatformActionListener, GuidProvider.GuidCallback {

    /**
     * Platform codes stored in loginType. WeChat logins pass the literal 5 and account logins pass
     * 4, matching the cases handled in loginHandler.
     */
    private final int typeQq = 1;
    private final int typeWeibo = 2;
    private final int typeWechat = 3;

    /**
     * Values of the "first_open" preference: markFirstOpenDone writes 1 and markBindPhonePrompted
     * writes 2, while an unwritten key reads as -1. The phone-binding prompt after a third-party
     * login appears only while the value is 1.
     */
    private final int stateFirstLogin = 1;
    private final int stateBound = 2;
    private final int stateUnbound = 3;

    /**
     * Suffix for the per-user bind-state key written by saveIntPref; for example, user 42 gets the
     * key "42phone" in the "database_isBind" preferences.
     */
    private final String phoneKey = "phone";

    private ProgressBar loginProgress;
    private TextView loginButtonText;
    private ImageView qqIcon;
    private ImageView weiboIcon;
    private ImageView wechatIcon;
    private EditText accountEdit;
    private EditText passwordEdit;
    private Button clearAccountButton;
    private Button clearPasswordButton;
    private RelativeLayout loginButton;
    private TextView forgetPwdText;
    private TextView registerText;
    private TextView agreementText;
    private ForgetPasswordPopupWindow forgetPwdPopup; // 忘记密码的菜单

    private View cancelView;
    private View emailLoginView;
    private View phoneLoginView;
    private View statusBarView;

    private ImageView backButton;
    private ImageView screenBg;

    /**
     * Dialog references are kept so the dismiss helpers and handleOttoEvent can reach the last one
     * shown. pwdResetDialog is only ever assigned a ResetPasswordDialog2, and the cast in
     * handleOttoEvent relies on that.
     */
    private Dialog pwdResetDialog;
    private ResetPasswordDialog bindGuideDialog;
    private CheckCodeDialog verifyDialog;
    private Dialog loadingDialog;
    private Dialog tipDialog;
    private RelativeLayout dreamerBg;

    /**
     * Message code that requestRestMxb sends on success; it must stay equal to case 93 in
     * loginHandler.
     */
    private final int msgRestMxb = 93;
    /**
     * Passed to JPushInterface.setAliasAndTags; the result it receives is ignored.
     */
    private final TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int i, String s, Set<String> set) {

        }
    };


    /**
     * Created during construction, so it handles messages on the main thread. Network callbacks
     * report here by code: 1 device bound, 2 first login or bind failed, 3 register the device
     * with DeviceManager, 93 rest reward granted. Every message first closes the loading and tip
     * dialogs.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg != null) {
                dismissLoadingDialog();
                dismissTipDialog();
                switch (msg.what) {
                    case 1:// 绑定成功
                        requestRestMxb();
                        Intent intent = new Intent();
                        // loginType is set just before handleLoginUser. For third-party codes 1, 2
                        // and 5, a user with isExists false puts getCoinType 2 into the result
                        // intent and records the account source. Account login (4) instead closes
                        // the reset, verify and bind dialogs and clears the failure counter.
                        switch (loginType) {
                            case 1:
                                if (!currentUser.isExists())
                                    intent.putExtra("getCoinType", 2);
                                currentUser.setAccountSource(1);
                                break;
                            case 2:
                                if (!currentUser.isExists())
                                    intent.putExtra("getCoinType", 2);
                                currentUser.setAccountSource(2);
                                break;
                            case 4:
                                resetLoginButton();
                                dismissPwdResetDialog();
                                dismissVerifyDialog();
                                dismissBindGuideDialog();
                                // An account user whose icon path is empty gets the literal path
                                // "login".
                                if (TextUtils.isEmpty(currentUser.getImagePath()))
                                    currentUser.setImagePath("login");
                                failedLoginCount = 0;
                                break;
                            case 5:
                                if (!currentUser.isExists())
                                    intent.putExtra("getCoinType", 2);
                                currentUser.setAccountSource(5);
                                break;
                            default:
                                break;
                        }
                        // logoutUsers is called before the new user is flagged as logged in and
                        // really logged in, given its pending hot point delta, and merged. The
                        // merge is therefore the last write to login state in this step.
                        DatabaseHelper dbHelper = DatabaseHelper.getInstance(LoginActivity.this);
                        dbHelper.logoutUsers();
                        currentUser.setLogin(true);
                        currentUser.setDeltaHotPointCount(HotPointDao.getInstance().getDeltaHotPoint(LoginActivity.this, userIdStr));
                        currentUser.setIsRealLogin(1);
                        dbHelper.mergeUser(currentUser);

                        // Swaps the tag for previousUserIdStr, as read from the database in
                        // handleLoginUser, for the new user's id, then re-registers the alias
                        // "dds" with the whole tag set.
                        Set<String> tags = ((MainApplication) getApplication()).getNames();
                        tags.remove(previousUserIdStr);
                        tags.add(userIdStr);
                        JPushInterface.setAliasAndTags(getApplicationContext(), "dds", tags, aliasCallback);
                        //是否是华东师大的用户
                        if (currentUser != null && currentUser.getType() == MXRConstant.ACCOUNT_TYPE.ECNU_ACCOUNT) {
                            ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_ACCOUNT);
                            ((MainApplication) getApplication()).setLoggedIn(true);
                        } else {
                            //是否是有关联账号的用户
                            boolean isAuth = DatabaseHelper.getInstance(LoginActivity.this).isAuthorized(currentUser.getUserID(), 1);
                            // Users that are not of the ECNU account type get ECNU_RELATE_ACCOUNT
                            // when isAuthorized(userId, 1) holds and UN_KNOW otherwise. Only the
                            // ECNU and related branches also set the application's logged-in flag.
                            if (isAuth) {
                                ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT);
                                ((MainApplication) getApplication()).setLoggedIn(true);
                            } else {
                                ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.UN_KNOW);
                            }
                        }
                        // deviceBound is set only by the stored-device-id branch of
                        // handleLoginUser; the onGuid path does not set it, so default books get a
                        // creator only after the former.
                        if (deviceBound) {
                            DatabaseHelper.getInstance(LoginActivity.this).assignCreaterToDefaultBooks(String.valueOf(userIdStr));
                        }

                        // parseInt succeeds because handleLoginUser set userIdStr from
                        // user.getUserID(). setResult runs before finish so the caller receives
                        // RESULT_OK together with any getCoinType extra.
                        AppBus.getInstance().post(new BusLogin(Integer.parseInt(userIdStr), currentUser.getDeviceId()));
                        AppUtil.getInstance().reportUserAnalytics(LoginActivity.this, currentUser);
                        ToastUtils.makeToast(getResources().getString(R.string.login_success)).show();
                        resetLoginButton();
                        setResult(RESULT_OK, intent);
                        LoginActivity.this.finish();
                        break;
                    case 2:// 后台绑定失败
                        resetLoginButton();
                        Toast.makeText(LoginActivity.this, R.string.str_login_failed, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    // Sent as soon as a device id is known, alongside the first-login or bind
                    // request, and registers that device under the new user id.
                    case 3:
                        DeviceManager.getInstance().registerDevice(currentUser.getDeviceId(), userIdStr, true, null);
                        break;
                    case 93://刷钻成功显示的消息
                        // Reads the stored reward count for the toast, then writes 0 so a later
                        // requestRestMxb returns early instead of asking again.
                        int restCount = PreferenceUtil.getInt(LoginActivity.this, "rest_count");
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.getrest_mxb, restCount), Toast.LENGTH_SHORT).show();
                        PreferenceUtil.putValue(LoginActivity.this, "rest_count", 0);
                        break;
                    default:
                        break;
                }
            }
        }

    };
    private InputMethodManager inputMethodManager;
    private int loginType = 0; // 登陆方式（1-qq, 2-weibo, 4-账号, 5-微信）
    /**
     * Incremented on each error response in loginByAccount and reset to 0 only by loginHandler's
     * account-login branch.
     */
    private int failedLoginCount = 0; // 记录账号登陆失败次数

    /**
     * Closes any tip dialog first and replaces bindGuideDialog. handleOttoEvent refreshes it for
     * operate type 1 and loginHandler closes it after an account login. Both forget-password entry
     * points pass type 2.
     */
    public void showBindGuideDialog(int type) {
        dismissTipDialog();
        bindGuideDialog = new ResetPasswordDialog(LoginActivity.this, type);
        bindGuideDialog.show();
    }

    /**
     * Keeps the dialog so the SMS permission callback can refresh its toolbar and loginHandler can
     * close it. checkRegisteredMobile opens it with the same type it was called with.
     */
    public void showVerifyDialog(int mode, String phone) {
        verifyDialog = new CheckCodeDialog(LoginActivity.this, mode, phone);
        verifyDialog.show();
    }

    /**
     * For either outcome of an operate type, initToolbar runs again on the matching dialog: type 1
     * targets bindGuideDialog and type 2 targets pwdResetDialog. Other types do nothing, and a
     * dialog that was never shown (null) is skipped.
     */
    private void handleOttoEvent(MyOttoEvent event) {
        if (event.getOperateType() == 1 && event.isSuccess()) {
            if (bindGuideDialog != null) {
                bindGuideDialog.initToolbar();
            }
        } else if (event.getOperateType() == 1 && !event.isSuccess()) {
            if (bindGuideDialog != null) {
                bindGuideDialog.initToolbar();
            }
        } else if (event.getOperateType() == 2 && event.isSuccess()) {
            if (pwdResetDialog != null) {
                ((ResetPasswordDialog2) pwdResetDialog).initToolbar();
            }
        } else if (event.getOperateType() == 2 && !event.isSuccess()) {
            if (pwdResetDialog != null) {
                ((ResetPasswordDialog2) pwdResetDialog).initToolbar();
            }
        }
    }

    /**
     * 处理Otto事件：
     *
     * @param success      提示是否成功
     * @param operate_type 操作类型
     */
    private void postOperateEvent(boolean success, int operate_type) {
        // The event is handed straight to handleOttoEvent on the calling thread rather than posted
        // on AppBus.
        MyOttoEvent event = new MyOttoEvent();
        event.setOperateType(operate_type);
        event.setSuccess(success);
        handleOttoEvent(event);
    }

    /**
     * 显示web链接弹窗
     *
     * @param url 链接
     * @param str 标题
     */
    public void showWebsiteDialog(Context context, String url, String str) {
        // A null or empty url shows nothing.
        if (!TextUtils.isEmpty(url)) {
            new WebsiteViewDialog(context, url, str).show();
        }
    }

    /**
     * 请求后台更新用户密码
     *
     * @param phone  注册手机号
     * @param pwdStr 新密码
     */
    public void updatePassword(final String phone, final String pwdStr) {
        // With no active network, only an error dialog appears and operate type 2 is reported as
        // failed; no request is queued.
        if (ServiceHub.getInstance().getActiveNetwork(LoginActivity.this) == null) {
            showLoadingDialog(getString(R.string.network_error));
            postOperateEvent(false, 2);
        } else {
            String url = URLS.USER_URL;
            url = url + "/update/pwd";
            // On success the same phone and new password go straight to loginByAccount, so a
            // completed reset ends in a full login and the usual bind chain.
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (ResponseHeaderParser.hasError(response)) {
                                ResponseHeader respHeader = ResponseHeaderParser.parseHeader(response);
                                postOperateEvent(false, 2);
                                AppUtil.getInstance().showToastDialog(LoginActivity.this, respHeader.getErrMsg());
                            } else {
                                postOperateEvent(true, 2);
                                ToastUtils.makeRestPwdToast(getResources().getString(R.string.revise_pwd_success)).show();
                                loginByAccount(phone, pwdStr);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                    postOperateEvent(false, 2);
                    EncodedJsonRequest.handleNetworkError(LoginActivity.this, error);
                }
            }) {
                // Builds the body when Volley sends the request, from the captured phone and
                // pwdStr, using encodeBody inherited from EncodedJsonRequest.
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("mobile", phone);
                    map.put("pwd", pwdStr);
                    return encodeBody(map);
                }
            };

            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * 显示修改密码弹窗
     */
    public void showPwdResetDialog(String phone) {
        pwdResetDialog = new ResetPasswordDialog2(LoginActivity.this, phone);
        pwdResetDialog.show();
    }

    /**
     * 显示密码提示框
     */
    public void showPwdHintDialog(String token) {
        dismissTipDialog();
        tipDialog = new PasswordToFindAlertDialog(LoginActivity.this, token);
        tipDialog.show();
    }

    /**
     * 邮箱找回密码提示
     */
    public void showEmailPwdDialog() {
        dismissTipDialog();
        tipDialog = new PasswordToFindDialog(LoginActivity.this);
        tipDialog.show();
    }

    /**
     * 检测手机号是否已注册
     */
    public void checkRegisteredMobile(final int type, final String phone) {
        // type picks the flow: 1 registration, 2 password recovery, 3 phone rebinding, as the
        // inline comments below label them.
        if (ServiceHub.getInstance().getActiveNetwork(LoginActivity.this) == null) {
            showLoadingDialog(getString(R.string.network_error));
            postOperateEvent(false, 1);
        } else {
            String url = URLS.USER_URL;
            url = url + "/check/mobile";
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (ResponseHeaderParser.hasError(response)) {
                                ResponseHeader respHeader = ResponseHeaderParser.parseHeader(response);
                                AppUtil.getInstance().showToastDialog(LoginActivity.this, respHeader.getErrMsg());
                                postOperateEvent(false, 1);
                            } else {
                                postOperateEvent(true, 1);
                                // Body is decrypted with CryptoUtil before parsing. If parsing
                                // fails, a failure for type 1 is reported after the success
                                // already sent.
                                String body = response.optString("Body");
                                body = CryptoUtil.decrypt(body);
                                JSONObject jsonObject;
                                try {
                                    jsonObject = new JSONObject(body);
                                    int isExists = jsonObject.optInt("isExists");
                                    // Worked cases. isExists 1 with type 2 opens the verify
                                    // dialog, and with type 3 refuses rebinding; with type 1
                                    // nothing more happens. isExists 0 with type 2 shows the
                                    // not-registered message, and with types 1 or 3 opens the
                                    // verify dialog.
                                    if (isExists == 1) {
                                        if (type == 1) {// 注册
                                        } else if (type == 3) {// 换绑
                                            AppUtil.getInstance().showToastDialog(LoginActivity.this, getResources().getString(R.string.can_not_binding));
                                        } else if (type == 2) {// 密码找回

                                            showVerifyDialog(type, phone);

                                        }
                                    } else {
                                        if (type == 2) {// 密码找回
                                            AppUtil.getInstance().showToastDialog(LoginActivity.this, getResources().getString(R.string.not_regist));
                                        } else {
                                            showVerifyDialog(type, phone);
                                        }
                                    }
                                } catch (JSONException e) {
                                    postOperateEvent(false, 1);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                    postOperateEvent(false, 1);
                    EncodedJsonRequest.handleNetworkError(LoginActivity.this, error);
                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("mobile", phone);
                    return encodeBody(map);
                }
            };
            // This request initializes the queue before adding; the other requests in this class
            // only call addRequest.
            RequestQueueManager.getInstance().initQueue(LoginActivity.this);
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * 使用第三方登录
     *
     * @param platformType 登录方式
     * @param platform     第三方平台
     */
    private void loginWithPlatform(final int platformType, final Platform platform) {
        // platformType arrives from onComplete as 1, 2 or 5. It is stored in loginType on success
        // and mapped to a source string in getBody.
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            showLoadingDialog(getString(R.string.network_error));
        } else {
            String url = URLS.USER_URL + "/login/tpos";
            EncodedJsonRequest mLoginRequest = new EncodedJsonRequest(Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // A server error only closes the dialogs and shows the message; the
                            // first-open flag is not touched.
                            if (ResponseHeaderParser.hasError(response)) {
                                ResponseHeader respHeader = ResponseHeaderParser.parseHeader(response);
                                dismissLoadingDialog();
                                dismissTipDialog();
                                AppUtil.getInstance().showToastDialog(LoginActivity.this, respHeader.getErrMsg());
                            } else {
                                // The flag is written only while it is still unset (-1), which
                                // moves it to 1. A value of 2 is never reset here, and that keeps
                                // the phone-binding prompt below to a single occurrence.
                                if (getFirstOpenFlag() == -1 && getFirstOpenFlag() != stateBound) {
                                    markFirstOpenDone();
                                }
                                String body = response.optString("Body");
                                body = CryptoUtil.decrypt(body);

                                JSONObject jsonObject = null;
                                User user = new User();
                                try {
                                    jsonObject = new JSONObject(body);
                                    user.setUserBackCode(0);
                                    user.setUserID(jsonObject.optInt("userId"));

                                    // isExists is used twice: as the exists flag (1 gives true,
                                    // anything else false) and, raw, as IsperExists for the prompt
                                    // check.
                                    int isExist = jsonObject.optInt("isExists");
                                    if (isExist == 1) {
                                        user.setExists(true);
                                    } else {
                                        user.setExists(false);
                                    }
                                    int userGrade = jsonObject.optInt("userGrade");
                                    int userID = user.getUserID();
                                    // Stores userGrade keyed by the user id through ARUtil before
                                    // the rest of the profile is copied.
                                    ARUtil.getInstance().saveIntByKey(LoginActivity.this, userGrade, userID);
                                    user.setName(jsonObject.optString("userNickName"));
                                    user.setImagePath(jsonObject.optString("userIcon"));
                                    user.setGender(parseIntSafe(jsonObject.optString("userSex")));
                                    String str = jsonObject.optString("age");
                                    // Ages above 15 collapse to "15+": "17" becomes "15+" and "15"
                                    // stays "15". An empty age leaves the field unset.
                                    if (StringUtil.isNotEmpty(str)) {
                                        user.setAge(Integer.parseInt(str) > 15 ? "15+" : str);
                                    }
                                    user.setBindPhone(jsonObject.optString("userMobile"));
                                    user.setIsBindPhone(jsonObject.optInt("IsBindPhone"));
                                    user.setIsperExists(jsonObject.optInt("isExists"));

                                    loginType = platformType;
                                    // Records the bind state per user; for example, an unbound
                                    // user 42 is stored as "42phone" with value 0.
                                    saveIntPref(userID + phoneKey, user.getIsBindPhone());
                                    // All three outcomes hinge on the first-open flag being 1. An
                                    // unbound user the server reports as existing gets
                                    // BindPhoneDialog here. An unbound new user goes to
                                    // BindPhoneActivity with a skip option, and the login resumes
                                    // from pendingUser in onActivityResult. Everyone else, and
                                    // every login once the flag is 2, goes straight to
                                    // handleLoginUser.
                                    if (user.getIsBindPhone() <= 0 && user.getIsperExists() == 1 && getFirstOpenFlag() == stateFirstLogin) {
                                        markBindPhonePrompted();
                                        bindPhoneDialog = new BindPhoneDialog(LoginActivity.this, user);

                                        bindPhoneDialog.show();

                                    } else if (user.getIsBindPhone() <= 0 && getFirstOpenFlag() == stateFirstLogin) {

                                        markBindPhonePrompted();
                                        // Kept so onActivityResult can finish this login when
                                        // request 101 comes back with result code 102.
                                        pendingUser = user;
                                        Intent intent = new Intent(LoginActivity.this, BindPhoneActivity.class);

                                        intent.putExtra("show_skip", true);
                                        intent.putExtra("userId", user.getUserID());
                                        startActivityForResult(intent, requestBindPhone);
                                    } else {
                                        handleLoginUser(user);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    dismissTipDialog();
                                    AppUtil.getInstance().showToastDialog(LoginActivity.this, getString(R.string.network_errors));
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                    dismissTipDialog();
                    if (!EncodedJsonRequest.handleNetworkError(LoginActivity.this, error)) {
                        AppUtil.getInstance().showToastDialog(LoginActivity.this, getString(R.string.network_errors));
                    }
                }
            }) {
                @Override
                public byte[] getBody() {
                    // Maps platformType to the source code sent to the server: 2 gives "WB", 5
                    // gives "WX", and anything else, including 1, gives "QQ".
                    String source = "QQ";
                    if (platformType == typeWeibo) {
                        source = "WB";
                    } else if (platformType == 5) {
                        source = "WX";
                    }
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // Profile fields are read from the platform's local store, which showUser
                    // filled; the platform user id is sent as userToken.
                    map.put("userToken", platform.getDb().getUserId());
                    map.put("source", source);
                    map.put("nickName", platform.getDb().getUserName());
                    map.put("sex", genderToCode(platform.getDb().getUserGender()));
                    map.put("icon", platform.getDb().getUserIcon());
                    return encodeBody(map);
                }
            };
            RequestQueueManager.getInstance().addRequest(mLoginRequest);
        }
    }

    /**
     * 绑定硬件设备
     *
     * @param userIdStr 用户id字符串
     * @param guid      设备id
     */
    private void bindDeviceWrapper(String userIdStr, String guid) {
        // Single route to bindDevice, used by onGuid, by the stored-id branch of handleLoginUser
        // and after a successful first-login request.
        bindDevice(userIdStr, guid);
    }

    @Override
    public void onGuid(final String guid) {
        currentUser.setDeviceId(guid);
        loginHandler.sendEmptyMessage(3);
        if (!currentUser.isExists()) {
            bindDeviceRequest(currentUser.getUserID(), guid);
        } else {
            bindDeviceWrapper(userIdStr, guid);
        }
    }

    /**
     * 修改本地当前登录账号的id值
     *
     * @param userId 用户id
     */
    private void setCurrentUserId(int userId) {
        // onCreate passes 0 to park the previous user, and the restore paths pass originalUserId
        // back.
        DatabaseHelper.getInstance(LoginActivity.this).clearLoginUserId(userId);
    }

    /**
     * 该方法用于处理用户登录成功后的一些操作
     */
    public void handleLoginUser(final User user) {
        // previousUserIdStr captures the database's current login id before userIdStr is
        // overwritten with the new user's id. loginHandler later uses the pair to swap push tags.
        if (user != null) {
            currentUser = user;
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(LoginActivity.this);
            userIdStr = String.valueOf(dbHelper.findLoginUserId());
            MessageHandledTracker.handleMessage(this, userIdStr);
            previousUserIdStr = userIdStr;
            String deviceId = UserDeviceDao.getInstance().getDeviceId(LoginActivity.this, "0");
            // A new guid is requested when the app already counts as logged in, or when
            // getDeviceId with "0" returns nothing. Otherwise the stored id is reused at once and
            // deviceBound is set.
            if (AppUtil.getInstance().isLoggedIn(this) || TextUtils.isEmpty(deviceId)) {
                userIdStr = String.valueOf(user.getUserID());
                ServiceHub.getInstance().requestGuid(LoginActivity.this, "2", AppUtil.getInstance().getDeviceInfo());
            } else {
                userIdStr = String.valueOf(user.getUserID());
                user.setDeviceId(deviceId);
                loginHandler.sendEmptyMessage(3);
                if (!currentUser.isExists()) {
                    bindDeviceRequest(currentUser.getUserID(), deviceId);
                } else {
                    bindDeviceWrapper(userIdStr, deviceId);
                }
                deviceBound = true;
            }

        } else {
            // A null user, for example a pendingUser that was never assigned, ends the attempt
            // with an error message and makes the login button clickable again.
            dismissTipDialog();
            resetLoginButton();
            showLoadingDialog(getResources().getString(R.string.network_ill));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
        AppBus.getInstance().post(new BusLoginFail());
        final DatabaseHelper dbHelper = DatabaseHelper.getInstance(LoginActivity.this);
        int userId = dbHelper.findLoginUserId();
        // fromSwitch defaults to an empty string, so this equals call never sees null. The restore
        // runs only while the database login id is still 0, meaning no new login was merged.
        if (fromSwitch.equals("hasLogin") && userId == 0) {
            setCurrentUserId(originalUserId);
            PreferenceUtil.putValue(LoginActivity.this, "login_user_id", 0);
            PreferenceUtil.putValue(LoginActivity.this, "need_rest", false);
        }
        setResult(RESULT_CANCELED);
        this.finish();
    }

    /**
     * 绑定硬件设备
     *
     * @param userId     用户id
     * @param deviceCode 设备id
     */
    private void bindDeviceRequest(final int userId, final String deviceCode) {
        // Sent for users the server reports as new. Only when it succeeds is the device bound; an
        // error response or a network failure becomes message 2.
        String url = URLS.FIRST_LOGIN;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {
                            loginHandler.sendEmptyMessage(2);
                        } else {
                            bindDeviceWrapper(userIdStr, deviceCode);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                EncodedJsonRequest.handleNetworkError(LoginActivity.this, error);
                loginHandler.sendEmptyMessage(2);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("userId", userId);
                map.put("deviceId", deviceCode);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 使用账号登录
     *
     * @param account 账号
     * @param psw     密码
     */
    public void loginByAccount(final String account, final String psw) {
        // Routes by account format: a phone number posts to /login/mobile with a mobile field, and
        // anything else posts to /login/email with an email field. getBody repeats the same check.
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            resetLoginButton();
            showLoadingDialog(getString(R.string.network_error));
        } else {
            String url;
            if (AppUtil.getInstance().isPhoneNumber(account)) {
                url = URLS.USER_URL + "/login/mobile";
            } else {
                url = URLS.USER_URL + "/login/email";
            }
            EncodedJsonRequest mLoginRequest = new EncodedJsonRequest(Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (ResponseHeaderParser.hasError(response)) {
                                resetLoginButton();
                                ResponseHeader respHeader = ResponseHeaderParser.parseHeader(response);
                                dismissTipDialog();
                                // The test is > 3, so from the fourth failure onward the server's
                                // message is replaced by a forget-password dialog. Its positive
                                // button opens the bind guide dialog with type 2.
                                failedLoginCount++;
                                if (failedLoginCount > 3) {
                                    DialogFactory.buildDefaultDialog(LoginActivity.this).getBuilder().cancelable(false).content(R.string.whether_forget_password).positiveText(getResources().getString(R.string.forget_password))
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    showBindGuideDialog(2);
                                                }
                                            })
                                            .negativeText(getResources().getString(R.string.str_cancel))
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else {
                                    DialogFactory.buildDefaultDialog(LoginActivity.this).getBuilder().cancelable(false).content(respHeader.getErrMsg()).positiveText(getResources().getString(R.string.dialog_button_ok))
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            } else {
                                // The decrypted Body becomes a User that carries the typed account
                                // and password and is marked existing. loginType 4 is set before
                                // handleLoginUser so that loginHandler takes the account branch.
                                String body = response.optString("Body");
                                body = CryptoUtil.decrypt(body);
                                JSONObject jsonObject = null;
                                User user = new User();
                                try {
                                    jsonObject = new JSONObject(body);
                                    user.setUserBackCode(0);
                                    user.setUserID(jsonObject.optInt("userId"));
                                    user.setName(jsonObject.optString("userNickName"));
                                    user.setImagePath(jsonObject.optString("userIcon"));
                                    user.setGender(parseIntSafe(jsonObject.optString("userSex")));
                                    int userGrade = jsonObject.optInt("userGrade");
                                    int userID = user.getUserID();
                                    ARUtil.getInstance().saveIntByKey(LoginActivity.this, userGrade, userID);
                                    String str = jsonObject.optString("age");
                                    if (StringUtil.isNotEmpty(str)) {
                                        user.setAge(Integer.parseInt(str) > 15 ? "15+" : str);
                                    }
                                    user.setBindPhone(jsonObject.optString("userMobile"));
                                    user.setUserAuthority(jsonObject.optInt("userAuthority"));
                                    user.setUserPressIds(jsonObject.optString("userPressIds"));
                                    user.setAccount(account);
                                    user.setPsw(psw);
                                    user.setExists(true);
                                    loginType = 4;
                                    handleLoginUser(user);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    dismissTipDialog();
                                    resetLoginButton();
                                    AppUtil.getInstance().showToastDialog(LoginActivity.this, getString(R.string.network_errors));
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                    dismissTipDialog();
                    resetLoginButton();
                    if (!EncodedJsonRequest.handleNetworkError(LoginActivity.this, error)) {
                        AppUtil.getInstance().showToastDialog(LoginActivity.this, getString(R.string.network_errors));
                    }
                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    if (AppUtil.getInstance().isPhoneNumber(account)) {
                        map.put("mobile", account);
                    } else {
                        map.put("email", account);
                    }
                    map.put("pwd", psw);
                    return encodeBody(map);
                }
            };
            RequestQueueManager.getInstance().addRequest(mLoginRequest);
        }
    }

    /**
     * 请求绑定设备
     */
    public void bindDevice(final String userId, final String deviceCode) {
        // Last request of the login chain; its outcome picks loginHandler message 1 (complete the
        // login) or 2 (failure).
        String url = URLS.BIND_DEVICE;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (!ResponseHeaderParser.hasError(response)) {
                            // Even when hasError reports no error, Header.ErrCode is read again
                            // and only the number 0 counts as success. A missing ErrCode raises
                            // JSONException and is treated as failure.
                            String str = response.optString("Header");
                            try {
                                int errCode = Integer.parseInt(new JSONObject(str).getString("ErrCode"));
                                if (errCode == 0) {
                                    loginHandler.sendEmptyMessage(1);
                                } else {
                                    loginHandler.sendEmptyMessage(2);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loginHandler.sendEmptyMessage(2);
                            }


                        } else {
                            loginHandler.sendEmptyMessage(2);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                loginHandler.sendEmptyMessage(2);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("userId", userId);
                map.put("deviceId", deviceCode);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Local variant that keeps the dialog in tipDialog, so dismissTipDialog and the platform
     * callbacks can close it. Tapping outside it or on its background layout dismisses it.
     */
    private void showToastDialog(Context context, String text) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_toast_layout, null);
        TextView content = (TextView) view.findViewById(R.id.txt_toastcontent);
        RelativeLayout rl_background = (RelativeLayout) view.findViewById(R.id.dialog_background);
        content.setText(text);
        tipDialog = new PicDialog(context);
        tipDialog.setContentView(view);
        tipDialog.setCanceledOnTouchOutside(true);

        tipDialog.show();
        rl_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipDialog.dismiss();
            }
        });
    }

    private SharedPreferences bindPrefs;
    private SharedPreferences firstOpenPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two preference files: "database_isBind" holds the per-user bind states from saveIntPref,
        // and "first_open" holds the first-open flag.
        bindPrefs = getSharedPreferences("database_isBind", MODE_PRIVATE);
        firstOpenPrefs = getSharedPreferences("first_open", MODE_PRIVATE);

        setContentView(R.layout.activity_login);
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(LoginActivity.this);
        // originalUserId must be read before setCurrentUserId(0) below, because it is the value
        // that the back, close and destroy paths put back.
        originalUserId = dbHelper.findLoginUserId();
        readIntentExtras();
        initViews();

        // When switching accounts, the current id is saved under "login_user_id" with "need_rest"
        // set to true, then the database login id is set to 0. A completed login replaces that 0;
        // otherwise the restore paths undo all three writes.
        if (fromSwitch.equals("hasLogin")) {
            PreferenceUtil.putValue(LoginActivity.this, "need_rest", true);
            PreferenceUtil.putValue(LoginActivity.this, "login_user_id", originalUserId);
            setCurrentUserId(0);
        }
    }

    /**
     * 读取启动时传入的手机号和切换来源
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // Only non-null extras overwrite the empty-string defaults, so presetPhone and
            // fromSwitch are never null afterwards.
            if (intent.getStringExtra("phoneNumber") != null) {
                presetPhone = intent.getStringExtra("phoneNumber");
            }
            if (intent.getStringExtra("fromswitch") != null) {
                fromSwitch = intent.getStringExtra("fromswitch");
            }
        }
    }

    private void saveIntPref(String key, int value) {
        SharedPreferences.Editor editor = bindPrefs.edit();
        editor.putInt(key, value);
        // commit writes synchronously, so the value is stored before the login flow continues.
        editor.commit();
    }

    /**
     * allow translucent status bar despite of app's theme
     *
     * @param on whether translucent status bar is allowed
     */
    @TargetApi(19)
    private void setStatusBarTranslucent(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Sets or clears only the translucent-status bit and leaves other window flags untouched;
        // with on false, the flags become flags & ~bits.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void initViews() {
        findLoginViews();
        agreementText = (TextView) findViewById(R.id.tv_shengming);
        // Colors and underlines the statement text from index 9 to its end. The text resource must
        // be at least 9 characters long, or setSpan gets an end before its start and throws.
        SpannableStringBuilder spannableString=new SpannableStringBuilder(agreementText.getText().toString());
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_light)),
                9, agreementText.getText().toString().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), 9,
                agreementText.getText().toString().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(spannableString);
        agreementText.setOnClickListener(this);
        statusBarView = findViewById(R.id.status_bar);
        emailLoginView = findViewById(R.id.btn_get_from_email);
        phoneLoginView = findViewById(R.id.btn_get_from_phone);
        cancelView = findViewById(R.id.btn_cancel);

        backButton = (ImageView) findViewById(R.id.btn_back_login_register);
        registerText = (TextView) findViewById(R.id.tv_register);
        screenBg = (ImageView) findViewById(R.id.iv_screen_bg);
        dreamerBg = (RelativeLayout) findViewById(R.id.rl_dreamer_bg);

        screenBg.setOnClickListener(this);
        emailLoginView.setOnClickListener(this);
        phoneLoginView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        dreamerBg.setOnClickListener(this);

        // 4.4及以上版本开启沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setStatusBarTranslucent(true);
            statusBarView.setVisibility(View.VISIBLE);
            // Sizes the placeholder view to the status bar height so content starts below the
            // translucent bar.
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(LoginActivity.this);
            statusBarView.getLayoutParams().height = statusBarHeight;
            Log.e("height", statusBarHeight + "");
            statusBarView.setLayoutParams(statusBarView.getLayoutParams());
        } else {
            statusBarView.setVisibility(View.GONE);
        }
        // On API 23 and above, layout extends under the status bar, which is made transparent and
        // given the light-status-bar appearance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

    }

    private void findLoginViews() {
        loginProgress = (ProgressBar) findViewById(R.id.loading_progress);
        loginButtonText = (TextView) findViewById(R.id.tv_login);
        qqIcon = (ImageView) findViewById(R.id.iv_login_qq);
        weiboIcon = (ImageView) findViewById(R.id.iv_login_sina_weibo);
        wechatIcon = (ImageView) findViewById(R.id.iv_login_wechat);
        qqIcon.setOnClickListener(this);
        weiboIcon.setOnClickListener(this);
        wechatIcon.setOnClickListener(this);

        accountEdit = (EditText) findViewById(R.id.et_login_account);

        // Prefills the account field with the phoneNumber extra, or leaves it empty. This happens
        // before the watchers are attached.
        accountEdit.setText(presetPhone);
        passwordEdit = (EditText) findViewById(R.id.et_login_password);
        clearAccountButton = (Button) findViewById(R.id.btn_login_del1);
        clearPasswordButton = (Button) findViewById(R.id.btn_login_del2);
        clearAccountButton.setOnClickListener(this);
        clearPasswordButton.setOnClickListener(this);

        accountEdit.setOnFocusChangeListener(this);
        passwordEdit.setOnFocusChangeListener(this);

        loginButton = (RelativeLayout) findViewById(R.id.btn_login);
        forgetPwdText = (TextView) findViewById(R.id.tv_forget_password);
        forgetPwdText.getPaint().setAntiAlias(true);// 抗锯齿
        registerText = (TextView) findViewById(R.id.tv_register);
        registerText.setOnClickListener(this);

        // Each field gets its own watcher, identified by 1 (account) or 2 (password), and both
        // update the shared inputStateFlags bitmask.
        accountEdit.addTextChangedListener(new LoginTextWatcher(1));
        passwordEdit.addTextChangedListener(new LoginTextWatcher(2));
        loginButton.setOnClickListener(this);
        forgetPwdText.setOnClickListener(this);

        // Starts disabled and dimmed; LoginTextWatcher enables it only once both fields are
        // non-empty.
        loginButton.setEnabled(false);
        loginButtonText.setTextColor(getResources().getColor(R.color.white_7));

    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skips when the input manager is inactive, no view has focus or the focused view has no
        // window token.
        if (inputMethodManager.isActive() && getCurrentFocus() != null){
            if (getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Only "m" maps to "1"; null, empty and any other value map to "0".
     */
    private String genderToCode(String gender) {
        if (!TextUtils.isEmpty(gender) && gender.equals("m")) {
            return "1";
        }
        return "0";

    }

    /**
     * 显示或隐藏登录输入框一侧的清除按钮
     *
     * @param show 是否显示
     * @param text 输入框中的文字
     * @param view 清除按钮
     */
    private void setClearButtonVisible(boolean show, String text, Button view) {
        // The clear button shows only for a focused field that has text.
        if (show && !TextUtils.isEmpty(text)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * 从EditText中获取字符串
     *
     * @param view 文本输入框
     * @return 输入框中的文字
     */
    private String getInputText(EditText view) {
        return view.getText().toString();
    }

    /**
     * Returns 0 for anything that is not purely digits, for example "2" gives 2 and "x" gives 0.
     * isDigitsOnly accepts an empty string, but parseInt then throws and the catch keeps 0, as it
     * also does for digit strings too large for an int.
     */
    private int parseIntSafe(String intString) {
        int gender = 0;
        if (TextUtils.isDigitsOnly(intString)) {
            try {
                gender = Integer.parseInt(intString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return gender;
    }

    private void dismissTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 请求给用户刷钻石
     */
    private void requestRestMxb() {
        // Nothing is sent when the stored count is 0 or the stored time is null.
        final int restCount = PreferenceUtil.getInt(LoginActivity.this, "rest_count");
        final String restTime = PreferenceUtil.getString(LoginActivity.this, "rest_time");
        if (restCount == 0 || restTime == null)
            return;
        String url = URLS.GET_REST_MXB;
        EncodedJsonRequest mLoginRequest = new EncodedJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (!ResponseHeaderParser.hasError(response)) {
                            String str = response.optString("Header");
                            try {
                                JSONObject request = new JSONObject(str);
                                String errcode = request.getString("ErrCode");
                                // Only the string "0" counts as success; every other outcome just
                                // logs, without any message to the user.
                                if (errcode.equals("0")) {
                                    loginHandler.sendEmptyMessage(msgRestMxb);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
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
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("coin", restCount);
                map.put("type", 1);
                map.put("seconds", restTime);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(mLoginRequest);
    }

    /**
     * An empty message shows nothing and leaves the previous loadingDialog reference in place.
     */
    public void showLoadingDialog(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            loadingDialog = AppUtil.getInstance().showToastDialog(LoginActivity.this, msg);
        }
    }

    private void dismissPwdResetDialog() {
        if (pwdResetDialog != null && pwdResetDialog.isShowing()) {
            pwdResetDialog.dismiss();
        }
    }

    private void dismissBindGuideDialog() {
        if (bindGuideDialog != null && bindGuideDialog.isShowing()) {
            bindGuideDialog.dismiss();
        }
    }

    private void dismissVerifyDialog() {
        if (verifyDialog != null && verifyDialog.isShowing()) {
            verifyDialog.dismiss();
        }
    }

    /**
     * 登录进度条显示时，重置登录按钮UI
     */
    private void resetLoginButton() {
        // Reverses showLoginProgress; the failure paths call it so the button becomes clickable
        // again.
        loginProgress.setVisibility(View.GONE);
        loginButtonText.setText(R.string.login_message);
        loginButton.setClickable(true);
    }

    /**
     * 显示等待动画
     */
    private void showLoginProgress() {
        loginProgress.setVisibility(View.VISIBLE);
        loginButtonText.setText(R.string.login_now);
        loginButton.setClickable(false);
    }

    /**
     * 判断是否第一次登陆
     */
    private int getFirstOpenFlag() {
        // Returns -1 when the key was never written.
        return firstOpenPrefs.getInt("first_open", -1);
    }

    /**
     * 记录第一次登陆的标志
     */
    private void markFirstOpenDone() {
        SharedPreferences.Editor editor = firstOpenPrefs.edit();
        editor.putInt("first_open", stateFirstLogin);
        editor.commit();
    }

    /**
     * 记录第一次登陆时绑定手机的标志
     */
    private void markBindPhonePrompted() {
        SharedPreferences.Editor editor = firstOpenPrefs.edit();
        editor.putInt("first_open", stateBound);
        editor.commit();
    }

    /**
     * Maintains inputStateFlags, where bit 1 means the account field has text and bit 2 means the
     * password field has text; the value 3 enables the login button.
     */
    class LoginTextWatcher implements TextWatcher {
        private int watchedField = 0;

        public LoginTextWatcher(int field) {
            watchedField = field;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, typing account "a" then password "p" moves the flags from 1 to 3 and
            // enables the button. Clearing the password drops them back to 1 and disables it. The
            // text is dimmed only when both fields are empty.
            if (inputStateFlags == 3) {// 账号密码都有
                loginButton.setEnabled(true);
                loginButtonText.setTextColor(getResources().getColor(R.color.white_100));
            } else if (inputStateFlags != 0) {// 账号密码只有一个
                loginButton.setEnabled(false);
            } else {
                loginButton.setEnabled(false);
                loginButtonText.setTextColor(getResources().getColor(R.color.white_7));
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Sets bit 1 from the account field on any change in either field. That way an account
            // prefilled before the watchers were attached still counts once the password is typed.
            if (!TextUtils.isEmpty(accountEdit.getText().toString())) {
                inputStateFlags = inputStateFlags | 1;
            }
            switch (watchedField) {
                case 1:
                    if (!TextUtils.isEmpty(s)) {
                        clearAccountButton.setVisibility(View.VISIBLE);
                        inputStateFlags = inputStateFlags | 1;
                    } else {
                        clearAccountButton.setVisibility(View.GONE);
                        // The subtraction happens only when the bit is set, which keeps the value
                        // within 0 to 3 and stops it going negative.
                        if ((inputStateFlags & 1) == 1) {
                            inputStateFlags = inputStateFlags - 1;
                        }
                    }
                    break;
                case 2:
                    if (!TextUtils.isEmpty(s)) {
                        clearPasswordButton.setVisibility(View.VISIBLE);
                        inputStateFlags = inputStateFlags | 2;
                    } else {
                        clearPasswordButton.setVisibility(View.GONE);
                        if ((inputStateFlags & 2) == 2) {
                            inputStateFlags = inputStateFlags - 2;
                        }
                    }
                    break;

                default:
                    break;
            }

        }

    }

    /**
     * 清除输入框内容及按钮的显示隐藏
     *
     * @param input  文本输入框
     * @param button 清除按钮
     */
    private void clearInput(EditText input, Button button) {
        // setText("") fires the watcher, which clears the matching flag bit and disables the
        // button.
        input.setText("");
        button.setVisibility(View.GONE);
    }

    /**
     * 将焦点放到指定的输入框
     *
     * @param inputView 需要获取焦点的输入框
     */
    private void focusInput(EditText inputView) {
        inputView.requestFocus();
    }

    /**
     * 使用第三方登录的通用方法
     *
     * @param plat 第三方平台
     */
    private void startPlatformLogin(Platform plat) {
        // Marked pending so onResume can reset the UI if the user comes back without a platform
        // callback. An existing authorization is removed so that showUser runs a fresh one, whose
        // outcome arrives in onComplete, onError or onCancel.
        platformLoginPending = true;
        if (plat.isAuthValid()) {
            plat.removeAccount(true);
        }
        plat.setPlatformActionListener(this);
        plat.SSOSetting(true);
        plat.showUser(null);
        dismissLoadingDialog();
        showToastDialog(this, getString(R.string.logining_message));
    }

    @Override
    public void onClick(View view) {
        // Clicks within 800 ms of the last accepted click are dropped; lastClickTime starts at 0,
        // so the first click always passes.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (view.getId()) {
            case R.id.iv_screen_bg:
                // Tapping the dimmed background closes the forget-password popup, and the popup's
                // dismiss listener hides the background again.
                forgetPwdPopup.dismiss();
                break;
            case R.id.tv_shengming:
                EventTracker.getInstance(LoginActivity.this).trackLoginRegisterDeclare();
                showWebsiteDialog(LoginActivity.this, URLS.AGREEMENT_WEBSITE, getResources().getString(R.string.user_protocol));
                break;
            case R.id.tv_register:
                Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
                if (StringUtil.isNotEmpty(fromSwitch)) {
                    intent.putExtra("fromswitch", fromSwitch);
                }
                // Registration starts with request code 101. A RESULT_OK from it finishes this
                // screen too, and a result code of 101 refills the account field.
                startActivityForResult(intent, requestBindPhone);
                break;
            case R.id.btn_login_del1:// 清除账号
                clearInput(accountEdit, clearAccountButton);
                break;
            case R.id.btn_login_del2:// 清除密码
                clearInput(passwordEdit, clearPasswordButton);
                break;
            case R.id.btn_back_login_register:// 返回
                // Same restore as onBackPressed: when switching accounts and no new login was
                // stored, the original user id goes back and the switch preferences are reset.
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(LoginActivity.this);
                int finalUserId = dbHelper.findLoginUserId();
                if (fromSwitch.equals("hasLogin") && finalUserId == 0) {
                    setCurrentUserId(originalUserId);
                    PreferenceUtil.putValue(LoginActivity.this, "login_user_id", 0);
                    PreferenceUtil.putValue(LoginActivity.this, "need_rest", false);
                }
                hideKeyboard();
                AppBus.getInstance().post(new BusLoginFail());
                setResult(RESULT_CANCELED);
                this.finish();
                break;
            case R.id.rl_dreamer_bg:
                // Fetched on first use and kept in the field for later taps on the background.
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                if (this.getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
            case R.id.btn_login:// 登录按钮
                hideKeyboard();
                showLoginProgress();
                // Checks stop at the first failure. The account must be a phone number or an email
                // and must differ from the logged-in account; the password must be 6 to 16
                // characters (5 fails, 16 passes). Each failure resets the button first.
                if (!AppUtil.getInstance().isPhoneNumber(getInputText(accountEdit))
                        && !AppUtil.getInstance().isEmail(getInputText(accountEdit))) {
                    resetLoginButton();
                    DialogFactory.buildDefaultDialog(this).getBuilder().cancelable(false).content(getResources().getString(R.string.email_phone_format_error)).positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    focusInput(accountEdit);
                } else if (getInputText(accountEdit).equals(DatabaseHelper.getInstance(LoginActivity.this).findLoginUserAccount())) {
                    resetLoginButton();
                    DialogFactory.buildDefaultDialog(this).getBuilder().cancelable(false).content(getResources().getString(R.string.same_account)).positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else if (getInputText(passwordEdit).length() < 6 || getInputText(passwordEdit).length() > 16) {
                    resetLoginButton();
                    DialogFactory.buildDefaultDialog(this).getBuilder().cancelable(false).content(getResources().getString(R.string.psw_len_wrong)).positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                    dialog.dismiss();
                                }
                            })
                            .show();
                    focusInput(passwordEdit);
                } else {
                    loginByAccount(getInputText(accountEdit), getInputText(passwordEdit));
                }
                break;
            case R.id.tv_forget_password:// 忘记密码
                EventTracker.getInstance(LoginActivity.this).trackForgetPassword();
                AppUtil.getInstance().hideKeyboard(this);
                showForgetPwdOptions();
                break;
            case R.id.iv_login_sina_weibo:// 新浪微博图标
                if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
                    showLoadingDialog(getString(R.string.network_error));
                } else {
                    showLoadingDialog(getResources().getString(R.string.weibo_login));
                    Platform weiboPlatform = new SinaWeibo();
                    startPlatformLogin(weiboPlatform);
                    // Only the Weibo path calls removeCookieOnAuthorize, and it does so after
                    // startPlatformLogin.
                    ShareSDK.removeCookieOnAuthorize(true);
                }
                break;
            case R.id.iv_login_qq:// qq登录图标
                if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
                    showLoadingDialog(getString(R.string.network_error));
                } else {
                    showLoadingDialog(getResources().getString(R.string.qq_login));
                    Platform qqPlatform = new QQ();
                    startPlatformLogin(qqPlatform);
                }
                break;
            case R.id.iv_login_wechat:// 微信登录图标
                if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
                    showLoadingDialog(getString(R.string.network_error));
                } else if (!AppUtil.getInstance().isPackageInstalled(this, "com.tencent.mm")) {
                    AppUtil.getInstance().showToastDialogForMillis(this, getString(R.string.weixin_uninstall), 1000L);
                } else {
                    showLoadingDialog(getResources().getString(R.string.wechat_login));
                    Platform wechatPlatform = new Wechat();
                    startPlatformLogin(wechatPlatform);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.et_login_account:// 账号
                setClearButtonVisible(hasFocus, getInputText(accountEdit), clearAccountButton);
                String account = getInputText(accountEdit);
                // When focus leaves an account field that holds a valid email or phone number,
                // ARUtil stores that account.
                if (!hasFocus && AppUtil.getInstance().isEmailOrPhone(account)) {
                    ARUtil.getInstance().addUserAccount(LoginActivity.this, account);
                }
                break;
            case R.id.et_login_password:// 密码
                setClearButtonVisible(hasFocus, getInputText(passwordEdit), clearPasswordButton);

                break;
            default:
                break;
        }

    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        // platformLoginDone tells the delayed check in onResume that the callback arrived.
        // Platform names map to the codes 1, 2 and 5.
        platformLoginDone = true;
        platformLoginPending = false;
        if (QQ.NAME.equals(platform.getName())) {
            loginWithPlatform(typeQq, platform);
        } else if (SinaWeibo.NAME.equals(platform.getName())) {
            loginWithPlatform(typeWeibo, platform);
        } else if (Wechat.NAME.equals(platform.getName())) {
            loginWithPlatform(5, platform);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        // Error and cancel leave platformLoginDone false, clear the pending mark and close the tip
        // dialog.
        platformLoginDone = false;
        platformLoginPending = false;
        dismissTipDialog();
    }

    @Override
    public void onError2(String msg) {
        dismissTipDialog();
        // The button reset and toast go through runOnUiThread, so this callback can arrive on any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetLoginButton();
                Toast.makeText(LoginActivity.this, R.string.str_login_failed, Toast.LENGTH_SHORT)
                        .show();
            }
        });
        Logger.logDebug(msg);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        platformLoginDone = false;
        platformLoginPending = false;
        dismissTipDialog();

    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Handles the three rows of the forget-password popup, and each row closes it. Email recovery
     * shows the email dialog, and phone recovery opens the bind guide dialog with type 2.
     */
    class ForgetPwdOptionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_findpassword_email:
                    showEmailPwdDialog();
                    forgetPwdPopup.dismiss();
                    break;
                case R.id.tv_findpassword_phone:
                    showBindGuideDialog(2);
                    forgetPwdPopup.dismiss();
                    break;
                case R.id.cancel:
                    forgetPwdPopup.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Repeats the switch-account restore so it also happens when the activity is destroyed
        // without going through the back paths.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(LoginActivity.this);
        int finalUserId = dbHelper.findLoginUserId();
        if (fromSwitch.equals("hasLogin") && finalUserId == 0) {
            setCurrentUserId(originalUserId);
            PreferenceUtil.putValue(LoginActivity.this, "login_user_id", 0);
            PreferenceUtil.putValue(LoginActivity.this, "need_rest", false);
        }
        // Drops queued handler messages and the delayed check from onResume, so none of them run
        // against a destroyed activity.
        loginHandler.removeCallbacksAndMessages(null);
        hideKeyboard();
        resetLoginButton();
        dismissTipDialog();
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // No exit animation after a child's RESULT_OK is forwarded; otherwise the screen slides
        // down with anim_login_down.
        if (!finishedWithResult) {
            overridePendingTransition(0, R.anim.anim_login_down);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * 第三方登录过程中记录第三方登录界面是否跳出
     */
    private boolean platformLoginPending = false;
    /**
     * 第三方登录过程中记录第三方登录回调是否完成
     */
    private boolean platformLoginDone = false;
    /**
     * 记录本次网络请求后用户的登陆状态（绑定硬件后返回本地）
     */
    private User currentUser;
    /**
     * 记录activity返回前是否为登陆成功状态
     */
    private Boolean finishedWithResult = false;


    /**
     * Set from the fromswitch extra; the value "hasLogin" turns on the account-switch save and
     * restore.
     */
    private String fromSwitch = "";
    private String presetPhone = "";
    private ForgetPwdOptionListener forgetPwdListener;
    /**
     * 登陆前的用户id
     */
    private String previousUserIdStr;
    /**
     * 用户id
     */
    private String userIdStr = "0";

    /**
     * Login id read in onCreate before it is zeroed; the restore paths put it back when no new
     * login happens.
     */
    private int originalUserId;
    /**
     * 账号输入框输入状态标示位
     */
    private int inputStateFlags = 0;
    /**
     * Time of the last accepted click, for the 800 ms debounce in onClick.
     */
    private long lastClickTime;
    /**
     * 记录是否绑定了硬件设备
     */
    private boolean deviceBound = false;
    /**
     * BindPhoneDialog shown for existing third-party users; onActivityResult closes it if it is
     * still showing.
     */
    private BindPhoneDialog bindPhoneDialog;
    private User pendingUser;
    /**
     * Request code for BindPhoneActivity and RegistActivity. Result code 102 on this request makes
     * onActivityResult resume the login with pendingUser.
     */
    private final int requestBindPhone = 101;
    private final int requestBindPhoneNew = 102;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from any child is forwarded to this activity's caller with its data, and
        // finishedWithResult turns off the exit animation. A result code equal to 101 copies the
        // returned phoneNumber into the account field.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finishedWithResult = true;
            finish();
        } else if (resultCode == requestBindPhone) {
            accountEdit.setText(data.getStringExtra("phoneNumber"));
        }
        // Checked independently of the branches above: request 101 returning 102 closes any open
        // bind dialog and continues the login with pendingUser.
        if (requestCode == requestBindPhone && resultCode == requestBindPhoneNew) {
            if (bindPhoneDialog != null && bindPhoneDialog.isShowing()) {
                bindPhoneDialog.dismiss();
            }
            handleLoginUser(pendingUser);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the dimmed background before the popup opens; the popup's dismiss listener hides it.
     */
    public void showForgetPwdOptions() {
        screenBg.setVisibility(View.VISIBLE);
        openforgetPwdPopup(forgetPwdText);
    }

    /**
     * 弹出找回密码选择框
     *
     * @param view
     */
    public void openforgetPwdPopup(View view) {
        // The popup and its listener are built once and reused. Animation, soft input mode and
        // position are set again on each show, anchored to the bottom centre of fl_mian_login.
        if (forgetPwdPopup == null) {
            forgetPwdListener = new ForgetPwdOptionListener();
            //找回密码总弹框
            forgetPwdPopup = new ForgetPasswordPopupWindow(
                    LoginActivity.this, forgetPwdListener, 0, 0);
            forgetPwdPopup.setTexts(getString(R.string.findpwd_byemail), getString(R.string.findpwd_byphone),//邮箱找回密码//手机找回密码
                    getString(R.string.findpwd_quit));//退出找回密码界面
            forgetPwdPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    screenBg.setVisibility(View.GONE);
                }
            });
        }
        //设置弹出动作
        forgetPwdPopup.setAnimationStyle(R.style.popupWindow_animation);
        forgetPwdPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        forgetPwdPopup.showAtLocation(findViewById(R.id.fl_mian_login), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        // Runs on each resume while a platform login is pending. The delayed runnable is posted
        // through loginHandler, so the removeCallbacksAndMessages call in onDestroy also cancels
        // it.
        if (platformLoginPending) {
            loginHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 如果平台回调500ms后仍未返回，则重置登录按钮
                    if (!platformLoginDone) {
                        resetLoginButton();
                        dismissTipDialog();
                    }
                }
            }, 500);
        }
        super.onResume();
    }

    /**
     * Acts only on request code 1004. A grant refreshes the verify dialog's toolbar; a denial
     * shows a toast and, when a rationale should be shown, offers to open this app's settings page
     * with request code 999.
     */
    private PermissionCallback smsPermissionCallback = new PermissionCallback() {
        @Override
        public void onGranted(int requestCode, List<String> perms) {
            if (requestCode == 1004) {
                //权限成功获得
                runOnUiThread(new Runnable() {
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
        public void onDenied(int requestCode, List<String> perms) {
            if (requestCode == 1004) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, R.string.str_allow_sms_permission, Toast.LENGTH_SHORT).show();
                    }
                });
                if (PermissionHelper.shouldShowRationale(LoginActivity.this, perms)) {

                    //要展示的长长的提示文案
                    DialogFactory.buildDefaultDialog(LoginActivity.this).getBuilder().cancelable(false).canceledOnTouchOutside(false)
                            .title(R.string.title_dialog)
                            .titleColor(LoginActivity.this.getResources().getColor(R.color.text_normal_color))
                            .content(R.string.message_permission_sms)
                            //对话框确定按钮，其实就是调用系统设置
                            .positiveText(LoginActivity.this.getResources().getString(R.string.btn_dialog_yes_permission))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivityForResult(intent, 999);
                                    dialog.dismiss();
                                }
                            })
                            .negativeText(LoginActivity.this.getResources().getString(R.string.btn_dialog_no_permission))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();

                                }
                            })
                            .show();
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards each permission result to PermissionHelper, which reports to
        // smsPermissionCallback.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, smsPermissionCallback);
    }
}
