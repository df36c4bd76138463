// Stand-in for the AMap location SDK's listener, written for this app; not the real SDK.
package com.amap.api.location;

public interface AMapLocationListener {
	/** Called on the main thread with each location. */
	void onLocationChanged(AMapLocation location);
}
