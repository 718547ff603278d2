/*
 * Stand-in for the AMap map SDK (not served by any registry): a change of the camera, applied by
 * AMap to its current position and screen size.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
	abstract CameraPosition apply(CameraPosition current, int widthPx, int heightPx);
}
