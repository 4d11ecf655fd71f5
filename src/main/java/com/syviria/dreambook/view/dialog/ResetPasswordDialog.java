/*
 * Phone-number step shared by password recovery and phone binding, chosen by the mode passed to
 * the constructor. Mode 3 shows the binding title and alert; any other mode shows the recovery
 * title and prefills the last login account if it is a valid phone number. Tapping next checks the
 * number, puts the button into a loading state and passes the number to the host activity that
 * opened the dialog. The public initToolbar puts the button back.
 */
package com.syviria.dreambook.view.dialog;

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
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.DialogFactory;

public class ResetPasswordDialog extends ToolbarDialog implements View.OnClickListener {

	private Context context = null;
	private long lastClickTime = 0;
	private RelativeLayout nextStepButton = null;
	private EditText phoneInput = null;
	private Button clearButton = null;
	private int mode = 0;
	private TextView bindAlertText=null;
	private ProgressBar progressBar;
	private TextView nextStepText;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reset_psw_layout);
		initViews();
	}

	public ResetPasswordDialog(Context context, int i) {
		super(context);
		this.context = context;
		this.mode = i;
		setCancelable(false);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Shows a non-cancelable message box whose single confirm button just closes it.
	 */
	private void showError(String msg) {
		DialogFactory.buildDefaultDialog(context)
				.getBuilder().cancelable(false)
				.content(msg)
				.positiveText(context.getResources().getString(R.string.confirm_message))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).show();
	}

    @SuppressWarnings("deprecation")
	private void initViews() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismissDialog();
            }
        });

        progressBar=(ProgressBar)findViewById(R.id.loading_progress);
        nextStepText=(TextView)findViewById(R.id.tv_restpwd_btn);
		toolbar.setTitle(R.string.pssword_to_find);
		bindAlertText=(TextView)findViewById(R.id.tv_bind_alert);
		nextStepButton = (RelativeLayout)findViewById(R.id.btn_next_step);
		nextStepText.setTextColor(context.getResources().getColor(R.color.white_100));
		phoneInput = (EditText)findViewById(R.id.et_phone_num);
		clearButton = (Button)findViewById(R.id.btn_del);
		// In mode 3 the field starts empty, and next stays disabled until the user types.
		if (mode == 3){
			toolbar.setTitle(context.getResources().getString(R.string.bind_phone_num));
			nextStepButton.setEnabled(false);
		}else {
			toolbar.setTitle(context.getResources().getString(R.string.pssword_to_find));
			bindAlertText.setVisibility(View.GONE);
			String phoneNum= ARUtil.getInstance().getLastLoginAccount(context);
			// An empty or invalid stored number leaves next disabled, and because the watcher is
			// attached afterwards, the prefill does not run it.
			if (TextUtils.isEmpty(phoneNum)||!AppUtil.getInstance().isPhoneNumber(phoneNum)){
				nextStepButton.setEnabled(false);
			}else {
				phoneInput.setText(phoneNum);
				phoneInput.setSelection(phoneInput.length());
				clearButton.setVisibility(View.VISIBLE);
			}
		}
		nextStepButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);

		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text enables next again; the number itself is checked only on
				// click.
				if (TextUtils.isEmpty(s.toString())) {
					clearButton.setVisibility(View.GONE);
					nextStepText.setTextColor(context.getResources().getColor(R.color.white_7));
					nextStepButton.setEnabled(false);
				}else {
					nextStepButton.setEnabled(true);
					clearButton.setVisibility(View.VISIBLE);
					nextStepText.setTextColor(context.getResources().getColor(R.color.white_100));
				}
			}
		});

	}

	private void dismissDialog() {
		if(isShowing()) {
			dismiss();
		}
	}

	public void initToolbar(){
		// Undoes showLoading by hiding the spinner, restoring the next-step label and making the
		// button clickable again.
		progressBar.setVisibility(View.GONE);
		nextStepText.setText(R.string.next_step);
		nextStepButton.setClickable(true);
	}

	public void showLoading(){
		progressBar.setVisibility(View.VISIBLE);
		nextStepText.setText(R.string.next_step_now);
		// Making the button unclickable blocks further taps until initToolbar runs.
		nextStepButton.setClickable(false);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Taps less than 800 ms after the last accepted one are dropped.
		if ((System.currentTimeMillis() - lastClickTime) < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.btn_del:
				phoneInput.setText("");
				// Clearing the text runs the watcher, which sets GONE and disables next; INVISIBLE
				// then keeps the button's space.
				clearButton.setVisibility(View.INVISIBLE);
				break;
			case R.id.btn_next_step:
				showLoading();
				String phone = phoneInput.getText().toString();
				if (!AppUtil.getInstance().isPhoneNumber(phone)) {
					// An invalid number restores the button before the error box appears, so the
					// user can try again.
					initToolbar();
					showError(context.getString(R.string.phone_format_error));
					return;
				}
				// The check is handed off by host type: LoginActivity gets the fixed value 2, and
				// the settings and bind-success screens get this dialog's mode. With any other
				// host the button stays in its loading state.
				if (context instanceof LoginActivity){
					((LoginActivity) context).checkRegisteredMobile(2,phone);
				}else if(context instanceof SettingActivity){
					((SettingActivity) context).checkMobileBound(mode,phone);
				}else if (context instanceof BindPhoneSuccessActivity){
					((BindPhoneSuccessActivity) context).checkMobileBound(mode,phone);
				}
				break;
		}
	}

}
