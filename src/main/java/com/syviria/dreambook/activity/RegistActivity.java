/*
 * Drives phone-number sign-up. Four inputs are watched so the register button enables only when
 * all of them hold text. A tap validates the inputs locally, then asks the server whether the
 * number already exists. A new number opens a verification dialog, and registerByPhone then posts
 * the account. handleUserLoaded either binds a stored local device id or first fetches a GUID
 * through onGuid before binding. Bind results and the purchase sync go as message codes to
 * resultHandler, which on success saves the user, updates push tags and application account state,
 * posts a login event and finishes with RESULT_OK.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.bus.PurchaseCache;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.User;
import com.permission.PermissionCallback;
import com.permission.PermissionHelper;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.ToastUtils;
import com.syviria.dreambook.util.UserIdHelper;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.HotPointDao;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegistActivity extends ToolbarActivity implements View.OnClickListener,
        View.OnFocusChangeListener, GuidProvider.GuidCallback {

    /**
     * Request kinds passed to checkPhoneExists and to the verify dialog. typeRegister is also
     * returned as the getCoinType extra of a successful registration result.
     */
    private final int typeRegister = 1;
    private final int typeLogin = 2;
    private final int typeBind = 3;
    /**
     * Bit flags for the four inputs. flagAll is 1+2+4+8 = 15, which the mask reaches only when
     * account, password, confirmation and nickname are all non-empty.
     */
    private final int flagAll = 1 + 2 + 4 + 8;
    private final int flagAccount = 1;
    private final int flagPassword = 2;
    private final int flagConfirm = 4;
    private final int flagNickName = 8;
    /**
     * 账号输入框
     */
    private EditText accountInput;
    /**
     * 密码输入框
     */
    private EditText passwordInput;
    /**
     * 要再次确认的新设置的密码
     */
    private EditText confirmPasswordInput;
    /**
     * 昵称输入框
     */
    private EditText nickNameInput;
    /**
     * Label inside registButton. Its text switches between idle and in-progress wording, and its
     * colour shows whether the button is enabled.
     */
    private TextView registLabel;
    /**
     * 提交注册时显示的进度条
     */
    private ProgressBar loadingProgress;
    /**
     * 设置保存用户数据数据模型类
     */
    private User user;
    /**
     * 请求userId
     */
    private String userId = "0";
    /**
     * User id read from the database before the new account replaces it. The success handler
     * removes this id from the push tag set and adds the new one in its place.
     */
    private String previousUserId = "0";
    /**
     * 调用注册方法
     */
    private RelativeLayout registButton;
    /**
     * 用户协议网页
     */
    private TextView agreementText;

    /**
     * Last dialog opened by showMessage, while alertDialog holds the phone-registered dialog. Both
     * are closed on every handler message and in onDestroy.
     */
    private Dialog messageDialog;
    private Dialog alertDialog;
    /**
     * Set to 3 by a successful phone registration. In the success handler, step 3 copies nickname,
     * account and password into the saved user; any other value skips that copy and the
     * getCoinType extra.
     */
    private int registerStep = 0;

    /**
     * Bitwise OR of the flags of inputs that currently hold text, maintained by InputWatcher. For
     * example, filling only account and password gives 1|2 = 3, so the button stays disabled until
     * the value reaches 15.
     */
    private int filledFieldsMask = 0;

    /**
     * 是否在未登录状态下使用本地设备号绑定了设备
     */
    private boolean needsDeviceBind = false;
    /**
     * Clear buttons, one per input. Watchers show them while the input has text; focus changes
     * show them only while the input is both focused and non-empty.
     */
    private Button deleteAccountButton;
    private Button deletePasswordButton;
    private Button deleteNickNameButton;
    private Button deleteConfirmButton;

    /**
     * 监听输入框内容，更新删除按钮和注册按钮状态
     */
    class InputWatcher implements TextWatcher {
        /**
         * Single-bit flag of the input this watcher is attached to.
         */
        private int flag = 0;

        public InputWatcher(int flag) {
            this.flag = flag;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Android calls onTextChanged before afterTextChanged for the same edit. The mask
            // therefore already reflects the new text when the button state is chosen here.
            if (filledFieldsMask == flagAll) {

                registButton.setEnabled(true);
                registLabel.setTextColor(getResources().getColor(R.color.white_100));
            } else {

                registButton.setEnabled(false);
                registLabel.setTextColor(getResources().getColor(R.color.white_7));
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Sets this input's bit when its text is non-empty and clears it when empty. The
            // subtraction runs only while the bit is set, so repeated empty callbacks cannot push
            // the mask below zero or borrow from another input's bit.
            switch (flag) {
                case flagAccount:

                    if (!TextUtils.isEmpty(s)) {
                        deleteAccountButton.setVisibility(View.VISIBLE);
                        filledFieldsMask |= flagAccount;
                    } else {
                        deleteAccountButton.setVisibility(View.GONE);
                        if ((filledFieldsMask & flagAccount) == flagAccount) {
                            filledFieldsMask -= flagAccount;
                        }
                    }

                    break;
                case flagPassword:

                    if (!TextUtils.isEmpty(s)) {
                        deletePasswordButton.setVisibility(View.VISIBLE);
                        filledFieldsMask |= flagPassword;
                    } else {
                        deletePasswordButton.setVisibility(View.GONE);
                        if ((filledFieldsMask & flagPassword) == flagPassword) {
                            filledFieldsMask -= flagPassword;
                        }
                    }

                    break;
                case flagConfirm:
                    if (!TextUtils.isEmpty(s)) {
                        deleteConfirmButton.setVisibility(View.VISIBLE);
                        filledFieldsMask |= flagConfirm;
                    } else {
                        deleteConfirmButton.setVisibility(View.GONE);
                        if ((filledFieldsMask & flagConfirm) == flagConfirm) {
                            filledFieldsMask -= flagConfirm;
                        }
                    }
                    break;
                case flagNickName:
                    if (!TextUtils.isEmpty(s)) {
                        deleteNickNameButton.setVisibility(View.VISIBLE);
                        filledFieldsMask |= flagNickName;
                    } else {
                        deleteNickNameButton.setVisibility(View.GONE);
                        if ((filledFieldsMask & flagNickName) == flagNickName) {
                            filledFieldsMask -= flagNickName;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    private String getInputText(EditText input) {
        return input.getText().toString();
    }

    private void clearInput(EditText input, Button deleteButton) {
        // Setting empty text fires the input's watcher, which clears its mask bit and disables the
        // register button. Hiding the clear button here matches that state.
        input.setText("");
        deleteButton.setVisibility(View.GONE);
    }

    public void showPhoneRegisteredDialog() {

        // Any alert still open is closed first, so alertDialog only ever refers to the dialog
        // currently shown.
        dismissAlertDialog();
        alertDialog = DialogFactory.buildDefaultDialog(this);
        ((MaterialDialog) alertDialog).setContent(R.string.phone_registered);
        ((MaterialDialog) alertDialog).setActionButton(DialogAction.POSITIVE, getResources().getString(R.string.login_message));
        ((MaterialDialog) alertDialog).getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the login screen prefilled with the typed number, reports result code 101
                // with the same intent to the caller, and closes this screen.
                Intent intent = new Intent(RegistActivity.this, LoginActivity.class);
                intent.putExtra("phoneNumber", getInputText(accountInput));
                startActivity(intent);

                RegistActivity.this.overridePendingTransition(R.anim.anim_login_up, 0);
                RegistActivity.this.setResult(101, intent);
                RegistActivity.this.finish();

                alertDialog.dismiss();
            }
        });
        ((MaterialDialog) alertDialog).setActionButton(DialogAction.NEGATIVE, getResources().getString(R.string.cancel_message));
        ((MaterialDialog) alertDialog).getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

            }
        });

        alertDialog.show();


    }

    /**
     * 检查用户手机号是否已经存在
     */
    public void checkPhoneExists(final int type, final String phone) {
        // With no active network, the check fails fast with a message and restores the register
        // button so the user can retry.
        if (ServiceHub.getInstance().getActiveNetwork(RegistActivity.this) == null) {
            showMessage(RegistActivity.this.getString(R.string.network_error));
            resetRegisterState();
            return;
        }
        EncodedJsonRequest registRequest = new EncodedJsonRequest(Method.POST, URLS.USER_URL + "/check/mobile", null,
                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // On a server error the response header is handed to ResponseHeaderParser,
                        // and then a generic failure toast is shown.
                        if (ResponseHeaderParser.hasError(response)) {

                            ResponseHeaderParser.parseHeader(response);
                            Toast.makeText(RegistActivity.this, R.string.str_commit_info_failed, Toast.LENGTH_SHORT).show();
                            resetRegisterState();
                        } else {
                            // The button is restored before branching, because each path below
                            // ends in a dialog or toast rather than keeping the busy state.
                            resetRegisterState();

                            String str = response.optString("Body");
                            // The body arrives encrypted and is decrypted to JSON text before
                            // parsing.
                            str = CryptoUtil.decrypt(str);
                            try {

                                JSONObject info = new JSONObject(str);
                                int isExist = info.optInt("isExists");
                                // isExists 1 means the number is registered: register shows the
                                // registered dialog, bind shows a cannot-bind notice, login opens
                                // verification. Any other value with login says the number is not
                                // registered; otherwise verification opens. Example: registering a
                                // new number returns 0 and opens the verify dialog.
                                if (isExist == 1) {

                                    // The literal 1 here equals typeRegister.
                                    if (type == 1) {
                                        showPhoneRegisteredDialog();
                                    } else if (type == typeBind) {
                                        AppUtil.getInstance().showToastDialog(RegistActivity.this, getResources().getString(R.string.can_not_binding));
                                    } else if (type == typeLogin) {
                                        showVerifyDialog(type, phone);
                                    }


                                } else {
                                    if (type == typeLogin) {
                                        AppUtil.getInstance().showToastDialog(RegistActivity.this, getResources()
                                                .getString(R.string.not_regist));
                                    } else {
                                        showVerifyDialog(type, phone);
                                    }
                                }
                            } catch (JSONException e) {
                                resetRegisterState();
                                Toast
                                        .makeText(RegistActivity.this, R.string.str_commit_info_failed,
                                                Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                resetRegisterState();
                EncodedJsonRequest.handleNetworkError(RegistActivity.this, error);
            }
        }) {

            // Volley calls this when sending, and it builds the body from the phone number
            // captured when checkPhoneExists was called.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("mobile", phone);
                return encodeBody(paramsMap);
            }

        };

        // The request queue is initialised here. The bind and register requests that follow in
        // this flow only add to it.
        RequestQueueManager.getInstance().initQueue(this);
        RequestQueueManager.getInstance().addRequest(registRequest);
    }

    public void showWebsite(Context context, String url, String title) {
        // An empty or null url is ignored instead of opening an empty web dialog.
        if (!TextUtils.isEmpty(url))
            new WebsiteViewDialog(context, url, title).show();
    }

    /**
     * 请求反馈错误响应
     */
    @Override
    public void onError2(String msg) {
        // Failure callback. The button reset and toast are posted with runOnUiThread so they run
        // on the UI thread.
        dismissAlertDialog();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // 提交反馈失败
                resetRegisterState();
                Toast.makeText(RegistActivity.this, R.string.str_commit_info_failed, Toast.LENGTH_SHORT).show();
            }
        });
        Logger.logDebug(msg);
    }

    /**
     * bindDeviceRequest.
     */
    public void bindDeviceRequest(final String userId, final String deviceId) {
        // Posts the user and device ids to the bind endpoint and reports only through
        // resultHandler. A header ErrCode of 0 sends REGIST_SUCCESS (1); any other code sends 2,
        // and a server error or network error sends DEVICE_BIND_FAILED.
        EncodedJsonRequest registRequest = new EncodedJsonRequest(Method.POST, URLS.BIND_DEVICE, null,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!ResponseHeaderParser.hasError(response)) {

                            String result = response.optString("Header");
                            JSONObject headerJson;

                            try {

                                headerJson = new JSONObject(result);
                                // ErrCode is read as a string and parsed to an int. A
                                // JSONException in this block is only printed, so no message is
                                // sent and the dialogs and button keep their current state.
                                int ErrCode = Integer.parseInt(headerJson.getString("ErrCode"));
                                if (ErrCode == 0) {
                                    resultHandler.sendEmptyMessage(1);
                                } else {
                                    resultHandler.sendEmptyMessage(2);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ResponseHeaderParser.parseHeader(response);
                            resultHandler.sendEmptyMessage(MessageCode.DEVICE_BIND_FAILED);
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                resultHandler.sendEmptyMessage(MessageCode.DEVICE_BIND_FAILED);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> paramsMap = new HashMap<String, Object>();

                paramsMap.put("userId", userId);
                paramsMap.put("deviceId", deviceId);
                return encodeBody(paramsMap);
            }
        };
        RequestQueueManager.getInstance().addRequest(registRequest);
    }

    private void handleOperateEvent(MyOttoEvent event) {

        // Only operate type 1 is handled. Success and failure both just hide the verify dialog's
        // loading indicator, and verifyDialog stays null until showVerifyDialog has run.
        if (event.getOperateType() == 1 && event.isSuccess()) {

            if (verifyDialog != null) {
                verifyDialog.hideLoading();
            }
        } else if ((event.getOperateType() == 1 && !event.isSuccess())) {

            if (verifyDialog != null) {
                verifyDialog.hideLoading();
            }
        }

    }

    /**
     * Builds the event and handles it directly in this activity instead of posting it on a bus.
     */
    private void postOperateResult(boolean success) {
        MyOttoEvent myOttoEvent = new MyOttoEvent();
        myOttoEvent.setOperateType(1);
        myOttoEvent.setSuccess(success);
        handleOperateEvent(myOttoEvent);
    }

    /**
     * 手机号注册请求
     */
    public void registerByPhone() {

        // Without a network no request is sent, and the verify dialog's loading state is ended
        // through postOperateResult(false).
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {

            showMessage(this.getString(R.string.network_error));
            postOperateResult(false);
            return;
        }
        EncodedJsonRequest registRequest = new EncodedJsonRequest(Method.POST, URLS.USER_URL + "/register/mobile", null,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Local user that shadows the field. It becomes the field only when
                        // handleUserLoaded accepts it.
                        User user = new User();
                        if (ResponseHeaderParser.hasError(response)) {
                            ResponseHeaderParser.parseHeader(response);
                            dismissAlertDialog();
                            postOperateResult(false);
                            Toast.makeText(RegistActivity.this, R.string.str_register_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            // Loading is ended before the body is parsed. If parsing then fails,
                            // the catch reports false as well; both calls only hide the loading
                            // indicator.
                            postOperateResult(true);
                            String bodyStr = response.optString("Body");
                            bodyStr = CryptoUtil.decrypt(bodyStr);
                            try {

                                JSONObject bodyObj = new JSONObject(bodyStr);
                                // A fresh registration gets back code 0, the id from the decrypted
                                // body, and exists set to false. registerStep 3 tells the success
                                // handler to copy the typed fields into this user.
                                user.setUserBackCode(0);
                                user.setUserID(bodyObj.optInt("userId"));
                                user.setExists(false);
                                registerStep = 3;
                                handleUserLoaded(user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dismissAlertDialog();
                                postOperateResult(false);
                                AppUtil.getInstance().showToastDialog(RegistActivity.this, getString(R.string.network_errors));
                            }

                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                postOperateResult(false);
                Logger.logDebug("error");
                dismissAlertDialog();
                // The generic network dialog appears only when handleNetworkError returns false.
                if (!EncodedJsonRequest.handleNetworkError(RegistActivity.this, error)) {

                    AppUtil.getInstance().showToastDialog(RegistActivity.this, getString(R.string.network_errors));
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                // Reads the current text of the three inputs when Volley builds the body. The
                // confirmation field was only compared locally and is not sent.
                HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("mobile", getInputText(accountInput));
                paramsMap.put("password", getInputText(passwordInput));
                paramsMap.put("nickName", getInputText(nickNameInput));
                return encodeBody(paramsMap);
            }
        };
        RequestQueueManager.getInstance().addRequest(registRequest);
    }

    /**
     * 注册成功后保存用户，并根据本地是否已有设备号决定直接绑定设备或先请求 GUID
     */
    private void handleUserLoaded(User loadedUser) {
        // A null user shows a network message and stops the flow.
        if (loadedUser != null) {
            user = loadedUser;
            // userId first holds the logged-in user id from the database. That id is saved through
            // UserIdHelper and kept as previousUserId before userId becomes the new account's id
            // in either branch below.
            userId = String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId());
            UserIdHelper.update(this, userId);
            previousUserId = userId;
            String deviceId = UserDeviceDao.getInstance().getDeviceId(this, "0");
            // With no logged-in user ("0") and a stored local device id, that device is bound
            // directly and needsDeviceBind is set. Otherwise a GUID is requested first. Example: a
            // database login id of 7 fails the "0" test and always takes the GUID path.
            if ("0".equals(userId) && !TextUtils.isEmpty(deviceId)) {
                userId = String.valueOf(loadedUser.getUserID());
                loadedUser.setDeviceId(deviceId);
                // The purchase-sync message is queued after user's device id and the new userId
                // are set above, and the handler reads both when it runs.
                resultHandler.sendEmptyMessage(MessageCode.UPDATE_PURCHASE_CACHE);
                if (!user.isExists()) {

                    bindDevice(userId, deviceId);
                } else {

                    bindDevice(userId, deviceId);
                }
                // Read by the success handler to assign the default books to the new user.
                needsDeviceBind = true;
            } else {
                userId = String.valueOf(loadedUser.getUserID());
                // The GUID result arrives through onGuid, which continues with the purchase sync
                // and the bind.
                ServiceHub.getInstance().requestGuid(this, "2", AppUtil.getInstance().getDeviceIdentifier());
            }
        } else {
            dismissAlertDialog();
            showMessage(getResources().getString(R.string.network_ill));
        }
    }

    private CheckCodeDialog verifyDialog;

    /**
     * Each call creates a new dialog and overwrites verifyDialog. The permission callbacks and
     * operate events act on this latest instance.
     */
    public void showVerifyDialog(int type, String phone) {
        verifyDialog = new CheckCodeDialog(RegistActivity.this, type, phone);
        verifyDialog.show();
    }

    /**
     * GUID 回调告知UI，设置guid，并且继续后续流程
     */
    @Override
    public void onGuid(String guid) {
        // Stores the GUID as the user's device id and queues the purchase sync (code 3). It then
        // binds the new user id, already set by handleUserLoaded, to that GUID.
        user.setDeviceId(guid);
        resultHandler.sendEmptyMessage(3);
        if (!user.isExists()) {

            bindDevice(userId, guid);
        } else {

            bindDevice(userId, guid);
        }
    }

    /**
     * 启动时传入的 fromswitch 参数
     */
    private String lastAccount = "0";

    /**
     * Handler 消息类型.
     */
    private final class MessageCode {
        /**
         * 注册成功.
         */
        public static final int REGIST_SUCCESS = 1;
        /**
         * 绑定设备失败.
         */
        public static final int DEVICE_BIND_FAILED = 2;
        /**
         * 更新本地购买数据.
         */
        public static final int UPDATE_PURCHASE_CACHE = 3;

        /**
         * Private constructor, because the class only holds constants.
         */
        private MessageCode() {

        }
    }

    /**
     * bind device.
     */
    private void bindDevice(String userId, String deviceId) {
        // Every bind goes through bindDeviceRequest, whose response then drives resultHandler.
        bindDeviceRequest(userId, deviceId);
    }

    /**
     * Bound to the looper of the thread that constructs the activity. It receives REGIST_SUCCESS
     * and DEVICE_BIND_FAILED from bindDeviceRequest, and UPDATE_PURCHASE_CACHE from both binding
     * paths.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            // Every message, including the purchase sync, first closes the message and alert
            // dialogs.
            dismissMessageDialog();
            dismissAlertDialog();

            switch (msg.what) {
                case MessageCode.UPDATE_PURCHASE_CACHE:
                    // Uses the device id and new user id that were set before this message was
                    // queued.
                    PurchaseCache.getInstance().syncFromServer(user.getDeviceId(), userId, true, null);
                    break;
                case MessageCode.REGIST_SUCCESS:
                    Intent intent = new Intent();
                    // Only step 3 fills the user from the inputs and adds the getCoinType extra.
                    // Otherwise the result intent goes back without extras.
                    switch (registerStep) {

                        case 3:
                            intent.putExtra("getCoinType", typeRegister);
                            showMessage(getString(R.string.register_succeed_message));
                            dismissVerifyDialog();
                            user.setName(getInputText(nickNameInput));
                            user.setAccount(getInputText(accountInput));
                            user.setPsw(getInputText(passwordInput));
                            user.setImagePath("register");
                            break;
                    }
                    DatabaseHelper dBhelper = DatabaseHelper.getInstance(RegistActivity.this);
                    // All users are logged out in the database before this user is merged with the
                    // login flag set and real-login value 1.
                    dBhelper.logoutUsers();

                    user.setLogin(true);
                    // Carries over hot-point changes stored locally under the new user id.
                    user.setDeltaHotPointCount(HotPointDao.getInstance()
                            .getDeltaHotPoint(RegistActivity.this, userId));
                    user.setIsRealLogin(1);
                    dBhelper.mergeUser(user);

                    MainApplication application = (MainApplication) getApplication();
                    // Swaps the previous user id for the new one in the application's tag set,
                    // then re-registers the alias and tags with JPush. aliasCallback ignores the
                    // result.
                    Set<String> names = application.getNames();
                    names.remove(previousUserId);
                    names.add(userId);
                    JPushInterface.setAliasAndTags(getApplicationContext(), "dds", names,
                            aliasCallback);

                    // A user of type ECNU_ACCOUNT, or one the database marks authorised with 1, is
                    // set as logged in with the matching account type. Any other user gets
                    // UN_KNOW, and the logged-in flag is left unchanged.
                    if (user != null && user.getType() == MXRConstant.ACCOUNT_TYPE.ECNU_ACCOUNT) {
                        ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_ACCOUNT);
                        ((MainApplication) getApplication()).setLoggedIn(true);
                    } else if (DatabaseHelper.getInstance(RegistActivity.this).isAuthorized(user.getUserID(), 1)) {
                        ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT);
                        ((MainApplication) getApplication()).setLoggedIn(true);
                    } else {
                        ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.UN_KNOW);
                    }
                    // Only the direct-bind branch of handleUserLoaded sets needsDeviceBind, so
                    // only that branch assigns the default books to the new user.
                    if (needsDeviceBind) {
                        DatabaseHelper.getInstance(RegistActivity.this).assignCreaterToDefaultBooks(String.valueOf(userId));
                    }

                    // In this flow userId comes from String.valueOf of an int, so parseInt
                    // receives a numeric string.
                    AppBus.getInstance().post(new BusLogin(Integer.parseInt(userId), user.getDeviceId()));

                    ToastUtils.makeToast(getResources().getString(R.string.register_succeed_message)).show();

                    resetRegisterState();
                    // Resets the stored login user id to 0 and need_rest to false, then returns
                    // RESULT_OK with the intent built above.
                    PreferenceUtil.put(RegistActivity.this, "login_user_id", 0);
                    PreferenceUtil.put(RegistActivity.this, "need_rest", false);

                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case MessageCode.DEVICE_BIND_FAILED:
                    // A failed bind only restores the button and shows a toast, and the screen
                    // stays open for another attempt.
                    resetRegisterState();
                    Toast
                            .makeText(RegistActivity.this, R.string.str_commit_info_failed,
                                    Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

    };

    public void dismissMessageDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {

            messageDialog.dismiss();
        }
    }

    /**
     * Empty text shows nothing and leaves messageDialog unchanged.
     */
    public void showMessage(String str) {
        if (!TextUtils.isEmpty(str)) {
            messageDialog = AppUtil.getInstance().showToastDialog(this, str);
        }

    }

    private final TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
        }
    };
    /**
     * 启动时传入的 fromswitch 参数
     */
    private String fromSource = "";

    @Override
    public void finish() {
        super.finish();
    }

    /*
     *
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Handles the agreement link, the four clear buttons and the register button. Other views
        // fall through to default.
        switch (v.getId()) {

            case R.id.tv_shengming:

                EventTracker.getInstance(this).trackLoginRegisterDeclare();
                showWebsite(RegistActivity.this, URLS.AGREEMENT_WEBSITE, getResources()
                        .getString(R.string.user_protocol));
                break;
            case R.id.btn_register_del1:
            case R.id.btn_register_del2:
            case R.id.btn_register_del3:
            case R.id.btn_register_del4:
                // The four clear-button ids share one case and are told apart here.
                int id = v.getId();
                if (id == R.id.btn_register_del1) {
                    clearInput(accountInput, deleteAccountButton);
                } else if (id == R.id.btn_register_del2) {
                    clearInput(passwordInput, deletePasswordButton);
                } else if (id == R.id.btn_register_del3) {
                    clearInput(nickNameInput, deleteNickNameButton);
                } else if (id == R.id.btn_register_del4) {
                    clearInput(confirmPasswordInput, deleteConfirmButton);
                }
                break;
            case R.id.btn_register:

                hideKeyboard();
                // The button enters its busy state before validation. Each failed check below
                // resets it and returns, so only input that passes every check reaches
                // checkPhoneExists.
                setRegisterBusy();

                if (!AppUtil.getInstance().isPhoneNumber(getInputText(accountInput))) {
                    resetRegisterState();
                    DialogFactory.buildDefaultDialog(this)
                            .getBuilder()
                            .cancelable(false)
                            .content(getResources().getString(R.string.phone_format_error))
                            .positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    focusInput(accountInput);
                    return;
                }
                // Password length must be 6 to 16 characters inclusive; for example, 5 or 17
                // characters fail.
                if (getInputText(passwordInput).length() < 6 || getInputText(passwordInput).length() > 16) {
                    resetRegisterState();
                    DialogFactory.buildDefaultDialog(this)
                            .getBuilder()
                            .cancelable(false)
                            .content(getResources().getString(R.string.psw_len_wrong))
                            .positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    focusInput(passwordInput);
                    return;
                }

                // The confirmation must match the password exactly. Unlike the other checks, this
                // one moves focus to no input.
                if (!getInputText(passwordInput).equals(getInputText(confirmPasswordInput))) {
                    resetRegisterState();
                    DialogFactory.buildDefaultDialog(this)
                            .getBuilder()
                            .cancelable(false)
                            .content(getResources().getString(R.string.password_not_same))
                            .positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }
                // Nickname length must be 2 to 24 characters inclusive.
                if (getInputText(nickNameInput).length() < 2 || getInputText(nickNameInput).length() > 24) {
                    resetRegisterState();
                    DialogFactory.buildDefaultDialog(this)
                            .getBuilder()
                            .cancelable(false)
                            .content(getResources().getString(R.string.nick_name_format_error))
                            .positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    focusInput(nickNameInput);
                    return;
                }
                // Rejects a nickname that contains the text of the xiao_meng_message resource
                // anywhere in it.
                if (getInputText(nickNameInput).contains(getString(R.string.xiao_meng_message))) {

                    resetRegisterState();
                    Toast.makeText(RegistActivity.this, R.string.nickname_not_use_xiaomeng, Toast.LENGTH_SHORT).show();

                    focusInput(nickNameInput);
                    return;
                }
                // All checks passed, so the flow continues with the existence check as a
                // registration.
                checkPhoneExists(typeRegister, getInputText(accountInput));
                break;
            default:
                break;
        }
    }

    /**
     * Uses setClickable rather than setEnabled, so the enabled state kept by InputWatcher is
     * untouched while busy. resetRegisterState undoes exactly these three changes.
     */
    private void setRegisterBusy() {
        loadingProgress.setVisibility(View.VISIBLE);
        registLabel.setText(R.string.register_message_now);
        registButton.setClickable(false);
    }

    private void resetRegisterState() {
        loadingProgress.setVisibility(View.GONE);
        registLabel.setText(R.string.register_message);
        registButton.setClickable(true);
    }

    private void readFromSwitchIntent() {
        Intent intent = getIntent();
        // fromswitch is read only when present, so fromSource otherwise stays empty.
        if (intent != null && intent.getStringExtra("fromswitch") != null) {
            fromSource = intent.getStringExtra("fromswitch");
        }
    }

    private void initViews() {
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        registLabel = (TextView) findViewById(R.id.tv_regist);
        accountInput = (EditText) findViewById(R.id.et_register_account);
        passwordInput = (EditText) findViewById(R.id.et_register_password);
        confirmPasswordInput = (EditText) findViewById(R.id.et_register_confirm_password);
        nickNameInput = (EditText) findViewById(R.id.et_nick_name);
        registButton = (RelativeLayout) findViewById(R.id.btn_register);
        registButton.setOnClickListener(this);
        // Starts disabled because every field is empty and the mask is 0.
        registButton.setEnabled(false);
        registLabel.setTextColor(getResources().getColor(R.color.white_7));
        agreementText = (TextView) findViewById(R.id.tv_shengming);
        // 从第 9 个字符起为协议链接文字，高亮并加下划线
        SpannableStringBuilder builder = new SpannableStringBuilder(agreementText.getText().toString());
        // Both spans end at the current text length. The label text must be at least nine
        // characters long, or setSpan throws.
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_light)), 9,
                agreementText.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new UnderlineSpan(), 9, agreementText.getText().toString().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(builder);
        agreementText.setOnClickListener(this);
        deleteAccountButton = (Button) findViewById(R.id.btn_register_del1);
        deletePasswordButton = (Button) findViewById(R.id.btn_register_del2);
        deleteNickNameButton = (Button) findViewById(R.id.btn_register_del3);
        deleteConfirmButton = (Button) findViewById(R.id.btn_register_del4);
        deleteAccountButton.setOnClickListener(this);
        deletePasswordButton.setOnClickListener(this);
        deleteNickNameButton.setOnClickListener(this);
        deleteConfirmButton.setOnClickListener(this);
        nickNameInput.setOnFocusChangeListener(this);
        accountInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);
        confirmPasswordInput.setOnFocusChangeListener(this);
        // Each watcher gets its own input's bit. A mismatched flag would make the mask and clear
        // buttons track the wrong field.
        nickNameInput.addTextChangedListener(new InputWatcher(flagNickName));
        accountInput.addTextChangedListener(new InputWatcher(flagAccount));
        passwordInput.addTextChangedListener(new InputWatcher(flagPassword));
        confirmPasswordInput.addTextChangedListener(new InputWatcher(flagConfirm));
    }

    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    private void dismissVerifyDialog() {
        if (verifyDialog != null && verifyDialog.isShowing()) {
            verifyDialog.dismiss();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when a focused view with a window token exists.
        if (imm.isActive() && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        initViews();
        DatabaseHelper dBhelper = DatabaseHelper.getInstance(RegistActivity.this);
        // lastAccount is filled from DatabaseHelper.findLoginUserExtStr2, not from an intent
        // extra.
        lastAccount = dBhelper.findLoginUserExtStr2();
        readFromSwitchIntent();

    }

    @Override
    protected void onDestroy() {
        hideKeyboard();
        // Drops messages still queued on resultHandler so they are not handled after destruction.
        resultHandler.removeCallbacksAndMessages(null);
        dismissAlertDialog();
        dismissMessageDialog();
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.et_register_account:
                // When the account field loses focus holding a valid phone number, the number is
                // stored through ARUtil.
                setDeleteButtonVisible(hasFocus, getInputText(accountInput), deleteAccountButton);

                String account = getInputText(accountInput);
                if (!hasFocus && AppUtil.getInstance().isPhoneNumber(account)) {
                    ARUtil.getInstance().addUserAccount
                            (RegistActivity.this, account);
                }
                break;
            case R.id.et_register_password:
                setDeleteButtonVisible(hasFocus, getInputText(passwordInput), deletePasswordButton);
                break;
            case R.id.et_register_confirm_password:
                setDeleteButtonVisible(hasFocus, getInputText(confirmPasswordInput), deleteConfirmButton);
                break;

            case R.id.et_nick_name:
                setDeleteButtonVisible(hasFocus, getInputText(nickNameInput), deleteNickNameButton);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        // Umeng analytics session tracking, paired with the call in onResume.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    private void setDeleteButtonVisible(boolean hasFocus, String content, Button button) {
        if (hasFocus && !TextUtils.isEmpty(content)) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void focusInput(EditText input) {
        input.requestFocus();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to PermissionHelper, which reports back through permissionCallback.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    private PermissionCallback permissionCallback = new PermissionCallback() {

        @Override
        public void onGranted(int requestCode, List<String> granted) {
            // Request 1004 is handled as the SMS permission. When it is granted, the current
            // verify dialog's toolbar is initialised on the UI thread.
            if (requestCode == 1004) {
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
        public void onDenied(int requestCode, final List<String> denied) {
            // A denial always shows a toast asking for the SMS permission.
            if (requestCode == 1004) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegistActivity.this, R.string.str_allow_sms_permission,
                                Toast.LENGTH_SHORT).show();
                    }
                });
                // When the helper reports that a rationale should be shown, a dialog that cannot
                // be cancelled offers to open this app's system settings page. That page is
                // started with request code 999.
                if (PermissionHelper.shouldShowRationale(RegistActivity.this, denied)) {
                    DialogFactory.buildDefaultDialog(RegistActivity.this)
                            .getBuilder()
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .title(R.string.title_dialog)
                            .titleColor(RegistActivity.this.getResources().getColor(R.color.text_normal_color))
                            .content(R.string.message_permission_sms)
                            .positiveText(RegistActivity.this.getResources().getString(R.string.btn_dialog_yes_permission))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", RegistActivity.this.getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, 999);
                                    dialog.dismiss();
                                }
                            })
                            .negativeText(RegistActivity.this.getResources().getString(R.string.btn_dialog_no_permission))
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

}
