/*
 * Base fragment that, once its view exists, installs the layout's toolbar as the host's support
 * action bar. It hides the back button, title and logo, and turns off the options menu. Layouts of
 * subclasses must contain R.id.toolbar, and the host must be an AppCompatActivity.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syviria.dreambook.R;

public class ToolbarFragment extends Fragment {
	protected AppCompatActivity activity;
	protected Toolbar toolbar;
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The cast throws if the host is not an AppCompatActivity.
		this.activity = (AppCompatActivity) activity;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initToolbar(view);
	}
	
	protected void initToolbar(View view) {
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		activity.setSupportActionBar(toolbar);
		setHasOptionsMenu(false);
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false); //设置是否显示Back键
			actionBar.setDisplayShowTitleEnabled(false); //设置是否显示标题
			actionBar.setDisplayShowHomeEnabled(false);//设置是否显示Logo
		}
	}
}
