/*
 * Horizontal tab strip made of a RecyclerView of title labels and an underline view that follows
 * the selected tab. setItems copies the given list into the adapter's backing list. Each bind
 * records which TextView now shows which position in visibleItemViews. updateIndicator reads that
 * map to place or hide the underline after every scroll step and every tap. A tap stores the
 * tapped position as selectedPosition, asks for a rebind to recolour the titles, moves the
 * underline and then reports the position to the listener.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StoreTabView extends LinearLayout {

	private final int stateIdle = 0;
	private final int stateSelected = 1;

	private final float dimAlpha = 0.2f;
	private final float normalScale = 1.0f;
	private final float selectedScale = 1.2f;

	private final int transparentColor = 0xffffff;
	private final int textNormalColor = 0xeaeaea;

	private ArrayList<TabItem> items = new ArrayList<TabItem>();
	/**
	 * Maps an adapter position to the title TextView bound for it. bindItemView keeps each
	 * TextView under at most one key, so a recycled view never stays listed under its old
	 * position.
	 */
	private HashMap<Integer, View> visibleItemViews = new HashMap<Integer, View>();
	private int selectedPosition = 0;
	/**
	 * Cleared only by the runnable posted in bindItemView, so binds of position 0 that happen
	 * before that runnable runs each post another one.
	 */
	private boolean pendingIndicatorInit = true; // 第一次指示器尚未显示

	private OnItemClickListener itemClickListener;
	private RecyclerAdapter adapter;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private View categoryLine;
	RelativeLayout.LayoutParams categoryLineParams;
	private int mode = 1;
	private Paint textPaint = new Paint();
	private Handler handler = new Handler();

	public StoreTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public StoreTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Inflates the tab layout into this LinearLayout and finds the underline and the RecyclerView
	 * inside it. categoryLineParams is kept so the underline width can later be changed on the
	 * same params object.
	 */
	private void initView(Context context) {
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
								context.getResources().getDisplayMetrics()));
		addView(LayoutInflater.from(getContext()).inflate(R.layout.shelf_tab_view, null));
		categoryLine = findViewById(R.id.book_category_line);
		categoryLineParams = (android.widget.RelativeLayout.LayoutParams) categoryLine.getLayoutParams();

		recyclerView = (RecyclerView) findViewById(R.id.shelf_tab_recyclerview);
		adapter = new RecyclerAdapter();
		layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		// Every scroll step moves the underline along with the selected tab, or hides it once that
		// tab has left the screen.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				updateIndicator();
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
		});
	}

	// ===========================================================================
	// 指示器
	private void updateIndicator() {
		// No entry means the selected tab is not bound now (recycled); a view no longer attached
		// has scrolled off and waits in the recycler's cache. Either way the underline is hidden.
		View view = visibleItemViews.get(selectedPosition);
		if (view != null && ViewCompat.isAttachedToWindow(view)) {
			categoryLine.setVisibility(VISIBLE);
			int[] location = new int[2];
			// The tab's left edge in screen coordinates becomes the underline's translationX.
			view.getLocationOnScreen(location);
			categoryLine.setTranslationX(location[0]);
		} else {
			categoryLine.setVisibility(GONE);
		}
	}

	// ===========================================================================
	// 方法
	private void applyTextColor(TextView tv, int colorId) {
		tv.setTextColor(getResources().getColor(colorId));
	}

	// 数据
	public ArrayList<TabItem> getItems() {
		// Returns the live backing list rather than a copy. Changes made through it show only when
		// the adapter is next notified, for example by setItems or by a tab tap.
		return items;
	}

	// 监听
	public void setItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	// 数据
	public void setItems(ArrayList<TabItem> items) {
		// Copies into the existing list so the adapter keeps the same reference. A null argument
		// throws at addAll. selectedPosition is not reset, so the same index stays highlighted for
		// the new list.
		this.items.clear();
		this.items.addAll(items);
		adapter.notifyDataSetChanged();
	}

	// ===========================================================================
	// 内部类
	private class RecyclerAdapter extends RecyclerView.Adapter implements OnClickListener {

		/**
		 * Inflates one tab with the RecyclerView as parent but not attached, because RecyclerView
		 * adds the item view itself.
		 */
		public ItemViewHolder createItemView(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shelf_tab_item,
								parent, false);
			ItemViewHolder itemViewHolder = new ItemViewHolder(itemView);
			return itemViewHolder;
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public TextView titleView;

			public ItemViewHolder(View itemView) {
				super(itemView);
				titleView = (TextView) itemView.findViewById(R.id.titleView);
				titleView.setOnClickListener(RecyclerAdapter.this);
				// The typeface is loaded from assets again for every new holder.
				Typeface tf = Typeface.createFromAsset(StoreTabView.this.getContext().getAssets(),
									"RobotoCondensed-Regular.ttf");
				titleView.setTypeface(tf);
			}
		}

		public void bindItemView(final ItemViewHolder holder, int position) {
			final TabItem item = items.get(position);
			holder.titleView.setText(item.title);
			// Only the tab at position 0 sizes the underline, and only while pendingIndicatorInit
			// is set. Posting the work waits until the title has been measured.
			if (pendingIndicatorInit && position == 0) {
				holder.titleView.post(new Runnable() {
					@Override
					public void run() {
						// Despite the variable name, this holds the title's measured width in
						// pixels, which becomes the underline width.
						int textSize = holder.titleView.getMeasuredWidth();
						categoryLineParams.width = textSize;
						categoryLine.setLayoutParams(categoryLineParams);
						categoryLine.setTranslationX(holder.itemView.getLeft());
						pendingIndicatorInit = false;
					}
				});

			}
			// Only the tab at selectedPosition gets the select colour; every other tab is reset to
			// the normal colour, because a recycled view may still carry the select colour.
			if (selectedPosition == position) {
				applyTextColor(holder.titleView, R.color.bookshelf_case_typeface_select);
			} else {
				applyTextColor(holder.titleView, R.color.bookshelf_case_typeface_nor);
			}

			// The tag carries the position to onClick, which reads it back as an Integer.
			holder.titleView.setTag(position);
			// A recycled holder's TextView may still be listed under its old position. Removing
			// that entry first keeps the map one-to-one: a view rebound from position 0 to
			// position 7 leaves only key 7.
			Iterator<Map.Entry<Integer, View>> iterator = visibleItemViews.entrySet().iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getValue() == holder.titleView) {
					iterator.remove();
					break;
				}
			}
			visibleItemViews.put(position, holder.titleView);
		}

		// ===============================================================================
		// 适配器回调
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemView(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItemView((ItemViewHolder) holder, position);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		// ===============================================================================
		// 监听
		@Override
		public void onClick(View v) {
			// itemClickListener must be set before any tab is tapped; if it is null the call to it
			// throws NullPointerException.
			int position = (Integer) v.getTag();
			// notifyDataSetChanged only schedules the rebind, so the following updateIndicator
			// reads the map as it stood before the recolour.
			selectedPosition = position;
			notifyDataSetChanged();
			updateIndicator();
			itemClickListener.onItemClick(position);
		}
	}

	// ===========================================================================
	// 接口和数据类
	public static class TabItem {
		/**
		 * Kept for callers only; the view itself reports the adapter position, not this index.
		 */
		public int index;
		public String title;
	}

	public interface OnItemClickListener {
		public void onItemClick(int index);
	}
}
