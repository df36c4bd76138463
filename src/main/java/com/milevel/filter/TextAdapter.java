/*
 * Adapter for filter lists that builds each row as a plain TextView in code and tracks a single
 * selected position itself. A click stores the position and rebinds every row through
 * notifyDataSetChanged, which moves the activated state and trailing marker to the new item. The
 * click is then forwarded to the optional listener.
 */
package com.milevel.filter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 筛选列表的文字适配器：每项一个 TextView，点击的项为选中项（选中状态 + 右侧标记图）
 */
public class TextAdapter extends BaseAdapter {

	private final Context mContext;
	private final String[] mItems;
	private final int mSelectedDrawable;
	private final int mItemBackground;
	private float mTextSize = 15;
	/**
	 * -1 means nothing is selected, so no row is activated until the first click.
	 */
	private int mSelectedPosition = -1;
	private OnItemClickListener mOnItemClickListener;

	/**
	 * @param items            文字
	 * @param selectedDrawable 选中项右侧的标记图
	 * @param itemBackground   条目背景（选择器，state_activated 为选中：ListView 会重设子项的 selected 状态）
	 */
	public TextAdapter(Context context, String[] items, int selectedDrawable, int itemBackground) {
		mContext = context;
		mItems = items;
		mSelectedDrawable = selectedDrawable;
		mItemBackground = itemBackground;
	}

	/**
	 * 文字大小（sp）
	 */
	public void setTextSize(float textSize) {
		mTextSize = textSize;
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public int getCount() {
		// A null item array gives an empty list; getItem still indexes the array directly.
		return mItems == null ? 0 : mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView view;
		// A recycled view is reused only if it is a TextView. Padding and layout params are set
		// once at creation, while text, size and state are set on every bind.
		if (convertView instanceof TextView) {
			view = (TextView) convertView;
		} else {
			view = new TextView(mContext);
			// 12dp converted to pixels for the screen density, e.g. 36 px at density 3.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			view.setPadding(padding, padding, padding, padding);
			view.setGravity(Gravity.CENTER_VERTICAL);
		}
		view.setText(mItems[position]);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		if (mItemBackground != 0) {
			view.setBackgroundResource(mItemBackground);
		}
		boolean selected = position == mSelectedPosition;
		// Set on every bind, true or false, so a recycled row never keeps another row's highlight.
		view.setActivated(selected);
		// The marker goes in the right compound-drawable slot; 0 clears it on rows that are not
		// selected.
		view.setCompoundDrawablesWithIntrinsicBounds(0, 0, selected ? mSelectedDrawable : 0, 0);
		// A new listener is made per bind and captures this row's position, so a recycled view
		// reports the position it now shows.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the row that is already selected keeps it selected; there is no way to
				// deselect.
				mSelectedPosition = position;
				notifyDataSetChanged();
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(v, position);
				}
			}
		});
		return view;
	}

	/**
	 * 条目点击监听
	 */
	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}
}
