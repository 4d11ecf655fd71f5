package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.R;

/**
 * 评论气泡：把一条评论的文字显示在所点的评论按钮上方，点外面即关闭。
 */
public class CommentPopupWindow extends PopupWindow {

    private Context context;
    private TextView contentText;

    public CommentPopupWindow(Context context) {
        super();
        this.context = context;

        contentText = new TextView(context);
        contentText.setBackgroundResource(R.drawable.publisher_popuwindow_bg);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.login_register_10);
        contentText.setPadding(padding, padding, padding, padding);
        contentText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        contentText.setTextColor(context.getResources().getColor(R.color.text_normal_color));
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Long comments wrap inside a bubble no wider than the popup width.
        contentText.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.login_register_200));
        setContentView(contentText);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable is needed for touches outside the popup to dismiss it.
        setBackgroundDrawable(new BitmapDrawable());
    }

    public void setContent(String content) {
        contentText.setText(content);
    }

    /**
     * Centres the bubble horizontally over the anchor and puts it just above it. Where there is
     * no room above, the window system moves it below instead.
     */
    public void show(View anchor) {
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        if (isShowing()) {
            dismiss();
        }
        contentText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int xOff = (anchor.getWidth() - contentText.getMeasuredWidth()) / 2;
        int yOff = -(anchor.getHeight() + contentText.getMeasuredHeight());
        showAsDropDown(anchor, xOff, yOff);
    }
}
