/*
 * Collects a mail address as a local part plus a domain picked from a suggestion list, and sends
 * the book named by the "guid" extra to it. Two text watchers keep a bit mask of which fields are
 * non-empty, and the commit button is enabled only when both are. A debounced click joins and
 * validates the address and checks connectivity. It then calls the service on a background thread
 * and reports the outcome in a dialog; on success the screen closes after 1200 ms.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.net.ServiceHub;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

public class MailSendActivity extends ToolbarActivity implements
		View.OnClickListener {

	private View commitButton;
	private AutoCompleteTextView postfixInput;
	private EditText nameInput;
    /**
     * Suggested domains for the dropdown of the postfix field; the text after @ is whatever that
     * field holds, which need not be one of these.
     */
    private String[] postfixes = {"qq.com","163.com","126.com","outlook.com","office.example","sina.com","gmail.com"};
	private Dialog dialog;
	private Pattern emailPattern;
	/**
	 * Time of the last accepted click; onClick ignores taps closer than 800 ms to it.
	 */
	private long lastClickTime = 0L;
	private String guid;
	/**
	 * Set in onDestroy so the background send's UI callback does nothing once the screen is gone.
	 */
	private boolean destroyed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_send_layout);
		if (getIntent() != null) 
			guid = getIntent().getStringExtra("guid");
		initViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
		
	@Override
	protected void onDestroy() {
		// Marked first so a send result posted to the UI thread later is dropped instead of
		// showing a dialog or scheduling finish.
		destroyed = true;
		dismissDialog();
		super.onDestroy();
	}
	
	private void initViews(){
		commitButton = findViewById(R.id.iv_commit);
		commitButton.setOnClickListener(this);
		// Starts disabled and dimmed; InputWatcher.afterTextChanged enables it once both fields
		// have text.
		commitButton.setEnabled(false);
		commitButton.setAlpha(0.4F);
		postfixInput = (AutoCompleteTextView) findViewById(R.id.auto_mail_postfix);
		nameInput = (EditText) findViewById(R.id.et_mail_name);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.mail_name_listview_item,postfixes);
		postfixInput.setAdapter(adapter);
		postfixInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView autoEdit = (AutoCompleteTextView)v;
				if(hasFocus){
					// Opens the suggestion list as soon as the field gains focus rather than
					// waiting for typed text.
					autoEdit.showDropDown();
				}
			}
		}); 
		emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
		
		nameInput.addTextChangedListener(new InputWatcher(stateName));
		postfixInput.addTextChangedListener(new InputWatcher(statePostfix));
	}
	
	private boolean isValidMail(String mail){
		return !TextUtils.isEmpty(mail) && emailPattern.matcher(mail).matches() ;
	}
	
	private void dismissDialog(){
		if (dialog != null && dialog.isShowing()) 
			dialog.dismiss();
		// Cleared even when the dialog was not showing, so the next show always builds a fresh
		// one.
		dialog = null;
	}
	
	private void showMessage(String msg){
		if (!TextUtils.isEmpty(msg)) {
			dismissDialog();
			dialog = AppUtil.getInstance().showToastDialog(this, msg);
		}
	}
	
	private void sendMail() {
		if (nameInput != null && postfixInput != null) {
			// An empty side still yields a string, but one the pattern rejects; for example, an
			// empty name gives "@qq.com", which fails because nothing precedes @.
			final String mail = nameInput.getText().toString()+"@"+postfixInput.getText().toString();
			if (!isValidMail(mail)) {
				showMessage(getString(R.string.mail_address_error));
			}else if(AppUtil.getInstance().isNetworkAvailable(this)) {
				// The persistent dialog stays up until the result arrives, when showMessage
				// dismisses it and puts up the outcome.
				showLoading(getString(R.string.sending_mail_message));
				// The network call runs off the UI thread, and its result is shown via
				// runOnUiThread, unless the screen has been destroyed by then.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						boolean result = ServiceHub.getInstance().sendBookToEmail(guid, mail);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (destroyed) return;
								if (result) {
									showMessage(getString(R.string.send_success_message));
									// Keeps the success message visible for 1200 ms before
									// closing, queued on the UI thread through the button.
									commitButton.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											finish();
										}
									}, 1200);
								}else {
									showMessage(getString(R.string.commit_failed));
								}
							}
						});
					}
				}).start();
			} else {
				showMessage(getString(R.string.network_error));
			}
		} 
	}
	
	private void showLoading(String msg){
		if (!TextUtils.isEmpty(msg)) {
			dismissDialog();
			dialog = AppUtil.getInstance().showPersistentToastDialog(this, msg);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Taps within 800 ms of the last accepted one are ignored, which keeps a double tap from
		// starting two sends.
		if (System.currentTimeMillis() - lastClickTime >= 800L){
			lastClickTime = System.currentTimeMillis();
			switch (v.getId()) {
			case R.id.iv_commit: 	//点击提交按钮
				sendMail();
				break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Watches one field; inputType is the bit (stateName or statePostfix) it sets while that field
	 * has text and clears when it is empty.
	 */
	class InputWatcher implements TextWatcher {
		
		private int inputType = 0;
		
		public InputWatcher(int type) {
			inputType = type;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			switch (inputType) {
			case stateName:
				// Clears the bit by subtraction only when it is set, so the mask never goes
				// negative; for example, 3 becomes 2 when the name field is emptied.
				if (!TextUtils.isEmpty(s)) inputState |= stateName;
				else if ((inputState&stateName) > 0) inputState += (-stateName);
				break;
			case statePostfix:
				if (!TextUtils.isEmpty(s)) inputState |= statePostfix;
				else if ((inputState&statePostfix) > 0) inputState += (-statePostfix);
				break;
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Only 3, meaning both bits, enables the button; 0, 1 or 2 disable and dim it again.
			if (inputState == stateReady) {
				commitButton.setEnabled(true);
				commitButton.setAlpha(1F);
			}else {
				commitButton.setEnabled(false);
				commitButton.setAlpha(0.4F);
			}
		}
	}
	
	private final int stateName = 1;
	private final int statePostfix = 2;
	private final int stateReady = 3;
	/**
	 * Bit mask of non-empty fields: 1 for the name, 2 for the domain, kept by InputWatcher.
	 */
	private int inputState = 0;
	
}
