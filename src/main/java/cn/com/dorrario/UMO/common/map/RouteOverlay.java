/*
 * Draws a search route on an AMap and later removes it: addMarkerLine adds start and end markers
 * and one polyline per route step, keeping every map object it creates in two lists so
 * removeFormMap can take exactly those off again.
 */
package cn.com.dorrario.UMO.common.map;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.search.core.LatLonPoint;
import com.amap.api.search.route.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one route on the map: a marker at each end with the given icons and a line along each
 * step. It removes only what it drew.
 */
public class RouteOverlay {
	private final AMap mMap;
	private final Route mRoute;
	private final int mStartIcon;
	private final int mEndIcon;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mLines = new ArrayList<Polyline>();

	public RouteOverlay(Context context, AMap aMap, Route route, int startIconResId, int endIconResId) {
		mMap = aMap;
		mRoute = route;
		mStartIcon = startIconResId;
		mEndIcon = endIconResId;
	}

	public void addMarkerLine() {
		mMarkers.add(mMap.addMarker(new MarkerOptions().position(toLatLng(mRoute.getStartPos()))
				.icon(BitmapDescriptorFactory.fromResource(mStartIcon)).anchor(0.5f, 0.913f)));
		mMarkers.add(mMap.addMarker(new MarkerOptions().position(toLatLng(mRoute.getTargetPos()))
				.icon(BitmapDescriptorFactory.fromResource(mEndIcon)).anchor(0.5f, 0.913f)));
		// Each step becomes its own polyline built from that step's shape points, so a route with
		// five steps adds five lines.
		for (int i = 0; i < mRoute.getStepCount(); i++) {
			PolylineOptions line = new PolylineOptions().color(Color.parseColor("#5050ff")).width(8);
			for (LatLonPoint p : mRoute.getStep(i).getShapes()) {
				line.add(toLatLng(p));
			}
			mLines.add(mMap.addPolyline(line));
		}
	}

	public void removeFormMap() {
		for (Marker m : mMarkers) {
			m.remove();
		}
		for (Polyline l : mLines) {
			l.remove();
		}
		// Clearing the lists after removal makes a second call harmless and lets addMarkerLine
		// draw the route again.
		mMarkers.clear();
		mLines.clear();
	}

	/** The route's length, in metres below one kilometre, else in kilometres to one decimal. */
	public String getDistance() {
		int metres = mRoute.getLength();
		// For example 850 gives 850米 and 12,345 gives 12.3公里.
		return metres < 1000 ? metres + "米" : String.format("%.1f公里", metres / 1000.0);
	}

	/**
	 * Converts the search library's point type to the map library's LatLng, with latitude and
	 * longitude unchanged.
	 */
	private static LatLng toLatLng(LatLonPoint p) {
		return new LatLng(p.getLatitude(), p.getLongitude());
	}
}
