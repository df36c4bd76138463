// Stand-in for the AMap SDK's GeocodeSearch, written for this app; not the real SDK.
// Reverse geocoding answers with the nearest place of the stand-in places file.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInPlaces;

public class GeocodeSearch {
	/** Coordinates as the map uses them. */
	public static final String AMAP = "autonavi";
	/** Raw GPS coordinates (treated the same here). */
	public static final String GPS = "gps";

	/** rCode 0 is success; this stand-in answers 1 when it has nothing to answer with. */
	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/** Looks up the nearest place's address and answers on the main thread. */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		RegeocodeResult result = null;
		int code = 1;
		LatLonPoint point = query == null ? null : query.getPoint();
		if (point != null) {
			StandInPlaces.Place p = StandInPlaces.nearest(point.getLatitude(), point.getLongitude());
			if (p != null) {
				StreetNumber number = new StreetNumber(p.street, new LatLonPoint(p.lat, p.lng));
				RegeocodeAddress address = new RegeocodeAddress(p.fullAddress(), p.province, p.city, p.district, number);
				result = new RegeocodeResult(address);
				code = 0;
			}
		}
		final RegeocodeResult answer = result;
		final int rCode = code;
		final OnGeocodeSearchListener target = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (target != null) {
					target.onRegeocodeSearched(answer, rCode);
				}
			}
		});
	}
}
