/*
 * Stand-in for the AMap map SDK (not served by any registry): the map's controls, kept as set.
 */
package com.amap.api.maps;

public class UiSettings {
	private boolean mCompass = true;
	private boolean mRotateGestures = true;
	private boolean mZoomControls = true;
	private int mLogoPosition;

	public void setCompassEnabled(boolean enabled) {
		mCompass = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControls = enabled;
	}

	/** 0 bottom-left, 1 bottom-centre, 2 bottom-right. */
	public void setLogoPosition(int position) {
		mLogoPosition = position;
	}
}
