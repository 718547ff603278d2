/*
 * Stand-in for the AMap map SDK (not served by any registry): what a circle is made of.
 */
package com.amap.api.maps.model;

public final class CircleOptions {
	LatLng center;
	double radius;
	float strokeWidth;
	int strokeColor;
	int fillColor;
	boolean visible = true;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	/** In metres. */
	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public CircleOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public CircleOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}
}
