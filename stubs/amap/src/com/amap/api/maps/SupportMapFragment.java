/*
 * Stand-in for the AMap map SDK (not served by any registry; the map renderer is not rebuilt):
 * the map fragment shows an empty view and holds the AMap object that keeps what is put on the map.
 */
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private AMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	public AMap getMap() {
		if (mMap == null) {
			mMap = new AMap(getActivity());
		}
		return mMap;
	}
}
