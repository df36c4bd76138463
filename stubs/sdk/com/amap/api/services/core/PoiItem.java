// Stand-in for the AMap SDK's PoiItem, written for this app; not the real SDK.
package com.amap.api.services.core;

/** A place found by PoiSearch. */
public class PoiItem {
	private final String title;
	private final String snippet;
	private final LatLonPoint point;
	private final String provinceName;
	private final String cityName;
	private final String districtName;
	private final int distance;

	public PoiItem(String title, String snippet, LatLonPoint point, String provinceName,
			String cityName, String districtName, int distance) {
		this.title = title;
		this.snippet = snippet;
		this.point = point;
		this.provinceName = provinceName;
		this.cityName = cityName;
		this.districtName = districtName;
		this.distance = distance;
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

	public String getProvinceName() {
		return provinceName;
	}

	public String getCityName() {
		return cityName;
	}

	public String getDistrictName() {
		return districtName;
	}

	/** Metres from the search centre (-1 without a bound). */
	public int getDistance() {
		return distance;
	}

	@Override
	public String toString() {
		return title;
	}
}
