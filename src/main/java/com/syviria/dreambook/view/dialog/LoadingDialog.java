/*
 * Shows a cancelable loading overlay as a support DialogFragment, with no title and a transparent
 * window background so only the layout's spinner area is visible.
 */
package com.syviria.dreambook.view.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.syviria.dreambook.R;

public class LoadingDialog extends DialogFragment {

	private RelativeLayout loadingLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this happens before the
		// layout is inflated.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(
			new ColorDrawable(Color.TRANSPARENT));
		View view = inflater.inflate(R.layout.dialog_loading, null);
		return view;
	}

	@Override
	public void onDestroy() {
		// loadingLayout is only assigned in onViewCreated, so this assumes the view was created.
		loadingLayout.setVisibility(View.GONE);
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
		loadingLayout.setVisibility(View.VISIBLE);
		setCancelable(true);
	}

}
