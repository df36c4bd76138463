// Stand-in for the AMap SDK's StreetNumber, written for this app; not the real SDK.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class StreetNumber {
	private final String street;
	private final LatLonPoint point;

	public StreetNumber(String street, LatLonPoint point) {
		this.street = street;
		this.point = point;
	}

	public String getStreet() {
		return street;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}
}
