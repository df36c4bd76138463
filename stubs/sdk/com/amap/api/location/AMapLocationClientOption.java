// Stand-in for the AMap location SDK's client options, written for this app; not the real SDK.
package com.amap.api.location;

public class AMapLocationClientOption {

	/** How the device locates itself; the stand-in answers the same in every mode. */
	public enum AMapLocationMode {
		Battery_Saving,
		Device_Sensors,
		High_Accuracy
	}

	private boolean needAddress = true;
	private long interval = 2000;

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		return this;
	}

	/** Whether locations carry province, city, district, street and address (default true). */
	public AMapLocationClientOption setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
		return this;
	}

	public boolean isNeedAddress() {
		return needAddress;
	}

	/** Milliseconds between locations (default 2000). */
	public AMapLocationClientOption setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
