/*
 * Shows a two-level category list fetched from the backend. CategoryTask posts an empty form off
 * the UI thread, copies each object of the JSON "list" array into a map, and on the UI thread
 * appends the maps to the shared lists field, which the adapter reads directly. Each row shows a
 * title, an icon picked by its numeric id, and a grid of child categories built from that row's
 * "childlist" array. Tapping a child title opens ProductListActivity with the child id. A loading
 * dialog is created in initialize and dismissed when the task finishes, whether or not rows
 * arrived.
 */
package com.milevel.skill;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class CategoryActivity extends BaseActivity{
	
	/**
	 * Rows are only ever appended here, never replaced, and the adapter holds this same list
	 * object after setData.
	 */
	List<Map<String,Object>> lists=new ArrayList<Map<String,Object>>();

	private TextView head_title;
	
	private ListView listView;
	private CategoryListAdapter adapter;
	private Dialog progressDialog;

	
	@Override
	public void initialize() {
		super.initialize();
		
        head_title = (TextView) findViewById(R.id.head_title);
        head_title.setText(R.string.base_allcategory);
        // The dialog is created once; onPreExecute shows it again, which is harmless because it is
        // the same instance.
        if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(CategoryActivity.this);
			progressDialog.show();
		}
        btn_history = (ImageView) findViewById(R.id.btn_history);
        btn_history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
		// The adapter starts with a null list, so getCount reports 0 rows until onPostExecute
		// supplies data.
		adapter=new CategoryListAdapter(this);
        listView = (ListView)findViewById(R.id.list_category); 
        listView.setAdapter(adapter);
        new CategoryTask()
		.execute("http://app-backend.example/index.php?m=android&a=categorys");
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_category);
		initialize();
		
	}

	@Override
	public void run() {
		super.run();
		
	}
	
	class CategoryTask extends AsyncTask<String, Void, List<Map<String,Object>>> {
		
		@Override
		protected List<Map<String,Object>> doInBackground(String... params) {
			// The method always returns this list: empty on an empty response, partly filled if an
			// exception hits mid-loop.
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			
			String url = params[0];
			
			try {
				
				Map<String, String> queryDic = new HashMap<String, String>();
				JSONObject jsonObject = HttpUtils.post(url,queryDic);
				
				JSONArray nodelist = jsonObject.getJSONArray("list");
				// The check is true for an empty array as well as a null first element, so both
				// cases skip the loop and return no rows.
				if (!nodelist.isNull(0)) {
					for (int i = 0; i < nodelist.length(); i++) {
						JSONObject jObject = nodelist.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// Values keep their raw JSON types, so a nested "childlist" stays a
						// JSONArray for getView to cast.
						Iterator<String> it = jObject.keys();
				        while (it.hasNext()) {  
				            String key = it.next();  
				            Object value = jObject.get(key);
				            map.put(key, value);
				        }
						list.add(map);
					}
					
					return list;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			return list;
		}

		@Override
		protected void onPostExecute(List<Map<String,Object>> result) {
			super.onPostExecute(result);
			
			// An empty result leaves the current rows untouched, but the dialog below is still
			// dismissed.
			if (result.size()>0) {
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
			if(progressDialog != null){
				progressDialog.show();
			}
			super.onPreExecute();
		}

    }
	
	public class CategoryListAdapter extends BaseAdapter {

		/**
		 * Stores the reference, not a copy, so later changes to the caller's list show up after
		 * notifyDataSetChanged.
		 */
		public void setData(List<Map<String,Object>> data) {
			this.list = data;
		}
		
		LayoutInflater inflater;
		List<Map<String,Object>> list;

		public CategoryListAdapter(Context context){ 
			this.inflater = LayoutInflater.from(context);
		}

		@Override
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
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder vhHolder;	
			
			// A new row inflates its layout once and caches its three views in a holder tag; a
			// recycled row reuses the tag.
			if (convertView == null) {
				vhHolder = new ViewHolder();
				convertView =inflater.inflate(R.layout.list_category, null);
				vhHolder.node_title = (TextView) convertView.findViewById(R.id.node_title);
				vhHolder.node_logo = (ImageView) convertView.findViewById(R.id.node_logo);
				vhHolder.gridView = (NoScrollGridView) convertView.findViewById(R.id.listview_item_gridview);
				convertView.setTag(vhHolder);
			}else {
				vhHolder = (ViewHolder) convertView.getTag();
			}
			try {
				// toString lets the id arrive as a JSON number or string. A non-numeric or missing
				// id throws, and the catch skips the rest of the binding for this row.
				final int nodeid = Integer.parseInt(list.get(position).get("id").toString());
				vhHolder.node_title.setText(list.get(position).get("title").toString());
				
				
				// Ids 2 to 11 each get their own icon. Any other id, for example 1 or 12, falls to
				// the default icon_category_1.
				switch (nodeid) {
				case 2:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_2));
					break;
				case 3:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_3));
					break;
				case 4:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_4));
					break;
				case 5:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_5));
					break;
				case 6:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_6));
					break;
				case 7:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_7));
					break;
				case 8:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_8));
					break;
				case 9:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_9));
					break;
				case 10:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_10));
					break;
				case 11:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_11));
					break;
				default:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_1));
					break;
				}
				
				
				//下级分类信息
				final JSONArray childnodelist = (JSONArray) list.get(position).get("childlist");
				// Child objects are flattened into maps the same way as top-level rows. A row
				// without "childlist" gets null, and length() throws into the catch below.
				ArrayList<HashMap<String, Object>> childnodedic= new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < childnodelist.length(); i++) {
					JSONObject jObject = childnodelist.getJSONObject(i);
					HashMap<String, Object> nodemap = new HashMap<String, Object>();
					Iterator<String> it = jObject.keys();
			        while (it.hasNext()) {
			            String key = it.next();  
			            Object value = jObject.get(key);
			            nodemap.put(key, value);
			        }
			        childnodedic.add(nodemap);
				}
				
				// A fresh grid adapter is built on every bind, so a recycled row always shows the
				// children of its current position.
				ChildNodeGridViewAdapter gridViewAdapter = 
						new ChildNodeGridViewAdapter(CategoryActivity.this, childnodedic);
				vhHolder.gridView.setAdapter(gridViewAdapter);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return convertView;
			
		}
	}
	
	static class ViewHolder {
		TextView  node_title;
		ImageView node_logo;
		NoScrollGridView gridView;
	}
	
	
	class ChildNodeGridViewAdapter extends BaseAdapter {
		
		private Context mContext;
		private ArrayList<HashMap<String, Object>> mList;
		public ChildNodeGridViewAdapter(Context mContext, ArrayList<HashMap<String, Object>> mList) {
			this.mContext = mContext;
			this.mList = mList;
		}
		
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}
		
		@Override
		public Object getItem(int position) {
			// A null list yields null rather than throwing. Once the list is set, an out-of-range
			// position still throws.
			return mList == null ? null : mList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("InflateParams") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_category_gridview_item, null, false);
				holder.title_childnode = (TextView) convertView.findViewById(R.id.childnode_title);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (mList != null) {
				HashMap<String, Object> hashMap = mList.get(position);
				// Captured as final so the click listener below sends the id of the child bound at
				// this moment.
				final String childnodeid = hashMap.get("id").toString();
				
				
				holder.title_childnode.setText(hashMap.get("title").toString());
				
				// The listener is set on every bind and replaces the one left by any earlier
				// position of a recycled view.
				holder.title_childnode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();  
		                // ProductListActivity receives the child id as a string under the "nodeid"
		                // key.
		                bundle.putString("nodeid", childnodeid);  
		                intent.putExtras(bundle); 
		                
						intent.setClass(CategoryActivity.this, ProductListActivity.class);
						startActivity(intent);
						
					}
				});
				
			}
			
			return convertView;
		}
		
		/**
		 * This private holder hides the outer ViewHolder class inside this adapter, so the casts
		 * above refer to this one.
		 */
		private class ViewHolder {
			TextView title_childnode;
		}
	}

}
