/*
 * Stretches a vertically scrolling RecyclerView at its edges by shifting each attached child with
 * translationY instead of moving the layout. A layout manager forwards vertical scrolls to
 * handleScroll and passes itself as the ScrollDelegate, so the helper can run the real scroll and
 * measure the distance left over at an edge. That leftover becomes the offset. A scroll listener
 * springs the offset back when scrolling goes idle. An adapter observer, registered lazily from
 * setOffset, reapplies the offset after the data changes.
 */
package com.syviria.dreambook.view.overscroll;

import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public class OverScrollHelper {
    /**
     * Stretch limit in dp, converted to pixels in the constructor and used by the fling damping in
     * handleScroll.
     */
    private int maxOverScroll = 40;
    private int offset = 0;
    // 回弹时每次滑动量的阈值，阈值约大，每次滑动的绝对值会越少
    private int restOffset = 0;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    long overScrollStartTime;

    /**
     * 滚动代理
     */
    public interface ScrollDelegate {
        /**
         * 实际项目中替换为调用父类的scrollVerticallyBy方法
         */
        int scrollVerticallyBase(int dx, RecyclerView.Recycler recycler, RecyclerView.State state);
    }

    public OverScrollHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // At density 3.0 the 40 dp default becomes 120 px; the cast drops any fraction.
        maxOverScroll = (int) (maxOverScroll * recyclerView.getContext().getResources().getDisplayMetrics().density);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Springs back whenever scrolling stops, whether a drag was released or a fling
                // ended.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    springBack();
                }
            }
        });
    }

    /**
     * 回弹，是回弹到容许回弹点
     */
    private void springBack() {
        int offset = getOffset();
        // With a positive offset only the part beyond restOffset is scrolled back, so the children
        // stop restOffset pixels short; a negative offset is scrolled back in full.
        if (offset > 0) {
            offset = Math.max(offset - restOffset, 0);
        }
        // smoothScrollBy feeds the offset back in as deltas of the same sign, which reach the
        // first two branches of handleScroll and shrink the offset without moving the content; an
        // offset of 30 is scrolled by +30 and ends at 0.
        recyclerView.smoothScrollBy(0, offset);
        // Clearing the start time lets the next fling into an edge begin a fresh damping timer.
        overScrollStartTime = 0;
    }

    /**
     * 更新adapter的监听
     */
    private void updateAdapterObserver() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != this.adapter) {
                if (this.adapter != null) {
                    this.adapter.unregisterAdapterDataObserver(adapterObserver);
                }
                if (adapter != null) {
                    adapter.registerAdapterDataObserver(adapterObserver);
                }
                this.adapter = adapter;
            }
        }
    }

    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // A data change re-lays out the children, and views bound afterwards may not carry the
            // current translation. Waiting for the next global layout and then reapplying the
            // stored offset shifts them too. The listener removes itself so it runs once per
            // change.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    setOffset(offset);
                }
            });
        }
    };

    /**
     * 得到当前滑动位置
     */
    public int getOffset() {
        return offset;
    }

    /**
     * 关键处理，滑动处理
     *
     * @param delegate 用于调用父类方法，得到基础滑动距离。之类通过实现ScrollDelegate接口返回实际参数。
     * @param dx       用户移动位移，上划为正，下划为负
     */
    public int handleScroll(ScrollDelegate delegate, int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        //之前已经回弹成功，顺便滑动一部分
        if (getOffset() > 0 && dx > 0) {
            // A positive offset (stretched at the top) is consumed first by upward scrolling: with
            // offset 30, dx 12 leaves 18 and dx 40 clamps to 0. The layout does not move
            // meanwhile.
            int offset = getOffset() - dx;
            setOffset(offset >= 0 ? offset : 0);
        } else if (getOffset() < 0 && dx < 0) { //跟上面一样，只是这边是上划
            // Mirror case at the bottom edge: negative dx shrinks a negative offset back toward 0,
            // clamped so it never passes 0.
            int offset = getOffset() - dx;
            setOffset(offset <= 0 ? offset : 0);
        } else {
            // realOffset is the distance the base scroll could not consume, nonzero only at an
            // edge; dx 25 with 10 px left before the bottom gives 15.
            int realOffset = dx - delegate.scrollVerticallyBase(dx, recycler, state);
            //已经滑到最上或者最底了，之后处理回弹。
            if (realOffset != 0) {
                // While the offset is below restOffset, a leftover toward the top is applied in
                // full rather than damped.
                if (realOffset < 0 && this.offset < restOffset) {
                    offsetBy(-realOffset);
                } else {
                    if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                        if (overScrollStartTime <= 0) {
                            overScrollStartTime = System.currentTimeMillis();
                        }
                        // During a fling, ratio = (((max − |offset|)/max + 2(1 − t/180)) / 3)³,
                        // and it is zeroed at or below 0.05, where t is in ms since the first edge
                        // hit. At t = 0 with offset 0 it is 1, so the whole leftover applies. At t
                        // = 90 with half the limit used it is 0.5³ = 0.125. With offset 0 it falls
                        // to zero from about 170 ms.
                        float joinRatio = 1 - (System.currentTimeMillis() - overScrollStartTime) / 180f;
                        joinRatio *= 2;
                        float ratio = (maxOverScroll - Math.abs(getOffset())) / (float) maxOverScroll;
                        ratio = ratio + joinRatio;
                        ratio = ratio / 3;
                        ratio = ratio * ratio * ratio;
                        ratio = ratio <= 0.05f ? 0 : ratio;
                        int realDistance = (int) (ratio * realOffset);
                        // When the damped step truncates to 0, the stretch is released at once
                        // through springBack.
                        if (Math.abs(realDistance) <= 0) {
                            springBack();
                        } else {
                            offsetBy(-realDistance);
                        }
                    } else if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                        // Dragging moves the children half the leftover, giving resistance;
                        // integer division truncates, so realOffset −7 shifts by 3.
                        offsetBy(-realOffset / 2);
                    }
                }
            } else { // 一般都能滑动，设置偏移为0，即常态
                setOffset(0);
            }
        }
        // The whole dx is reported as consumed, so the RecyclerView sees no leftover even when
        // part of it went into the offset.
        return dx;
    }

    /**
     * 移动到指定位置
     */
    public void setOffset(int offset) {
        this.offset = offset;
        if (recyclerView != null) {
            // The adapter check runs on every offset change, so the observer follows an adapter
            // set after construction.
            updateAdapterObserver();
            // Only children attached now are translated; views attached later stay unshifted until
            // the next setOffset or post-change layout pass.
            for (int i = 0, size = recyclerView.getChildCount(); i < size; i++) {
                recyclerView.getChildAt(i).setTranslationY(offset);
            }
        }
    }

    /**
     * 移动指定量
     */
    public void offsetBy(int offset) {
        this.setOffset(this.offset + offset);
    }
}
