/*
 * Shows a two-level category picker and returns the chosen child category to the caller with
 * result code 2. onCreate shows a loading dialog and starts CategoryTask, which posts to the
 * server off the main thread, copies each object of the response's list array into a map and hands
 * the maps to CategoryListAdapter in onPostExecute. Each category row shows a title, an icon
 * chosen from its id and a grid of its childlist entries built by ChildNodeGridViewAdapter.
 * Tapping a child title returns its id and title as infoid and infodata; the back key and the
 * history button return infoid "0" with empty infodata.
 */
package com.milevel.skill;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCategoryActivity extends Activity {
	private ListView listView;
	private CategoryListAdapter adapter;
	/**
	 * Shared backing list; onPostExecute appends to it and the adapter holds the same reference.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private Dialog progressDialog;
	private ImageView btn_history;
	private TextView head_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_category);
		
		// 加载
		if(progressDialog==null){
			progressDialog = Utils.createLoadingDialog(SelectCategoryActivity.this);
			progressDialog.show();
		}
		
		btn_history = (ImageView) this.findViewById(R.id.btn_history);
		btn_history.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// infoid "0" with empty infodata tells the caller nothing was picked; the back key
				// sends the same pair.
				intent.putExtra("infoid", "0");
				intent.putExtra("infodata", "");
				setResult(2, intent);
				finish();
			}
		});
		head_title = (TextView) this.findViewById(R.id.head_title);
		head_title.setText(R.string.base_selectcategory);
		
		// The adapter is attached with no data yet, so getCount returns 0 until the task fills it.
		adapter = new CategoryListAdapter(this);
		listView = (ListView) this.findViewById(R.id.list_category);
		listView.setAdapter(adapter);
		
		String url = "http://skill.example/index.php?m=android&a=categorys";
		new CategoryTask().execute(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent intent = new Intent();
			intent.putExtra("infoid", "0");
			intent.putExtra("infodata", "");
			setResult(2, intent);
			finish();
	        return false;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}

	/**
	 * doInBackground never returns null, so onPostExecute can call size() on its result directly.
	 */
	class CategoryTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url = params[0];
			try {
				Map<String, String> queryDic = new HashMap<String, String>();
				// The request carries no parameters; the reply must hold a list array of category
				// objects.
				JSONObject jsonobject = HttpUtils.post(url, queryDic);
				JSONArray nodelist = jsonobject.getJSONArray("list");

				// 判断是否有值
				if (!nodelist.isNull(0)) {
					for (int i = 0; i < nodelist.length(); i++) {
						JSONObject jsonObject = nodelist.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// Copies every key as-is; nested values stay JSON types, so a category's
						// childlist remains a JSONArray that getView later casts back.
						Iterator<String> keys = jsonObject.keys();
						String key;
						while (keys.hasNext()) {
							key = keys.next();
							Object object = jsonObject.get(key);
							map.put(key, object);
						}
						list.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);

			// An empty result keeps the current rows and only closes the dialog.
			if (result.size() > 0) {
				lists.addAll(result);
				adapter.setData(lists);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		}

		@Override
		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.show();
			}

			super.onPreExecute();
		}
	}

	/**
	 * Binds category maps to list_category rows; setData stores the reference without copying.
	 */
	public class CategoryListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Map<String, Object>> list;

		public void setData(List<Map<String, Object>> data) {
			list = data;
		}

		public CategoryListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vhHoulder;

			if (convertView == null) {
				vhHoulder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_category, null);

				vhHoulder.node_title = (TextView) convertView.findViewById(R.id.node_title);
				vhHoulder.node_logo = (ImageView) convertView.findViewById(R.id.node_logo);
				vhHoulder.gridView = (NoScrollGridView) convertView.findViewById(R.id.listview_item_gridview);

				convertView.setTag(vhHoulder);
			} else {
				vhHoulder = (ViewHolder) convertView.getTag();
			}

			// The title is set before the try so it still shows if the id or childlist below fails
			// to parse.
			vhHoulder.node_title.setText(list.get(position).get("title").toString());
			
			try {
				// The id may arrive as a number or a string, so it goes through toString before
				// parsing; a non-numeric id throws and skips the icon and grid.
				int nodeid = Integer.parseInt(list.get(position).get("id").toString());

				vhHoulder.node_title.setText(list.get(position).get("title").toString());
				// Ids 2 to 11 pick the icon with the same number and any other id falls to
				// icon_category_1, so id 7 gives icon_category_7 and id 15 gives icon_category_1.
				switch (nodeid) {
				case 2:
					vhHoulder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_2));
					break;
				case 3:
					vhHoulder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_3));
					break;
				case 4:
					vhHoulder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_4));
					break;
				case 5:
					vhHoulder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_5));
					break;
				case 6:
					vhHoulder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_6));
					break;
				case 7:
					vhHoulder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_7));
					break;
				case 8:
					vhHoulder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_8));
					break;
				case 9:
					vhHoulder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_9));
					break;
				case 10:
					vhHoulder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_10));
					break;
				case 11:
					vhHoulder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_11));
					break;
				default:
					vhHoulder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_1));
					break;
				}
				
				// A missing childlist casts to null and length() throws, which the catch absorbs,
				// leaving the grid with whatever adapter the recycled row had.
				JSONArray childnodelist = (JSONArray) list.get(position).get("childlist");
				ArrayList<HashMap<String, Object>> childnodedic = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < childnodelist.length(); i++) {
					JSONObject nodeObject = childnodelist.getJSONObject(i);
					HashMap<String, Object> nodemap = new HashMap<String, Object>();
					Iterator<String> keys = nodeObject.keys();
					String key;
					while (keys.hasNext()) {
						key = keys.next();
						Object object = nodeObject.get(key);
						nodemap.put(key, object);
					}
					childnodedic.add(nodemap);
				}
				// A new grid adapter is built on every bind from freshly copied child maps.
				ChildNodeGridViewAdapter gridViewAdapter = new ChildNodeGridViewAdapter(SelectCategoryActivity.this, childnodedic);
				vhHoulder.gridView.setAdapter(gridViewAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Lays out one category's children; each cell is a title that ends the activity with that
	 * child's id and name.
	 */
	class ChildNodeGridViewAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<HashMap<String, Object>> mList;

		/**
		 * 构造方法
		 * 
		 * @param context
		 * @param list
		 */
		public ChildNodeGridViewAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
			this.mContext = context;
			this.mList = list;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the adapter was built with a null list.
			return mList == null ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder = null;

			// Final so the click listener below captures this cell's own id and name.
			final String childnodeid;
			final String childnodename;

			if (convertView == null) {
				// Inside this adapter ViewHolder resolves to its private inner class, not the
				// activity-level one.
				vHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_category_gridview_item, null, false);
				vHolder.title_childnode = (TextView) convertView.findViewById(R.id.childnode_title);

				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}

			// getCount is zero for a null list, so this branch is skipped only in that case.
			if (mList != null) {
				HashMap<String, Object> hashMap = mList.get(position);
				childnodeid = hashMap.get("id").toString();
				childnodename = hashMap.get("title").toString();
				vHolder.title_childnode.setText(childnodename);
				// A fresh listener per bind, so a recycled cell returns the child it currently
				// shows.
				vHolder.title_childnode.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("infoid", childnodeid);
						intent.putExtra("infodata", childnodename);
						setResult(2, intent);
						finish();
					}
				});
			}

			return convertView;
		}

		private class ViewHolder {
			TextView title_childnode;
		}
	}
	
	/**
	 * Holds the views of one category row, stored as the row's tag.
	 */
	static class ViewHolder {
		TextView node_title;
		ImageView node_logo;
		NoScrollGridView gridView;
	}

}
