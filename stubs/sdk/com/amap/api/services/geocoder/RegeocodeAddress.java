// Stand-in for the AMap SDK's RegeocodeAddress, written for this app; not the real SDK.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
	private final String formatAddress;
	private final String province;
	private final String city;
	private final String district;
	private final StreetNumber streetNumber;

	public RegeocodeAddress(String formatAddress, String province, String city, String district, StreetNumber streetNumber) {
		this.formatAddress = formatAddress;
		this.province = province;
		this.city = city;
		this.district = district;
		this.streetNumber = streetNumber;
	}

	/** The whole address: province, city, district, street and number. */
	public String getFormatAddress() {
		return formatAddress;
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

	public StreetNumber getStreetNumber() {
		return streetNumber;
	}
}
