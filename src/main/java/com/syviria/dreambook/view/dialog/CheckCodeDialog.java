package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.permission.PermissionHelper;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BindPhoneSuccessActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.RegistActivity;
import com.syviria.dreambook.activity.SettingActivity;
import com.syviria.dreambook.broadcase.SmsReceiver;
import com.syviria.dreambook.util.DialogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信验证码对话框：给传入的手机号发验证码（可自动读取短信填入），用户输入后校验。
 * 校验通过后按所在页面继续：注册页完成注册，登录页和设置页进入重设密码。
 * Type 1 is registering a new number; 2 is finding the password of a registered one.
 */
public class CheckCodeDialog extends ToolbarDialog implements View.OnClickListener {

    private static final int PERMISSION_RECEIVE_SMS_REQ_CODE = 1004;

    private Context context;
    private int type;
    private String phone;
    private long lastClickTime = 0;

    private EditText codeEdit;
    private TextView sendCodeView;
    private RelativeLayout nextStepButton;
    private TextView nextStepText;
    private ProgressBar progressBar;
    private SendCodeTimer countDownTimer;
    private SmsReceiver smsReceiver;

    public CheckCodeDialog(Context context, int type, String phone) {
        super(context);
        this.context = context;
        this.type = type;
        this.phone = phone;
        setCancelable(false);
        // As in ResetPasswordDialog, this turns cancelling back on for the back key and outside
        // touches.
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_check_code_layout);
        initViews();
        SMSSDK.registerEventHandler(smsEventHandler);
        smsReceiver = new SmsReceiver();
        smsReceiver.setCallback(new SmsReceiver.SmsCodeCallback() {
            @Override
            public void onCodeReceived(String code) {
                if (!TextUtils.isEmpty(code) && codeEdit != null) {
                    codeEdit.setText(code.trim());
                    codeEdit.setSelection(codeEdit.length());
                }
            }
        });
        context.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        requestCode();
    }

    private void initViews() {
        toolbar.setTitle(type == 1 ? R.string.check_code_title_register : R.string.pssword_to_find);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
        TextView phoneText = (TextView) findViewById(R.id.tv_check_phone);
        phoneText.setText(context.getString(R.string.check_code_sent_to, phone));
        codeEdit = (EditText) findViewById(R.id.et_identify_code);
        sendCodeView = (TextView) findViewById(R.id.tv_send_code);
        nextStepButton = (RelativeLayout) findViewById(R.id.btn_next_step);
        nextStepText = (TextView) findViewById(R.id.tv_next_btn);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        sendCodeView.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);
        nextStepButton.setEnabled(false);
        nextStepText.setTextColor(context.getResources().getColor(R.color.white_7));
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean filled = !TextUtils.isEmpty(s.toString().trim());
                nextStepButton.setEnabled(filled);
                nextStepText.setTextColor(context.getResources().getColor(filled ? R.color.white_100 : R.color.white_7));
            }
        });
        countDownTimer = new SendCodeTimer(60000, 1000);
    }

    /**
     * From Android 6 the SMS permission is asked first; the host hears the answer with request
     * code 1004 and calls initToolbar once it is granted. Older systems send at once. If it is
     * refused, the user sends the code with the "get code" button.
     */
    private void requestCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context instanceof Activity) {
            PermissionHelper.with((Activity) context)
                    .requestCode(PERMISSION_RECEIVE_SMS_REQ_CODE)
                    .permission(new String[]{"android.permission.RECEIVE_SMS"})
                    .send();
        } else {
            initToolbar();
        }
    }

    /**
     * Sends the code to the phone and starts the 60 second wait before it can be sent again.
     */
    public void initToolbar() {
        if (sendCodeView == null) {
            return;
        }
        countDownTimer.cancel();
        countDownTimer.start();
        SMSSDK.getVerificationCode("86", phone);
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        nextStepText.setText(R.string.next_step_now);
        nextStepButton.setClickable(false);
    }

    public void hideLoading() {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        nextStepText.setText(R.string.next_step);
        nextStepButton.setClickable(true);
    }

    private void showError(String message) {
        DialogFactory.buildDefaultDialog(context)
                .getBuilder().cancelable(false)
                .content(message)
                .positiveText(context.getResources().getString(R.string.dialog_button_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The code is right: the host goes on with what the code was asked for.
     */
    private void onCodeVerified() {
        if (context instanceof RegistActivity) {
            // The register request ends in postOperateResult, which hides the loading again.
            ((RegistActivity) context).registerByPhone();
        } else if (context instanceof LoginActivity) {
            hideLoading();
            ((LoginActivity) context).showPwdResetDialog(phone);
        } else if (context instanceof SettingActivity) {
            hideLoading();
            ((SettingActivity) context).showResultDialog(phone, null);
        } else if (context instanceof BindPhoneSuccessActivity) {
            hideLoading();
            ((BindPhoneSuccessActivity) context).showResultDialog(phone, null);
        } else {
            hideLoading();
        }
    }

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.tv_send_code:
                // Sent without asking again: the permission only lets the code fill itself in.
                initToolbar();
                break;
            case R.id.btn_next_step:
                showLoading();
                SMSSDK.submitVerificationCode("86", phone, codeEdit.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    @Override
    public void dismiss() {
        SMSSDK.unregisterEventHandler(smsEventHandler);
        if (smsReceiver != null) {
            try {
                context.unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            smsReceiver = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.dismiss();
    }

    private void runOnUi(Runnable runnable) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    private EventHandler smsEventHandler = new EventHandler() {
        @Override
        public void afterEvent(final int event, final int result, final Object data) {
            if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            onCodeVerified();
                        } else {
                            hideLoading();
                            showError(context.getString(R.string.identifying_code_error));
                        }
                    }
                });
            } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE && result == SMSSDK.RESULT_ERROR) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        showSendError(data);
                    }
                });
            }
        }
    };

    /**
     * The SMS service reports refusals as JSON with a status code; known limits get their own
     * message.
     */
    private void showSendError(Object data) {
        countDownTimer.cancel();
        countDownTimer.onFinish();
        int status = 0;
        if (data instanceof Throwable) {
            try {
                status = new JSONObject(((Throwable) data).getMessage()).optInt("status");
            } catch (JSONException ignored) {
            }
        }
        int message;
        switch (status) {
            case 477:
                message = R.string.over_number_1;
                break;
            case 478:
                message = R.string.over_number_2;
                break;
            case 463:
                message = R.string.over_number_3;
                break;
            case 464:
                message = R.string.over_number_4;
                break;
            case 462:
                message = R.string.over_number_5;
                break;
            default:
                message = R.string.network_error;
                break;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private class SendCodeTimer extends CountDownTimer {

        public SendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeView.setClickable(false);
            sendCodeView.setText(context.getResources().getString(R.string.send_finish) + millisUntilFinished / 1000 + " s");
            sendCodeView.setTextColor(context.getResources().getColor(R.color.text_assistant_color));
        }

        @Override
        public void onFinish() {
            sendCodeView.setClickable(true);
            sendCodeView.setText(R.string.identifying_code);
            sendCodeView.setTextColor(context.getResources().getColor(R.color.identifying_code_color));
        }
    }
}
