// Stand-in for the AMap SDK's PoiItem, written for this app; not the real SDK.
package com.amap.api.services.core;

/** A place found by PoiSearch. */
public class PoiItem {
	private final String title;
	private final String snippet;
	private final LatLonPoint point;

	public PoiItem(String title, String snippet, LatLonPoint point) {
		this.title = title;
		this.snippet = snippet;
		this.point = point;
	}

	/** The place's name. */
	public String getTitle() {
		return title;
	}

	/** The place's address (street and number). */
	public String getSnippet() {
		return snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	@Override
	public String toString() {
		return title;
	}
}
