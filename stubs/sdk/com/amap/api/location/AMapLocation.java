// Stand-in for the AMap location SDK's AMapLocation, written for this app; not the real SDK.
package com.amap.api.location;

import android.os.Bundle;

/** A located position; latitude and longitude are 0 when there is none. */
public class AMapLocation {
	private final double latitude;
	private final double longitude;
	private final String province;
	private final String city;
	private final String district;
	private final String street;
	private final String address;
	private final Bundle extras;

	public AMapLocation(double latitude, double longitude, String province, String city, String district,
			String street, String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.province = province;
		this.city = city;
		this.district = district;
		this.street = street;
		this.address = address;
		this.extras = new Bundle();
		if (address != null) {
			extras.putString("desc", address);
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	/** The whole address (also in getExtras() under "desc"). */
	public String getAddress() {
		return address;
	}

	/** Extras; "desc" holds the address when there is one. */
	public Bundle getExtras() {
		return extras;
	}
}
