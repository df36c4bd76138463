/*
 * Adds nothing to AutoHeightGridView. Its three constructors pass straight through, so it can be
 * inflated from layouts under this name.
 */
package com.milevel.skill;

import android.content.Context;
import android.util.AttributeSet;

import com.milevel.utils.AutoHeightGridView;

/**
 * 不滚动的 GridView：高度展开到全部内容（用在列表项中），同 AutoHeightGridView
 */
public class NoScrollGridView extends AutoHeightGridView {

	public NoScrollGridView(Context context) {
		super(context);
	}

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
