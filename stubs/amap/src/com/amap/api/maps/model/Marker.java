/*
 * Stand-in for the AMap map SDK (not served by any registry): a marker put on the map, with its
 * info window opened through the map's adapter.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
	private final AMap mMap;
	private final MarkerOptions mOptions;

	public Marker(AMap map, MarkerOptions options) {
		mMap = map;
		mOptions = options;
	}

	public String getTitle() {
		return mOptions.title;
	}

	public String getSnippet() {
		return mOptions.snippet;
	}

	public LatLng getPosition() {
		return mOptions.position;
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		mMap.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return mMap.isInfoWindowShown(this);
	}

	public void remove() {
		mMap.remove(this);
	}
}
