/*
 * Collects a new password twice in a sliding, toolbar-topped dialog and hands it to the host
 * activity that opened it. onCreate inflates the layout through the inherited setContentView, then
 * finds the views and wires the listeners. Two InputWatcher instances keep the finish button
 * disabled until both fields hold text. Pressing finish shows a spinner and checks that the fields
 * match and that the password is 6 to 16 characters. On success it calls a password method on
 * LoginActivity, SettingActivity or BindPhoneSuccessActivity, chosen by the host's runtime type
 * and by whether a verify code was given.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BindPhoneSuccessActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.SettingActivity;
import com.syviria.dreambook.util.DialogFactory;

public class ResetPasswordDialog2 extends ToolbarDialog implements View.OnClickListener{
    private Button backupButton = null;
    private RelativeLayout finishContainer = null;
    protected EditText passwordEdit = null;
    protected EditText confirmEdit = null;
    protected Context hostContext = null;
    /**
     * Time of the last accepted click in milliseconds; onClick ignores any click that comes less
     * than 800 ms after it.
     */
    private long lastClickTime = 0 ;
    private Button clearPasswordButton = null ;
    private Button clearConfirmButton = null ;
    private TextView finishText ;
    private ProgressBar progressBar ;
    /**
     * Bit set of which fields hold text: bit 0 is the password field and bit 1 the confirmation
     * field. It equals allFilledFlag (3) only when both are non-empty.
     */
    private int inputFlags = 0 ;
    private final int confirmFlag = 1 << 1 ;
    private final int passwordFlag = 1 << 0 ;
    private final int allFilledFlag = confirmFlag | passwordFlag ;
    private Dialog dialog = null ;
    private String phone = null;
    /**
     * Set only by the three-argument constructor. When non-empty, the Setting and BindPhoneSuccess
     * hosts update the password by id instead of by phone number.
     */
    private String verifyCode = null;

    public ResetPasswordDialog2(Context context ,String phone) {
        super(context);
        hostContext = context;
        this.phone = phone ;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(true);
    }

    /**
     * This class never passes the code on; it only selects the updatePasswordById path in onClick.
     */
    public ResetPasswordDialog2(Context context ,String phone,String code) {
        super(context);
        hostContext = context;
        this.phone = phone ;
        this.verifyCode = code;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(true);
    }

    /**
     * Runs after setContentView, so the toolbar found by ToolbarDialog already exists. Its
     * navigation listener is replaced with one that dismisses only while the dialog is showing.
     */
    private void initViews() {
        toolbar.setTitle(hostContext.getResources().getString(R.string.pssword_to_find));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissIfShowing();
            }
        });
        finishContainer = (RelativeLayout) this.findViewById(R.id.btn_finish);
        passwordEdit = (EditText) this.findViewById(R.id.et_psw) ;
        confirmEdit = (EditText) this.findViewById(R.id.et_confirm_psw) ;
        clearPasswordButton = (Button) this.findViewById(R.id.btn_del1) ;
        clearConfirmButton = (Button) this.findViewById(R.id.btn_del2) ;
        finishText = (TextView) this.findViewById(R.id.tv_finish);
        progressBar = (ProgressBar) this.findViewById(R.id.loading_progress);
    }

    private void bindListeners() {
        clearPasswordButton.setOnClickListener(this);
        clearConfirmButton.setOnClickListener(this);
        finishContainer.setOnClickListener(this);
        passwordEdit.addTextChangedListener(new InputWatcher(1));
        confirmEdit.addTextChangedListener(new InputWatcher(2));
        // The finish button starts disabled; afterTextChanged enables it once both fields hold
        // text.
        finishContainer.setEnabled(false);
    }
    private void dismissIfShowing(){
        if(this.isShowing()){
            this.dismiss();
        }
    }
    protected String textOf(EditText editText) {
        return editText.getText().toString();
    }

    /**
     * Despite the name, this resets the finish button rather than the toolbar. It undoes
     * showLoading by hiding the spinner and making the button clickable again.
     */
    public void initToolbar() {
        progressBar.setVisibility(View.GONE);
        finishText.setText(hostContext.getResources().getText(R.string.finish));
        finishContainer.setClickable(true);
    }

    /**
     * Opens a separate non-cancelable dialog from DialogFactory with one confirm button that
     * closes it. This dialog stays open underneath.
     */
    protected void showErrorMessage(String errorDesc){
        DialogFactory.buildDefaultDialog(this.hostContext).getBuilder().cancelable(false)
                .content(errorDesc).positiveText(hostContext.getResources().getString(R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Blocks repeat submits while a request is pending by making the button unclickable. The
     * enabled state set by the watchers is left unchanged.
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        finishText.setText(hostContext.getResources().getText(R.string.finish));
        finishContainer.setClickable(false);
    }

    @Override
    public void onClick(View v) {
        // A click within 800 ms of the last accepted one is dropped without moving lastClickTime.
        // For example, clicks at 0, 500 and 900 ms run the first and the third.
        if (System.currentTimeMillis() - lastClickTime < 800) {

        } else {
            lastClickTime = System.currentTimeMillis();
            if (v == null) {
                return;
            }
            switch (v.getId()){
                case R.id.btn_finish :
                    // The spinner is shown before validation, so each failing check calls
                    // initToolbar to undo it before breaking out.
                    showLoading();
                    if(hostContext instanceof LoginActivity){
                        if(!textOf(passwordEdit).equals(textOf(confirmEdit))){
                            //弹出confirm不匹配的提示
                            initToolbar();
                            showErrorMessage(hostContext.getResources().getString(R.string.password_not_same));
                            break;
                        }
                        // Both bounds are inclusive: 6 and 16 characters pass, while "abc12" (5
                        // characters) fails.
                        if(textOf(passwordEdit).length()<6||textOf(passwordEdit).length()>16){
                            initToolbar();
                            showErrorMessage(hostContext.getResources().getString(R.string.psw_len_wrong));
                            break;
                        }

                        // The instanceof check above guards this cast; the phone number comes from
                        // the constructor.
                        LoginActivity context = (LoginActivity) this.hostContext;
                        context.updatePassword(phone,textOf(passwordEdit));
                    }else if(hostContext instanceof SettingActivity){
                        if(!textOf(passwordEdit).equals(textOf(confirmEdit))){
                            //弹出confirm不匹配的提示
                            initToolbar();
                            showErrorMessage(hostContext.getResources().getString(R.string.password_not_same));
                            break;
                        }
                        if(textOf(passwordEdit).length()<6||textOf(passwordEdit).length()>16){
                            initToolbar();
                            showErrorMessage(hostContext.getResources().getString(R.string.psw_len_wrong));
                            break;
                        }
                        SettingActivity settingActivity = (SettingActivity)hostContext;
                        // A non-empty verify code selects the by-id update; otherwise the
                        // constructor's phone number identifies the account.
                        if(!TextUtils.isEmpty(verifyCode)){
                            settingActivity.updatePasswordById(textOf(passwordEdit));
                        }else{
                            settingActivity.resetPasswordByMobile(phone,textOf(passwordEdit));
                        }
                    }else if(hostContext instanceof BindPhoneSuccessActivity){
                        if(!textOf(passwordEdit).equals(textOf(confirmEdit))){
                            //弹出confirm不匹配的提示
                            initToolbar();
                            showErrorMessage(hostContext.getResources().getString(R.string.password_not_same));
                            break;
                        }
                        if(textOf(passwordEdit).length()<6||textOf(passwordEdit).length()>16){
                            initToolbar();
                            showErrorMessage(hostContext.getResources().getString(R.string.psw_len_wrong));
                            break;
                        }
                        BindPhoneSuccessActivity bindPhoneSuccessActivity = (BindPhoneSuccessActivity)hostContext;
                        if(!TextUtils.isEmpty(verifyCode)){
                            bindPhoneSuccessActivity.updatePasswordById(textOf(passwordEdit));
                        }else{
                            bindPhoneSuccessActivity.resetPasswordByMobile(phone,textOf(passwordEdit));
                        }
                    }
                    break;
                case R.id.btn_del1 :
                    passwordEdit.setText("");
                    clearPasswordButton.setVisibility(View.INVISIBLE);
                    break;
                case R.id.btn_del2 :
                    confirmEdit.setText("");
                    clearConfirmButton.setVisibility(View.INVISIBLE);
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * Tracks whether one field is empty in inputFlags: index 1 watches the password field and
     * index 2 the confirmation field. Any other index changes nothing.
     */
    private class InputWatcher implements TextWatcher {
        private int index = 0 ;
        public InputWatcher(int index) {
            this.index = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            switch (this.index) {
                case 1 :
                    if (!TextUtils.isEmpty(s)) {
                        // A clear button is shown here when its field gets text; onClick hides it
                        // when it is pressed.
                        clearPasswordButton.setVisibility(View.VISIBLE);
                        inputFlags |= passwordFlag;
                    } else {
                        // The bit is subtracted only when it is set, so repeated empty events
                        // cannot clear the other bit or make the value negative.
                        if ((inputFlags & passwordFlag) == passwordFlag) {
                            inputFlags -= passwordFlag ;
                        }
                    }
                    break;
                case 2 :
                    if (!TextUtils.isEmpty(s)) {
                        clearConfirmButton.setVisibility(View.VISIBLE);
                        inputFlags |= confirmFlag;
                    } else {
                        if ((inputFlags & confirmFlag) == confirmFlag) {
                            inputFlags -= confirmFlag;
                        }
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: typing a password gives 1, then typing the confirmation gives 3 and enables
            // finish. Clearing the password then drops the value to 2 and disables finish again.
            if(inputFlags == allFilledFlag){
                finishContainer.setEnabled(true);
                finishText.setTextColor(hostContext.getResources().getColor(R.color.white_100));
            }else{
                finishContainer.setEnabled(false);
                finishText.setTextColor(hostContext.getResources().getColor(R.color.white_7));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the ToolbarDialog and SlidingDialog versions, which wrap the layout and set
        // up the toolbar. initViews and bindListeners need those views to exist.
        setContentView(R.layout.dialog_reset_finish_layout);
        initViews();
        bindListeners();
    }
}
