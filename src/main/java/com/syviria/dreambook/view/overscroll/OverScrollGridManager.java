/*
 * Vertical grid layout manager with a stretch-and-spring-back edge effect. The RecyclerView's
 * scroll calls arrive in scrollVerticallyBy, which either passes them straight to the base grid
 * scroll or hands them to OverScrollHelper. The helper calls back through scrollVerticallyBase to
 * run the real scroll. The RecyclerView is kept here only to read its scroll state.
 */
package com.syviria.dreambook.view.overscroll;

import android.support.v7.widget.RecyclerView;

import com.syviria.dreambook.view.widget.FullyGridLayoutManager;

/**
 * GridLayoutManager，支持回弹效果
 */
public class OverScrollGridManager extends FullyGridLayoutManager implements OverScrollHelper.ScrollDelegate {
    /**
     * 是否允许滑动溢出
     */
    private boolean overScrolling = false;
    /**
     * 是否允许回弹
     */
    private boolean overScrollEnabled = true;

    private RecyclerView recyclerView;

    OverScrollHelper overScrollHelper;

    public OverScrollGridManager(RecyclerView recyclerView, int spanCount) {
        super(recyclerView.getContext(), spanCount);
        overScrollHelper = new OverScrollHelper(recyclerView);
        this.recyclerView = recyclerView;
    }

    public OverScrollGridManager(RecyclerView recyclerView, int spanCount, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), spanCount, orientation, reverseLayout);
        overScrollHelper = new OverScrollHelper(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public int scrollVerticallyBase(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        //滑动到最底部，已经产生回弹后的一小段距离滑动，处理回弹。
        if (!overScrollEnabled) {
            return super.scrollVerticallyBy(dy, recycler, state);
        }
        // While the user drags toward the top (dy < 0), the helper is bypassed and overScrolling
        // is set. The first settling call after that also bypasses the helper and clears the flag.
        // Every other call goes to the helper, including settling without the flag.
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING && dy < 0) {
            overScrolling = true;
            return super.scrollVerticallyBy(dy, recycler, state);
        } else if (overScrolling && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
            overScrolling = false;
            return super.scrollVerticallyBy(dy, recycler, state);
        } else {
            return overScrollHelper.handleScroll(this, dy, recycler, state);
        }
    }
}
