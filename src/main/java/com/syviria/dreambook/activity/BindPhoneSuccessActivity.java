package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ToastUtils;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.dialog.ChangePwdDialog;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog2;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机绑定成功页：显示已绑定的手机号，并可在此修改登录密码。
 * Changing the password runs the same dialogs as the settings screen: the old password
 * (ChangePwdDialog) or, when it is forgotten, an SMS code (ResetPasswordDialog, CheckCodeDialog),
 * then the new one (ResetPasswordDialog2), which this screen sends to the server.
 * Extras: "phone_number" (the bound number) and "userId" (0 means the logged-in user).
 */
public class BindPhoneSuccessActivity extends ToolbarActivity implements View.OnClickListener {

    private static final int MESSAGE_UPDATE_PWD = 5;

    private String phoneNumber;
    private int userId;
    private boolean active = false;
    private long lastClickTime = 0;

    private ChangePwdDialog changePwdDialog;
    private ResetPasswordDialog operateDialog;
    private CheckCodeDialog verifyDialog;
    private ResetPasswordDialog2 resultDialog;

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE_PWD) {
                ToastUtils.makeRestPwdToast(getResources().getString(R.string.revise_pwd_success)).show();
                dismissDialogs();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone_success_layout);
        toolbar.setTitle(R.string.bind_phone_num);
        active = true;
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phone_number");
        userId = intent.getIntExtra("userId", 0);
        if (userId == 0) {
            userId = DatabaseHelper.getInstance(this).findLoginUserId();
        }
        TextView phoneText = (TextView) findViewById(R.id.tv_bound_phone);
        phoneText.setText(maskPhone(phoneNumber));
        findViewById(R.id.fl_alter_pwd).setOnClickListener(this);
    }

    /**
     * Shows the first three and last four digits, e.g. 13812345678 becomes 138****5678.
     */
    private String maskPhone(String phone) {
        if (phone == null || phone.length() < 8) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    @Override
    protected void onDestroy() {
        active = false;
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v.getId() == R.id.fl_alter_pwd) {
            changePwdDialog = ChangePwdDialog.newInstance();
            changePwdDialog.show(getSupportFragmentManager(), "changePwdDialog");
        }
    }

    public void showOperateDialog(int bindType) {
        operateDialog = new ResetPasswordDialog(this, bindType);
        operateDialog.show();
    }

    public void showVerifyDialog(int verifyType, String mobile) {
        verifyDialog = new CheckCodeDialog(this, verifyType, mobile);
        verifyDialog.show();
    }

    /**
     * The new-password dialog. A non-empty code there means the old password was checked, so the
     * password is changed by user id; otherwise by the verified phone number.
     */
    public void showResultDialog(String mobile, String code) {
        resultDialog = new ResetPasswordDialog2(this, mobile, code);
        resultDialog.show();
    }

    public void showAlertDialog(String message) {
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

    private void dismissDialogs() {
        if (changePwdDialog != null && changePwdDialog.getDialog() != null && changePwdDialog.getDialog().isShowing()) {
            changePwdDialog.dismiss();
        }
        if (operateDialog != null && operateDialog.isShowing()) {
            operateDialog.dismiss();
        }
        if (verifyDialog != null && verifyDialog.isShowing()) {
            verifyDialog.dismiss();
        }
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
    }

    /**
     * Re-enables the button of whichever dialog is waiting for the answer.
     */
    private void onRequestFailed() {
        if (operateDialog != null && operateDialog.isShowing()) {
            operateDialog.initToolbar();
        }
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.initToolbar();
        }
    }

    /**
     * Forgotten password: only a registered number (bind type 2) goes on to the SMS code.
     */
    public void checkMobileBound(final int bindType, final String mobile) {
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            AppUtil.getInstance().showToastDialog(this, getString(R.string.network_error));
            onRequestFailed();
            return;
        }
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.USER_URL + "/check/mobile", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!active) {
                            return;
                        }
                        onRequestFailed();
                        if (ResponseHeaderParser.hasError(response)) {
                            ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                            AppUtil.getInstance().showToastDialog(BindPhoneSuccessActivity.this,
                                    header == null ? getString(R.string.network_error) : header.getErrMsg());
                            return;
                        }
                        try {
                            JSONObject result = new JSONObject(CryptoUtil.decrypt(response.optString("Body")));
                            if (result.optInt("isExists") == 1) {
                                if (bindType == 2) {
                                    showVerifyDialog(2, mobile);
                                } else {
                                    showAlertDialog(getString(R.string.can_not_binding));
                                }
                            } else {
                                AppUtil.getInstance().showToastDialog(BindPhoneSuccessActivity.this, getString(R.string.not_regist));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                onRequestFailed();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("mobile", mobile);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    public void resetPasswordByMobile(final String mobile, final String password) {
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            AppUtil.getInstance().showToastDialog(this, getString(R.string.network_error));
            onRequestFailed();
            return;
        }
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.USER_URL + "/update/pwd", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (active && !ResponseHeaderParser.hasError(response)) {
                            messageHandler.sendEmptyMessage(MESSAGE_UPDATE_PWD);
                        } else {
                            ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                            if (active) {
                                AppUtil.getInstance().showToastDialog(BindPhoneSuccessActivity.this,
                                        header == null ? getString(R.string.network_error) : header.getErrMsg());
                            }
                            onRequestFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                onRequestFailed();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("mobile", mobile);
                params.put("pwd", password);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    public void updatePasswordById(final String password) {
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            AppUtil.getInstance().showToastDialog(this, getString(R.string.network_error));
            onRequestFailed();
            return;
        }
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.USER_URL + "/update/user/password/id", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (active && !ResponseHeaderParser.hasError(response)) {
                            messageHandler.sendEmptyMessage(MESSAGE_UPDATE_PWD);
                        } else {
                            ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                            if (active) {
                                AppUtil.getInstance().showToastDialog(BindPhoneSuccessActivity.this,
                                        header == null ? getString(R.string.network_error) : header.getErrMsg());
                            }
                            onRequestFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                onRequestFailed();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userID", userId);
                params.put("userNewPassword", password);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }
}
