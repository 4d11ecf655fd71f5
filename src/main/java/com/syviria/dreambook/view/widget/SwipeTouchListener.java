package com.syviria.dreambook.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the front view of a SwipeListView row sideways to uncover the back view under it. A row
 * released past half its width, or flung in an allowed direction, opens and stays open, leaving
 * offsetLeft of the front view showing; otherwise it slides back. Open rows are remembered by
 * position and can be closed all at once.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;

    private final SwipeListView listView;
    private final int frontViewId;
    private final int backViewId;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private long animationTime;
    private float offsetLeft = 0;
    private int swipeMode = SWIPE_MODE_BOTH;
    private boolean swipeCloseAllItemsWhenMoveList = true;

    /**
     * For each position: 0 closed, -1 open to the left, 1 open to the right.
     */
    private List<Integer> openedItems = new ArrayList<Integer>();

    private float downX;
    private float downY;
    private int downPosition = AbsListView.INVALID_POSITION;
    private View frontView;
    private VelocityTracker velocityTracker;
    private boolean swiping = false;
    private int viewWidth = 1;

    public SwipeTouchListener(SwipeListView listView, int frontViewId, int backViewId) {
        this.listView = listView;
        this.frontViewId = frontViewId;
        this.backViewId = backViewId;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setSwipeCloseAllItemsWhenMoveList(boolean swipeCloseAllItemsWhenMoveList) {
        this.swipeCloseAllItemsWhenMoveList = swipeCloseAllItemsWhenMoveList;
    }

    public boolean isSwipeEnabled() {
        return swipeMode != SWIPE_MODE_NONE;
    }

    public boolean isOpened() {
        for (Integer state : openedItems) {
            if (state != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets every open row; called when the list's data changes.
     */
    public void resetItems() {
        openedItems.clear();
        ListAdapter adapter = listView.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            openedItems.add(0);
        }
    }

    private int stateOf(int position) {
        return position >= 0 && position < openedItems.size() ? openedItems.get(position) : 0;
    }

    private void setState(int position, int state) {
        while (openedItems.size() <= position) {
            openedItems.add(0);
        }
        openedItems.set(position, state);
    }

    public void closeOpenedItems() {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = 0; i < openedItems.size(); i++) {
            if (openedItems.get(i) == 0) {
                continue;
            }
            View front = null;
            if (i >= first && i <= last) {
                View row = listView.getChildAt(i - first);
                front = row == null ? null : row.findViewById(frontViewId);
            }
            if (front != null) {
                animateTo(front, 0, i, openedItems.get(i));
            } else {
                setState(i, 0);
                listView.notifyListenerClosed(i);
            }
        }
    }

    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && swipeCloseAllItemsWhenMoveList) {
                    closeOpenedItems();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    /**
     * Where the front view rests for a state: 0 closed, or moved by the row width less offsetLeft.
     */
    private float restingX(int state) {
        return state * (viewWidth - offsetLeft);
    }

    private boolean directionAllowed(int direction) {
        return swipeMode == SWIPE_MODE_BOTH
                || (swipeMode == SWIPE_MODE_RIGHT && direction > 0)
                || (swipeMode == SWIPE_MODE_LEFT && direction < 0);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!isSwipeEnabled()) {
            return false;
        }
        viewWidth = Math.max(listView.getWidth(), 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                resetTouch();
                int x = (int) event.getX();
                int y = (int) event.getY();
                downPosition = listView.pointToPosition(x, y);
                if (downPosition != AbsListView.INVALID_POSITION) {
                    View row = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                    frontView = row == null ? null : row.findViewById(frontViewId);
                    if (row != null && row.findViewById(backViewId) != null && frontView != null) {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        frontView = null;
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || frontView == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                int state = stateOf(downPosition);
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    // A closed row may only open in an allowed direction; an open row may always be
                    // pushed back towards closed.
                    int direction = deltaX > 0 ? 1 : -1;
                    if (state != 0 ? direction == -state : directionAllowed(direction)) {
                        swiping = true;
                        listView.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping) {
                    float x = restingX(state) + deltaX;
                    float min = directionAllowed(-1) || state < 0 ? -(viewWidth - offsetLeft) : 0;
                    float max = directionAllowed(1) || state > 0 ? viewWidth - offsetLeft : 0;
                    frontView.setTranslationX(Math.max(min, Math.min(max, x)));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null || frontView == null) {
                    resetTouch();
                    break;
                }
                boolean wasSwiping = swiping;
                if (swiping) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocityX = velocityTracker.getXVelocity();
                    float translation = frontView.getTranslationX();
                    int state = stateOf(downPosition);
                    int target;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityX) <= maxFlingVelocity) {
                        int direction = velocityX > 0 ? 1 : -1;
                        target = state != 0 ? (direction == -state ? 0 : state)
                                : (directionAllowed(direction) ? direction : 0);
                    } else if (Math.abs(translation) > viewWidth / 2f) {
                        target = translation > 0 ? 1 : -1;
                    } else {
                        target = 0;
                    }
                    animateTo(frontView, target, downPosition, state);
                }
                resetTouch();
                listView.resetSwipeState();
                return wasSwiping;
            }
            default:
                break;
        }
        return false;
    }

    private void animateTo(View front, final int target, final int position, final int previous) {
        front.animate().translationX(restingX(target)).setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setState(position, target);
                        if (target != 0 && previous == 0) {
                            listView.notifyListenerOpened(position);
                        } else if (target == 0 && previous != 0) {
                            listView.notifyListenerClosed(position);
                        }
                    }
                });
    }

    private void resetTouch() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swiping = false;
        frontView = null;
        downPosition = AbsListView.INVALID_POSITION;
    }
}
