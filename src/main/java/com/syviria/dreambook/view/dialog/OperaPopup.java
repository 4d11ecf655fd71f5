/*
 * Shows a dropdown popup that lists OperaItem choices, each row an icon and a title. Callers
 * change the shared items list with addItem or removeItem, then call showAt, which refreshes the
 * adapter so the ListView rereads that same list before the window appears. A row tap closes the
 * popup first and then passes the chosen item and its zero-based index to the listener set with
 * setListener. Placement depends on whether the context is a BaseARActivity in landscape.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.model.OperaItem;

import java.util.ArrayList;

/**
 * 自定义弹层，以列表显示多种操作选项<br>
 */
public class OperaPopup extends PopupWindow {

    /**
     * Backing list read directly by the adapter; changes show only after refresh or showAt.
     */
    private ArrayList<OperaItem> items = new ArrayList<OperaItem>();
    private BaseAdapter adapter;
    private ListView listView;
    private OperaItemClickListener listener;
    private Context context;
    private LayoutInflater inflater;
    private View contentView;

    /**
     * 回调接口<br>
     * 用来响应各种选项的点击<br>
     */
    public interface OperaItemClickListener {

        /**
         * 点击监听<br>
         * @param item 点击的选项
         * @param position 点击项的序号（从0开始）
         */
        void onItemClick(OperaItem item, int position);
    }

    public OperaPopup(Context context, int mWidth, int mHeight) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        setWidth(mWidth);
        setHeight(mHeight);
        // A non-null background lets PopupWindow dismiss on outside touches and the back key on
        // older platform versions.
        setBackgroundDrawable(new BitmapDrawable());

        contentView = LayoutInflater.from(this.context).inflate(R.layout.opera_popup_layout, null);
        setContentView(contentView);
        initList();
    }

    private void initList() {
        listView = (ListView) getContentView().findViewById(R.id.title_list);
        initAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                // The popup is already closed when the listener runs; with no listener set, a tap
                // only closes it.
                OperaPopup.this.dismiss();
                if(listener != null) {
                    listener.onItemClick(items.get(position), position);
                }
            }
        });
    }

    private void initAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids are just positions, so they shift when an item is removed.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                OperaItem item = items.get(position);
                View view = inflater.inflate(R.layout.opera_popup_item, parent, false);
                ImageView icon = (ImageView) view.findViewById(R.id.iv_item_icon);
                icon.setImageResource(item.getmDrawableId());
                TextView name = (TextView) view.findViewById(R.id.tv_item_name);
                name.setText(item.getmTitle());
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * 刷新列表<br>
     */
    public void refresh() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void showAt(View view) {
        refresh();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // In landscape the popup sits 30 px to the right of the anchor, with the top edges
        // aligned.
        if (context instanceof BaseARActivity && ((BaseARActivity) context).isLandscape()) {
            showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() + 30, location[1]);
        } else {
            // Measuring with AT_MOST and a large bound gives the content's natural width, which is
            // needed because the popup has not been laid out before it is shown.
            int viewWidth = View.MeasureSpec.makeMeasureSpec(1 << 29,
                    View.MeasureSpec.AT_MOST);
            getContentView().measure(viewWidth, viewWidth);
            int mPopWidth = getContentView().getMeasuredWidth();
            // Puts the popup's right edge 28 px past the anchor's center. For example, an anchor
            // at x=600 and 80 wide with a popup 300 wide gives 600+40-300+28=368, so the right
            // edge is at 668, which is the center 640 plus 28. The top goes 10 px below the
            // anchor.
            int x = location[0] + view.getWidth() / 2 - mPopWidth + 28;
            showAtLocation(view, Gravity.NO_GRAVITY, x, location[1]+view.getHeight()+10);
        }
    }

    /**
     * 添加选项<br>
     */
    public void addItem(OperaItem item) {
        // Null items are dropped, so the adapter never sees one.
        if(item != null) {
            items.add(item);
        }
    }

    /**
     * 设置选项点击回调
     * @param listener 回调
     */
    public void setListener(OperaItemClickListener listener) {
        this.listener = listener;
    }

    public void setHorizontal(boolean horizontal) {
        if(horizontal) {
            contentView.setBackgroundResource(R.drawable.share_popup_bg_hori);
        } else {
            contentView.setBackgroundResource(R.drawable.share_popup_bg_verti);
        }
    }

    /**
     * Items are matched by drawable resource id, not by title.
     */
    public boolean containsItem(int id) {
        for(OperaItem item : items) {
            if(id == item.getmDrawableId()) {
                return true;
            }
        }
        return false;
    }

    public void removeItem(int id) {
        for(OperaItem item : items) {
            if(id == item.getmDrawableId()) {
                // Breaking right after the removal avoids the ConcurrentModificationException the
                // for-each iterator would throw on its next step, and only the first match is
                // removed.
                items.remove(item);
                break;
            }
        }
    }
}
