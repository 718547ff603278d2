/*
 * Stand-in for the AMap map SDK (not served by any registry): a circle on the map.
 */
package com.amap.api.maps.model;

public final class Circle {
	private final CircleOptions mOptions;

	public Circle(CircleOptions options) {
		mOptions = options;
	}

	public LatLng getCenter() {
		return mOptions.center;
	}

	public double getRadius() {
		return mOptions.radius;
	}
}
