// Stand-in for the AMap SDK's AMapUtils, written for this app; not the real SDK.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.StandInPlaces;

public class AMapUtils {

	/** Great-circle distance in metres (0 when a point is missing). */
	public static float calculateLineDistance(LatLng start, LatLng end) {
		if (start == null || end == null) {
			return 0f;
		}
		return (float) StandInPlaces.distance(start.latitude, start.longitude, end.latitude, end.longitude);
	}
}
