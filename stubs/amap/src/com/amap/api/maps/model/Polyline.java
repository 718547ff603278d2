/*
 * Stand-in for the AMap map SDK (not served by any registry): a line on the map.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final AMap mMap;
	private final PolylineOptions mOptions;

	public Polyline(AMap map, PolylineOptions options) {
		mMap = map;
		mOptions = options;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(mOptions.points);
	}

	public void remove() {
		mMap.remove(this);
	}
}
