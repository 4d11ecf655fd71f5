package com.jcodecraeer.xrecyclerview;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.progressindicator.indicator.BallGridPulseIndicator;
import com.jcodecraeer.xrecyclerview.progressindicator.indicator.BaseIndicatorController;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for XRecyclerView: a RecyclerView with pull-down refresh and load-more at the end.
 * The adapter's rows are wrapped: position 0 is always the refresh header (no height unless
 * pulled or refreshing), then the views given to addHeaderView, then the adapter's rows, then the
 * load-more footer (while load-more is enabled). Pulling the list down past the header height
 * calls LoadingListener.onRefresh; coming to rest with the adapter's last row in view calls
 * onLoadMore once per round (until loadMoreComplete), and not after setNoMore(true).
 */
public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    /** View types of the wrapped rows; the adapter's own types must be below 10000. */
    private static final int TYPE_REFRESH_HEADER = 10000;
    private static final int TYPE_FOOTER = 10001;
    private static final int TYPE_HEADER = 10002;
    /** Progress style of the platform's ProgressBar; other styles show the animated indicator. */
    private static final int STYLE_SYSTEM = -1;

    private final List<View> headerViews = new ArrayList<View>();
    private final LinearLayout refreshHeader;
    private final LinearLayout footer;
    private final TextView footerText;
    private final int refreshTriggerHeight;
    private View footerProgress;
    private LoadingListener loadingListener;
    private WrapAdapter wrapAdapter;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean noMore;
    private String noMoreText = "";
    private float lastY = -1;

    // Item positions pass through unchanged: the app's adapters count the header rows themselves (DynamicAdapter).
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            wrapAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int start, int count) {
            wrapAdapter.notifyItemRangeChanged(start, count);
        }

        @Override
        public void onItemRangeChanged(int start, int count, Object payload) {
            wrapAdapter.notifyItemRangeChanged(start, count, payload);
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
            wrapAdapter.notifyItemRangeInserted(start, count);
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            wrapAdapter.notifyItemRangeRemoved(start, count);
        }

        @Override
        public void onItemRangeMoved(int from, int to, int count) {
            wrapAdapter.notifyDataSetChanged();
        }
    };

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        refreshTriggerHeight = (int) (60 * density);
        refreshHeader = new LinearLayout(context);
        refreshHeader.setGravity(Gravity.CENTER);
        refreshHeader.addView(new ProgressBar(context));
        refreshHeader.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        int padding = (int) (10 * density);
        footer.setPadding(padding, padding, padding, padding);
        footerText = new TextView(context);
        footer.addView(footerText);
        setLoadingMoreProgressStyle(STYLE_SYSTEM);
        setFooter(false);
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
        if (!enabled) {
            refreshComplete();
        }
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        if (loadingMoreEnabled != enabled) {
            loadingMoreEnabled = enabled;
            if (wrapAdapter != null) {
                wrapAdapter.notifyDataSetChanged();
            }
        }
        if (!enabled) {
            loadingMore = false;
        }
    }

    /** The refresh header always shows the platform's ProgressBar. */
    public void setRefreshProgressStyle(int style) {
    }

    /** -1: the platform's ProgressBar in the footer; any other style: the animated indicator. */
    public void setLoadingMoreProgressStyle(int style) {
        if (footerProgress != null) {
            footer.removeView(footerProgress);
        }
        if (style == STYLE_SYSTEM) {
            footerProgress = new ProgressBar(getContext());
        } else {
            int size = (int) (30 * getResources().getDisplayMetrics().density);
            footerProgress = new IndicatorView(getContext(), new BallGridPulseIndicator());
            footerProgress.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        }
        footer.addView(footerProgress, 0);
        setFooter(loadingMore);
    }

    /** The text the footer shows after setNoMore(true); "" shows no footer then. */
    public void setLoadingMoreFooterText(String text) {
        noMoreText = text == null ? "" : text;
        footerText.setText(noMoreText);
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        loadingMore = false;
        setFooter(false);
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public void removeAllHeaderView() {
        headerViews.clear();
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    /** A load-more round ended: the next scroll to the end may load more again. */
    public void loadMoreComplete() {
        loadingMore = false;
        setFooter(false);
    }

    /** The pull-refresh header stops and collapses. */
    public void refreshComplete() {
        refreshing = false;
        setRefreshHeight(0);
    }

    /** After the list was cleared: more may be loaded again, and nothing is loading. */
    public void reset() {
        setNoMore(false);
        loadMoreComplete();
        refreshComplete();
    }

    /** Hides the footer until the next load-more starts. */
    public void hideFootView() {
        setFooter(false);
    }

    /** Puts the footer back in its loading form, hidden until the next load-more starts. */
    public void resetFootView() {
        setFooter(false);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (wrapAdapter != null) {
            wrapAdapter.inner.unregisterAdapterDataObserver(observer);
        }
        wrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        super.setAdapter(wrapAdapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = event.getRawY();
                }
                float dy = event.getRawY() - lastY;
                lastY = event.getRawY();
                // At the top the refresh header is laid out as the first row.
                boolean atTop = refreshHeader.getParent() == this && refreshHeader.getTop() >= getPaddingTop();
                if (pullRefreshEnabled && !refreshing && atTop && (dy > 0 || refreshHeight() > 0)) {
                    setRefreshHeight(Math.max(0, (int) (refreshHeight() + dy / 2)));
                    if (refreshHeight() > 0) {
                        return false;
                    }
                }
                break;
            default:
                lastY = -1;
                if (pullRefreshEnabled && !refreshing && refreshHeight() > 0) {
                    if (refreshHeight() >= refreshTriggerHeight) {
                        refreshing = true;
                        setRefreshHeight(refreshTriggerHeight);
                        if (loadingListener != null) {
                            loadingListener.onRefresh();
                        }
                    } else {
                        setRefreshHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || loadingListener == null || !loadingMoreEnabled || loadingMore
                || noMore || refreshing || wrapAdapter == null) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        int last = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            for (int p : ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, p);
            }
        }
        int rows = wrapAdapter.inner.getItemCount();
        if (rows > 0 && last >= offset() + rows - 1) {
            loadingMore = true;
            setFooter(true);
            loadingListener.onLoadMore();
        }
    }

    private int offset() {
        return 1 + headerViews.size();
    }

    private int refreshHeight() {
        return refreshHeader.getLayoutParams().height;
    }

    private void setRefreshHeight(int height) {
        ViewGroup.LayoutParams params = refreshHeader.getLayoutParams();
        params.height = height;
        refreshHeader.setLayoutParams(params);
    }

    /** Shows the footer loading, or the no-more text, or nothing. */
    private void setFooter(boolean loading) {
        boolean text = !loading && noMore && noMoreText.length() > 0;
        footerProgress.setVisibility(loading ? VISIBLE : GONE);
        footerText.setVisibility(text ? VISIBLE : GONE);
        boolean shown = loading || text;
        footer.setVisibility(shown ? VISIBLE : GONE);
        // The params are changed in place: once in the list they carry the footer's ViewHolder.
        ViewGroup.LayoutParams params = footer.getLayoutParams();
        if (params == null) {
            params = new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        }
        params.height = shown ? LayoutParams.WRAP_CONTENT : 0;
        footer.setLayoutParams(params);
    }

    private static class SpecialHolder extends ViewHolder {
        SpecialHolder(View view) {
            super(view);
            setIsRecyclable(false);
        }
    }

    /** The adapter's rows between the refresh header, the added headers and the footer. */
    @SuppressWarnings("unchecked")
    private class WrapAdapter extends Adapter<ViewHolder> {

        final Adapter inner;

        WrapAdapter(Adapter inner) {
            this.inner = inner;
        }

        private boolean special(int viewType) {
            return viewType >= TYPE_REFRESH_HEADER && viewType < TYPE_HEADER + headerViews.size();
        }

        @Override
        public int getItemCount() {
            return offset() + inner.getItemCount() + (loadingMoreEnabled ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_REFRESH_HEADER;
            } else if (position < offset()) {
                return TYPE_HEADER + position - 1;
            } else if (position - offset() < inner.getItemCount()) {
                return inner.getItemViewType(position - offset());
            }
            return TYPE_FOOTER;
        }

        @Override
        public long getItemId(int position) {
            int index = position - offset();
            return index >= 0 && index < inner.getItemCount() ? inner.getItemId(index) : NO_ID;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_REFRESH_HEADER) {
                return new SpecialHolder(refreshHeader);
            } else if (viewType == TYPE_FOOTER) {
                return new SpecialHolder(footer);
            } else if (special(viewType)) {
                View header = headerViews.get(viewType - TYPE_HEADER);
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                return new SpecialHolder(header);
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (!(holder instanceof SpecialHolder)) {
                inner.onBindViewHolder(holder, position - offset());
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
            if (!(holder instanceof SpecialHolder)) {
                inner.onBindViewHolder(holder, position - offset(), payloads);
            }
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            if (!(holder instanceof SpecialHolder)) {
                inner.onViewRecycled(holder);
            }
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            if (holder instanceof SpecialHolder) {
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
                    ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
                }
            } else {
                inner.onViewAttachedToWindow(holder);
            }
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            if (!(holder instanceof SpecialHolder)) {
                inner.onViewDetachedFromWindow(holder);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager grid = (GridLayoutManager) layoutManager;
                final GridLayoutManager.SpanSizeLookup own = grid.getSpanSizeLookup();
                grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int index = position - offset();
                        return index >= 0 && index < inner.getItemCount() ? own.getSpanSize(index) : grid.getSpanCount();
                    }
                });
            }
            inner.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            inner.onDetachedFromRecyclerView(recyclerView);
        }
    }

    /** Shows an animated indicator; its animators run while the view is attached. */
    private static class IndicatorView extends View {

        private final BaseIndicatorController indicator;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private List<Animator> animators;

        IndicatorView(Context context, BaseIndicatorController indicator) {
            super(context);
            this.indicator = indicator;
            indicator.setTarget(this);
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (animators == null) {
                animators = indicator.createAnimation();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (animators != null) {
                for (Animator animator : animators) {
                    animator.cancel();
                }
                animators = null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            indicator.draw(canvas, paint);
        }
    }
}
