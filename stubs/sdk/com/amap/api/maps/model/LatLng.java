// Stand-in for the AMap SDK's LatLng, written for this app; not the real SDK.
package com.amap.api.maps.model;

/** A point, in degrees. */
public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
