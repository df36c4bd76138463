// Stand-in for the AMap SDK's PoiResult, written for this app; not the real SDK.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

/** One page of a PoiSearch answer. */
public class PoiResult {
	private final PoiSearch.Query query;
	private final PoiSearch.SearchBound bound;
	private final ArrayList<PoiItem> pois;
	private final int pageCount;

	public PoiResult(PoiSearch.Query query, PoiSearch.SearchBound bound, ArrayList<PoiItem> pois, int pageCount) {
		this.query = query;
		this.bound = bound;
		this.pois = pois;
		this.pageCount = pageCount;
	}

	/** The query object that was searched (the same instance). */
	public PoiSearch.Query getQuery() {
		return query;
	}

	public PoiSearch.SearchBound getBound() {
		return bound;
	}

	/** The places of this page, nearest first. */
	public ArrayList<PoiItem> getPois() {
		return pois;
	}

	/** How many pages all matching places fill. */
	public int getPageCount() {
		return pageCount;
	}
}
