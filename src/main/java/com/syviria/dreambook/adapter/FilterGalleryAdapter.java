/*
 * Backs a Gallery of filter names. getView binds each string in items into a recycled text view
 * and styles the entry at selectedPosition differently from the rest. Tapping an entry reports its
 * position to the CaptureGalleryWidget. The highlight moves only when setSelectedPosition is
 * called, which also refreshes every visible entry.
 */
package com.syviria.dreambook.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.view.widget.CaptureGalleryWidget;

import java.util.List;

/**
 * 描述：底部操作板gallery item的适配器
 */
public class FilterGalleryAdapter extends BaseAdapter {

	private List<String> items = null;
	private Context context = null;
	private CaptureGalleryWidget listener = null;
	private Gallery.LayoutParams layoutParams = null;
	/**
	 * -1 matches no position, so nothing is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	/**
	 * 描述：构造函数
	 * */
	public FilterGalleryAdapter(Context context, List<String> items,
			CaptureGalleryWidget listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
		layoutParams = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
				Gallery.LayoutParams.FILL_PARENT);
	}

	/**
	 * 描述：设置gallery选中项.
	 * */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}

	/**
	 * 描述：获取集合长度.
	 * */
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	/**
	 * 描述：获取指定索引的Item.
	 * */
	public Object getItem(int position) {
		// When the position is out of range or there is no list, it returns the position itself
		// boxed as an Integer instead of null.
		return ((items != null) && (position >= 0) && (position < items.size())) ? items.get(position) : position;
	}

	/**
	 * 描述：得到指定索引的Item id.
	 * */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 描述：获取指定的item View.
	 * */
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		FilterViewHolder filterViewHolder = null;
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(
					R.layout.opeartion_gallery_filter_item, null);
			filterViewHolder = new FilterViewHolder();
			filterViewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_operation_name);
			convertView.setTag(filterViewHolder);
		} else {
			filterViewHolder = (FilterViewHolder) convertView.getTag();
		}

		filterViewHolder.nameView.setText(items.get(position));

		// 选中项字体变大
		if (selectedPosition == position) {
			filterViewHolder.nameView.setTextColor(context.getResources()
					.getColor(R.color.text_blue_color));
			filterViewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			filterViewHolder.nameView.setPadding(0, 0, 0, 0);
		}else{
			filterViewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
			filterViewHolder.nameView.setTextColor(context.getResources()
					.getColor(R.color.white));			
			// Unselected entries get a top padding taken from a dimension resource, while the
			// selected entry has none.
			filterViewHolder.nameView.setPadding(0,(int) context.getResources().getDimension(R.dimen.login_register_1), 0, 0);
		}

		filterViewHolder.nameView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// listener may be null, in which case the tap is ignored.
				if (listener != null) {
					listener.selectItem(position);
				}
			}
		});

		return convertView;
	}
	
	private class FilterViewHolder{
		private TextView nameView;
	}

	

}
