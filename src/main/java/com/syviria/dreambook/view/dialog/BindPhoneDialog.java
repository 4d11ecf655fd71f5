/*
 * Asks a user to bind a phone number. A button opens BindPhoneActivity with the user's id, and a
 * text link closes the prompt. The toolbar comes from the ToolbarDialog base and is set up in
 * onCreate after the layout. Every close goes through the overridden dismiss, which hands the user
 * to LoginActivity.handleLoginUser when the login screen is the host, so login continues whether
 * or not a phone gets bound.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BindPhoneActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.model.User;

/**
 * 绑定手机号码提示对话框
 */
public class BindPhoneDialog extends ToolbarDialog implements View.OnClickListener {
    private Context context = null;
    private User user = null;
    private Button bindPhoneButton;
    private TextView notBindText;
    /**
     * Passed to startActivityForResult by both branches, whichever activity hosts the dialog.
     */
    private final int mainRequestCode = 101;
    private final int loginRequestCode = 102;
    private long lastClickTime;

    public BindPhoneDialog(Context context, User user) {
        super(context);
        this.context = context;
        this.user = user;
        setCancelable(false);
        // Called after setCancelable(false); in the platform Dialog, enabling outside-touch cancel
        // also turns cancelable back on, so back and outside taps both close it through dismiss.
        setCanceledOnTouchOutside(true);
    }

    private void initToolbar() {
        bindPhoneButton = (Button) findViewById(R.id.btn_bind_phone);
        notBindText = (TextView) findViewById(R.id.tv_not_bind_phone);
        toolbar.setTitle(R.string.bind_phone);
        bindPhoneButton.setOnClickListener(this);
        notBindText.setOnClickListener(this);
    }

    private void dismissIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // The toolbar navigation, the not-bind link and cancelling all end here, so the login
        // screen gets the user even when binding is skipped.
        if (context instanceof LoginActivity) {
            ((LoginActivity) context).handleLoginUser(user);
        }
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        // The throttle runs before the null check, so a null view still restarts the 800 ms
        // window.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_bind_phone:
                Intent intent = new Intent(context, BindPhoneActivity.class);
                // user must be non-null here; its id travels as the "userId" extra.
                intent.putExtra("userId", user.getUserID());
                // The dialog stays open while BindPhoneActivity runs; with any other host no
                // activity is started.
                if (context instanceof MainManageActivity) {
                    ((MainManageActivity) context).startActivityForResult(intent, mainRequestCode);
                } else if (context instanceof LoginActivity) {
                    ((LoginActivity) context).startActivityForResult(intent, mainRequestCode);
                }
                break;
            case R.id.tv_not_bind_phone:
                dismissIfShowing();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bind_phone_layout);
        initToolbar();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissIfShowing();
            }
        });
    }

}
