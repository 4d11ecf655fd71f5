/*
 * Shows a horizontal strip of tag tabs with one selection, in a RecyclerView inflated into this
 * layout. setTagList builds the full list with a synthetic first tab whose tagId is −1, and
 * setAllTagIds narrows the shown list to matching ids while keeping that first tab. Tapping a tab
 * stores its position, rebinds every row so the selected one is enlarged and recoloured, and
 * passes its tagId to the listener. A scroll listener removes the strip's right margin once the
 * last tab is fully visible.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ShelfTabView extends LinearLayout
{
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private OnItemClickListener clickListener;

    private int rightMargin = 0;

    private final int initialPosition = 0;

    private TabAdapter adapter;

    private final int defaultCount = 1;
    private final float scaleStep = 0.2F;
    private final float normalScale = 1;
    /**
     * 1.2, the scale given to the selected tab's text.
     */
    private final float selectedScale = normalScale + scaleStep;
    private final int selectedColor = 0x26dfa0;
    private final int normalColor = 0x8e8e8e;

    public ShelfTabView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public ShelfTabView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public static class TabItem
    {
        public String name;
        public int tagId;
    }

    /**
     * allTags holds every tab from setTagList; visibleTags is the subset the adapter shows, and
     * every position in this class indexes into it.
     */
    private ArrayList<TabItem> allTags = new ArrayList<>();
    private ArrayList<TabItem> visibleTags = new ArrayList<>();

    /**
     * Maps an adapter position to the TextView last bound there; bindHolder keeps each view under
     * at most one key.
     */
    private HashMap<Integer, View> viewCache = new HashMap<>();

    /**
     * A position in visibleTags, not a tagId; replacing the lists keeps it, so the same index
     * stays highlighted.
     */
    private int selectedPosition = 0;
    private Handler handler = new Handler();
    private boolean rightArrowVisible = true;

    private class TabAdapter extends RecyclerView.Adapter implements View.OnClickListener
    {

        public class TabViewHolder extends RecyclerView.ViewHolder
        {
            public TextView titleView;

            /**
             * Each new holder loads the condensed font from assets and sends clicks on its text to
             * the adapter.
             */
            public TabViewHolder(View view)
            {
                super(view);
                titleView = (TextView) view.findViewById(R.id.titleView);
                titleView.setOnClickListener(TabAdapter.this);
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "RobotoCondensed-Regular.ttf");
                titleView.setTypeface(tf);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i)
        {
            bindHolder((TabViewHolder) holder, i);
        }

        @Override
        public int getItemCount()
        {
            return visibleTags.size();
        }

        public TabViewHolder createHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shelf_tab_item, parent, false);
            return new TabViewHolder(view);
        }

        public void bindHolder(TabViewHolder holder, int position)
        {
            TabItem item = visibleTags.get(position);
            holder.titleView.setText(item.name);

            if (selectedPosition == position)
            {
                setViewScale(holder.titleView, selectedScale);
                setTextColorRes(holder.titleView, R.color.bookshelf_case_typeface_select);
            } else
            {
                setViewScale(holder.titleView, normalScale);
                setTextColorRes(holder.titleView, R.color.bookshelf_case_typeface_nor);
            }
            // onClick reads this tag back to find the tapped item.
            holder.titleView.setTag(position);
            // A recycled view may still be cached under its old position
            for (Iterator<Map.Entry<Integer, View>> it = viewCache.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<Integer, View> view = it.next();
                if (view.getValue() == holder.titleView)
                {
                    it.remove();
                    break;
                }
            }
            viewCache.put(position, holder.titleView);
        }

        /**
         * Moves the selection and rebinds every row so the old tab shrinks and the new one grows,
         * then reports the tagId. A listener must be set beforehand, since a null one throws only
         * after the selection has already changed.
         */
        @Override
        public void onClick(View v)
        {
            int position = (Integer) v.getTag();
            TabItem item = visibleTags.get(position);
            selectedPosition = position;
            notifyDataSetChanged();
            clickListener.onItemClick(item.tagId);
        }

    }

    private void initView()
    {
        rightMargin = getResources().getDimensionPixelSize(R.dimen.login_register_15);
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.shelf_tab_view, null);
        this.addView(rootView);

        // Found through this layout because the inflated root was just added as its child.
        recyclerView = (RecyclerView) findViewById(R.id.shelf_tab_recyclerview);
        adapter = new TabAdapter();
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    updateArrowState();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // This returns −1 when no item is fully shown, which equals size − 1 only for an
                // empty list. Example: with five tabs, seeing tab 4 whole sets the margin to 0;
                // otherwise rightMargin is reserved.
                int position = layoutManager.findLastCompletelyVisibleItemPosition();
                if (position == visibleTags.size() - 1)
                {
                    setRightArrowVisibility(true);
                    setMarginRight(0);
                } else
                {
                    setRightArrowVisibility(false);
                    setMarginRight(rightMargin);
                }
            }
        });
    }

    private void setViewScale(View view, float scale)
    {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    private void setTextColorRes(TextView view, int color)
    {
        view.setTextColor(getResources().getColor(color));
    }

    private void updateArrowState()
    {

        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (last == visibleTags.size() - 1)
        {
        }
    }

    /**
     * The RecyclerView's parent in the layout must be a RelativeLayout, or the cast throws; left
     * and top margins are reset to 0 and the bottom margin is kept.
     */
    private void setMarginRight(int right)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        params.setMargins(0, 0, right, params.bottomMargin);
        recyclerView.setLayoutParams(params);
    }

    private void setRightArrowVisibility(boolean visible)
    {
    }

    private int visibleCount = defaultCount;

    /**
     * Returns the live list the adapter reads, not a copy.
     */
    public ArrayList<TabItem> getItems()
    {
        return visibleTags;
    }

    /**
     * Needs setTagList first: an empty allTags makes get(0) throw. Items keep allTags order with
     * "all" first, and ids are matched against tagId as strings.
     */
    public void setAllTagIds(HashSet<String> ids)
    {
        visibleTags.clear();
        visibleTags.add(allTags.get(0));
        for (TabItem item : allTags)
        {
            for (String i : ids)
            {
                String id = String.valueOf(item.tagId);
                // Example: allTags [all(−1), A(3), B(7)] with ids {"7", "−1"} gives [all, B]; the
                // contains check stops "−1" from adding the first tab twice.
                if (id.equals(i) && !visibleTags.contains(item))
                {
                    visibleTags.add(item);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public interface OnItemClickListener
    {
        /**
         * Receives the tapped tab's tagId, which is −1 for the first tab added by setTagList.
         */
        public void onItemClick(int itemId);
    }

    public void setItemClickListener(OnItemClickListener listener)
    {
        clickListener = listener;
    }

    /**
     * Rebuilds both lists, so afterwards every tab is shown, led by the synthetic tab with tagId
     * −1 whose name comes from a string resource.
     */
    public void setTagList(ArrayList<BookTag> list)
    {
        allTags.clear();
        visibleTags.clear();
        TabItem item = new TabItem();
        item.tagId = -1;
        item.name = getResources().getString(R.string.press_all);
        allTags.add(item);
        for (BookTag bookTag : list)
        {
            TabItem i = new TabItem();
            i.name = bookTag.getTagName();
            i.tagId = bookTag.getTagId();
            if (!allTags.contains(i))
            {
                allTags.add(i);
            }
        }
        visibleTags.addAll(allTags);
        adapter.notifyDataSetChanged();
    }
}
