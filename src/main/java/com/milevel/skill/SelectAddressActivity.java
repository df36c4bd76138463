/*
 * Lets the user pick a nearby place and returns it to the calling activity with result code 101.
 * When run() fires, doSearchQuery asks PoiSearch for up to 50 places within 1000 metres of the
 * inherited geoLat/geoLng in the inherited cityname. onPoiSearched turns each PoiItem into a map
 * in lists and shows the rows through AddressAdapter. Tapping a row stores its point and title in
 * selectpoint and selecttitle, then getAddress starts a reverse geocode; its callback,
 * onRegeocodeSearched, packs province, city, district, street, formatted address and coordinates
 * into the result and finishes. The back key and the history button return the same keys with
 * empty strings and zero coordinates.
 */
package com.milevel.skill;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.StreetNumber;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.milevel.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAddressActivity extends BaseActivity implements
		PoiSearch.OnPoiSearchListener,GeocodeSearch.OnGeocodeSearchListener {
	private ListView listView;
	private AddressAdapter adapter;
	/**
	 * Rows shown by the adapter; each map holds address_title, address_info and latLonPoint, the
	 * keys that getView and the item click handler read.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private PoiResult poiResult;
	private List<PoiItem> poiItems;
	private PoiSearch poiSearch;
	/**
	 * The last query sent; onPoiSearched compares each result's query against it, so a response to
	 * any other query is ignored.
	 */
	private PoiSearch.Query query;
	private int currentPage = 0;
	private GeocodeSearch geocoderSearch;
	/**
	 * Both are set by the item click handler just before getAddress, and onRegeocodeSearched reads
	 * them, so they must be assigned before the reverse geocode is requested.
	 */
	private LatLonPoint selectpoint;
	private String selecttitle;
	private ImageView btn_history;
	private TextView head_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_address);
		listView = (ListView) this.findViewById(R.id.list_address);

		// Created once here; every getAddress call reuses it, and its answers come back to
		// onRegeocodeSearched on this activity.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);

		initialize();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back returns result 101 with empty address fields and zero coordinates so the caller can
	    // tell no place was chosen; for this key the superclass handler is not called.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent intent = new Intent();
			intent.putExtra("provincename", "");
			intent.putExtra("cityname", "");
			intent.putExtra("districtname", "");
			intent.putExtra("streetname", "");
			intent.putExtra("address", "");
			intent.putExtra("geoLat", 0);
			intent.putExtra("geoLng", 0);
			setResult(101, intent);
			finish();
			return false;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}

	@Override
	public void initialize() {
		super.initialize();
		
		btn_history = (ImageView) this.findViewById(R.id.btn_history);
		// Sends the same empty result as the back key.
		btn_history.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("provincename", "");
				intent.putExtra("cityname", "");
				intent.putExtra("districtname", "");
				intent.putExtra("streetname", "");
				intent.putExtra("address", "");
				intent.putExtra("geoLat", 0);
				intent.putExtra("geoLng", 0);
				setResult(101, intent);
				finish();
			}
		});
		
		head_title = (TextView) this.findViewById(R.id.head_title);
		head_title.setText(R.string.base_selectaddress);
	}

	// 相当于重新加载
	protected void doSearchQuery() {
		// Resets to page 0 and builds a fresh query with an empty keyword and type, so any kind of
		// place in cityname matches; the bound below narrows it to a circle.
		currentPage = 0;
		query = new PoiSearch.Query("", "", cityname);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示城市
		query.setPageSize(50);// 设置每页最多返回多少条poiitem
		query.setPageNum(currentPage);// 设置查第一页

		// The circle is centred on the inherited geoLat/geoLng, so these must hold the wanted
		// position before run() starts this search.
		LatLonPoint lp = new LatLonPoint(geoLat, geoLng);
		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.setBound(new PoiSearch.SearchBound(lp, 1000, true));// 设置搜索区域为以lp点为圆心，其周围1000米范围
		poiSearch.searchPOIAsyn();// 异步搜索
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		LogUtils.d("address", "返回状态：" + rCode);
		// rCode 0 is the only status treated as success; any other code, or a result for a
		// different query, leaves the list unchanged.
		if (rCode == 0) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				if (result.getQuery().equals(query)) {// 是否是同一条
					poiResult = result;
					poiItems = poiResult.getPois();
					// An empty page adds no rows but still installs an adapter, so the list then
					// shows whatever lists already held.
					if (poiItems != null && poiItems.size() > 0) {
						for (PoiItem poiItem : poiItems) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("address_title", poiItem.getTitle());
							map.put("address_info", poiItem.getSnippet());
							map.put("latLonPoint", poiItem.getLatLonPoint());
							lists.add(map);
						}
					}

					// A new adapter is built on every accepted result, inflating with the
					// application context, and bound to the whole shared lists.
					adapter = new AddressAdapter(this.getApplication());
					adapter.setData(lists);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Forward geocoding is not used; only the reverse path through getAddress is.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {}

	/**
	 * Sends an asynchronous reverse geocode for the tapped point within a 200 metre radius, in the
	 * map SDK's own coordinate system; the answer arrives in onRegeocodeSearched.
	 */
	public void getAddress(LatLonPoint latLonPoint) {
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only a success code with a non-null address finishes the screen; otherwise the activity
		// stays open and another row can be tapped.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null) {
				RegeocodeAddress address = result.getRegeocodeAddress();
				
				StreetNumber streetinfo = address.getStreetNumber();

				Intent intent = new Intent();
				intent.putExtra("provincename", address.getProvince());
				intent.putExtra("cityname", address.getCity());
				intent.putExtra("districtname", address.getDistrict());
				
				// A missing street number gives an empty street name rather than leaving the extra
				// out.
				if(streetinfo!=null){
					intent.putExtra("streetname", streetinfo.getStreet());
				}else{
					intent.putExtra("streetname", "");
				}
				
				// Unlike the cancel paths, this result also carries poititle, and geoLat/geoLng
				// are the tapped place's coordinates.
				intent.putExtra("poititle", selecttitle);
				intent.putExtra("address", address.getFormatAddress());
				intent.putExtra("geoLat", selectpoint.getLatitude());
				intent.putExtra("geoLng", selectpoint.getLongitude());
				setResult(101, intent);
				finish();
			}
		}
	}

	/**
	 * Binds lists to rows of list_address; setData only stores the reference, so the caller adds
	 * rows to that same list and calls notifyDataSetChanged.
	 */
	public class AddressAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Map<String, Object>> list;

		public void setData(List<Map<String, Object>> data) {
			list = data;
		}

		public AddressAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Before setData the list is null and no rows are shown.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vhHoulder;

			// Views are inflated only when no recycled row is passed in; the ViewHolder tag saves
			// the findViewById lookups on reuse.
			if (convertView == null) {
				vhHoulder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_address, null);

				vhHoulder.address_title = (TextView) convertView
						.findViewById(R.id.address_title);
				vhHoulder.address_info = (TextView) convertView
						.findViewById(R.id.address_info);

				convertView.setTag(vhHoulder);
			} else {
				vhHoulder = (ViewHolder) convertView.getTag();
			}

			// Rows rely on address_title and address_info holding non-null values, since toString
			// is called on both.
			vhHoulder.address_title.setText(list.get(position).get("address_title").toString());
			vhHoulder.address_info.setText(list.get(position).get("address_info").toString());
			
			// The list's item click listener is replaced on every bind; it uses its own position
			// argument, so the tapped row is read from list, not the row being bound here.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					LatLonPoint llPoint = (LatLonPoint) list.get(position).get("latLonPoint");
				    
					LogUtils.d("select-xy", "x:" + llPoint.getLatitude() + ",y:" + llPoint.getLongitude());
					
				    // Stored before getAddress because onRegeocodeSearched reads them when the
				    // answer arrives.
				    selectpoint = llPoint;
				    selecttitle = list.get(position).get("address_title").toString();
				    
					getAddress(llPoint);
				}
			});

			return convertView;
		}
	}

	static class ViewHolder {
		TextView address_title;
		TextView address_info;
	}
	
	/**
	 * The nearby search starts from run(), after the superclass's own run(), not from onCreate.
	 */
	@Override
	public void run() {
		super.run();
		doSearchQuery();
	}
}
