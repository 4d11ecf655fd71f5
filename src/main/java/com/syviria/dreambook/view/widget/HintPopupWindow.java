/*
 * Shows a short text hint in a small popup of fixed size: the constructor styles a TextView, sets
 * it as the content and sizes the window from dimension resources.
 */
package com.syviria.dreambook.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.R;

/**
 * 提示对话框
 *
 */
public class HintPopupWindow extends PopupWindow {
	private Context context = null;

	public HintPopupWindow(final Activity context, final String text) {
		super();
		// context is assigned before any dimenToPixels call, because that helper reads its
		// resources.
		this.context = context;

		TextView textView = new TextView(context);
		textView.setBackgroundResource(R.drawable.publisher_popuwindow_bg);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setPadding(dimenToPixels(R.dimen.login_register_10), dimenToPixels(R.dimen.login_register_10), 0, 0);

		textView.setTextColor(context.getResources().getColor(R.color.sub_text_color));
		textView.setTextSize(10);
		textView.setText(text);

		setContentView(textView);

		setFocusable(true);
		setOutsideTouchable(true);
		// A background drawable together with outside-touchable lets a tap outside dismiss the
		// popup.
		setBackgroundDrawable(new BitmapDrawable());

		setHeight(dimenToPixels(R.dimen.login_register_60));
		setWidth(dimenToPixels(R.dimen.login_register_138));
	}

	/**
	 * Converts a dimension resource into whole pixels by rounding through getDimensionPixelSize.
	 */
	private int dimenToPixels(int ID) {
		return context.getResources().getDimensionPixelSize(ID);
	}
}
