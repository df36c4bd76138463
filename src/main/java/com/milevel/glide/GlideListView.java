/*
 * ListView that closes the open swipe row (GlideItemAdapter.itemDelete) when a touch goes down
 * outside that row, or when the list itself starts intercepting, for example for a vertical
 * scroll. It still returns ListView's own intercept result, so normal scrolling and clicks work as
 * before.
 */
package com.milevel.glide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 列表项可左滑的 ListView：按下别处或开始上下滚动时收回已展开的项
 */
public class GlideListView extends ListView {

	public GlideListView(Context context) {
		super(context);
	}

	public GlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GlideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = super.onInterceptTouchEvent(ev);
		GlideListItem open = GlideItemAdapter.itemDelete;
		if (open != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// Maps the touch to an adapter position; the child index is that position minus
				// the first visible position.
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				// A down inside the open row keeps it open so its buttons can be tapped.
				if (position == INVALID_POSITION || !contains(getChildAt(position - getFirstVisiblePosition()), open)) {
					GlideItemAdapter.ItemDeleteReset();
				}
			} else if (intercept) {
				GlideItemAdapter.ItemDeleteReset();
			}
		}
		return intercept;
	}

	/**
	 * view 是否为 row 本身或在 row 之中
	 */
	private static boolean contains(View row, View view) {
		// Walks up from view through its parents until it reaches row or leaves the view
		// hierarchy.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v == row) {
				return true;
			}
		}
		return false;
	}
}
