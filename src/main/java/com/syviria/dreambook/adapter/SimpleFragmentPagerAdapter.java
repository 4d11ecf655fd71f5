/*
 * Supplies three fixed tabs backed by fragments from the caller. Each position gets a custom tab
 * view built by getTabView instead of a pager title.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;

import java.util.ArrayList;

public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * getCount always reports this value, so the fragment list must hold at least three entries
	 * for getItem.
	 */
	private final int tabCount = 3;
	private String[] titles = null;
	private Context context;
	// 子页面
	private ArrayList<Fragment> fragments;

	public SimpleFragmentPagerAdapter(FragmentManager fm, Context context,
			ArrayList<Fragment> list) {
		super(fm);
		this.context = context;
		titles = new String[] { this.context.getString(R.string.sixing),
				this.context.getString(R.string.reply_text),
				this.context.getString(R.string.notification_message) };
		fragments = list;
	}

	/**
	 * Only position 0 gets blue text here; the other tabs keep the layout's color. Every tab view
	 * gets the icon_news image in img_has_new_message.
	 */
	public View getTabView(int position) {
		// 返回Tab自定义的View
		View v = LayoutInflater.from(context).inflate(R.layout.tab_item, null);
		TextView tab = (TextView) v.findViewById(R.id.tab_name);
		tab.setText(titles[position]);

		if (position == 0) {
			tab.setTextColor(context.getResources().getColor(
					R.color.text_blue_color));
		}
		
		ImageView imgHasNewMessage = (ImageView)v.findViewById(R.id.img_has_new_message);
		imgHasNewMessage.setImageResource(R.drawable.icon_news);
		return v;
	}

	@Override
	public int getCount() {
		return tabCount;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// 不显示标题
		return null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}

}
