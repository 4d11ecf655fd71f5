/*
 * A FrameLayout that keeps one content child docked at the bottom, showing only a strip of
 * collapsedHeight until a tap or upward drag raises it to expandedOffset above the bottom, with an
 * optional dimming mask layer behind it. onLayout tags the inflated mask 1 and every other child
 * 2, and the rest of the class finds the moving panel through findViewWithTag(2).
 * dispatchTouchEvent feeds each event to a VelocityTracker and routes down, move and up to
 * handleTouchDown, handleTouchMove and handleTouchUp, which share the down position, the dragging
 * and touchStarted flags and the computed velocities. handleTouchUp chooses expand, collapse or a
 * spring-back, and expand and collapse animate the panel's Y, the mask alpha, the expanded flag
 * and the host activity's layers. onMeasure must have run first, because measuredHeight anchors
 * every position and threshold.
 */
package com.syviria.dreambook.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.DreamTreeActivity;
import com.syviria.dreambook.util.ScreenUtil;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 *  底部的滑动的panel
 */
public class SlideBottomPanel extends FrameLayout {
    /**
     * Static, so the constructor's assignment from collapsedHeight is shared by every instance,
     * and the last panel constructed sets it for all of them.
     */
    private static float clickDistance = 5;// 点击事件的有效距离
    private static final String TAG = SlideBottomPanel.class.getSimpleName();
    private Context context;
    /**
     * Minimum upward raw-Y travel before a move that starts in the bottom band is passed to
     * handleTouchMove.
     */
    private final int minSwipeDistance = (int) getResources().getDimension(R.dimen.login_register_15);

    private float downRawY;// 手指按下的位置

    private float moveRawY;// 手指滑动的位置

    private float upRawY;// 手指离开的位置

    private boolean scrollTag;// 为 true 时触摸事件直接交给子视图处理
    private float density;
    private DarkFrameLayout maskLayout;
    private int screenHeight;// 屏幕的高度
    private int screenWidth;// 屏幕的宽度
    private int measuredHeight;
    private long downTime;
    private float downX;
    private float downY;

    private float lastY;
    private float deltaY;

    private float yVelocity;
    private float xVelocity;

    private boolean animating = false;

    private int minFlingVelocity;

    private int childCount;
    private VelocityTracker velocityTracker;
    private int maxFlingVelocity;

    private int layoutResId;
    private MoveCallback moveCallback;
    /**
     * The expanded panel's top sits at measuredHeight - expandedOffset; the default is 380dp.
     */
    private float expandedOffset;

    /**
     * The collapsed panel's top sits at measuredHeight - collapsedHeight; the default is 60dp, and
     * the value also becomes the tap radius.
     */
    private float collapsedHeight;

    /**
     * Vertical distance that separates a real swipe from a small movement, both when deciding to
     * expand and when deciding between spring-back and collapse.
     */
    private float swipeThreshold;
    private int animDuration;
    /**
     * Set to true as soon as expand starts its animation, and set to false only when a collapse
     * animation ends or is cancelled.
     */
    private boolean expanded = false;
    private boolean dragging = false;
    private boolean dimEnabled = true;
    private boolean clamp = true;
    private boolean manageSecondChild = false;
    private boolean touchStarted = false;
    private Interpolator expandInterpolator = new AccelerateInterpolator();
    private Interpolator collapseInterpolator = new AccelerateInterpolator();
    private float touchSlop;
    private boolean unusedFlag = false;

    public interface MoveCallback {
        void onStateChanged(boolean isExpand);
    }

    /**
     * The callback gets true when expand starts and false when collapse starts, in both cases
     * before the animation runs.
     */
    public void setMoveCallBack(MoveCallback moveCallBack) {
        this.moveCallback = moveCallBack;
    }

    public SlideBottomPanel(Context context) {
        this(context, null);
    }

    public SlideBottomPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideBottomPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        screenWidth = ScreenUtil.getScreenWidth(this.context);
        screenHeight = ScreenUtil.getScreenHeight(this.context);
        density = getResources().getDisplayMetrics().density;
        final ViewConfiguration configuration = ViewConfiguration.get(this.context);
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
        // Unset attributes fall back to 380dp, 60dp and 30dp for the offsets and threshold, and to
        // 250 ms for the animation.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideBottomPanel, defStyle, 0);
        layoutResId = a.getResourceId(R.styleable.SlideBottomPanel_panelLayout, -1);
        expandedOffset = a.getDimension(R.styleable.SlideBottomPanel_panelExpandedOffset, dpToPx(380));
        clamp = a.getBoolean(R.styleable.SlideBottomPanel_panelClamp, true);
        collapsedHeight = a.getDimension(R.styleable.SlideBottomPanel_panelCollapsedHeight, dpToPx(60));
        clickDistance = collapsedHeight;
        swipeThreshold = a.getDimension(R.styleable.SlideBottomPanel_panelSwipeThreshold, dpToPx(30));
        animDuration = a.getInt(R.styleable.SlideBottomPanel_panelAnimDuration, 250);
        manageSecondChild = a.getBoolean(R.styleable.SlideBottomPanel_panelManageSecondChild, false);
        dimEnabled = a.getBoolean(R.styleable.SlideBottomPanel_panelDimEnabled, true);
        a.recycle();
        // Needs layoutResId, which was read above, to decide whether to inflate the mask.
        initContentLayer();
    }

    private double distance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Builds the scroll range as the first child's bottom plus any overscroll; for example, with
     * content height 500, child bottom 800 and scrollY 350, overScrollBottom is 300, so the range
     * becomes 800 + 50 = 850.
     */
    private int computeScrollRange(ScrollView view) {
        final int count = view.getChildCount();
        final int contentHeight = view.getHeight() - view.getPaddingBottom() - view.getPaddingTop();
        if (count == 0) {
            return contentHeight;
        }
        int scrollRange = view.getChildAt(0).getBottom();
        final int scrollY = view.getScrollY();
        final int overScrollBottom = Math.max(0, scrollRange - contentHeight);
        if (scrollY < 0) {
            scrollRange -= scrollY;
        } else if (scrollY > overScrollBottom) {
            scrollRange += scrollY - overScrollBottom;
        }

        return scrollRange;
    }

    /**
     * Hit-tests from the topmost child down, shifting each child's bounds by measuredHeight -
     * expandedOffset so raw touch Y is compared in the expanded panel's frame; with measuredHeight
     * 1000 and expandedOffset 400, a child spanning 0..200 matches y from 600 to 800.
     */
    private View findChildAt(ViewGroup root, float x, float y) {
        View touchTarget = null;
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            final View child = root.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() + measuredHeight - expandedOffset
                    && y < child.getBottom() + measuredHeight - expandedOffset) {
                touchTarget = child;
                break;
            }
        }
        return touchTarget;
    }

    private void handleTouchUp(MotionEvent event) {
        // 如果手指在屏幕下半部分按下并向下移动后离开 就不处理.
        if (downRawY > screenHeight / 2 && (downRawY - upRawY) < 0) {
            return;
        }
        // Only gestures that handleTouchDown accepted continue, and the flag is cleared so the
        // same gesture is not processed twice.
        if (!touchStarted) {
            return;
        }
        touchStarted = false;
        final long curTime = System.currentTimeMillis();
        final long time = curTime - downTime;
        computeVelocity();

        // Expands when collapsed and the finger rose more than swipeThreshold, for example down at
        // 900 and up at 850 with a 30px threshold, or on any upward fling whose Y speed beats the
        // minimum fling speed and the X speed.
        if ((!expanded && event.getY() - downY < 0 && Math.abs(event.getY()
                - downY) > swipeThreshold)
                || (Math.abs(yVelocity) > minFlingVelocity
                && Math.abs(yVelocity) > Math.abs(xVelocity) && yVelocity < 0)) {
            expand();
        } else if (!expanded && time < 300
                && distance(downX, downY, event.getX(), event.getY()) < clickDistance) {
            expand();
        } else if (!expanded && dragging && (event.getY() - downY > 0 || Math.abs(event.getY()
                - downY) < swipeThreshold)) {
            collapse();
        }
        // With expandedTop = 600 and a threshold of 30, a panel at 620 springs back to 600 and one
        // at 650 collapses; a panel exactly at 630 matches neither branch and stays where it is.
        if (expanded) {
            final View secondChild = findViewWithTag(2);
            final float currentY = ViewHelper.getY(secondChild);
            if (currentY < measuredHeight - expandedOffset
                    || currentY < measuredHeight - expandedOffset + swipeThreshold)// 回弹
            {
                ObjectAnimator animator = ObjectAnimator.ofFloat(secondChild, "y",
                        currentY, measuredHeight - expandedOffset);
                animator.setDuration(animDuration).start();

            } else if (currentY > measuredHeight - expandedOffset + swipeThreshold)
                collapse();
        }

        // Clears the drag state so the next gesture begins from rest.
        dragging = false;
        deltaY = 0;

    }

    /**
     * Restores child index 1 of the panel at its origin; getChildAt returns null when that child
     * does not exist, and the resulting NullPointerException is caught.
     */
    private void showSecondChild(View v) {
        if (v instanceof ViewGroup && manageSecondChild) {
            try {
                final View child = ((ViewGroup) v).getChildAt(1);
                if (child.getVisibility() != View.VISIBLE) {
                    child.layout(0, 0,
                            child.getMeasuredWidth(),
                            child.getMeasuredHeight());
                    child.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A positive direction means the finger moved up since down. The check looks at the touched
     * child of the panel and one level below it, and only AbsListView and ScrollView count;
     * anything else returns false, so the panel drags instead.
     */
    private boolean canScrollChild(int direction) {
        final View secondChild = findViewWithTag(2);
        if (secondChild instanceof ViewGroup) {
            final View touchTarget = findChildAt((ViewGroup) secondChild, downX, downY);
            if (touchTarget == null)
                return false;

            if (touchTarget instanceof AbsListView) {
                // API 19 and later use canScrollList, and older versions use the manual check
                // below.
                return Build.VERSION.SDK_INT >= 19 ? ((AbsListView) touchTarget).canScrollList(direction) : canScrollAbsList((AbsListView) touchTarget, direction);
            } else if (touchTarget instanceof ScrollView) {
                return Build.VERSION.SDK_INT >= 14 ? ((ScrollView) touchTarget).canScrollVertically(direction) : canScrollScrollView((ScrollView) touchTarget, direction);
            } else if (touchTarget instanceof ViewGroup) {
                final View lastTarget = findChildAt((ViewGroup) touchTarget,
                        downX - touchTarget.getLeft(), downY - touchTarget.getTop());
                if (lastTarget == null)
                    return false;
                if (lastTarget instanceof ViewGroup) {
                    if (lastTarget instanceof AbsListView) {
                        return Build.VERSION.SDK_INT >= 19 ? ((AbsListView) lastTarget).canScrollList(direction) : canScrollAbsList((AbsListView) lastTarget, direction);
                    } else if (lastTarget instanceof ScrollView) {
                        return Build.VERSION.SDK_INT >= 14 ? ((ScrollView) lastTarget).canScrollVertically(direction) : canScrollScrollView((ScrollView) lastTarget, direction);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scrolling down is possible when items remain after the visible ones or the last child ends
     * below the padded bottom; scrolling up is possible when the first visible position is above 0
     * or the first child starts above the top padding.
     */
    private boolean canScrollAbsList(AbsListView view, int direction) {
        int childCount = view.getChildCount();

        if (childCount == 0) {
            return false;
        }

        int firstPosition = view.getFirstVisiblePosition();

        if (direction > 0) {
            int lastBottom = view.getChildAt(childCount - 1).getBottom();
            int lastPosition = firstPosition + childCount;
            return lastPosition < view.getCount() || lastBottom > view.getHeight() - view.getPaddingBottom();
        }
        int firstTop = view.getChildAt(0).getTop();
        return firstPosition > 0 || firstTop < view.getPaddingTop();
    }

    /**
     * A range of 0 means the content fits exactly; the downward test keeps one pixel of tolerance
     * below the end.
     */
    private boolean canScrollScrollView(ScrollView view, int direction) {
        int offset = Math.max(0, view.getScrollY());
        int range = computeScrollRange(view) - view.getHeight();
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    /**
     * dp to px,
     *
     * @param dp dp
     * @return the value of pixels
     */
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 60dp at density 2.75 gives 165 + 0.5, which truncates to
        // 165.
        return (int) (dp * density + 0.5f);
    }

    private void handleTouchMove(MotionEvent event) {
        // The panel moves only while collapsed, or when the touched scrollable child cannot scroll
        // further in the gesture's direction, so inner lists scroll first.
        if (!expanded || !canScrollChild((int) (downY - event.getY()))) {
            computeVelocity();

            // A mostly horizontal gesture leaves the panel alone.
            if (Math.abs(xVelocity) > Math.abs(yVelocity)) {
                return;
            }
            // Dragging starts once vertical travel passes the touch slop while horizontal travel
            // stays inside it; lastY is reset so the first delta is measured from this point.
            if (!dragging && (Math.abs(event.getY() - downY) > touchSlop
                    && Math.abs(event.getX() - downX) < touchSlop)) {
                dragging = true;
                lastY = event.getY();

            }

            if (dragging) {
                deltaY = event.getY() - lastY;

                lastY = event.getY();

                final View secondChild = findViewWithTag(2);
                if (manageSecondChild && expanded) {
                    hideSecondChild(secondChild);
                }
                if (maskLayout != null && dimEnabled) {
                    final float currentY = ViewHelper.getY(secondChild);
                    // Maps Y to an alpha between 0 and 159; with measuredHeight 1000 and
                    // collapsedHeight 100, Y 450 gives (1 - 450/900) * 159 = 79.
                    if ((currentY > measuredHeight - expandedOffset
                            && currentY < measuredHeight - collapsedHeight)) {
                        maskLayout.setCurrentAlpha((int) ((1 - (currentY / (measuredHeight - collapsedHeight))) * 159));
                    }
                }

                // Clamping keeps the top between the expanded and collapsed positions; with
                // expandedTop 600, currentY 610 and delta -30, the target of 580 is past the
                // limit, so the panel moves only -10 and lands on 600.
                if (!clamp) {
                    secondChild.offsetTopAndBottom((int) deltaY);
                } else {
                    final float currentY = ViewHelper.getY(secondChild);
                    if (deltaY + currentY <= measuredHeight - expandedOffset) {
                        secondChild.offsetTopAndBottom((int) (measuredHeight - expandedOffset
                                - currentY));
                    } else if (deltaY + currentY >= measuredHeight - collapsedHeight) {
                        secondChild.offsetTopAndBottom((int) (measuredHeight - collapsedHeight
                                - currentY));
                    } else {
                        secondChild.offsetTopAndBottom((int) deltaY);
                    }
                }
            }
        }
    }

    private void hideSecondChild(View v) {
        if (v instanceof ViewGroup && manageSecondChild) {
            try {
                final View child = ((ViewGroup) v).getChildAt(1);
                child.setVisibility(View.INVISIBLE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns true only for a collapsed touch inside the bottom strip, which makes dispatch
     * consume the down. An expanded touch on the panel sets touchStarted but returns false so
     * children still get the down, and an expanded touch above the panel collapses it.
     */
    private boolean handleTouchDown(MotionEvent event) {
        downTime = System.currentTimeMillis();
        downX = event.getX();
        downY = lastY = event.getY();
        if (!expanded && lastY > (measuredHeight - collapsedHeight)) {
            touchStarted = true;
            return true;
        } else if (!expanded && lastY <= (measuredHeight - collapsedHeight)) {
            return touchStarted = false;
        } else if ((expanded && lastY > (measuredHeight - expandedOffset))) {
            touchStarted = true;

        } else if (expanded && lastY < (measuredHeight - expandedOffset)) {

            collapse();
            touchStarted = false;
        }
        return false;
    }

    /**
     * The mask gets tag 1 so onLayout leaves it in place, and it keeps a reference back to this
     * panel.
     */
    private void initContentLayer() {
        if (layoutResId != -1) {
            maskLayout = new DarkFrameLayout(context);// 滑动时的黑色蒙板
            final View child = LayoutInflater.from(context).inflate(layoutResId, null);
            maskLayout.addView(child);
            maskLayout.setTag(1);
            maskLayout.setSlideBottomPanel(this);
            addView(maskLayout);
        }
    }

    /**
     * Obtained lazily on the first event of a gesture and released on up.
     */
    private void trackVelocity(MotionEvent e) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);
    }

    /**
     * Units of 1000 give pixels per second, capped at the maximum fling speed; this depends on
     * trackVelocity having run, which dispatchTouchEvent does for every event.
     */
    private void computeVelocity() {
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        xVelocity = velocityTracker.getXVelocity();
        yVelocity = velocityTracker.getYVelocity();
    }

    /**
     * Released after every up, so each gesture measures its own velocity.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * collapses the panel
     */
    public void collapse() {
        // This method does not test expanded. The callback is told the panel collapses before
        // the animation runs.
        if (animating)
            return;
        if (moveCallback != null) {
            moveCallback.onStateChanged(false);
        }
        final View secondChild = findViewWithTag(2);
        // Mask alpha during collapse is scaled against this collapsed top rather than the measured
        // height.
        final int collapsedTop = (int) (measuredHeight - collapsedHeight);
        final ValueAnimator translationAnimator = ValueAnimator.ofFloat(ViewHelper.getY(secondChild), measuredHeight - collapsedHeight);
        translationAnimator.setInterpolator(collapseInterpolator);
        translationAnimator.setTarget(secondChild);
        translationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float f = (Float) animation.getAnimatedValue();
                ViewHelper.setY(secondChild, f);
                // The mask fades only while the panel is above the collapsed top.
                if (maskLayout != null && dimEnabled && f < collapsedTop) {
                    maskLayout.setCurrentAlpha((int) ((1 - (f / collapsedTop)) * 159));
                }

            }
        });
        translationAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ((DreamTreeActivity) context).bringTreeToFront();
                // The context must be a DreamTreeActivity, because the end handler casts it to
                // call into the activity. isExpanded keeps returning true until this point.
                animating = false;
                expanded = false;
                showSecondChild(secondChild);
                ((DreamTreeActivity) context).showFrontLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
                expanded = false;
                showSecondChild(secondChild);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        translationAnimator.start();
    }

    /**
     * expands the panel
     */
    public void expand() {
        if (expanded)
            return;
        if (animating) {
            return;
        }
        if (maskLayout != null && dimEnabled) {
            // The mask is dimmed before the panel starts moving.
            maskLayout.setDimmed(true);
        }
        if (moveCallback != null) {
            // expanded is always false at this point, so the callback receives true.
            moveCallback.onStateChanged(!expanded);
        }
        final View secondChild = findViewWithTag(2);
        final ValueAnimator translationAnimator = ValueAnimator.ofFloat(
                ViewHelper.getY(secondChild), measuredHeight - expandedOffset)
                .setDuration(animDuration);
        translationAnimator.setTarget(secondChild);
        translationAnimator.setInterpolator(expandInterpolator);
        translationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float f = (Float) animation.getAnimatedValue();
                ViewHelper.setY(secondChild, f);
                if (maskLayout != null && dimEnabled) {
                    // Once the mask reaches 159, updates stop changing it.
                    if (maskLayout.getCurrentAlpha() != 159)
                        maskLayout
                                .setCurrentAlpha((int) ((1 - (f / (measuredHeight - collapsedHeight))) * 159));
                }
            }
        });
        translationAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ((DreamTreeActivity) context).hideFrontLayout();
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        translationAnimator.start();
        // The flag flips right after start, so isExpanded reports true during the animation, and
        // child index 1 is hidden at once.
        expanded = true;
        hideSecondChild(secondChild);
    }

    /**
     * tells if the panel is currently expanded
     */
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        // Every event is tracked, including ones later passed straight to children.
        trackVelocity(event);
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downRawY = event.getRawY();
                if (handleTouchDown(event)) {
                    result = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                moveRawY = event.getRawY();
                if (scrollTag) {
                    // 判断事件谁来处理?
                    return super.dispatchTouchEvent(event);
                }
                // An upward move that starts inside the bottom band, whose height comes from a
                // resource, raises this panel above its siblings and hides the activity's
                // frontLayout.
                if (downRawY - moveRawY > 0 && downRawY > screenHeight - context.getResources().getDimension(R.dimen.login_register_78)) {
                    bringToFront();
                    ((DreamTreeActivity) context).frontLayout.setVisibility(View.GONE);
                }

                // Upward travel larger than minSwipeDistance from the bottom band, or any downward
                // travel, goes to handleTouchMove; smaller upward moves are ignored.
                if (downRawY - moveRawY > minSwipeDistance && downRawY > screenHeight - context.getResources().getDimension(R.dimen.login_register_78)) {
                    handleTouchMove(event);
                } else if (downRawY - moveRawY < 0) {
                    handleTouchMove(event);
                }
                break;

            case MotionEvent.ACTION_UP:
                upRawY = event.getRawY();
                // An upward release is always handled, while a downward release is handled only
                // when it ends in the lower half of the screen.
                if (downRawY - upRawY > 0) {
                    handleTouchUp(event);
                } else if ((downRawY - upRawY) < 0 && upRawY > screenHeight / 2) {
                    handleTouchUp(event);
                }
                // Falls through to default, so result stays false and the up also reaches the
                // children.
                recycleVelocityTracker();

            default:
                result = false;
                break;
        }
        // Children still receive each event except a down that handleTouchDown consumed.
        final boolean handled = result || super.dispatchTouchEvent(event);
        Log.d("dispatchTouchEvent", handled + "");
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepts only after a drag has begun, after which the children receive a cancel and
        // the rest of the gesture stays with the panel.
        return dragging;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        childCount = getChildCount();
        final int collapsedTop = (int) (measuredHeight - collapsedHeight);
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getTag() != null && (Integer) child.getTag() == 1)
                continue;
            child.layout(
                    0,
                    collapsedTop,
                    child.getMeasuredWidth(),
                    collapsedTop + child.getMeasuredHeight());
            child.setTag(2);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached because all touch thresholds and animation targets are computed from it.
        measuredHeight = getMeasuredHeight();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every event that reaches it, so the rest of the gesture keeps arriving.
        return true;
    }

    /**
     * While the tag is set, move events skip the panel logic and go straight to the children.
     */
    public void setScrollTag(boolean scrollTag) {
        this.scrollTag = scrollTag;
        invalidate();
    }

}
