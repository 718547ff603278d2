/*
 * Stand-in for the AMap map SDK (not served by any registry; nothing is drawn): the map keeps its
 * markers, circles, lines, camera, settings and listeners, and builds a marker's info window
 * through the adapter.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng position);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final DisplayMetrics mMetrics;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Circle> mCircles = new ArrayList<Circle>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0);
	private InfoWindowAdapter mInfoWindowAdapter;
	private Marker mInfoWindowMarker;
	private View mInfoWindow;
	private OnMapClickListener mMapClickListener;
	private OnMapLongClickListener mMapLongClickListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;

	AMap(Context context) {
		mMetrics = context.getResources().getDisplayMetrics();
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mMapLongClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	/** The empty map has loaded as soon as the screen's current work is done. */
	public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onMapLoaded();
			}
		});
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera, mMetrics.widthPixels, mMetrics.heightPixels);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 250, null);
	}

	/** Nothing moves on screen: the camera is where the animation ends at once. */
	public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	/** Metres a screen pixel spans at the camera's zoom and latitude (256-pixel tiles). */
	public float getScalePerPixel() {
		return (float) (156543.03392 * Math.cos(Math.toRadians(mCamera.target.latitude)) / Math.pow(2, mCamera.zoom)
				/ mMetrics.density);
	}

	public void clear() {
		hideInfoWindow(mInfoWindowMarker);
		mMarkers.clear();
		mCircles.clear();
		mPolylines.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		mCircles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(this, options);
		mPolylines.add(line);
		return line;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public List<Circle> getCircles() {
		return new ArrayList<Circle>(mCircles);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(mPolylines);
	}

	/** What the overlays call on their map. */
	public void remove(Object overlay) {
		if (overlay == mInfoWindowMarker) {
			hideInfoWindow(mInfoWindowMarker);
		}
		mMarkers.remove(overlay);
		mPolylines.remove(overlay);
	}

	public void showInfoWindow(Marker marker) {
		// Without an adapter, this stub records no info window, so isInfoWindowShown stays false;
		// the AMap SDK instead shows its default window built from the marker's title and snippet.
		if (mMarkers.contains(marker) && mInfoWindowAdapter != null) {
			View view = mInfoWindowAdapter.getInfoWindow(marker);
			mInfoWindow = view != null ? view : mInfoWindowAdapter.getInfoContents(marker);
			mInfoWindowMarker = mInfoWindow != null ? marker : null;
		}
	}

	public void hideInfoWindow(Marker marker) {
		if (marker != null && marker == mInfoWindowMarker) {
			mInfoWindowMarker = null;
			mInfoWindow = null;
		}
	}

	public boolean isInfoWindowShown(Marker marker) {
		return marker == mInfoWindowMarker;
	}
}
