/*
 * Stand-in for the AMap map SDK (not served by any registry): marker pictures from drawables.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
