// Stand-in for the AMap SDK's PoiResult, written for this app; not the real SDK.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

/** One page of a PoiSearch answer. */
public class PoiResult {
	private final PoiSearch.Query query;
	private final ArrayList<PoiItem> pois;

	public PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois) {
		this.query = query;
		this.pois = pois;
	}

	/** The query object that was searched (the same instance). */
	public PoiSearch.Query getQuery() {
		return query;
	}

	/** The places of this page, nearest first. */
	public ArrayList<PoiItem> getPois() {
		return pois;
	}
}
