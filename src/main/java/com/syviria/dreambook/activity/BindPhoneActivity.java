/*
 * Lets a signed-in user bind a phone number by confirming a texted verification code, then sends
 * them on to set a login password. Tapping send checks the number's format, the network and, from
 * Android M on, the RECEIVE_SMS permission before SMSSDK requests a code. SMSSDK's verdict on the
 * submitted code arrives in smsEventHandler, whose success path calls bindPhone(). bindPhone()
 * posts the binding to the server, saves flags in two SharedPreferences files and opens
 * SetLoginPwdActivity. The sendingCode flag, inputState bits and two SendCodeTimer instances tie
 * the send button, the bind button and the countdown label together.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.permission.PermissionCallback;
import com.permission.PermissionHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.broadcase.SmsReceiver;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BindInformation;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.CryptoUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that drives the phone-binding flow; it listens to its own clicks and finishes with
 * RESULT_BOUND when skipped, backed out of, or completed through the password screen.
 */
public class BindPhoneActivity extends ToolbarNotSlidingActivity implements View.OnClickListener {
    private TextView skipView;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView sendCodeView;
    private RelativeLayout bindButton;
    private TextView nextStepView;
    /**
     * Account the binding is for: taken from the "userId" extra, else from the logged-in user in
     * the local database; stays -1 if neither is found.
     */
    private int userId;
    /**
     * True when the caller passed "show_skip"; it shows the skip label and removes the toolbar's
     * navigation icon.
     */
    private boolean showSkip;
    private User currentUser;

    /**
     * Bit set in inputState while the phone field holds text.
     */
    private static final int PHONE_FLAG = 1;
    /**
     * Bit set in inputState while the code field holds text; PHONE_FLAG | CODE_FLAG equals
     * ALL_FLAGS, the only state that enables the bind button.
     */
    private static final int CODE_FLAG = 2;
    private static final int ALL_FLAGS = 3;
    private static final String BIND_TYPE_PHONE = "phone";
    /**
     * Request code for SetLoginPwdActivity; onActivityResult acts only on this code.
     */
    private static final int REQUEST_SET_PASSWORD = 101;
    /**
     * Result code sent back to the caller when the user skips, presses back, or the password
     * screen returns this same code.
     */
    private static final int RESULT_BOUND = 102;
    /**
     * Bit mask of which input fields are non-empty, kept up to date by the InputWatcher instances.
     */
    private int inputState = 0x0000;
    /**
     * Time of the last click that onClick accepted; starts at 0, so the first click is always
     * accepted.
     */
    private long lastClickTime;
    /**
     * Trimmed number read from the phone field on each send or bind click; bindPhone() and
     * goToSetPassword() read this field, not the EditText.
     */
    private String phoneNumber;
    private SharedPreferences sequencePrefs;
    private SharedPreferences bindPrefs;
    private BindInformation bindInformation;
    private ProgressBar loadingProgress;
    private ProgressBar identifyProgress;
    private RelativeLayout progressLayout;
    /**
     * Selects SendCodeTimer behaviour: true shows a spinner and ends with a network-error toast,
     * false shows a seconds countdown.
     */
    private boolean sendingCode;
    /**
     * Short timer started only when there is no active network, so the send button shows progress
     * and then reports the error.
     */
    private SendCodeTimer networkTimer;
    /**
     * 60-second resend countdown, created in initToolbar(); onClick and the permission callback
     * depend on it being non-null.
     */
    private SendCodeTimer countDownTimer = null;
    private SmsReceiver smsReceiver;
    private final static int PERMISSION_SEND_SMS_REQ_CODE = 1004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindphone_layout);

        // The receiver is registered here and unregistered in onDestroy, so each create is paired
        // with one release.
        smsReceiver = new SmsReceiver();
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, intentFilter);
        smsReceiver.setCallback(new SmsReceiver.SmsCodeCallback() {
            @Override
            public void onCodeReceived(String code) {
                // An incoming code is ignored if empty or if the code field does not exist yet.
                if (!TextUtils.isEmpty(code) && codeEdit != null){
                    // Clearing first fires the watchers with empty text, which drops CODE_FLAG;
                    // setting the trimmed code then sets the flag again, so the bind button's
                    // state follows.
                    codeEdit.setText("");
                    codeEdit.setText(code.trim());
                }
            }
        });
        // Order matters: initViews() finds the views that initToolbar() and initListeners() use,
        // and initToolbar() creates countDownTimer before any click can start it.
        initViews();
        initToolbar();
        initListeners();
        // Alpha 0x00 means blendColor returns the primary colour unchanged, only made fully
        // opaque.
        applyStatusBarColor(this, getResources().getColor(R.color.colorPrimary),0x00);
    }



    @Override
    protected void onDestroy() {
        // Releases the handler registered in initViews() and the receiver from onCreate, and
        // cancels both timers so their callbacks cannot touch views after the activity is gone.
        SMSSDK.unregisterEventHandler(smsEventHandler);
        unregisterReceiver(smsReceiver);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (networkTimer != null) {
            networkTimer.cancel();
        }
        super.onDestroy();
    }

    /*
     * 用来使状态栏和背景色融合
     */
    private int blendColor(int colorFrom, int colorAlphaInt) {
        int BLACK = 0xFF000000;
        float colorAlpha = ((float) colorAlphaInt) / 0xff;
        float colorAlphaRewrite = 1 - colorAlpha;
        int color = BLACK;
        color = color | ((int) ((((colorFrom >> 16) & 0xFF) * colorAlphaRewrite) + 0.5)) << 16;
        color = color | ((int) ((((colorFrom >> 8) & 0xFF) * colorAlphaRewrite) + 0.5)) << 8;
        color = color | ((int) ((((colorFrom) & 0xFF) * colorAlphaRewrite) + 0.5));
        return color;
    }

    /**
     * Reads the launch extras and opens the two preference files; it must run after initViews()
     * because it changes skipView's visibility.
     */
    private void initToolbar() {
        Intent intent = getIntent();
        showSkip = intent.getBooleanExtra("show_skip", false);
        sequencePrefs = getSharedPreferences("sequence", MODE_PRIVATE);
        bindPrefs = getSharedPreferences("database_isBind", MODE_PRIVATE);

        // 60 000 ms total with a tick every 1 000 ms, so the label counts down in whole seconds.
        countDownTimer = new SendCodeTimer(60000, 1000);

        userId = intent.getIntExtra("userId",-1);

        // A missing "userId" extra falls back to the logged-in user; if there is none, userId
        // stays -1 and is sent to the server as is.
        if (userId == -1) {
            currentUser = DatabaseHelper.getInstance(BindPhoneActivity.this).findLoginUser();
            if (currentUser != null) {
                userId = currentUser.getUserID();
            }
        }

        if (showSkip) {
            skipView.setVisibility(View.VISIBLE);
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * 另一套序列的队列值
     *
     * @param bindType
     * @param sequenceValue
     */
    private void saveSequenceValue(String bindType, int sequenceValue) {
        SharedPreferences.Editor editor = sequencePrefs.edit();
        editor.putInt(bindType, sequenceValue);
        editor.commit();
    }

    private void initViews() {
        // Registered here and unregistered in onDestroy; it must exist before any send or submit
        // call so their results reach smsEventHandler.
        SMSSDK.registerEventHandler(smsEventHandler);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progressbar);
        identifyProgress = (ProgressBar) findViewById(R.id.identify_loading_progress);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        nextStepView = (TextView) findViewById(R.id.tv_next_btn);
        phoneEdit = (EditText) findViewById(R.id.et_account_phone);
        codeEdit = (EditText) findViewById(R.id.et_identify_code);
        sendCodeView = (TextView) findViewById(R.id.tv_send_code);
        bindButton = (RelativeLayout) findViewById(R.id.btn_bind);
        // The bind button starts disabled and greyed; only InputWatcher enables it, once both
        // fields hold text.
        bindButton.setEnabled(false);
        nextStepView.setTextColor(getResources().getColor(R.color.white_7));
        skipView = (TextView) findViewById(R.id.tv_skip);
    }

    /**
     * 保存绑定成功与否的标识
     * @param bindType
     * @param isBinded
     */
    private void saveBindValue(String bindType, int isBinded) {
        SharedPreferences.Editor editor = bindPrefs.edit();
        editor.putInt(bindType, isBinded);
        editor.commit();
    }

    private void initListeners() {
        sendCodeView.setOnClickListener(this);
        skipView.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        phoneEdit.addTextChangedListener(new InputWatcher(PHONE_FLAG));
        codeEdit.addTextChangedListener(new InputWatcher(CODE_FLAG));
    }

    /**
     * Announces the bound number through MainApplication, then opens the password screen for a
     * result so a successful return can close this screen too.
     */
    private void goToSetPassword() {
        MainApplication.dispatchPhoneBound(phoneNumber);
        Intent intent = new Intent(BindPhoneActivity.this, SetLoginPwdActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("userId", userId);
        startActivityForResult(intent, REQUEST_SET_PASSWORD);
        return;
    }


    @Override
    public void onClick(View view) {
        // Clicks are dropped if they come within 800 ms of the last accepted one; this applies to
        // skip, send and bind alike.
        if (System.currentTimeMillis() - lastClickTime >= 800) { //如果两次点击间隔超过800毫秒，重新赋值，
            lastClickTime = System.currentTimeMillis();
        } else {
            return;
        }
        if (view != null){
            switch (view.getId()) {
                // Skipping still returns RESULT_BOUND, the same code as a finished binding.
                case R.id.tv_skip:
                    setResult(RESULT_BOUND);
                    finish();
                    break;
                case R.id.tv_send_code:
                    // The number is read and trimmed again on every tap, so edits made after an
                    // earlier send are picked up.
                    phoneNumber = phoneEdit.getText().toString().trim();
                    if (!AppUtil.getInstance().isPhoneNumber(phoneNumber)) {
                        DialogFactory.buildDefaultDialog(BindPhoneActivity.this)
                                .getBuilder()
                                .cancelable(false)
                                .content(getResources().getString(R.string.phone_format_error))
                                .positiveText(getResources().getString(R.string.dialog_button_ok))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        return;
                    }
                    // Without an active network no code is requested; the 5-second timer with
                    // sendingCode set shows a spinner and ends with a network-error toast.
                    if (ServiceHub.getInstance().getActiveNetwork(BindPhoneActivity.this) == null) {
                        sendingCode = true;
                        networkTimer = new SendCodeTimer(5000,1000);
                        networkTimer.start();
                    } else {
                        // From Android M the code is requested only from
                        // permissionCallbacks.onGranted, after the RECEIVE_SMS permission request
                        // returns; older versions request it at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            PermissionHelper.with(this)
                                    .requestCode(PERMISSION_SEND_SMS_REQ_CODE)
                                    .permission(new String[]{"android.permission.RECEIVE_SMS"})
                                    .send();
                        } else {
                            // sendingCode is cleared before start() so the timer shows the numeric
                            // countdown rather than the spinner.
                            sendingCode = false;
                            countDownTimer.start();
                            SMSSDK.getVerificationCode("86", phoneNumber);
                        }
                    }
                    break;
                case R.id.btn_bind:
                    // Loading is shown first so the button is unclickable while validation and the
                    // SMSSDK check run; every failure path must call hideLoading().
                    showLoading();
                    phoneNumber = phoneEdit.getText().toString().trim();
                    if (!AppUtil.getInstance().isPhoneNumber(phoneNumber)) {
                        hideLoading();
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
                                }).show();
                        return;
                    }
                    // Only submits the code; binding proceeds in smsEventHandler when SMSSDK
                    // reports RESULT_COMPLETE for this event.
                    SMSSDK.submitVerificationCode("86", phoneNumber, codeEdit.getText().toString().trim());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts the binding to URLS.BIND_LOGIN and, on success, decrypts the "Body" field, copies it
     * into bindInformation and records the binding locally before moving on. Example: userId 42
     * and BindType "Phone" both store under the key "42phone". Any header error, JSON parse error
     * or network error hides loading and shows the same bind-failed toast.
     */
    private void bindPhone() {
        String url = URLS.BIND_LOGIN;
        EncodedJsonRequest bindRequest = new EncodedJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response whose header flags an error is handed to
                        // ResponseHeaderParser.parseHeader and the decrypted body is never read.
                        if (ResponseHeaderParser.hasError(response)) {
                            ResponseHeaderParser.parseHeader(response);
                            hideLoading();
                            Toast.makeText(BindPhoneActivity.this, R.string.str_bind_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            hideLoading();
                            String decryptedData = CryptoUtil.decrypt(response.optString("Body"));
                            try {
                                JSONObject json = new JSONObject(decryptedData);
                                bindInformation = new BindInformation();
                                bindInformation.setDbId(json.getInt("Id"));
                                bindInformation.setUserId(json.getInt("UserId"));
                                bindInformation.setLoginName(json.getString("LgName"));
                                bindInformation.setBindType(json.getString("BindType"));
                                bindInformation.setNickName(json.getString("NickName"));
                                // Both preferences use the lower-cased bind type from the server,
                                // not BIND_TYPE_PHONE, in the key.
                                saveSequenceValue(userId + bindInformation.getBindType().toLowerCase(), bindInformation.getDbId());
                                saveBindValue(userId + bindInformation.getBindType().toLowerCase(), 1);
                                goToSetPassword();
                            } catch (JSONException e) {
                                hideLoading();
                                Toast.makeText(BindPhoneActivity.this, R.string.str_bind_failed, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                Toast.makeText(BindPhoneActivity.this, R.string.str_bind_failed, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> paramsSource = new HashMap<>();
                paramsSource.put("LgName", phoneNumber);
                paramsSource.put("UserId", userId);
                paramsSource.put("BindType", BIND_TYPE_PHONE);
                return encodeBody(paramsSource);
            }
        };
        RequestQueueManager.getInstance().addRequest(bindRequest);
    }

    /**
     * Restores the idle label and makes the bind button clickable; it sets clickable, not enabled,
     * so the watcher's enabled state is left alone.
     */
    private void hideLoading() {
        loadingProgress.setVisibility(View.GONE);
        nextStepView.setText(getResources().getText(R.string.next_step));
        bindButton.setClickable(true);
    }

    /**
     * Marks a bind attempt in progress: spinner on, waiting label, button unclickable so it cannot
     * be submitted twice.
     */
    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        nextStepView.setText(getResources().getText(R.string.next_step_now));
        bindButton.setClickable(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_BOUND return from the password screen closes this screen, passing the same
        // code on; other results leave the user here.
        if(requestCode == REQUEST_SET_PASSWORD && resultCode == RESULT_BOUND) {
            setResult(RESULT_BOUND);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Backing out also reports RESULT_BOUND to the caller.
        setResult(RESULT_BOUND);
        super.onBackPressed();
    }

    /**
     * From Lollipop on, the window draws its own status bar background with translucency off, so
     * the blended colour is visible; older versions are left unchanged.
     */
    public void applyStatusBarColor(Activity activity, int color,int colorAlphaInt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // 取消半透
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 设置颜色
            color = blendColor(color, colorAlphaInt);
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
    }

    /**
     * Receives SMSSDK results for both requesting and submitting codes; every view change is
     * posted with runOnUiThread so it runs on the main thread whatever thread calls afterEvent. A
     * failed submit can match two blocks: the first shows the wrong-code dialog and the
     * RESULT_ERROR block also parses the error status.
     */
    private EventHandler smsEventHandler = new EventHandler() {
        @Override
        public void afterEvent(int event, int result, Object data) {
            if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a complete submit result goes on to the server binding; any other
                        // result shows the wrong-code dialog and re-enables the bind button.
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            bindPhone();
                        } else {
                            hideLoading();
                            DialogFactory.buildDefaultDialog(BindPhoneActivity.this)
                                    .getBuilder()
                                    .cancelable(false)
                                    .content(getResources().getString(R.string.identifying_code_error))
                                    .positiveText(getResources().getString(R.string.dialog_button_ok))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                });
            }

            // A code request of any outcome clears the loading state.
            if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }

            if (result == SMSSDK.RESULT_ERROR) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                            // cancel() alone does not run onFinish(), so it is called by hand to
                            // reset the send button right away; sendingCode is false here, so no
                            // network toast appears.
                            countDownTimer.cancel();
                            countDownTimer.onFinish();
                        }
                    }
                });

                // 根据服务器返回的网络错误，给toast提示
                try {
                    // The error's message is expected to be JSON with a "status" field; if it does
                    // not parse, the JSONException is caught and no toast is shown.
                    Throwable throwable = (Throwable) data;
                    String jsonString = throwable.getMessage();
                    JSONObject object = new JSONObject(jsonString);
                    // Each listed status value maps to its own long toast; other values show
                    // nothing.
                    final int status = object.getInt("status"); //错误码
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // 根据服务器返回的网络错误，给toast提示
                            if (status == 477) {
                                Toast.makeText(BindPhoneActivity.this, R.string.over_number_1, Toast.LENGTH_LONG).show();
                            } else if (status == 478) {
                                Toast.makeText(BindPhoneActivity.this, R.string.over_number_2, Toast.LENGTH_LONG).show();
                            } else if (status == 463) {
                                Toast.makeText(BindPhoneActivity.this, R.string.over_number_3, Toast.LENGTH_LONG).show();
                            } else if (status == 464) {
                                Toast.makeText(BindPhoneActivity.this, R.string.over_number_4, Toast.LENGTH_LONG).show();
                            } else if (status == 462) {
                                Toast.makeText(BindPhoneActivity.this, R.string.over_number_5, Toast.LENGTH_LONG).show();
                            }
                        }

                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Tracks one input field and keeps its bit in inputState; afterTextChanged then enables the
     * bind button only when both bits are set.
     */
    class InputWatcher implements TextWatcher {

        /**
         * Which flag this watcher owns: PHONE_FLAG or CODE_FLAG.
         */
        private int inputType = 0x0000;

        public InputWatcher(int type) {
            this.inputType = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: typing a phone number sets inputState to 1, typing a code raises it to 3,
            // and clearing the phone field then drops it to 2.
            switch (inputType) {
                case PHONE_FLAG:
                    if (!TextUtils.isEmpty(s)) { //如果输入框中有内容，那么把inputState标志位加1
                        inputState |= PHONE_FLAG;
                    } else { //如果输入框中没有内容，那么把inputState标志位减1
                        if ((inputState & PHONE_FLAG) == PHONE_FLAG) { //依然要判断是否属于其中某一个标志
                            // Subtracting is guarded by the bit test above, so repeated empty
                            // callbacks cannot push inputState below zero or clear the other
                            // field's bit.
                            inputState -= PHONE_FLAG;
                        }
                    }
                    break;
                case CODE_FLAG:
                    if (!TextUtils.isEmpty(s)) {
                        inputState |= CODE_FLAG;

                    } else {
                        if ((inputState & CODE_FLAG) == CODE_FLAG) {
                            inputState -= CODE_FLAG;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every change to either field, so the button tracks the combined state;
            // ALL_FLAGS is 3, both bits set.
            if (inputState == ALL_FLAGS) {
                bindButton.setEnabled(true);
                nextStepView.setTextColor(getResources().getColor(R.color.white_100));
            } else {
                bindButton.setEnabled(false);
                nextStepView.setTextColor(getResources().getColor(R.color.white_7));
            }
        }
    }

    /**
     * Drives the send button's label for both timers; sendingCode, read on each tick, picks
     * between the network spinner and the resend countdown.
     */
    private class SendCodeTimer extends CountDownTimer {

        public SendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (sendingCode) {
                Toast.makeText(BindPhoneActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
            progressLayout.setVisibility(View.GONE);
            sendCodeView.setVisibility(View.VISIBLE);
            sendCodeView.setText(R.string.identifying_code);
            sendCodeView.setClickable(true);
            sendCodeView.setBackgroundDrawable(null);
            sendCodeView.setTextColor(getResources().getColor(R.color.identifying_code_color));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The button stays unclickable on every tick, so a new code cannot be requested until
            // onFinish runs.
            if (sendingCode) {
                sendCodeView.setClickable(false);
                sendCodeView.setText("");
                progressLayout.setVisibility(View.VISIBLE);
            } else {
                sendCodeView.setClickable(false);
                // Seconds are truncated by integer division, e.g. 59 400 ms remaining shows 59
                // followed by " s".
                sendCodeView.setText(getResources().getString(R.string.send_finish) + millisUntilFinished / 1000 + " s");
                sendCodeView.setBackgroundDrawable(null);
                sendCodeView.setTextColor(getResources().getColor(R.color.text_assistant_color));

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PermissionHelper, which calls onGranted or onDenied on
        // permissionCallbacks.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults,permissionCallbacks);
    }

    /**
     * Results for the RECEIVE_SMS request started from onClick; only PERMISSION_SEND_SMS_REQ_CODE
     * is acted on.
     */
    private PermissionCallback permissionCallbacks = new PermissionCallback() {
        @Override
        public void onGranted(int requestCode, List<String> perms) {
            if (requestCode == PERMISSION_SEND_SMS_REQ_CODE){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same steps as the pre-M branch of onClick: countdown mode, start the
                        // 60-second timer, then request the code for the stored number.
                        sendingCode = false;
                        countDownTimer.start();
                        SMSSDK.getVerificationCode("86", phoneNumber);
                    }
                });
            }
        }

        @Override
        public void onDenied(int requestCode, List<String> perms) {
            if (requestCode == PERMISSION_SEND_SMS_REQ_CODE){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BindPhoneActivity.this, R.string.str_allow_sms_permission, Toast.LENGTH_SHORT).show();
                    }
                });
                // The settings dialog is shown only when PermissionHelper reports a rationale
                // should be shown; otherwise only the toast appears.
                if (PermissionHelper.shouldShowRationale(BindPhoneActivity.this, perms)) {
                    DialogFactory.buildDefaultDialog(BindPhoneActivity.this)
                            .getBuilder()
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
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    // Request code 999 does not match REQUEST_SET_PASSWORD, so
                                    // returning from the settings screen triggers nothing in
                                    // onActivityResult.
                                    startActivityForResult(intent, 999);
                                    dialog.dismiss();
                                }
                            })
                            .negativeText(getResources().getString(R.string.btn_dialog_no_permission))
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
}
