// Stand-in for the AMap location SDK's AMapLocationClient, written for this app; not the real SDK.
// The position comes from the Java system property amap.location = "LAT,LNG" (read at each
// location); the address parts are those of the nearest place of the stand-in places file.
// Without the property (or with a bad one) it reports 0,0 with no address.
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
			handler.postDelayed(this, Math.max(option.getInterval(), 1000));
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
			return new AMapLocation(0, 0, null, null, null, null, null);
		}
		StandInPlaces.Place p = needAddress ? StandInPlaces.nearest(lat, lng) : null;
		if (p == null) {
			return new AMapLocation(lat, lng, null, null, null, null, null);
		}
		return new AMapLocation(lat, lng, p.province, p.city, p.district, p.street, p.fullAddress());
	}
}
