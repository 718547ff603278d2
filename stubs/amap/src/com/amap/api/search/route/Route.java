/*
 * Stand-in for the AMap route search (not served by any registry; the route server is not rebuilt):
 * the route between two points is one straight leg with its great-circle length, whatever the mode.
 */
package com.amap.api.search.route;

import android.content.Context;

import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Route {
	public static class FromAndTo {
		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	/** One leg of a route: the points it runs through and its length in metres. */
	public static class Segment {
		private final LatLonPoint[] mShapes;
		private final int mLength;

		Segment(LatLonPoint[] shapes, int length) {
			mShapes = shapes;
			mLength = length;
		}

		public LatLonPoint[] getShapes() {
			return mShapes;
		}

		public int getLength() {
			return mLength;
		}
	}

	private final LatLonPoint mStart;
	private final LatLonPoint mTarget;
	private final List<Segment> mSteps = new ArrayList<Segment>();

	private Route(LatLonPoint start, LatLonPoint target) {
		mStart = start;
		mTarget = target;
		mSteps.add(new Segment(new LatLonPoint[] { start, target }, (int) Math.round(distance(start, target))));
	}

	/** Blocks as the network search would; a point off the globe is refused as the service refuses it. */
	public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode) throws AMapException {
		for (LatLonPoint p : new LatLonPoint[] { fromAndTo.from, fromAndTo.to }) {
			if (p == null || Math.abs(p.getLatitude()) > 90 || Math.abs(p.getLongitude()) > 180) {
				throw new AMapException("无效的参数 - IllegalArgumentException");
			}
		}
		List<Route> routes = new ArrayList<Route>();
		routes.add(new Route(fromAndTo.from, fromAndTo.to));
		return routes;
	}

	public LatLonPoint getStartPos() {
		return mStart;
	}

	public LatLonPoint getTargetPos() {
		return mTarget;
	}

	public int getStepCount() {
		return mSteps.size();
	}

	public Segment getStep(int index) {
		return mSteps.get(index);
	}

	/** The route's length in metres. */
	public int getLength() {
		int length = 0;
		for (Segment s : mSteps) {
			length += s.getLength();
		}
		return length;
	}

	private static double distance(LatLonPoint a, LatLonPoint b) {
		double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
		double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
				* Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
