/*
 * Stand-in for the AMap map SDK (not served by any registry): the camera changes the code asks for.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdateFactory {
	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int widthPx, int heightPx) {
				return position;
			}
		};
	}

	/** Centres the bounds and takes the largest zoom (256-pixel tiles) at which they fit inside the padding. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingPx) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int widthPx, int heightPx) {
				LatLng sw = bounds.southwest, ne = bounds.northeast;
				double lngSpan = Math.max((ne.longitude - sw.longitude) / 360, 1e-9);
				double latSpan = Math.max(Math.abs(mercator(ne.latitude) - mercator(sw.latitude)) / (2 * Math.PI), 1e-9);
				double zoom = Math.min(log2(Math.max(widthPx - 2 * paddingPx, 1) / 256.0 / lngSpan),
						log2(Math.max(heightPx - 2 * paddingPx, 1) / 256.0 / latSpan));
				LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
				return new CameraPosition(centre, (float) Math.max(3, Math.min(20, zoom)), current.tilt);
			}
		};
	}

	private static double mercator(double latitude) {
		double s = Math.sin(Math.toRadians(latitude));
		return 0.5 * Math.log((1 + s) / (1 - s));
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}
