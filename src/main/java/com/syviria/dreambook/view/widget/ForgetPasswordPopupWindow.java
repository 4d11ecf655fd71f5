package com.syviria.dreambook.view.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.R;

/**
 * 找回密码选择框：从底部弹出三行（邮箱找回、手机找回、取消），点击交给调用方的监听器。
 */
public class ForgetPasswordPopupWindow extends PopupWindow {

    private TextView emailText;
    private TextView phoneText;
    private TextView cancelText;

    /**
     * width and height are in pixels; 0 gives the full screen width and the height of the rows.
     */
    public ForgetPasswordPopupWindow(Activity activity, View.OnClickListener listener, int width, int height) {
        super();
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_forget_password_layout, null);
        emailText = (TextView) contentView.findViewById(R.id.tv_findpassword_email);
        phoneText = (TextView) contentView.findViewById(R.id.tv_findpassword_phone);
        cancelText = (TextView) contentView.findViewById(R.id.cancel);
        emailText.setOnClickListener(listener);
        phoneText.setOnClickListener(listener);
        cancelText.setOnClickListener(listener);
        setContentView(contentView);

        setWidth(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background is needed for outside touches and the back key to dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /**
     * Texts of the three rows, top to bottom.
     */
    public void setTexts(String email, String phone, String cancel) {
        emailText.setText(email);
        phoneText.setText(phone);
        cancelText.setText(cancel);
    }
}
