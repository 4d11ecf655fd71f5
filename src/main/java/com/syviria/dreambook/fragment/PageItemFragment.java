/*
 * Shows one page of icon-and-title items in a RecyclerView grid whose column count comes from the
 * fragment arguments. Callers supply the items, margins, item layout and background resources
 * through setters, and the adapter reads them each time it binds a row. A tap records the item as
 * selected, redraws the grid so only that item uses the selected background, and notifies every
 * registered listener. The cache field is static: each `newInstance` call replaces it for all
 * instances, and a detaching fragment removes itself from whichever cache is current.
 */
package com.syviria.dreambook.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.view.widget.FullyGridLayoutManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class PageItemFragment extends Fragment {

    /**
     * Static, so it always holds the cache from the latest `newInstance` call, shared by every
     * instance.
     */
    private static SparseArray<PageItemFragment> fragmentCache;
    private RecyclerView recyclerView;
    private PageAdapter adapter;
    private ArrayList<PagerFragment.PagerItem> items = new ArrayList<PagerFragment.PagerItem>();
    private PagerFragment.PagerItem selectedItem;
    private boolean selectable = false;
    private int columnCount = 3;
    /**
     * A set, so adding the same listener twice still notifies it once per selection.
     */
    private HashSet<PagerFragment.PagerItemListener> itemListeners = new HashSet<PagerFragment.PagerItemListener>();
    private FinalBitmap bitmapLoader;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    /**
     * -1 means unset: the default `pager_item` layout is used, and highlighting stays off until
     * both backgrounds are set.
     */
    private int itemLayoutRes = -1;
    private int selectedBackgroundRes = -1;
    private int normalBackgroundRes = -1;

    public static PageItemFragment newInstance(int columnsNum,
            SparseArray<PageItemFragment> cache) {
        PageItemFragment fragment = new PageItemFragment();
        Bundle args = new Bundle();
        args.putInt("columnsNum", columnsNum);
        fragment.setArguments(args);
        // Assigns a static field, so this replaces the cache for every existing instance as well.
        fragmentCache = cache;
        return fragment;
    }

    /**
     * Notifies each listener once, in the set's iteration order, which is unspecified.
     */
    private void notifyItemSelected(PagerFragment.PagerItem item) {
        Iterator<PagerFragment.PagerItemListener> iterator = itemListeners
                .iterator();
        while (iterator.hasNext()) {
            iterator.next().onItemSelected(item);
        }
    }

    public void clearItems() {
        items.clear();
        refresh();
    }

    public void setSelectedBackground(int resId) {
        selectedBackgroundRes = resId;
    }

    /**
     * The values are kept for `onViewCreated`. If the view already exists they are applied now,
     * which assumes the RecyclerView's parent is a `LinearLayout`.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        if (recyclerView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView
                    .getLayoutParams();
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            recyclerView.setLayoutParams(params);
        }
    }

    public void setSelectedItem(PagerFragment.PagerItem item) {
        selectedItem = item;
    }

    public void addItemListener(PagerFragment.PagerItemListener listener) {
        itemListeners.add(listener);
    }

    /**
     * Copies into the fragment's own list, so later changes to the caller's list are not seen.
     * `refresh` does nothing before the view exists.
     */
    public void setItems(List<PagerFragment.PagerItem> items) {
        this.items.clear();
        this.items.addAll(items);
        refresh();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setNormalBackground(int resId) {
        normalBackgroundRes = resId;
    }

    public void setItemLayout(int resId) {
        itemLayoutRes = resId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through `newInstance`; without arguments, `getArguments` returns null
        // and this throws.
        columnCount = getArguments().getInt("columnsNum");
        bitmapLoader = FinalBitmap.create(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_item, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (fragmentCache != null) {
            int index = fragmentCache.indexOfValue(this);
            // indexOfValue 返回的是下标，不是 key
            if (index >= 0) {
                fragmentCache.removeAt(index);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new FullyGridLayoutManager(getActivity(),
                columnCount));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView
                .getLayoutParams();
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        adapter = new PageAdapter();
        recyclerView.setAdapter(adapter);
    }

    private class PageAdapter extends
            RecyclerView.Adapter<PageAdapter.PageViewHolder> implements
            View.OnClickListener, View.OnTouchListener {

        @Override
        public PageItemFragment.PageAdapter.PageViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            // A custom item layout must contain the `iconImage` and `nameText` ids that
            // `PageViewHolder` looks up.
            int layoutId;
            if (itemLayoutRes != -1) {
                layoutId = itemLayoutRes;
            } else {
                layoutId = R.layout.pager_item;
            }
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    layoutId, parent, false);

            return new PageViewHolder(itemView);
        }

        public void bindItem(PageViewHolder viewHolder, int position) {
            PagerFragment.PagerItem item = items.get(position);
            // Without a URL, the resource is shown directly. With a URL and a positive resource
            // id, that resource is decoded and used as both the loading and the failure image.
            // With a URL alone, the image loads with no placeholder.
            if (TextUtils.isEmpty(item.imageUrl)) {
                viewHolder.icon.setImageResource(item.imageRes);
            } else if (item.imageRes > 0) {
                Bitmap defBm = BitmapFactory.decodeResource(
                        viewHolder.icon.getResources(), item.imageRes);
                bitmapLoader.display(viewHolder.icon, item.imageUrl, defBm,
                        defBm);
            } else {
                bitmapLoader.display(viewHolder.icon, item.imageUrl);
            }

            // Highlighting applies only when a selected item and both backgrounds are set;
            // otherwise the layout's own background and text colour are left alone.
            if (selectedItem != null && selectedBackgroundRes != -1
                    && normalBackgroundRes != -1) {
                // Compares by identity, so the selected item must be the same object that is held
                // in `items`.
                if (item == selectedItem) {
                    viewHolder.itemView
                            .setBackgroundResource(selectedBackgroundRes);
                    viewHolder.title.setTextColor(getResources().getColor(
                            R.color.white));
                } else {
                    viewHolder.itemView
                            .setBackgroundResource(normalBackgroundRes);
                    viewHolder.title.setTextColor(getResources().getColor(
                            R.color.green_2));
                }
            }

            viewHolder.title.setText(item.title);
            // The tag is how `onClick` finds which item was tapped.
            viewHolder.itemView.setTag(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(PageViewHolder viewHolder, int position) {
            bindItem(viewHolder, position);
        }

        @Override
        public void onClick(View v) {
            // Stores the tapped item as the fragment's selection, rebinds every row so the
            // highlight moves, and then notifies the listeners.
            final PagerFragment.PagerItem selectedItem = (PagerFragment.PagerItem) v
                    .getTag();
            PageItemFragment.this.selectedItem = selectedItem;
            notifyDataSetChanged();
            notifyItemSelected(selectedItem);
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Dims the row to half opacity while pressed and restores it on release or cancel.
            // Returning false lets the click still reach `onClick`.
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                v.setAlpha(0.5f);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                v.setAlpha(1.0f);
                break;
            }
            }
            return false;
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView title;

            public PageViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.iconImage);
                title = (TextView) itemView.findViewById(R.id.nameText);
                // Every holder shares the one adapter as its click and touch listener.
                itemView.setOnClickListener(PageAdapter.this);
                itemView.setOnTouchListener(PageAdapter.this);
            }
        }
    }
}
