/*
 * Backs a grid of picked local image paths for publishing. There is one cell per file, each with a
 * delete button, plus one trailing add cell while fewer than nine paths are held. Deleting removes
 * the path from the shared list and refreshes the grid. Tapping the add cell asks the hosting
 * publish activity to open its image selector. Thumbnails are loaded from files by Picasso and
 * scaled by SquareCropTransform.
 */
package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreammoments.activity.BindPublishDynamicActivity;
import com.syviria.dreammoments.activity.PublishDynamicActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter {

	private List<String> paths;
	private Context context;

	public ImageGridAdapter(List<String> paths, Context context) {
		// 将初始路径集合传递进来
		this.paths = paths;
		this.context = context;
	}
	public List<String> getPaths() {
		return paths;
	}

	/**
	 * With 3 paths the count is 4: three images plus the add cell. With 9 paths it stays 9 and no
	 * add cell appears.
	 */
	@Override
	public int getCount() {
		// 未满九张时多出一个添加图片的格子
		return paths.size() + 1 > 9 ? paths.size() : paths.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class PicHolder {
		View itemView = View.inflate(context, R.layout.gv_item_layout, null);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_item);
		ImageView deleteView = (ImageView) itemView
				.findViewById(R.id.iv_delete_pic);

		public View getItemView() {
			return itemView;
		}
	}

	class AddPicHolder {
		View itemView = View.inflate(context, R.layout.gv_item_layout, null);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_item);
		ImageView deleteView = (ImageView) itemView
				.findViewById(R.id.iv_delete_pic);

		public View getItemView() {
			return itemView;
		}
	}

	/**
	 * Type 1 marks the add cell. It is returned only when at most eight paths are held and the
	 * position is the one just past the last path. With 3 paths, position 3 gives 1 and positions
	 * 0 to 2 give 0.
	 */
	@Override
	public int getItemViewType(int position) {
		// 如果有九张了就显示九张，如果不是九张，就显示前多少张+1张
		if (!(paths.size() + 1 > 9)
				&& (!(paths.size() + 1 > 9) && position == paths.size())) {
			return 1;
		} else { 
			return 0;
		}
	}

	@Override
	public int getViewTypeCount() {
		// BaseAdapter's default is one type, so this reports two, matching the 0 and 1 returned by
		// getItemViewType.
		return super.getViewTypeCount() + 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new PicHolder, with its own inflated view, is built on every call. When convertView is
		// reused, the holder stored in its tag replaces it.
		PicHolder picHolder = new PicHolder();
		AddPicHolder addPicHolder = null;
		View view = null;
		switch (getItemViewType(position)) {
		case 0:
			// 展示图片
			if (convertView == null) {
				view = picHolder.getItemView();
				view.setTag(picHolder);
			} else {
				picHolder = (PicHolder) convertView.getTag();
			}
			// 设置有图片的显示
			Picasso.with(context).load(new File(paths.get(position)))
					.placeholder(R.drawable.default_pic)
					.config(Bitmap.Config.RGB_565)
					.transform(new SquareCropTransform(
							me.nereo.multi_image_selector.utils.ScreenUtils.dp2px(AppUtils.getContext(), 70.0F),
							me.nereo.multi_image_selector.utils.ScreenUtils.dp2px(AppUtils.getContext(), 70.0F)))
					.into(picHolder.imageView);
			// 添加删除图标
			picHolder.deleteView.setVisibility(View.VISIBLE);
			picHolder.deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// position is the one captured at this bind. Removing it shifts later paths
					// down, and notifyDataSetChanged rebinds every cell so each delete listener
					// gets its new position.
					paths.remove(position);
					notifyDataSetChanged();
				}
			});
			view = picHolder.getItemView();
			break;
		case 1:
			if (convertView == null) {
				addPicHolder = new AddPicHolder();
				view = addPicHolder.getItemView();
				view.setTag(addPicHolder);
			} else {
				addPicHolder = (AddPicHolder) convertView.getTag();
			}
			// 使删除图标消失
			addPicHolder.deleteView.setVisibility(View.GONE);
			// 设置显示的图标
			addPicHolder.imageView.setImageResource(R.drawable.iv_add_pic);
			addPicHolder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the two publish activities are handled; for any other context the tap
					// does nothing.
					if (context instanceof PublishDynamicActivity) {
						((PublishDynamicActivity) context).openImageSelector();
					} else if (context instanceof BindPublishDynamicActivity) {
						((BindPublishDynamicActivity) context).openImageSelector();
					}
				}
			});
			view = addPicHolder.getItemView();
			break;
		default:
			view = picHolder.getItemView();
			break;
		}
		return view;
	}

	public class SquareCropTransform implements Transformation {

		private int width;
		private int height;

		public SquareCropTransform(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public Bitmap transform(Bitmap source) {

			Bitmap result = source;
			// Images smaller than the target in either direction are returned untouched. Larger
			// ones are scaled to exactly width by height without keeping the aspect ratio, for
			// example 400x300 down to 70dp by 70dp in pixels.
			if (source.getWidth() >= width && source.getHeight() >= height) {
				result = Bitmap.createScaledBitmap(source, width, height, false);
				if (result != source) {
					// Picasso expects the input bitmap to be recycled whenever a different bitmap
					// is returned.
					source.recycle();
				}
			}
			return result;
		}

		@Override
		public String key() {
			return "square()";
		}
	}
}
