/*
 * Linear layout manager with the stretch-and-spring-back edge effect. Every vertical scroll goes
 * through OverScrollHelper, which runs the real scroll by calling back into scrollVerticallyBase.
 */
package com.syviria.dreambook.view.overscroll;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * LinearLayoutManager，支持回弹效果
 */
public class OverScrollLinearLayoutManager extends LinearLayoutManager implements OverScrollHelper.ScrollDelegate {
    OverScrollHelper overScrollHelper;

    public OverScrollLinearLayoutManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());
        overScrollHelper = new OverScrollHelper(recyclerView);
    }

    public OverScrollLinearLayoutManager(RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), orientation, reverseLayout);
        overScrollHelper = new OverScrollHelper(recyclerView);
    }

    @Override
    public int scrollVerticallyBase(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Must call the base scroll directly; routing back through scrollVerticallyBy would
        // re-enter handleScroll.
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return overScrollHelper.handleScroll(this, dy, recycler, state);
    }
}
