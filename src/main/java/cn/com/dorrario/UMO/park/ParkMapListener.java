/*
 * Runs the map side of the parking search. searchList draws the user's position, the search center
 * and a circle of the search radius, then asks the server for parking spots around that center.
 * The handler from initHandler turns the answer into Park objects and two id orderings, cheapest
 * and nearest, and reports the count to the hosting UMOMapActivity. It then passes the parks to
 * initList before showList draws one marker per park. Camera callbacks keep rate, the map's scale
 * per pixel, current for zoom, and markers take their icons from bitmapMap, which initBitmap
 * fills.
 */
package cn.com.dorrario.UMO.park;

import android.content.Context;
import android.graphics.Color;
import android.widget.SeekBar;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.map.UMOMapActivity;
import cn.com.dorrario.UMO.common.map.UMOMapListener;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ParkMapListener extends UMOMapListener implements AMap.OnMapLoadedListener, AMap.OnCameraChangeListener{
	private ArrayList<Park> defaultParkList = new ArrayList<Park>();
	
	public ParkMapListener(Context context, AMap aMap, LocationManagerProxy mAMapLocManager, SeekBar seekBar) {
		super(context, aMap, mAMapLocManager, seekBar);
		this.width = UMOApplication.getInstance().getWidth();
	}

	@Override
	protected void initHandler() {
		// mContext is cast to ParkActivity here, so the handler can be built only when the
		// listener runs in that activity.
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler((ParkActivity) mContext){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (isExist()) {
                    clearList();
                    // Emptied before parsing, so parks from the previous search are dropped.
                    defaultParkList.clear();
                    if (((UMOMapActivity) mContext).isLoad()) {
                        JSONObject json = response;
                        try {
                            int count = json.getInt("count");
                            JSONArray list=json.getJSONArray("list");
                            // The loop relies on "count" rather than the array length; if count is
                            // larger, getJSONObject throws and the catch reports -1.
                            for(int i=0; i < count; i++){
                                JSONObject obj = list.getJSONObject(i);
                                Park park = new Park(mContext, obj.getString("id"), obj.getString("type"), obj.getString("address"),
                                        obj.getDouble("latitude"), obj.getDouble("longitude"), obj.getString("price"), obj.getInt("remaining"), obj.getDouble("distance"));
                                defaultParkList.add(park);
                            }
                            ((UMOMapActivity) mContext).showResult(count, 0);
                            // showResult has already received the count, so a failure while
                            // reading the id arrays below causes a second call with -1.
                            JSONArray prices = json.getJSONArray("cheapestPKG");
                            // Each id array is read for count entries, in the server's order, and
                            // appended to priceList and distanceList.
                            for (int i = 0; i < count; i++) {
                                priceList.add(prices.getString(i));
                            }
                            JSONArray distances = json.getJSONArray("nearestPKG");
                            for (int i = 0; i < count; i++) {
                                distanceList.add(distances.getString(i));
                            }
                        } catch (Exception e) {
                            ((UMOMapActivity) mContext).showResult(-1, 0);
                            // Parks parsed before the exception stay in defaultParkList and are
                            // still passed on below.
                            e.printStackTrace();
                        }
                    } else if (!((UMOMapActivity) mContext).isLoad()){
                        ((UMOMapActivity) mContext).showResult(-2, 0);
                    } else {
                        ((UMOMapActivity) mContext).showResult(-1, 0);
                    }
                    // Runs in every branch, so the map is redrawn even when parsing failed or the
                    // map was not loaded.
                    initList(defaultParkList);
                    showList();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                // A failed request reports -1 without redrawing, so the previous markers stay on
                // the map.
                if (isExist()) {
                    ((UMOMapActivity) mContext).showResult(-1, 0);
                }
            }
		};
	}
	
	@Override
	protected void searchList(LatLng latLng) {
		// clear removes all markers and overlays, so the user marker is added back first.
		aMap.clear();
		aMap.addMarker(new MarkerOptions().position(myPosition).anchor(0.5f, 0.913f));
		// Only the first search uses the stored zoom; later ones use level 16, and flag records
		// that the first search happened.
		if (flag == 0) {
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).tilt(0).build()));
			flag = 1;
		} else {
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(16).tilt(0).build()));
		}
		// Mark the search center separately when it differs from the user's position
		if (myPosition.latitude != latLng.latitude||myPosition.longitude != latLng.longitude) {
			aMap.addMarker(new MarkerOptions().position(latLng).icon(myPositionBitmapDescriptor).anchor(0.5f, 0.913f));
		}
		// The scale is read after moveCamera, so it matches the camera just set before zoom uses
		// it.
		rate = aMap.getScalePerPixel();
		zoom(latLng);
		// The circle shows the same radius that is sent with the request.
		aMap.addCircle(new CircleOptions()
			.center(latLng)
			.radius(radius)
			.strokeWidth(3f)
			.strokeColor(Color.parseColor("#5050ff"))
			.fillColor(Color.parseColor("#6676ffa3"))
			.visible(true));
		// Coordinates and radius are sent as decimal strings, and the answer goes to the handler
		// from initHandler.
		RequestParams params = new RequestParams();
		params.add("userLatitude", myPosition.latitude + "");
		params.add("userLongitude", myPosition.longitude + "");
		params.add("latitude", latLng.latitude + "");
		params.add("longitude", latLng.longitude + "");
		params.add("radius", radius + "");
		UMOHttpService.get("/parking/v1/list", params, jsonHttpResponseHandler);
	}
	
	@Override
	protected void initBitmap() {
		// The null check loads the icons only once; bitmapMap keys must match what
		// Park.getIconName returns, since showList looks icons up by that name.
		if (myPositionBitmapDescriptor == null) {
			myPositionBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.me);
			bitmapMap.clear();
			bitmapMap.put("parking_fill", BitmapDescriptorFactory.fromResource(R.drawable.parking_fill));
			bitmapMap.put("parking_few", BitmapDescriptorFactory.fromResource(R.drawable.parking_few));
			bitmapMap.put("parking_part", BitmapDescriptorFactory.fromResource(R.drawable.parking_part));
			bitmapMap.put("parking_lot", BitmapDescriptorFactory.fromResource(R.drawable.parking_lot));
			bitmapMap.put("park_unknown", BitmapDescriptorFactory.fromResource(R.drawable.park_unknown));
		}
	}
	
	protected void doError(String code, String msg) {
		if (code != null) {
            // A null code shows nothing; a non-numeric one makes parseInt throw
            // NumberFormatException.
            final int error = Integer.parseInt(code);
			switch (error) {
				case 20301:
					UMOUtil.showToast(R.string.invalid_userlatitude_or_userlongitude);
					break;
				case 20302:
					UMOUtil.showToast(R.string.invalid_latitude_or_longitude);
					break;
				case 20303:
					UMOUtil.showToast(R.string.invalid_search_radius);
					break;
				// Any code without its own message gets a general parking error toast.
				default:
                    UMOUtil.showToast(R.string.unknow_park_error);
					break;
			}
		}
	}

	@Override
	protected void showList() {
		// Markers come from the ids in defaultList, looked up in objMap; each marker's title is
		// the park id, and markerMap stores it under that id.
		int count = defaultList.size();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (int i = 0; i < count; i++) {
			Park obj = (Park) objMap.get(defaultList.get(i));
			MarkerOptions markerOptions = new MarkerOptions()
				.icon(bitmapMap.get(obj.getIconName()))
				.position(new LatLng(obj.getLatitude(), obj.getLongitude()))
				.title(obj.getId())
				.snippet(obj.getAddress())
				.anchor(0.5f, 0.913f);
			Marker temp = aMap.addMarker(markerOptions);
			markerMap.put(obj.getId(), temp);
			builder.include(new LatLng(obj.getLatitude(), obj.getLongitude()));
		}
	}

	@Override
	public void onMapLoaded() {
		// Nothing is zoomed until a position is known; otherwise the scale is read once the map
		// has loaded.
		if (getMyPosition() != null) {
			rate = aMap.getScalePerPixel();
			zoom(getMyPosition());
		}
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Refreshes the scale after each camera move, so later zoom calculations use the visible
		// scale.
		rate = aMap.getScalePerPixel();
	}

	@Override
	protected void searchList(LatLng latLng, boolean search) {
		// With search false, only the view is redrawn and animated to the point over 1000 ms; no
		// request is sent and no park markers are added.
		if (search) {
			searchList(latLng);
		} else {
			aMap.clear();
			aMap.addMarker(new MarkerOptions().position(myPosition));
			aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(16).tilt(0).build()), 1000, null);
			if (myPosition.latitude != latLng.latitude||myPosition.longitude != latLng.longitude) {
				aMap.addMarker(new MarkerOptions().position(latLng).icon(myPositionBitmapDescriptor).anchor(0.5f, 0.913f));
			}
		}
	}
}
