// Stand-in for the AMap SDK's PoiSearch, written for this app; not the real SDK.
// Searches the stand-in places file (see com.amap.api.services.core.StandInPlaces).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	public interface OnPoiSearchListener {
		/** rCode 0 is success. */
		void onPoiSearched(PoiResult result, int rCode);
	}

	/** What to search: a keyword (title or address; "" for any), a type (ignored), a city ("" or null for any). */
	public static class Query {
		private final String queryString;
		private final String city;
		private int pageSize = 20;
		private int pageNum = 0;

		public Query(String queryString, String category, String city) {
			this.queryString = queryString;
			this.city = city;
		}

		public String getQueryString() {
			return queryString;
		}

		public String getCity() {
			return city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public int getPageSize() {
			return pageSize;
		}

		/** The page to return, 0 for the first. */
		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public int getPageNum() {
			return pageNum;
		}
	}

	/** A circle: places within radiusInMeters of center. Results are nearest first. */
	public static class SearchBound {
		private final LatLonPoint center;
		private final int range;
		/**
		 * isDistanceSort is stored but search() never reads it, so any search with a center comes
		 * back nearest first, whereas the AMap SDK orders by distance only when the flag is true.
		 */
		private final boolean distanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			this.center = center;
			this.range = radiusInMeters;
			this.distanceSort = isDistanceSort;
		}

		public LatLonPoint getCenter() {
			return center;
		}

		public int getRange() {
			return range;
		}

		public boolean isDistanceSort() {
			return distanceSort;
		}
	}

	private Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public Query getQuery() {
		return query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	/** Searches now and answers on the main thread. */
	public void searchPOIAsyn() {
		// The filtering runs right here, on the calling thread, over the places file with no
		// network; only the callback is posted to the main thread. The AMap SDK searches on its
		// own worker thread.
		final PoiResult result = search();
		final OnPoiSearchListener target = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (target != null) {
					target.onPoiSearched(result, 0);
				}
			}
		});
	}

	private PoiResult search() {
		List<StandInPlaces.Place> places;
		LatLonPoint center = bound == null ? null : bound.getCenter();
		if (center != null) {
			places = StandInPlaces.byDistance(center.getLatitude(), center.getLongitude());
		} else {
			places = StandInPlaces.all();
		}
		String keyword = query == null ? null : query.getQueryString();
		String city = query == null ? null : query.getCity();
		List<PoiItem> matches = new ArrayList<PoiItem>();
		for (StandInPlaces.Place p : places) {
			if (center != null && StandInPlaces.distance(center.getLatitude(), center.getLongitude(), p.lat, p.lng) > bound.getRange()) {
				continue;
			}
			if (keyword != null && keyword.length() > 0 && !p.title.contains(keyword) && !p.address.contains(keyword)) {
				continue;
			}
			if (city != null && city.length() > 0 && !p.city.contains(city) && !city.contains(p.city)) {
				continue;
			}
			matches.add(new PoiItem(p.title, p.address, new LatLonPoint(p.lat, p.lng)));
		}
		int size = query == null || query.getPageSize() <= 0 ? 20 : query.getPageSize();
		int page = query == null ? 0 : Math.max(query.getPageNum(), 0);
		ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
		for (int i = page * size; i < matches.size() && i < (page + 1) * size; i++) {
			pois.add(matches.get(i));
		}
		return new PoiResult(query, pois);
	}
}
