/*
 * Abstract base that registers itself as the click, long-click, marker-click and info-window-click
 * listener of an AMap, keeps the objects behind the markers by id, and frames a search circle
 * around a position. The constructor derives the search radius from the host UMOMapActivity, wires
 * the listeners and info-window contents, then calls the subclass's initHandler. A long press,
 * unless the activity is already loading, marks it loading, stores the target and hands it to the
 * subclass's searchList. Results are loaded through clearList and initList, and marker titles
 * serve as the keys into objMap. addCircle2Map redraws the position markers, sets the camera
 * through zoom and draws the circle.
 */
package cn.com.dorrario.UMO.common.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.amenity.Amenity;
import cn.com.dorrario.UMO.amenity.AmenityActivity;
import cn.com.dorrario.UMO.amenity.AmenityMapListener;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpTask;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.park.Park;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class UMOMapListener implements
		AMap.OnMapClickListener, AMap.OnMapLongClickListener,
		AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener {
	protected Context mContext;
	protected AMap aMap;
	protected float zoom = 16;
	protected float rate;
	protected LatLng myPosition;
	/**
	 * Position of the last long press, kept as the centre of the current search.
	 */
	private LatLng targetPosition;
	protected int width;
	public double radius;
	/**
	 * Id of the object whose info window is open; cleared by a map click.
	 */
	private String showMarkerId;
	private UMOHttpTask mTask;
	private Marker showMarker;
	private String detailName;
	protected Handler handler;
	/**
	 * 0 until the first addCircle2Map call, which uses the current zoom field once and then sets
	 * it to 1.
	 */
	protected int flag = 0;
	protected UMOJsonHttpResponseHandler jsonHttpResponseHandler;

	/**
	 * Object ids in the order initList received them; onInfoWindowClick relies on this order.
	 */
	protected ArrayList<String> defaultList = new ArrayList<String>();
	protected ArrayList<String> distanceList = new ArrayList<String>();
	protected ArrayList<String> priceList = new ArrayList<String>();
	/**
	 * Markers by object id, used by showInfoWindow; filled by subclasses.
	 */
	protected HashMap<String, Marker> markerMap = new HashMap<String, Marker>();
	/**
	 * Objects by id; marker titles are looked up here.
	 */
	protected HashMap<String, MarkerObject> objMap = new HashMap<String, MarkerObject>();
	protected HashMap<String, BitmapDescriptor> bitmapMap = new HashMap<String, BitmapDescriptor>();

	protected BitmapDescriptor myPositionBitmapDescriptor;
	protected Marker myPositionMarker;
	private SeekBar mSeekBar;
	public String getDetailName() {
		return detailName;
	}

	public void setDetailName(String detailName) {
		this.detailName = detailName;
	}

	public UMOHttpTask getmTask() {
		return mTask;
	}

	public void setmTask(UMOHttpTask mTask) {
		this.mTask = mTask;
	}

	public LatLng getTargetPosition() {
		return targetPosition;
	}

	public void setTargetPosition(LatLng targetPosition) {
		this.targetPosition = targetPosition;
	}

	public ArrayList<String> getDefaultList() {
		return defaultList;
	}

	public void setDefaultList(ArrayList<String> defaultList) {
		this.defaultList = defaultList;
	}

	public ArrayList<String> getDistanceList() {
		return distanceList;
	}

	public void setDistanceList(ArrayList<String> distanceList) {
		this.distanceList = distanceList;
	}

	public ArrayList<String> getPriceList() {
		return priceList;
	}

	public void setPriceList(ArrayList<String> priceList) {
		this.priceList = priceList;
	}



	public HashMap<String, MarkerObject> getObjMap() {
		return objMap;
	}

	public void setObjMap(HashMap<String, MarkerObject> objMap) {
		this.objMap = objMap;
	}

	public LatLng getMyPosition() {
		return myPosition;
	}

	public void setMyPosition(LatLng myPosition) {
		this.myPosition = myPosition;
	}

	public UMOMapListener(Context context, AMap aMap,
			LocationManagerProxy locManager, SeekBar seekBar) {
		super();
		this.mContext = context;
		this.aMap = aMap;

		this.mSeekBar = seekBar;

		// The context must be a UMOMapActivity. The radius interpolates between its min and max by
		// the application's progress rate, e.g. min 500, max 2000, rate 0.5 gives 500 + 1500 * 0.5
		// = 1250.
		radius = ((UMOMapActivity) context).minRadius
				+ (((UMOMapActivity) context).maxRadius - ((UMOMapActivity) context).minRadius)
				* UMOApplication.progressRate;
		this.initMap();
		// initHandler runs inside this constructor, before any subclass field initialisers have
		// run, so the override can't rely on them.
		this.initHandler();

	}

	private void initMap() {

		aMap.setOnMarkerClickListener(this);
		aMap.setOnMapLongClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setOnMapClickListener(this);
		aMap.getUiSettings().setCompassEnabled(false);
		aMap.getUiSettings().setRotateGesturesEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setLogoPosition(2);

		// Returning null from getInfoWindow keeps the map's default window frame and uses
		// getInfoContents for its body.
		aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				View v = null;
				// The own-position marker gets no custom contents.
				if (!marker.equals(myPositionMarker)) {
					v = ((Activity) mContext).getLayoutInflater().inflate(
							R.layout.park_infowindow_layout, null);
					TextView infoTitle = (TextView) v
							.findViewById(R.id.infotitle);
					TextView infoContent = (TextView) v
							.findViewById(R.id.infocontent);
					MarkerObject obj = objMap.get(marker.getTitle());
					// A Park shows only the title; other objects also show their address.
					if (obj instanceof Park) {
						infoContent.setVisibility(View.GONE);
					} else
						infoContent.setText(obj.address);
					infoTitle.setText(marker.getSnippet());
				}
				return v;
			}

		});
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// detailName must be a fully qualified activity class name; when it is null, clicks on
		// info windows do nothing.
		if(detailName!=null){
		try {
			Intent intent = new Intent(mContext, Class.forName(detailName));
			MarkerObject obj = objMap.get(marker.getTitle());
			intent.putExtra("cur_obj", obj);
			// lucky_obj starts as the first default entry. With more than one entry, the loop
			// overwrites it with each entry whose id differs from the clicked title, so the last
			// such entry wins: for [a, b, c], clicking a gives c and clicking c gives b.
			intent.putExtra("lucky_obj", objMap.get(defaultList.get(0)));
			if (defaultList.size() > 1) {
				for (int i = 0; i < defaultList.size(); i++) {
					if (!marker.getTitle().equals(defaultList.get(i))) {
						// In an AmenityActivity with a non-default category, only entries of that
						// category replace lucky_obj, and the category and number travel with the
						// intent.
						if (mContext instanceof AmenityActivity&& ((AmenityActivity)mContext).mCategory!= AmenityMapListener.DefaultCategory) {
							Amenity amenity =((Amenity)objMap.get(defaultList.get(i)));
							if(amenity.getCategory()== ((AmenityActivity)mContext).mCategory){
								intent.putExtra("lucky_obj", amenity);
							}
							intent.putExtra("mCategory", ((AmenityActivity)mContext).mCategory);
							intent.putExtra("mNumber", ((AmenityActivity)mContext).mNumber);
						}else{
							intent.putExtra("lucky_obj", objMap.get(defaultList.get(i)));
						}
					}
				}
			}
			// myPosition must already be set.
			intent.putExtra("start_lat", myPosition.latitude);
			intent.putExtra("start_lon", myPosition.longitude);
			((UMOMapActivity) mContext).startActivityForResult(intent, 0);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		showMarker = marker;
		MarkerObject obj = objMap.get(marker.getTitle());
		// The own-position and centre markers have no title and no object: nothing to show.
		// Returning true stops the map's default click handling.
		if (obj == null)
			return true;
		showMarkerId = obj.getId();
		marker.showInfoWindow();
		return true;
	}

	@Override
	public void onMapLongClick(LatLng position) {
		// The load flag blocks a second search while one is running; this class sets it but never
		// clears it.
		if (((UMOMapActivity) mContext).isLoad())
			UMOUtil.showToast(R.string.waiting);
		else {
			((UMOMapActivity) mContext).setIsLoad(true);
			((UMOMapActivity) mContext).showLoad();
			targetPosition = position;
			searchList(position);
		}
	}

	@Override
	public void onMapClick(LatLng position) {
		if (showMarker != null) {
			showMarker.hideInfoWindow();

			// showMarker keeps its reference; only the id is cleared.
			showMarkerId = null;
		}
		if (mSeekBar != null && mSeekBar.isShown()) {
			mSeekBar.setVisibility(View.GONE);
		}
	}

	protected abstract void initHandler();

	protected abstract void initBitmap();

	public void clearList() {
		// bitmapMap is kept, and markers already on the map are not removed.
		defaultList.clear();
		priceList.clear();
		distanceList.clear();
		objMap.clear();
		markerMap.clear();
	}

	/**
	 * Appends to the current contents, so clearList must run first for a fresh result. A repeated
	 * id overwrites its objMap entry but appears twice in defaultList.
	 */
	public void initList(ArrayList<? extends MarkerObject> defaultObjList) {
		int size = defaultObjList.size();
		for (int i = 0; i < size; i++) {
			MarkerObject obj = defaultObjList.get(i);
			objMap.put(obj.getId(), obj);
			defaultList.add(obj.getId());
		}
	}

	protected abstract void searchList(LatLng latLng);

	protected abstract void searchList(LatLng latLng, boolean renew);

	public void showInfoWindow(String id) {
		// The id must already have a marker in markerMap.
		Marker marker = markerMap.get(id);
		marker.showInfoWindow();
		showMarker = marker;
	}

	public String getShowMarkerId() {
		return showMarkerId;
	}

	public void setShowMarkerId(String showMarkerId) {
		this.showMarkerId = showMarkerId;

	}

	public void showMyPosition(LatLng position) {
		aMap.addMarker(new MarkerOptions().position(myPosition));

		// The icon marker is added only when position differs exactly from myPosition.
		if (myPosition.latitude == position.latitude
				&& myPosition.longitude == position.longitude)
			;
		else
			aMap.addMarker(new MarkerOptions().position(position)
					.icon(myPositionBitmapDescriptor).anchor(0.5f, 0.913f));
	}

	/**
	 * Sets the camera zoom so that width * rate fits the circle's diameter 2 * radius, starting
	 * from zoom 16 and a fixed rate and changing zoom by half steps. Example: width 1000 and
	 * radius 1250 (diameter 2500) take the growing branch, and rate rises 1.44 to 2.16 to 2.88
	 * over i = 2 steps, so zoom = 16 - 1 = 15.
	 */
	protected void zoom(LatLng position) {
		zoom = 16;
		rate = 1.4417906f;

		if (Float.isNaN(rate))
			return;
		int i = 0;
		// Shrinking branch: turn starts at a quarter of rate and halves every two steps. Width
		// 1000 and radius 500 reach 720.9 after i = 2 steps, so zoom = 16 + 0.5 = 16.5.
		if (width * rate > radius * 2) {
			// Zoom starts at 16, a whole number, so neither half-step adjustment applies to that
			// start.
			if (zoom % 1 >= 0.0001) {
				rate = rate * 4 / 3;
				zoom -= 0.5;
			}
			float turn = rate / 4;
			while (width * rate > radius * 2) {

				rate = rate - turn;
				i++;
				if (i % 2 == 0)
					turn = turn / 2;
			}
			zoom = (zoom + (i - 1) * 0.5f);
			// A fit still more than 20% wider than the diameter zooms in a further 0.2.
			if (width * rate > radius * 2*1.2)
				zoom += 0.2;
		} else {
			if (zoom % 1 >= 0.0001) {
				rate = rate * 2 / 3;
				zoom += 0.5;
			}
			float turn = rate / 2;
			while (width * rate <= radius * 2) {

				rate = rate + turn;
				i++;
				if (i % 2 == 0)
					turn = turn * 2;
			}
			zoom = (zoom - i * 0.5f);
			if (width * rate > radius * 2*1.2)
				zoom += 0.2;
		}
		Log.d("zoom=", zoom + "");
		aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				.target(position).zoom(zoom).tilt(0).build()));

	}

	protected void addCircle2Map(LatLng position) {
		// Clearing removes every marker and circle, so each call redraws the position markers and
		// the circle from scratch.
		aMap.clear();
		aMap.addMarker(new MarkerOptions().position(myPosition).anchor(0.5f,
				0.913f));
		// Both camera moves here are then replaced by the move in zoom(position).
		if (flag == 0) {
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
					.target(position).zoom(zoom).tilt(0).build()));

			flag = 1;
		} else
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
					.target(position).zoom(16).tilt(0).build()));
		if (myPosition.latitude == position.latitude
				&& myPosition.longitude == position.longitude)
			;
		else
			aMap.addMarker(new MarkerOptions().position(position)
					.icon(myPositionBitmapDescriptor).anchor(0.5f, 0.913f));
		zoom(position);
		// The circle's radius is in metres, matching radius.
		aMap.addCircle(new CircleOptions()
				.center(position)
				.radius(radius)
				.strokeWidth(3)
				.strokeColor(Color.parseColor("#5050ff"))
				.fillColor(Color.parseColor("#6676ffa3"))
				.visible(true));

	}

	protected abstract void showList();
}
