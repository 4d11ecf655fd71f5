/*
 * Password-recovery notice that shows a message as a blue underlined link. Tapping it asks the
 * system to open a mail app through a mailto: view intent, and the toolbar's navigation button
 * closes the dialog.
 */
package com.syviria.dreambook.view.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.R;

public class PasswordToFindAlertDialog extends ToolbarDialog implements View.OnClickListener{

	private Context context = null;
	private TextView alertText = null;
	private String message = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before initToolbar because that method looks up the text view in it.
		setContentView(R.layout.dialog_passwordtofind_alert);
		initToolbar();
	}

	public PasswordToFindAlertDialog(Context context,String message) {
		super(context);
		this.context = context;
		this.message=message;
		setCancelable(true);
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

		alertText = (TextView)findViewById(R.id.tv1_passwordtofind_alert);
		alertText.setTextColor(context.getResources().getColor(R.color.blue));
		alertText.setText(message);
		// setFlags replaces the paint's flags with only the underline flag, so anti-aliasing has
		// to be switched back on right after.
		alertText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		alertText.getPaint().setAntiAlias(true);
		alertText.setOnClickListener(this);
	}

	private void dismissDialog() {
		if(isShowing()) {
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv1_passwordtofind_alert:
				try {
					Intent mail = new Intent(Intent.ACTION_VIEW);
					mail.setData(Uri.parse("mailto:"));
					// If no app can handle mailto:, the exception is caught and the tap does
					// nothing.
					context.startActivity(mail);
				} catch (ActivityNotFoundException ex) {

				}
				break;
		}
	}
}
