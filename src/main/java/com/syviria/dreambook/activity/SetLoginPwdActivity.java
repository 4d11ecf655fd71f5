/*
 * Lets a user set a login password for a phone number passed in the Intent, or skip that step. Two
 * text watchers share a bit mask that enables the finish button only while both fields hold text.
 * Pressing it shows the spinner and runs submitPassword, which checks length and equality and then
 * POSTs the mobile number and password. On success it stores a per-user flag in the "sequence"
 * preferences and calls navigateNext, which the skip button also calls directly.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ToastUtils;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.HashMap;

import org.json.JSONObject;

public class SetLoginPwdActivity extends ToolbarNotSlidingActivity implements View.OnClickListener {
    private String phoneNumber;
    private EditText passwordInput;
    private EditText confirmInput;
    private RelativeLayout finishLayout;
    private TextView finishText;
    private TextView skipButton;
    private ProgressBar progressBar;
    private String password;
    private String confirmPassword;
    private User user;
    /**
     * Time of the last accepted click. onClick drops any tap that comes within 800 ms of it.
     */
    private long lastClickTime;
    /**
     * Taken from the "userId" extra, otherwise from the logged-in user. It stays -1 when neither
     * exists, which makes the saved preference key "-1Boolean_pwd".
     */
    private int userId;
    /**
     * Taken from the "back" extra. navigateNext uses it to choose between returning a result and
     * opening the bind-success screen.
     */
    private boolean fromBack;
    private Dialog waitDialog;
    private SharedPreferences preferences;
    /**
     * Scales each RGB channel of color by 1 - alpha/255, rounds it, and forces the result opaque,
     * discarding color's own alpha byte. With alpha 0 the factor is 1, so only the alpha byte
     * changes. With alpha 128 the factor is about 0.498, so a red channel of 51 becomes (int)(25.4
     * + 0.5) = 25.
     */
    private int mixColor(int color, int alpha) {
        float factor = 1.0F - (float) alpha / 255.0F;
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        color &= 255;
        green = (int) ((float) green * factor + 0.5D);
        color = (int) ((float) color * factor + 0.5D);
        return 0xff000000 | (int) ((float) red * factor + 0.5D) << 16 | green << 8 | color;
    }

    private void initData() {
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phone_number");
        userId = intent.getIntExtra("userId", -1);
        // -1 is the getIntExtra default and means no id was passed, so the logged-in user from the
        // local database is used instead.
        if (userId == -1) {
            user = DatabaseHelper.getInstance(this).findLoginUser();
            if(user!=null){
                userId = user.getUserID();
            }
        }
        preferences = getSharedPreferences("sequence", Context.MODE_PRIVATE);
        if (intent.getBooleanExtra("notshowSkip", false)) {
            skipButton.setVisibility(View.GONE);
        } else {
            skipButton.setVisibility(View.VISIBLE);
        }
        fromBack = intent.getBooleanExtra("back", false);


    }
    private void savePreference(String key,Boolean result){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, result);
        // commit writes synchronously, so the flag is stored before navigateNext finishes the
        // activity.
        editor.commit();
    }
    private void initViews() {
        toolbar.setNavigationIcon(null);
        toolbar.setTitle("");
        passwordInput = (EditText) findViewById(R.id.et_phone_pwd);
        confirmInput = (EditText) findViewById(R.id.et_confirm_pwd);
        finishLayout = (RelativeLayout) findViewById(R.id.btn_finish);
        finishText = (TextView) findViewById(R.id.tv_finish_btn);
        skipButton = (TextView)findViewById(R.id.tv_skip);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        // The finish button starts disabled. Only the text watchers enable it, once both fields
        // hold text.
        finishLayout.setEnabled(false);
        finishText.setTextColor(getResources().getColor(R.color.white_7));
    }

    private void bindListeners() {
        finishLayout.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        passwordInput.addTextChangedListener(new PasswordTextWatcher(1));
        confirmInput.addTextChangedListener(new PasswordTextWatcher(2));
    }

    /**
     * Bit mask of filled fields: 1 for the password field and 2 for the confirmation field. It
     * equals flagSubmit (3) only when both are non-empty.
     */
    private int filledMask = 0;
    private final int flagPassword = 1;
    private final int flagConfirm = 2;
    private final int flagSubmit = 3;
    private final int RESULT_CANCEL = 101;
    private final int RESULT_BOUNDED = 102;
    /**
     * Watches one field, identified by type 1 or 2 to match the bit it owns, and keeps that bit in
     * filledMask in step with whether the field is empty.
     */
    class PasswordTextWatcher implements TextWatcher{
        private int type = 0;
        public PasswordTextWatcher(int type){
            this.type = type;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            switch (type){
                case flagPassword:
                    if(!TextUtils.isEmpty(s)){
                        filledMask |= flagPassword;
                    }else{
                        // Subtracting only when the bit is set clears that bit without touching
                        // the other one. Without the guard, clearing an already empty field would
                        // corrupt the mask, for example 2 - 1 = 1.
                        if((filledMask & flagPassword)==flagPassword){
                            filledMask -= flagPassword;
                        }
                    }
                    break;
                case flagConfirm:
                    if(!TextUtils.isEmpty(s)){
                        filledMask |= flagConfirm;
                    }else{
                        if((filledMask & flagConfirm)==flagConfirm){
                            filledMask -= flagConfirm;
                        }
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: typing a password gives mask 1 (disabled), also typing the confirmation
            // gives 3 (enabled), and clearing the password drops it to 2 (disabled). Emptiness is
            // tested on the untrimmed text, so fields holding only spaces still enable the button.
            if(filledMask == flagSubmit){
                finishLayout.setEnabled(true);
                finishText.setTextColor(getResources().getColor(R.color.white_100));
            }else{
                finishLayout.setEnabled(false);
                finishText.setTextColor(getResources().getColor(R.color.white_7));
            }
        }
    }

    /**
     * Both branches set RESULT_BOUNDED and finish. Without the "back" extra this screen also
     * starts BindPhoneSuccessActivity with the phone number and user id; with it, those two values
     * travel back in the result Intent instead.
     */
    private void navigateNext() {

        if(!fromBack) {
            setResult(RESULT_BOUNDED);
            Intent intent = new Intent(SetLoginPwdActivity.this, BindPhoneSuccessActivity.class);
            intent.putExtra("phone_number", phoneNumber);
            intent.putExtra("userId", userId);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent();
            intent.putExtra("phone_number", phoneNumber);
            intent.putExtra("userId", userId);
            setResult(RESULT_BOUNDED, intent);
            finish();
        }
    }

    private void submitPassword() {
        // Both values are trimmed before the checks, so a password of spaces only has length 0 and
        // fails the 6-to-16 range check.
        password = passwordInput.getText().toString().trim();
        confirmPassword = confirmInput.getText().toString().trim();
        // onClick has already shown the spinner and blocked clicks, so each validation failure
        // calls hideLoading to undo that before showing its dialog.
        if (password.length() < 6 || password.length() > 16) {
            hideLoading();
            DialogFactory.buildDefaultDialog(SetLoginPwdActivity.this)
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
        } else if (!password.equals(confirmPassword)) {
            hideLoading();
            DialogFactory.buildDefaultDialog(SetLoginPwdActivity.this)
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

        } else if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            showWaitDialog(getString(R.string.network_error));
            hideLoading();
        } else {
            if(ServiceHub.getInstance().getActiveNetwork(SetLoginPwdActivity.this) == null) {
                showWaitDialog(getString(R.string.network_error));
                hideLoading();
                return;
            }
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.USER_URL+"/update/pwd", null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // For a header-flagged error the header is passed to parseHeader, then a
                    // failure toast is shown and the button is restored.
                    if (ResponseHeaderParser.hasError(response)) {
                        ResponseHeaderParser.parseHeader(response);
                        Toast.makeText(SetLoginPwdActivity.this, R.string.str_set_pwd_failed, Toast.LENGTH_SHORT).show();
                        hideLoading();
                    } else {
                        // The spinner is not hidden on success, because navigateNext finishes the
                        // activity.
                        ToastUtils.makeRestPwdToast(getResources().getString(R.string.str_set_pwd_success)).show();
                        savePreference(userId + "Boolean_pwd", true);
                        navigateNext();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(SetLoginPwdActivity.this, R.string.str_set_pwd_failed, Toast.LENGTH_SHORT).show();
                    hideLoading();
                    Logger.logDebug("error");
                }
            }) {
                @Override
                public byte[] getBody() {

                    // Volley reads the body when it sends the request. It takes phoneNumber and
                    // the password field assigned at the top of submitPassword, and the map is
                    // serialized through encodeBody.
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("mobile", phoneNumber);
                    param.put("pwd", password);
                    return encodeBody(param);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * showLoading and hideLoading set the same label and differ only in spinner visibility and
     * clickability. Clickability is separate from the enabled state that the text watchers
     * control.
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        finishText.setText(getResources().getText(R.string.complete_message));
        finishLayout.setClickable(true);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        finishText.setText(getResources().getText(R.string.complete_message));
        finishLayout.setClickable(false);
    }


    /**
     * On Lollipop and later this lets the window draw the status bar background, turns off
     * translucency and colours the bar with mixColor(color, alpha). onCreate passes alpha 0, so
     * the bar gets colorPrimary at full opacity.
     */
    public void setStatusBar(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            Window window = activity.getWindow();
            window.setStatusBarColor(mixColor(color, alpha));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

        }

    }
    /**
     * A null or empty message shows nothing. Otherwise the dialog returned by AppUtil is kept in
     * waitDialog.
     */
    public void showWaitDialog(String msg) {
        if (!TextUtils.isEmpty(msg))
            waitDialog = AppUtil.getInstance().showToastDialog(this, msg);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_setloginpwd_layout);
        // initViews must come before initData, because initData sets the visibility of
        // skipButton, which initViews assigns.
        initViews();
        initData();
        bindListeners();
        setStatusBar(this, getResources().getColor(R.color.colorPrimary), 0);

    }
    @Override
    public void onClick(View v) {
        // A dropped tap does not update lastClickTime. For example, taps at 0, 500 and 900 ms
        // accept the first and the third.
        if (System.currentTimeMillis() - lastClickTime < 800) {//防止快速点击
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_finish:
                    showLoading();
                    submitPassword();
                    break;
                case R.id.tv_skip:
                    navigateNext();
                    break;
            }
        }
    }
}
