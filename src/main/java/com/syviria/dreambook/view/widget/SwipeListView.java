/*
 * ListView whose rows can be swiped sideways to show a back view; the swiping is done by a
 * SwipeTouchListener that initAttributes builds from XML attributes. onInterceptTouchEvent
 * decides, gesture by gesture, who owns the touch. While a row is open, a down closes it, and
 * later move events are swallowed in dispatchTouchEvent until an intercept call finds no row open.
 * Otherwise the first move beyond the slop chooses horizontal, which is forwarded to the listener,
 * or vertical, which lets the list scroll. Adapter data changes reset the listener's row state
 * through a registered observer.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syviria.dreambook.R;

public class SwipeListView extends ListView {
	// 触摸滑动方向状态
	private static final int SWIPE_NONE = 0;
	private static final int SWIPE_X = 1;
	private static final int SWIPE_Y = 2;

	/**
	 * Reference point for the slop test. It is set on each down and moved whenever a move crosses
	 * the slop.
	 */
	private float downX, downY;

	private SwipeListViewListener swipeListViewListener;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs);
	}

	/**
	 * Direction chosen by updateSwipeDirection. It stays until a down, a cancel or
	 * resetSwipeState.
	 */
	private int swipeState = SWIPE_NONE;
	/**
	 * Ids of each row's front and back views, taken from attributes or else from the
	 * swipelist_frontview and swipelist_backview ids. initAttributes never returns with either
	 * still zero.
	 */
	int frontViewId = 0;
	int backViewId = 0;

	private int touchSlop;

	private SwipeTouchListener touchListener;

	/**
	 * Distances are truncated to int before they are compared with touchSlop. Y is tested after X,
	 * so a diagonal move past the slop on both axes ends as SWIPE_Y: with slop 16, dx 20 and dy 18
	 * give SWIPE_Y. Crossing the slop also moves the reference point, so the next test measures
	 * from there.
	 */
	private void updateSwipeDirection(float x, float y) {
		int absoluteX = (int) Math.abs(x - downX);
		int absoluteY = (int) Math.abs(y - downY);

		boolean changedX = absoluteX > touchSlop;
		boolean changedY = absoluteY > touchSlop;

		if (changedX) {
			swipeState = SWIPE_X;
			downX = x;
			downY = y;
		}

		if (changedY) {
			swipeState = SWIPE_Y;
			downX = x;
			downY = y;
		}
	}

	/**
	 * Runs from both constructors, before any other method uses touchListener. The listener is
	 * installed as both the touch listener and the scroll listener.
	 */
	private void initAttributes(AttributeSet attrs) {
		long animationTime = 0;
		float offsetLeft = 0;
		int swipeMode = SwipeTouchListener.SWIPE_MODE_BOTH;
		boolean swipeCloseAllItemsWhenMoveList = true;

		if (attrs != null) {
			TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.SwipeListView);
			swipeMode = styled.getInt(R.styleable.SwipeListView_swipeMode, SwipeTouchListener.SWIPE_MODE_BOTH);
			offsetLeft = styled.getDimension(R.styleable.SwipeListView_swipeOffsetLeft, 0);
			animationTime = styled.getInteger(R.styleable.SwipeListView_swipeAnimationTime, 0);
			swipeCloseAllItemsWhenMoveList = styled.getBoolean(R.styleable.SwipeListView_swipeCloseAllItemsWhenMoveList, true);
			frontViewId = styled.getResourceId(R.styleable.SwipeListView_swipeFrontView, 0);
			backViewId = styled.getResourceId(R.styleable.SwipeListView_swipeBackView, 0);
			styled.recycle();
		}

		if (frontViewId == 0 || backViewId == 0) {
			frontViewId = getContext().getResources().getIdentifier("swipelist_frontview", "id",
					getContext().getPackageName());
			backViewId = getContext().getResources().getIdentifier("swipelist_backview", "id",
					getContext().getPackageName());
			// Construction fails with a RuntimeException when neither the attributes nor the
			// fallback ids resolve.
			if (frontViewId == 0 || backViewId == 0) {
				throw new RuntimeException(
						String.format(
								"You forgot the attributes swipeFrontView or swipeBackView. You can add this attributes or use '%s' and '%s' identifiers",
								"swipelist_frontview", "swipelist_backview"));
			}
		}

		// The paging touch slop is used here rather than the plain touch slop as the threshold for
		// choosing a direction.
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
		touchListener = new SwipeTouchListener(this, frontViewId, backViewId);
		// A zero or missing swipeAnimationTime leaves the listener's own animation time unchanged.
		if (animationTime > 0)
			touchListener.setAnimationTime(animationTime);
		touchListener.setOffsetLeft(offsetLeft);
		touchListener.setSwipeMode(swipeMode);
		touchListener.setSwipeCloseAllItemsWhenMoveList(swipeCloseAllItemsWhenMoveList);
		setOnTouchListener(touchListener);
		// ListView holds a single scroll listener, so a later setOnScrollListener call on this
		// view replaces the swipe listener's one.
		setOnScrollListener(touchListener.getScrollListener());
	}

	private boolean isItemOpened() {
		return touchListener.isOpened();
	}

	public void resetSwipeState() {
		swipeState = SWIPE_NONE;
	}

	protected void notifyListenerOpened(int position) {
		if (swipeListViewListener != null && position != INVALID_POSITION) {
			swipeListViewListener.onOpened(position);
		}
	}

	public void closeOpenItems() {
		touchListener.closeOpenedItems();
	}

	protected void notifyListenerClosed(int position) {
		if (swipeListViewListener != null && position != INVALID_POSITION) {
			swipeListViewListener.onClosed(position);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// While interceptEnabled is false, moves are consumed here and never reach interception or
		// the rows.
		if (action == MotionEvent.ACTION_MOVE) {
			if (!interceptEnabled){
			return true;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	private boolean interceptEnabled = true;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = android.support.v4.view.MotionEventCompat.getActionMasked(ev);
		final float x = ev.getX();
		final float y = ev.getY();

		// With the view or swiping disabled, interception is left entirely to ListView.
		if (!isEnabled() || !touchListener.isSwipeEnabled()) {
			return super.onInterceptTouchEvent(ev);
		}
		
		// While a row is open the list never intercepts. A down closes the open rows and disables
		// moves, and up or cancel are still passed to the listener.
		if (isItemOpened()) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					closeOpenItems();
					interceptEnabled = false;
					return false;
	
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					touchListener.onTouch(this, ev);
					return false;

				default:
					return false;
			}
		}else{
			interceptEnabled = true;
		}

		// Once a horizontal swipe is chosen, every event goes to the listener, and its return
		// value decides interception.
		if (swipeState == SWIPE_X) {
			return touchListener.onTouch(this, ev);
		}

		switch (action) {
			// ListView sees the down so it can still start a scroll or a click later. The listener
			// records the down too, and the slop reference starts here.
			case MotionEvent.ACTION_DOWN:
				super.onInterceptTouchEvent(ev);
				touchListener.onTouch(this, ev);
				swipeState = SWIPE_NONE;

				downX = x;
				downY = y;
				return false;

			case MotionEvent.ACTION_CANCEL:
				swipeState = SWIPE_NONE;
				touchListener.onTouch(this, ev);
				break;

			case MotionEvent.ACTION_UP:
				touchListener.onTouch(this, ev);
				// The list intercepts an up only after a vertical move was chosen, so a plain tap
				// still reaches the row.
				return swipeState == SWIPE_Y;

			case MotionEvent.ACTION_MOVE:
				updateSwipeDirection(x, y);
				// Intercepting once the move is vertical lets ListView scroll. A horizontal choice
				// returns false here, and the following events take the SWIPE_X branch above.
				return swipeState == SWIPE_Y;
		}

		return super.onInterceptTouchEvent(ev);
	}

	private ListAdapter observedAdapter;

	/**
	 * Any data change in the observed adapter resets the listener's per-row state.
	 */
	private final DataSetObserver resetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			touchListener.resetItems();
		}
	};

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		touchListener.resetItems();
		// The observer is moved from the old adapter to the new one, so only the current adapter
		// resets rows. A null adapter throws at registerDataSetObserver.
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(resetObserver);
		}
		observedAdapter = adapter;
		adapter.registerDataSetObserver(resetObserver);
	}

	public void setAnimationTime(long animationTime) {
		touchListener.setAnimationTime(animationTime);
	}

	public void setOffsetLeft(float offsetLeft) {
		touchListener.setOffsetLeft(offsetLeft);
	}

	public void setSwipeCloseAllItemsWhenMoveList(boolean swipeCloseAllItemsWhenMoveList) {
		touchListener.setSwipeCloseAllItemsWhenMoveList(swipeCloseAllItemsWhenMoveList);
	}

	public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
	}

	public void setSwipeMode(int swipeMode) {
		touchListener.setSwipeMode(swipeMode);
	}
}
