/*
 * Filter screen with a keyword box and five option rows. Tapping an option stores its value in
 * values and repaints that row. Starting values come from the launching extras. Search sends the
 * keyword, the five values and nodetitle to ProductListActivity and closes. Rows 0 to 3 store the
 * option index as text, and the category row stores the NODES entry at that index.
 */
package com.milevel.skill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.milevel.utils.Utils;

/**
 * 筛选：关键字与年龄、性别、在线时间、距离、分类条件，从传入的条件开始；搜索打开技能列表
 */
public class ProductSearchActivity extends BaseActivity {
	/**
	 * KEYS, ROWS, values and the category list share indexes: ROWS[i] edits values[i], which is
	 * sent under KEYS[i], and ROWS[4][j] stores NODES[j].
	 */
	private static final String[] KEYS = { "age", "sex", "online", "range", "nodeid" };
	private static final int[][] ROWS = {
			{ R.id.screen_age_nothing, R.id.screen_age_first, R.id.screen_age_second, R.id.screen_age_third, R.id.screen_age_four },
			{ R.id.screen_sex_nothing, R.id.screen_sex_man, R.id.screen_sex_woman },
			{ R.id.screen_online_nothing, R.id.screen_online_first, R.id.screen_online_second, R.id.screen_online_third },
			{ R.id.screen_range_nothing, R.id.screen_range_first, R.id.screen_range_second, R.id.screen_range_third },
			{ R.id.screen_category_all, R.id.screen_category_first, R.id.screen_category_second, R.id.screen_category_third,
					R.id.screen_category_four, R.id.screen_category_five, R.id.screen_category_six, R.id.screen_category_seven } };
	//分类与首页的分类入口相同
	private static final String[] NODES = { "0", "31", "17", "51", "13", "43", "86", "25" };

	/**
	 * "0" in every slot selects each row's first option: index 0, or NODES[0].
	 */
	private String[] values = { "0", "0", "0", "0", "0" };
	private String nodetitle;
	private EditText edit_keyword;
	private Button btn_search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_search);
		initialize();
	}

	@Override
	public void initialize() {
		super.initialize();
		((TextView) findViewById(R.id.head_title)).setText(R.string.search_screen_title);
		edit_keyword = (EditText) findViewById(R.id.edit_keyword);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			for (int i = 0; i < KEYS.length; i++) {
				// Empty extras are skipped, keeping "0". A value matching no option leaves its row
				// with nothing highlighted.
				if (!Utils.isEmpty(bundle.getString(KEYS[i])))
					values[i] = bundle.getString(KEYS[i]);
			}
			nodetitle = bundle.getString("nodetitle");
			if (!Utils.isEmpty(bundle.getString("keyword"))) {
				edit_keyword.setText(bundle.getString("keyword"));
				Utils.setEditTextCursorLocation(edit_keyword);
			}
		}

		for (int row = 0; row < ROWS.length; row++) {
			for (int i = 0; i < ROWS[row].length; i++) {
				// Copied into finals so each listener keeps its own row and value.
				final int r = row;
				// Tapping the third age option stores "2"; tapping the third category stores
				// NODES[2], "17".
				final String value = r == 4 ? NODES[i] : String.valueOf(i);
				final TextView option = (TextView) findViewById(ROWS[row][i]);
				option.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						values[r] = value;
						if (r == 4)
							nodetitle = value.equals("0") ? null : option.getText().toString();
						mark(r);
					}
				});
			}
			// Each row is marked once after its listeners are set, so the incoming values appear
			// selected.
			mark(row);
		}

		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("keyword", edit_keyword.getText().toString().trim());
				for (int i = 0; i < KEYS.length; i++)
					bundle.putString(KEYS[i], values[i]);
				// May be null when no category is chosen.
				bundle.putString("nodetitle", nodetitle);
				intent.putExtras(bundle);
				intent.setClass(ProductSearchActivity.this, ProductListActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	//选中的条件换底色
	private void mark(int row) {
		// Recomputes each option's value the same way the listeners do and highlights the one
		// equal to values[row].
		for (int i = 0; i < ROWS[row].length; i++) {
			String value = row == 4 ? NODES[i] : String.valueOf(i);
			findViewById(ROWS[row][i]).setBackgroundResource(value.equals(values[row]) ? R.drawable.bg_search_selected : R.drawable.bg_search);
		}
	}
}
