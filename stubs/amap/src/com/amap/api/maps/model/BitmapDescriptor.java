/*
 * Stand-in for the AMap map SDK (not served by any registry): a marker's picture, by drawable id.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
