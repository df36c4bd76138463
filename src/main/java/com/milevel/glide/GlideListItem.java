/*
 * Swipe-to-reveal row. onMeasure gives the first child the full row width and onLayout places the
 * other children after it, beyond the right edge, so scrolling the view horizontally uncovers
 * them. Touch handling tells a tap from a horizontal drag and clamps scrollX between 0 and the
 * menu width. On release, a Scroller driven by mSettle animates the row open or closed. The static
 * GlideItemAdapter.itemDelete holds the open row: settle and reSet keep it current, and touchDown
 * closes any other row first.
 */
package com.milevel.glide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 可左滑的列表项：第一个子视图占满整行，其后的子视图（操作按钮）排在右侧，
 * 向左滑动露出按钮，reSet() 收回。同一时间只有一项展开（GlideItemAdapter.itemDelete）。
 */
public class GlideListItem extends LinearLayout {

	private final Scroller mScroller;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/**
	 * scrollX at the start of the current gesture, the base that finger movement is added to.
	 */
	private int mStartScroll;
	private boolean mDragging;

	/** 滑动动画 */
	private final Runnable mSettle = new Runnable() {
		@Override
		public void run() {
			// Steps the Scroller about every 16 ms, roughly one frame at 60 Hz, until
			// computeScrollOffset reports the animation finished.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postDelayed(this, 16);
			}
		}
	};

	public GlideListItem(Context context) {
		this(context, null);
	}

	public GlideListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 按钮区宽度
	 */
	private int getMenuWidth() {
		int width = 0;
		// Starts at 1 because child 0 is the content. It uses measured widths, so the value is
		// only valid after a measure pass.
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				width += child.getMeasuredWidth();
			}
		}
		return width;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int vpadding = getPaddingTop() + getPaddingBottom();
		int height = 0;
		//内容占满整行宽度，按钮按自身宽度
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Child 0 gets exactly the inner row width. Buttons are measured without a width
			// limit, so they take their own size.
			int cw = i == 0 ? MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY)
					: getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width);
			child.measure(cw, getChildMeasureSpec(heightMeasureSpec, vpadding, lp.height));
			// MATCH_PARENT buttons are left out here because they take the row height computed
			// below instead of setting it.
			if (i == 0 || lp.height != LayoutParams.MATCH_PARENT) {
				height = Math.max(height, child.getMeasuredHeight());
			}
		}
		height = resolveSize(height + vpadding, heightMeasureSpec);
		//按钮与行同高
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && child.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
				// Second pass: each MATCH_PARENT button keeps its first width and gets the final
				// inner height. For example, row height 120 with padding 10+10 gives 100.
				child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height - vpadding, MeasureSpec.EXACTLY));
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft();
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Children are placed left to right with no limit at the row width, so the buttons
			// start where the content ends and stay off screen while scrollX is 0.
			child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A down is recorded but never intercepted, so children still get taps; a move is
		// intercepted once checkDrag sees a horizontal drag.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			return checkDrag(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mDragging || checkDrag(ev)) {
				// Moving the finger left gives a negative delta, which increases scrollX. For
				// example, start 0 and move -80 px gives 80, then the value is clamped to 0..menu
				// width.
				int x = mStartScroll - (int) (ev.getX() - mDownX);
				scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				//超过一半展开，否则收回
				settle(getScrollX() > getMenuWidth() / 2);
			} else if (getScrollX() != 0) {
				// A tap that was not a drag on an open row closes it.
				settle(false);
			}
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			// Cancel settles to the nearer end. With a 200 px menu, scrollX 120 opens and 90
			// closes.
			if (mDragging || getScrollX() != 0) {
				settle(getScrollX() > getMenuWidth() / 2);
			}
			mDragging = false;
			return true;
		default:
			return true;
		}
	}

	private void touchDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDragging = false;
		// Stops any running settle so the new gesture starts from where the row actually is.
		mScroller.abortAnimation();
		removeCallbacks(mSettle);
		mStartScroll = getScrollX();
		//收回其他展开的项
		if (GlideItemAdapter.itemDelete != null && GlideItemAdapter.itemDelete != this) {
			GlideItemAdapter.ItemDeleteReset();
		}
	}

	private boolean checkDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		// A drag starts only after the finger passes the system touch slop and moves more sideways
		// than vertically; mostly vertical moves are left to the list.
		if (!mDragging && dx > mTouchSlop && dx > dy) {
			mDragging = true;
			// The down point and start scroll are reset here so the row does not jump by the slop
			// distance when dragging begins.
			mDownX = ev.getX();
			mStartScroll = getScrollX();
			if (getParent() != null) {
				// Keeps the parent list from taking the gesture over for vertical scrolling once a
				// drag is under way.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return mDragging;
	}

	/**
	 * 滑动到展开或收回
	 */
	private void settle(boolean open) {
		int target = open ? getMenuWidth() : 0;
		removeCallbacks(mSettle);
		// A 200 ms animation from the current scrollX to 0 or the menu width; mSettle applies each
		// step.
		mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 200);
		if (open) {
			// The row is marked open as soon as opening starts, so a touch elsewhere during the
			// animation can still close it.
			GlideItemAdapter.itemDelete = this;
		} else if (GlideItemAdapter.itemDelete == this) {
			GlideItemAdapter.itemDelete = null;
		}
		post(mSettle);
	}

	/**
	 * 立即收回
	 */
	public void reSet() {
		removeCallbacks(mSettle);
		mScroller.abortAnimation();
		scrollTo(0, 0);
		if (GlideItemAdapter.itemDelete == this) {
			GlideItemAdapter.itemDelete = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// A detached row is closed and cleared from itemDelete, so the static field does not keep
		// pointing at a view that is off screen.
		reSet();
		super.onDetachedFromWindow();
	}
}
