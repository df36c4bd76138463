// Stand-in for the AMap SDK's GeocodeResult, written for this app; not the real SDK.
// The stand-in does no forward geocoding; the class exists for OnGeocodeSearchListener.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
