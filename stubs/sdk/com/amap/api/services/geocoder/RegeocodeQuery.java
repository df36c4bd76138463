// Stand-in for the AMap SDK's RegeocodeQuery, written for this app; not the real SDK.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/** A point to find the address of; radius in metres; latLonType GeocodeSearch.AMAP or GPS. */
public class RegeocodeQuery {
	private final LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}

	public LatLonPoint getPoint() {
		return point;
	}
}
