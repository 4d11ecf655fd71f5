/*
 * Builds short toasts centred on screen. Each one's view is inflated from a layout specific to its
 * purpose and holds a TextView with ID tv_toast_content that receives the message. The five
 * builders differ only in the layout resource and use the application context rather than an
 * Activity. Each toast is returned unshown, so the caller must call show().
 */
package com.syviria.dreambook.util;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syviria.dreambook.R;

public class ToastUtils {

	/**
	 * 创建一个自定义的toast显示特定的内容
	 * 
	 * @param text
	 * @return
	 */
	public static Toast makeToast(String text) {
		// The toast gets a custom view, so the layout must contain tv_toast_content; otherwise
		// findViewById returns null and setText fails.
		Toast toast = new Toast(AppUtils.getContext());
		View view = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.toast_layout, null);
		toast.setView(view);
		TextView textView = (TextView) view.findViewById(R.id.tv_toast_content);
		textView.setText(text);
		toast.setDuration(Toast.LENGTH_SHORT);
		// CENTER with zero offsets places the toast in the middle of the screen instead of the
		// default bottom position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}

	/**
	 * 创建一个自定义的反馈toast显示特定的内容
	 * 
	 * @param text
	 * @return
	 */
	public static Toast makeFeedbackToast(String text) {
		// Same steps as makeToast, using toast_feedback_layout.
		Toast toast = new Toast(AppUtils.getContext());
		View view = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.toast_feedback_layout, null);
		toast.setView(view);
		TextView textView = (TextView) view.findViewById(R.id.tv_toast_content);
		textView.setText(text);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}

	/**
	 * 创建一个自定义的重置密码toast显示特定的内容
	 * 
	 * @param text
	 * @return
	 */
	public static Toast makeRestPwdToast(String text) {
		// Same steps as makeToast, using toast_rest_pwd_layout.
		Toast toast = new Toast(AppUtils.getContext());
		View view = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.toast_rest_pwd_layout, null);
		toast.setView(view);
		TextView textView = (TextView) view.findViewById(R.id.tv_toast_content);
		textView.setText(text);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}

	/**
	 * 创建一个自定义的收藏成功toast显示特定的内容
	 * 
	 * @param text
	 * @return
	 */
	public static Toast makeCollectSuccessToast(String text) {
		// Same steps as makeToast, using toast_collect_success_layout.
		Toast toast = new Toast(AppUtils.getContext());
		View view = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.toast_collect_success_layout, null);
		toast.setView(view);
		TextView textView = (TextView) view.findViewById(R.id.tv_toast_content);
		textView.setText(text);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}

	/**
	 * 创建一个自定义的购买成功toast显示特定的内容
	 * 
	 * @param text
	 * @return
	 */
	public static Toast makePurchaseSuccessToast(String text) {
		// Same steps as makeToast, using toast_purchase_success_layout.
		Toast toast = new Toast(AppUtils.getContext());
		View view = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.toast_purchase_success_layout, null);
		toast.setView(view);
		TextView textView = (TextView) view.findViewById(R.id.tv_toast_content);
		textView.setText(text);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}
}
