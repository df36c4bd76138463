// Part of the AMap stand-ins written for this app; not the real SDK. Not an AMap class: it
// holds the places the stand-ins answer with, read from the class-path resource amap/places.tsv
// (title, address, lat, lng, province, city, district, street; tab-separated, # comments).
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class StandInPlaces {
	public static final String RESOURCE = "amap/places.tsv";
	private static final double EARTH_RADIUS_M = 6371008.8;
	private static List<Place> places;

	public static final class Place {
		public final String title;
		public final String address;
		public final double lat;
		public final double lng;
		public final String province;
		public final String city;
		public final String district;
		public final String street;

		Place(String[] cols) {
			title = cols[0];
			address = cols[1];
			lat = Double.parseDouble(cols[2]);
			lng = Double.parseDouble(cols[3]);
			province = cols[4];
			city = cols[5];
			district = cols[6];
			street = cols[7];
		}

		/** Province, city, district and address in one line. */
		public String fullAddress() {
			return province + city + district + address;
		}
	}

	private StandInPlaces() {
	}

	public static synchronized List<Place> all() {
		if (places == null) {
			List<Place> list = new ArrayList<Place>();
			InputStream in = StandInPlaces.class.getClassLoader().getResourceAsStream(RESOURCE);
			if (in == null) {
				throw new IllegalStateException("missing class-path resource " + RESOURCE);
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] cols = line.split("\t");
					if (cols.length >= 8) {
						list.add(new Place(cols));
					}
				}
				reader.close();
			} catch (Exception e) {
				throw new IllegalStateException("cannot read " + RESOURCE, e);
			}
			places = Collections.unmodifiableList(list);
		}
		return places;
	}

	/** All places, nearest to the point first. */
	public static List<Place> byDistance(final double lat, final double lng) {
		List<Place> list = new ArrayList<Place>(all());
		Collections.sort(list, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
			}
		});
		return list;
	}

	/** The nearest place, or null when there are none. */
	public static Place nearest(double lat, double lng) {
		List<Place> list = byDistance(lat, lng);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Great-circle (haversine) distance in metres. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}
}
