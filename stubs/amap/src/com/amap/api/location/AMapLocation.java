/*
 * Stand-in for the AMap location SDK (not served by any registry): a fix is Android's own Location.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(Location location) {
		super(location);
	}
}
