package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syviria.dreambook.R;

/**
 * 下拉加载更早消息的布局：内含一个RecyclerView，列表在顶部时向下拉出头部，松手后通知监听者加载上一页。
 * Once setmHasNoNewMessage(true) says there is nothing older, pulls no longer show the header.
 */
public class MyPullToRefreshView extends LinearLayout {

    public interface RefreshListener {
        void onRefresh(MyPullToRefreshView view);
    }

    private View headerView;
    private int headerHeight;
    private RecyclerView recyclerView;
    private RefreshListener listener;
    /**
     * Minimum downward move, in pixels, before a pull starts.
     */
    private float scrollSensitive = 0;
    private int lastY;
    private boolean pulling = false;
    private boolean refreshing = false;
    private boolean hasNoNewMessage = false;

    public MyPullToRefreshView(Context context) {
        super(context);
        initHeader();
    }

    public MyPullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader();
    }

    private void initHeader() {
        setOrientation(VERTICAL);
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.letter_content_refresh_header, this, false);
        headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = headerView.getMeasuredHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        // A negative margin of its own height keeps the header hidden above the list.
        params.topMargin = -headerHeight;
        addView(headerView, 0, params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RecyclerView) {
                recyclerView = (RecyclerView) getChildAt(i);
            }
        }
    }

    public void setScrollSensitive(float scrollSensitive) {
        this.scrollSensitive = scrollSensitive;
    }

    public void setOnHeaderRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void setmHasNoNewMessage(boolean hasNoNewMessage) {
        this.hasNoNewMessage = hasNoNewMessage;
    }

    /**
     * Hides the header again after a load, whether it succeeded or not.
     */
    public void onHeaderRefreshComplete() {
        refreshing = false;
        setHeaderTopMargin(-headerHeight);
    }

    private boolean isListAtTop() {
        if (recyclerView == null) {
            return false;
        }
        if (recyclerView.getChildCount() == 0) {
            return true;
        }
        View first = recyclerView.getChildAt(0);
        return recyclerView.getChildAdapterPosition(first) == 0 && first.getTop() >= recyclerView.getPaddingTop();
    }

    private boolean canPull(int deltaY) {
        return listener != null && !refreshing && !hasNoNewMessage && deltaY > scrollSensitive && isListAtTop();
    }

    private int getHeaderTopMargin() {
        return ((LinearLayout.LayoutParams) headerView.getLayoutParams()).topMargin;
    }

    private void setHeaderTopMargin(int topMargin) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
        params.topMargin = topMargin;
        headerView.setLayoutParams(params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (canPull(y - lastY)) {
                    pulling = true;
                    lastY = y;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            return super.onTouchEvent(event);
        }
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The header follows a third of the finger, and never goes above its rest position.
                int topMargin = getHeaderTopMargin() + (y - lastY) / 3;
                setHeaderTopMargin(Math.max(topMargin, -headerHeight));
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                if (getHeaderTopMargin() >= 0) {
                    // Fully shown: hold it in place while the listener loads.
                    refreshing = true;
                    setHeaderTopMargin(0);
                    listener.onRefresh(this);
                } else {
                    setHeaderTopMargin(-headerHeight);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
