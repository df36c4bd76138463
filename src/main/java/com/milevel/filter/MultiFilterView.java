/*
 * Shows a fixed list of strings in a scrolling list over one of three backgrounds and reports the
 * tapped row to a registered listener. The array and background type are stored before init runs,
 * because init reads both to build the adapter and pick the background. The XML constructors leave
 * items null and the type at 1. A tap copies the row's string into showText, which getShowText
 * returns, and passes it on through OnSelectListener. showMenu and hideMenu have empty bodies
 * here.
 */
package com.milevel.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.milevel.skill.R;

public class MultiFilterView extends RelativeLayout implements ViewBaseAction {

	private String[] items = null;

	private ListView mListView;
	private OnSelectListener mOnSelectListener;
	private TextAdapter adapter;
	/**
	 * Returned by getShowText until a row is tapped while a listener is set.
	 */
	private String showText = "item1";
	/**
	 * Type code 2 selects the middle background, 3 the right one, and any other value the left
	 * one.
	 */
	private int bg_toptype = 1;

	public MultiFilterView(Context context, String[] items, int topbgtype) {
		super(context);
		this.items = items;
		this.bg_toptype = topbgtype;
		init(context);
		
	}
	

	public MultiFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MultiFilterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public String getShowText() {
		return showText;
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_distance, this, true);
		
		if (bg_toptype==2)
			setBackgroundDrawable(getResources().getDrawable(R.drawable.choosearea_bg_mid));
		else if (bg_toptype==3)
			setBackgroundDrawable(getResources().getDrawable(R.drawable.choosearea_bg_right));
		else
			setBackgroundDrawable(getResources().getDrawable(R.drawable.choosearea_bg_left));
		
		mListView = (ListView) findViewById(R.id.listView);
		adapter = new TextAdapter(context,
				items, R.drawable.choose_item_right,R.layout.choose_eara_item_selector);
		// Rows use text size 17 no matter which constructor was used.
		adapter.setTextSize(17);
		mListView.setAdapter(adapter);
		adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {

			public void onItemClick(View view, int position) {

				// With no listener registered the tap changes nothing, so getShowText keeps its
				// previous value.
				if (mOnSelectListener != null) {
					showText = items[position];
					// The same string goes out as both the display text and the id, because rows
					// have no separate key.
					mOnSelectListener.getValue(items[position], items[position]);
				}
			}
		});
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}

	/**
	 * 监听接口
	 */
	public interface OnSelectListener {
		/**
		 * Receives the tapped row's string twice: first as the text to show, then as its id.
		 */
		public void getValue(String showText, String id);
	}

	public void showMenu() {

	}

	public void hideMenu() {

	}
}
