/*
 * Wraps a scrollable child with a header above and a footer below so the user can pull the content
 * down at its top or up at its end to start a refresh. The header is added from the constructor
 * and hidden by a negative top margin; onFinishInflate appends the footer, hidden, and finds the
 * AdapterView, ScrollView or RecyclerView child. onInterceptTouchEvent takes over a move once
 * canPull says the child is at an edge and records the direction; onTouchEvent then shifts only
 * the header's top margin, which moves the whole column, and on release either starts a refresh
 * and calls the listener or snaps back. A refresh leaves its state at 4, which blocks new pulls
 * until the matching resetHeader or resetFooter call.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.Logger;

/**
 * 自定义布局，实现下拉刷新功能
 * 
 */
@SuppressWarnings("deprecation")
public class PullToRefreshView extends LinearLayout {
	/**
	 * 底部上拉刷新的刷新接口对象
	 */
	private OnFooterRefreshListener footerRefreshListener;
	/**
	 * 松开后刷新的刷新接口对象
	 */
	private OnHeaderRefreshListener headerRefreshListener;
	/**
	 * 系统的下拉头布局
	 */
	private View headerView,footerView;
	/**
	 * 头部布局的LayoutInflater对象，下拉头部回滚箭头的旋转动画(向上，向下)，
	 */
	private LayoutInflater inflater;

	private RotateAnimation flipUpAnimation, flipDownAnimation;
	/**
	 * 上下文对象
	 */
	private Context context = null;
	/**
	 * 头部和底部的高度
	 */
	private int headerHeight, footerHeight;
	/**
	 * 上一次滚动时的y坐标
	 */
	private int lastY;

	/**
	 * 1 for a pull down at the top, 0 for a pull up at the end; set by canPull, read by moveHeader
	 * and onTouchEvent, and left unchanged when canPull returns false.
	 */
	private int pullDirection;
	/**
	 * 滚动灵敏度
	 */
	private float scrollSensitive = 0;
	/**
	 * 头部状态，底部状态
	 */
	private int headerState, footerState;

	/**
	 * Content child found by findChildViews; canPull checks each non-null one in turn.
	 */
	private AdapterView<?> adapterView;
	
	private RecyclerView recyclerView;
	
	private LinearLayoutManager layoutManager;

	private ScrollView scrollView;

	/**
	 * When true, onTouchEvent consumes every event without moving the header.
	 */
	private boolean touchDisabled;
	
	public PullToRefreshView(Context context) {
		super(context);
		this.context = context;
		initAnimations();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initAnimations();
	}

	/**
	 * 测量view,View的mearsure方法代码中已经有了测量view大小的规则，如果自定义控件，直接重写View的onMesure方法即可实现一定的效果，但是这里追加新的规则。
	 * 
	 * @param child
	 * 			要测量的view对象
	 */
	private void measureView(View child) {
		// Measures a child that has not been laid out yet, so its height can be read right after
		// inflation.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// Only a positive pixel height is measured exactly; a wrap or match height is measured
		// unbounded so the view reports its natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	private boolean canPull(int deltaY) {
		// While the header or footer is refreshing (4), no pull of either kind can start.
		if (headerState == 4 || footerState == 4) {
			return false;
		}
		if(adapterView!=null){
			// A downward move beyond the sensitivity, on a list that is empty or scrolled to its
			// first item, may pull the header.
			if (deltaY > scrollSensitive) {
				View c = adapterView.getChildAt(0);
				if (c == null) {
					/**没有子类*/
					pullDirection = 1;
					return true;
				} else if (adapterView.getFirstVisiblePosition() == 0&& c.getTop() == 0) {
					/** 第一条可见子类对象为第一条子类且该条目距离顶部为0*/
					pullDirection = 1;
					return true;
				}
				int top = c.getTop();
				int padding = adapterView.getPaddingTop();
			 // Allows 8px of slack against the list's top padding: with padding 10, a first child
			 // at top 16 still counts as at the top.
			 if (adapterView.getFirstVisiblePosition() == 0&& Math.abs(top - padding) <= 8) {
					pullDirection = 1;
					return true;
				}
			} else if (deltaY < 0) {
				View lastChild = adapterView.getChildAt(adapterView.getChildCount() - 1);
				if (lastChild == null) {
					return false;
				}
				// Pull up only when the last child's bottom fits within this layout and it is the
				// adapter's final item.
				if (lastChild.getBottom() <= getHeight()&& adapterView.getLastVisiblePosition() == adapterView.getCount() - 1) {
					pullDirection = 0;
					return true;
			}
		}
		}
		if (scrollView != null) {
			View child = scrollView.getChildAt(0);
			if (deltaY > 0 && scrollView.getScrollY() == 0) {
				pullDirection = 1;
				return true;
			} else if (deltaY < 0&& child.getMeasuredHeight() <= getHeight()+ scrollView.getScrollY()) {
				pullDirection = 0;
				return true;
			}
		}
		
		if(recyclerView !=null){
			// The layout manager must be a LinearLayoutManager or this cast throws
			// ClassCastException.
			layoutManager  =(LinearLayoutManager) recyclerView.getLayoutManager();
			if (deltaY > scrollSensitive) {
				View c = layoutManager.getChildAt(0);
				if (c == null) {
					pullDirection = 1;
					return true;
				} else if (layoutManager.findFirstVisibleItemPosition() == 0&& c.getTop() == 0) {
					pullDirection = 1;
					return true;
				}
				int top = c.getTop();
			int	padding = layoutManager.getPaddingTop();
			if (layoutManager.findFirstVisibleItemPosition() == 0&& Math.abs(top - padding) <= 8) {
					pullDirection = 1;
					return true;
				}
			} else if (deltaY < 0) {
				View lastChild = layoutManager.getChildAt(layoutManager.getChildCount() - 1);
				if (lastChild == null) {
					return false;
				}
				if (lastChild.getBottom() <= getHeight()&& layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
					pullDirection = 0;
					return true;
				}
			}
		}
		// Returning false leaves the gesture with the child.
		return false;
	}

	private void handlePullDown(int deltaY) {
		int top = moveHeader(deltaY);
		// Once the header is fully shown (top margin 0 or more) the pull is past the refresh
		// threshold; margins at or below -headerHeight change neither state.
		if (top >= 0 && headerState != 3) {
			headerState = 3;
		} else if (top < 0 && top > -headerHeight) {
			headerState = 2;
		}
	}

	private void handlePullUp(int deltaY) {
		// A pull up shows the footer first, unless no more items are flagged, then moves the
		// header up to uncover it.
		if(footerView.getVisibility() == View.GONE && !hasNoMoreMessage)	
			footerView.setVisibility(VISIBLE);
		int top = moveHeader(deltaY);
		// The threshold is the header plus footer height: with both at 60px, the header margin
		// must reach -120.
		if (Math.abs(top) >= headerHeight + footerHeight && footerState != 3) {
			footerState = 3;
		} else if (Math.abs(top) < headerHeight + footerHeight) {
			footerState = 2;
		}
	}

	private int moveHeader(int deltaY) {
		LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		// Moves are damped to 30% of finger travel: a 50px move shifts the margin by 15px.
		float newTopMargin = lparams.topMargin + deltaY * 0.3f;
		// A move against the pull's direction is ignored once the margin is back within
		// headerHeight of zero (pull up) or at or below -headerHeight (pull down), leaving the
		// margin as it is.
		if (deltaY > 0 && pullDirection == 0 && Math.abs(lparams.topMargin) <= headerHeight) {
			return lparams.topMargin;
		}
		if (deltaY < 0 && pullDirection == 1 && Math.abs(lparams.topMargin) >= headerHeight) {
			return lparams.topMargin;
		}

		// The cast drops the fraction toward zero: -60 plus 0.9 becomes -59.
		lparams.topMargin = (int) newTopMargin;

		headerView.setLayoutParams(lparams);
		invalidate();

		return lparams.topMargin;
	}

	private void initAnimations() {
		flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF,0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(250);
		flipUpAnimation.setFillAfter(true);

		flipDownAnimation = new RotateAnimation(-180, 0,RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(250);
		flipDownAnimation.setFillAfter(true);

		// The header is inflated during construction, so it is the first child, ahead of any
		// children from XML.
		inflater = LayoutInflater.from(getContext());
		initHeader();
	}

	/**
	 * 初始化头部
	 */
	private void initHeader() {
		headerView = inflater.inflate(R.layout.letter_content_refresh_header,
				this, false);
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, headerHeight);
		// A top margin of minus its height places the header just above the visible area; every
		// later move changes only this margin.
		layoutParams.topMargin = -headerHeight;
		addView(headerView, layoutParams);
	}

	/**
	 * 对下拉底部的页面元素进行初始化。
	 */
	private void initFooter() {
		// Reuses the header layout; it stays GONE until a pull up reveals it.
		footerView = inflater.inflate(R.layout.letter_content_refresh_header, this, false);
		footerView.setVisibility(GONE);
		measureView(footerView);
		footerHeight = footerView.getMeasuredHeight();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, footerHeight);
		addView(footerView,layoutParams);
	}

	/**
	 * 查找下拉头部中剩余的子view.
	 */
	private void findChildViews() {
		int count = getChildCount();
		// By this point the header and footer are already children, so the count includes them.
		if (count < 2) {
			throw new IllegalArgumentException(
					"this layout must contain 3 child views,and AdapterView or ScrollView must in the second position!");
		}
		View view = null;
		// If several children share a type, the last one found is kept.
		for (int i = 0; i < count; ++i) {
			view = getChildAt(i);
			if (view instanceof AdapterView<?>) {
				adapterView = (AdapterView<?>) view;
			}
			if (view instanceof ScrollView) {
				scrollView = (ScrollView) view;
			}
			if(view instanceof RecyclerView){
				recyclerView = (RecyclerView) view;
			}
		}
		if (adapterView == null && scrollView == null && recyclerView== null) {
			throw new IllegalArgumentException("must contain a AdapterView or ScrollView in this layout!");
		}
	}

	private int getHeaderTopMargin() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		return params.topMargin;
	}

	/**
	 * 刷新尾部
	 */
	private void triggerFooterRefresh() {
		footerState = 4;
		// Holding the margin at -(headerHeight + footerHeight) keeps the footer in view during the
		// refresh.
		setHeaderTopMargin(-(headerHeight + footerHeight));
		if (footerRefreshListener != null) {
			footerRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * 设置上拉头部的距离
	 * @param topMargin
	 */
	private void setHeaderTopMargin(int topMargin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		headerView.setLayoutParams(params);
		invalidate();
	}

	/**
	 * 开始头部刷新，更改头部状态，设置头部距离，调用刷新接口方法。
	 */
	public void startHeaderRefreshing() {
		// State 4 is set before the listener runs, so every pull is refused until resetHeader.
		headerState = 4;
		setHeaderTopMargin(0);
		if (headerRefreshListener != null) {
			headerRefreshListener.onHeaderRefresh(this);
		}
	}

	/**
	 * 重置头部，就是调成初始位置。
	 */
	public void resetHeader() {
		setHeaderTopMargin(-headerHeight);
		headerState = 2;
	}
	/**
	 * 重置脚部，就是调到初始位置。
	 */
	public void resetFooter(){
		// Restores the header's resting margin as well, because a pull up moves the whole column
		// through that margin.
		setHeaderTopMargin(-headerHeight);
		footerView.setVisibility(GONE);
		footerState = 2;
	}

	public void setLastUpdated(CharSequence lastUpdated) {
	}
	/**
	 * 获取脚部视图
	 * @return
	 */
	public View getmFooterView() {
		return footerView;
	}

	public boolean getmHasNoMoreMessage() {
		return hasNoMoreMessage;
	}

	/**
	 * When true, a pull up still moves the content but leaves the footer hidden.
	 */
	private boolean hasNoMoreMessage = false;
	public void setmHasNoMoreMessage(boolean mHasNoMoreMessage) {
		this.hasNoMoreMessage = mHasNoMoreMessage;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The footer is appended after the XML children, and before findChildViews so its count
		// check includes the footer.
		initFooter();
		findChildViews();
	}

	/**
	 * 注意仅仅Viewgroup是有这个方法，子view没有。它的作用就是控制事件能否向子view进行传递，如果不处理事件，默认返回是false，如果处理，返回true。
	 * @param event
	 * @return
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// On down the start Y is recorded; a move is intercepted as soon as canPull approves the
		// travel measured from that point, e.g. down at 500 and a move to 520 gives 20.
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - lastY;
			if (canPull(deltaY)) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}
	/**
	 * ViewGroup 重写onTouchEvent方法需要注意
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(touchDisabled){
			return true;
		}
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release a pull down refreshes only if the header is fully shown (margin 0 or
			// more), and a pull up only if the margin reached -(headerHeight + footerHeight);
			// otherwise the header returns to -headerHeight.
			int topMargin = getHeaderTopMargin();
			if (pullDirection == 1) {
				if (topMargin >= 0) {
					// 开始刷新
					startHeaderRefreshing();

				} else {
					// 还没有执行刷新，重新隐藏
					setHeaderTopMargin(-headerHeight);
				}
			}else if(pullDirection == 0){
				if (Math.abs(topMargin) >= headerHeight+footerHeight) {
					// 开始刷新
					triggerFooterRefresh();

				} else {
					// 还没有执行刷新，重新隐藏
					setHeaderTopMargin(-headerHeight);
				}
			}
			
			// footerState 2 means the last pull up fell short or the footer was reset, so the
			// footer is hidden again.
			if(footerState == 2){
				footerView.setVisibility(GONE);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - lastY;
			// The header moves only when a listener for that direction is set; lastY is then
			// updated so each move applies only the new travel.
			if (pullDirection == 1) {
				Logger.logDebug("pull down!parent view move!");
				if ( headerRefreshListener != null) {
					handlePullDown(deltaY);
				}
			}else if(pullDirection == 0){
				Logger.logDebug("pull up!parent view move!");
				if(footerRefreshListener != null){
					handlePullUp(deltaY);
				}
			}
			lastY = y;
		
			break;
		}
		return super.onTouchEvent(event);
	}

	// 定义头部下拉刷新的接口
	public interface OnHeaderRefreshListener {
		/**
		 * Called synchronously from startHeaderRefreshing once the header is held open; it stays
		 * open and pulls stay blocked until resetHeader is called.
		 */
		public void onHeaderRefresh(PullToRefreshView view);
	}

	// 定义底部上拉刷新接口
	public interface OnFooterRefreshListener {
		/**
		 * Called synchronously from triggerFooterRefresh with the footer held in view; pulls stay
		 * blocked until resetFooter is called.
		 */
		public void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * 设置下拉刷新底部监听器
	 *
	 * @param footerRefreshListener
	 */
	public void setOnFooterRefreshListener(
			OnFooterRefreshListener footerRefreshListener) {
		this.footerRefreshListener = footerRefreshListener;
	}

	/**
	 * 设置下拉刷新头部监听器
	 */
	public void setOnHeaderRefreshListener(
			OnHeaderRefreshListener headerRefreshListener) {
		this.headerRefreshListener = headerRefreshListener;
	}

	/**
	 * 设置下拉的灵敏度。
	 * @param scrollSensitive
	 */
	public void setScrollSensitive(float scrollSensitive) {
		this.scrollSensitive = scrollSensitive;
	}
	
}
