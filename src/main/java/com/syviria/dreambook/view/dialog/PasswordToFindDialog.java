/*
 * Password-recovery form where the user enters an email address and asks for a reset. The field is
 * prefilled with the last active account when that is a valid email, and a text watcher keeps the
 * confirm and clear buttons in step with whether the field is empty. On confirm, the address is
 * checked against a pattern and sent to ServiceHub.forgotPassword on a worker thread. The result
 * comes back through a Handler, which reports through the host LoginActivity; other hosts get no
 * feedback.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordToFindDialog extends ToolbarDialog implements View.OnClickListener{

	private Context context = null;
	private Button confirmButton = null;
	private Button nextButton = null;
	private Button clearButton = null;
	private Pattern emailPattern = null;
	private EditText emailInput = null;

	private long lastClickTime = 0;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_passwordtofind);
		initToolbar();
	}

	public PasswordToFindDialog(Context context) {
		super(context);
		this.context = context;
		// The back key does not close this dialog; the toolbar navigation button or an outside
		// touch does.
		setCancelable(false);
		setCanceledOnTouchOutside(true);
	}

    @SuppressWarnings("deprecation")
	private void initToolbar() {
        toolbar.setTitle(context.getResources().getString(R.string.pssword_to_find));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismissDialog();
            }
        });

        confirmButton=(Button)findViewById(R.id.btn_passwordtofind_confirm);
		confirmButton.setTextColor(context.getResources().getColor(R.color.white_7));
        emailInput=(EditText)findViewById(R.id.et_passwordtofind_mail);
        clearButton=(Button)findViewById(R.id.btn_tofindpassword_del);
		String email= ARUtil.getInstance().getLastActiveAccount(context);
		// The watcher is attached later, so this prefill does not run it, and a missing or invalid
		// stored account leaves confirm disabled until the user types.
		if (TextUtils.isEmpty(email)||!AppUtil.getInstance().isEmail(email)){
            confirmButton.setEnabled(false);
        }else {
            emailInput.setText(email);
			emailInput.setSelection(emailInput.length());
            clearButton.setVisibility(View.VISIBLE);
        }
        confirmButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

		emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
		emailInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s.toString())) {
					clearButton.setVisibility(View.GONE);
					confirmButton.setTextColor(context.getResources().getColor(R.color.white_7));
					confirmButton.setEnabled(false);
				}else {
					confirmButton.setEnabled(true);
					confirmButton.setTextColor(context.getResources().getColor(R.color.white_100));
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void dismissDialog() {
		if(isShowing()) {
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks within 800 ms of the last accepted click are ignored, and only accepted clicks
		// reset the clock, so of clicks at 1000, 1500 and 1900 ms the first and third are
		// accepted.
		if ((System.currentTimeMillis() - lastClickTime) < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.btn_tofindpassword_del:
				emailInput.setText("");
				// setText("") already ran the watcher, which set the button to GONE; INVISIBLE
				// then keeps its space in the layout.
				clearButton.setVisibility(View.INVISIBLE);
				break;
			case R.id.btn_passwordtofind_confirm:
				Matcher matcher = emailPattern.matcher(emailInput.getText().toString());
				if (!matcher.matches()) {
					// A rejected address clears the field, and the watcher then also disables
					// confirm.
					emailInput.setText("");
					if (context instanceof LoginActivity){
						((LoginActivity) context).showLoadingDialog(
								context.getResources().getString(R.string.email_format_error));
					}
					return;
				}
				if (ServiceHub.getInstance().getActiveNetwork(context) != null) {
					new Thread(new Runnable() {
						@Override
                        public void run() {
							// The network call runs off the UI thread, and its result, which may
							// be null, is posted to the handler.
							final User netUser= ServiceHub.getInstance().
									forgotPassword(new String[]{emailInput.getText().toString()});
							Message message = Message.obtain();
							message.obj = netUser;
							handler.sendMessage(message);
                        }
                    }).start();
				}else {
					if (context instanceof LoginActivity){
						((LoginActivity) context).showLoadingDialog(
								context.getResources().getString(R.string.network_error));
					}
				}
				break;
		}
	}

	/**
	 * Bound to the looper of the thread that builds the dialog, so handleMessage runs there. A
	 * null user means the request failed, and a positive back code carries a server error message.
	 * Anything else counts as success and shows the password hint for the entered email.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg != null) {
                User user = (User) msg.obj;
                if (user != null) {
					if (user.getUserBackCode() > 0) {
						if (context instanceof LoginActivity){
							((LoginActivity) context).showLoadingDialog(user.getErrorMsg());
						}
					} else {
						if (context instanceof LoginActivity){
							((LoginActivity) context).showPwdHintDialog(emailInput.getText().toString());
						}
					}
				} else {
					if (context instanceof LoginActivity){
						((LoginActivity) context).showLoadingDialog(context.getString(R.string.error_net_work));
					}
				}
			}
		};
	};

}
