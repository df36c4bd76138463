// Stand-in for the AMap SDK's StreetNumber, written for this app; not the real SDK.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class StreetNumber {
	private final String street;
	private final String number;
	private final LatLonPoint point;
	private final float distance;

	public StreetNumber(String street, String number, LatLonPoint point, float distance) {
		this.street = street;
		this.number = number;
		this.point = point;
		this.distance = distance;
	}

	public String getStreet() {
		return street;
	}

	/** The house number ("" when unknown). */
	public String getNumber() {
		return number;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	/** Metres from the queried point. */
	public float getDistance() {
		return distance;
	}
}
