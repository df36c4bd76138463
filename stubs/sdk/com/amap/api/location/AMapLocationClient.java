// Stand-in for the AMap location SDK's AMapLocationClient, written for this app; not the real SDK.
// The position comes from the Java system property amap.location = "LAT,LNG" (read at each
// location); the address parts are those of the nearest place of the stand-in places file.
// Without the property (or with a bad one) it reports error code 12 at 0,0 with no address.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.StandInPlaces;

public class AMapLocationClient {
	public static final String PROPERTY = "amap.location";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private boolean started = false;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			AMapLocation location = locate(option.isNeedAddress());
			if (option.isOnceLocation()) {
				started = false;
			} else {
				handler.postDelayed(this, Math.max(option.getInterval(), 1000));
			}
			if (listener != null) {
				listener.onLocationChanged(location);
			}
		}
	};

	public AMapLocationClient(Context context) {
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void unRegisterLocationListener(AMapLocationListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	public void setLocationOption(AMapLocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	/** Reports a location soon (on the main thread), then every interval until stopped. */
	public void startLocation() {
		if (started) {
			return;
		}
		started = true;
		handler.post(tick);
	}

	public void stopLocation() {
		started = false;
		handler.removeCallbacks(tick);
	}

	public boolean isStarted() {
		return started;
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}

	/** The location the stand-in reports now. */
	public static AMapLocation locate(boolean needAddress) {
		String setting = System.getProperty(PROPERTY);
		double lat;
		double lng;
		try {
			String[] parts = setting.split(",");
			lat = Double.parseDouble(parts[0].trim());
			lng = Double.parseDouble(parts[1].trim());
		} catch (RuntimeException e) {
			return new AMapLocation(0, 0, null, null, null, null, null,
					AMapLocation.ERROR_CODE_FAILURE_LOCATION, "no position (set system property " + PROPERTY + ")");
		}
		StandInPlaces.Place p = needAddress ? StandInPlaces.nearest(lat, lng) : null;
		if (p == null) {
			return new AMapLocation(lat, lng, null, null, null, null, null, AMapLocation.LOCATION_SUCCESS, "success");
		}
		return new AMapLocation(lat, lng, p.province, p.city, p.district, p.street, p.fullAddress(),
				AMapLocation.LOCATION_SUCCESS, "success");
	}
}
