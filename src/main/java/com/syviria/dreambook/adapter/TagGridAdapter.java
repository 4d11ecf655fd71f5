/*
 * Shows TagItem labels in a grid for EditMyAttentionActivity, coloring each label by its color
 * number. addTag and removeSelectedTag change the shared tags list and also toggle the activity's
 * tv_choose_other_tag view: it is shown when a tag is added and hidden when the list becomes
 * empty. setSelectedIndex and setFirstItemVisible only change how getView draws positions. A
 * removal depends on selectedIndex having been set first.
 */
package com.syviria.dreambook.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.EditMyAttentionActivity;
import com.syviria.dreambook.model.TagItem;

import java.util.List;

// 描述：gridview适配器
public class TagGridAdapter extends BaseAdapter {
	// 内容
	public List<TagItem> tags;
	// 描述：是否显示第一项
	boolean firstItemVisible = true;
	// 选中的自定义标签位置
	public int selectedIndex = -1;

	/**
	 * Overwritten by each getView call, so it refers only to the most recently bound text view.
	 */
	private TextView itemText;

	private EditMyAttentionActivity activity;

	private TextView otherTagView = null;

	/**
	 * The activity's content view must already be set, because the other-tag view is looked up
	 * only once, here.
	 */
	public TagGridAdapter(EditMyAttentionActivity activity, List<TagItem> list) {
		super();
		this.activity = activity;
		this.tags = list;
		otherTagView = (TextView) this.activity
				.findViewById(R.id.tv_choose_other_tag);
	}

	public TagItem getTagItem(int position) {
		return tags == null || tags.size() == 0 ? null : tags.get(position);
	}

	/**
	 * 描述：删除自定义标签
	 * */
	//自定义的标签才需要删除
	public void removeSelectedTag() {
		// Nothing is removed when there is no selection, that is, when selectedIndex is below 0.
		if (TextUtils.isEmpty(String.valueOf(selectedIndex))
				|| selectedIndex < 0) {
			return;
		}
		tags.remove(selectedIndex);
		// 恢复原始值
		selectedIndex = -1;
		// 如果tags长度==0，隐藏"自定义"标签
		if (tags.size() == 0 || tags == null) {
			otherTagView.setVisibility(View.GONE);
		}
		notifyDataSetChanged();
	}

	/**
	 * 描述：添加标签
	 * */
	public void addTag(TagItem tagItem) {
		// Inserts at the front, so the new tag appears at position 0 of the grid.
		tags.add(0, tagItem);
		if (tags.size() != 0) {
			otherTagView.setVisibility(View.VISIBLE);
		}
		notifyDataSetChanged();
	}
//第一个是添加自定义标签时隐藏的标签
	public void setFirstItemVisible(boolean firstItemVisible) {
		// Takes effect on the next redraw; unlike setSelectedIndex, it does not call
		// notifyDataSetChanged.
		this.firstItemVisible = firstItemVisible;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tags == null ? 0 : tags.size();
	}

	@Override
	public Object getItem(int position) {
		return getTagItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 描述：刷新内容，是否显示item.
	 * */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = LayoutInflater.from(this.activity);
		// A fresh view is inflated for every position and convertView is ignored, so no styling
		// carries over between positions.
		View v = layoutInflater.inflate(R.layout.gridview_item_blue, null);
		itemText = (TextView) v.findViewById(R.id.text_item);
		TagItem item = getTagItem(position);
		itemText.setText(item.getName());

		// 按颜色编号设置文字颜色和背景
		switch (item.getColorNum()) {
		case 1:
			itemText.setTextColor(Color.parseColor("#F83142"));
			itemText.setBackgroundResource(R.drawable.shape_textview_83142);
			break;
		case 2:
			itemText.setTextColor(Color.parseColor("#FF6B40"));
			itemText.setBackgroundResource(R.drawable.shape_textview_640);
			break;
		case 3:
			itemText.setTextColor(Color.parseColor("#2BC5E1"));
			itemText.setBackgroundResource(R.drawable.shape_textview_251);
			break;
		case 4:
			itemText.setTextColor(Color.parseColor("#FFA000"));
			itemText.setBackgroundResource(R.drawable.shape_textview_000);
			break;
		case 5:
			itemText.setTextColor(Color.parseColor("#5BD800"));
			itemText.setBackgroundResource(R.drawable.shape_textview_5800);
			break;
		}

		// 第一项不显示时设为透明
		if (!firstItemVisible && position == 0) {
			itemText.setBackgroundColor(activity.getResources().getColor(
					android.R.color.transparent));
			itemText.setTextColor(activity.getResources().getColor(
					android.R.color.transparent));
		}

		// 隐藏选中项
		if (selectedIndex == position) {
			// Position 0 is only made transparent, keeping its cell, while any other selected
			// position has its text view set GONE.
			if (selectedIndex == 0) {
				itemText.setBackgroundColor(activity.getResources().getColor(
						android.R.color.transparent));
				itemText.setTextColor(activity.getResources().getColor(
						android.R.color.transparent));
			} else {
				itemText.setVisibility(View.GONE);
			}
		}
		return v;
	}
}
