/*
 * A reusable two-button dialog whose title, message and button labels come from newInstance
 * arguments. onAttach reads them back, initViews applies each non-empty one over the layout's
 * default text, and both buttons report their view id to the registered ButtonClickListener.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syviria.dreambook.R;

public class MultiplexDialog extends DialogFragment implements View.OnClickListener {

	private TextView titleView, contentView;
	private Button confirmButton, cancelButton;
	private boolean showTitle;
	private String title, content, confirmContent, cancelContent;
	private Context context;
	private ButtonClickListener listener;

	/**
	 * Creates the dialog with its texts stored as fragment arguments, so onAttach can read them
	 * back.
	 */
	public static MultiplexDialog newInstance(boolean isShowTitle, String title, String content, String confirmContent,
	                                          String cancelContent) {
		MultiplexDialog dialog = new MultiplexDialog();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isShowTitle", isShowTitle);
		bundle.putString("title", title);
		bundle.putString("content", content);
		bundle.putString("confirmContent", confirmContent);
		bundle.putString("cancelContent", cancelContent);
		dialog.setArguments(bundle);
		return dialog;
	}

	private void initViews(View contentView) {
		titleView = (TextView) contentView.findViewById(R.id.tv_title);
		this.contentView = (TextView) contentView.findViewById(R.id.tv_content);
		confirmButton = (Button) contentView.findViewById(R.id.btn_confirm);
		cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// The title replaces the layout text only when showTitle is true and the title is
		// non-empty; otherwise the layout's own text stays and the view's visibility is untouched.
		if (showTitle && !TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		if (!TextUtils.isEmpty(content)) {
			this.contentView.setText(content);
		}
		if (!TextUtils.isEmpty(confirmContent)) {
			confirmButton.setText(confirmContent);
		}
		if (!TextUtils.isEmpty(cancelContent)) {
			cancelButton.setText(cancelContent);
		}
	}

	public void setListener(ButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		// Assumes the dialog was made through newInstance; otherwise getArguments has nothing to
		// read here.
		Bundle bundle = getArguments();
		showTitle = bundle.getBoolean("isShowTitle");
		title = bundle.getString("title");
		content = bundle.getString("content");
		confirmContent = bundle.getString("confirmContent");
		cancelContent = bundle.getString("cancelContent");
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			// Both buttons go to the same callback with their own id; the dialog does not close
			// itself, so the listener must dismiss it when needed.
			switch (v.getId()) {
				case R.id.btn_confirm:
				case R.id.btn_cancel:
					if (listener != null) {
						listener.onButtonClick(v.getId());
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title feature must be requested before the content view is inflated and set.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View contentView = inflater.inflate(R.layout.dialog_multiplex_layout, null, false);
		initViews(contentView);
		return contentView;
	}

	/**
	 * Receives R.id.btn_confirm or R.id.btn_cancel to tell which button was pressed.
	 */
	public interface ButtonClickListener {
		void onButtonClick(int viewId);
	}
}
