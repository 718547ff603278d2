/*
 * Shows the route between a start and an end point passed in the intent, in one of two modes
 * picked with a car and a walk button. onCreate reads the coordinates, icons, destination label
 * and mode, builds the points, sets up the views and map, then starts a search. searchRouteResult
 * runs Route.calculateRoute on a worker thread and posts to routeHandler on the main thread. The
 * handler replaces the drawn overlay with the first route and shows its distance. Once the map has
 * loaded, the camera fits both ends.
 */
package cn.com.dorrario.UMO.common.map;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;
import com.amap.api.search.route.Route;

import java.util.List;

public class UMORouteActivity extends UMOActivity implements View.OnClickListener,AMap.OnMapLoadedListener {
	public static final String TAG = "cn.com.dorrario.UMO.park.ParkRouteActivity";

	private AMap aMap;
	private Button mCarButton;
	private Button mWalkButton;
	private TextView mDistanceTextView;
	/**
	 * The car button selects 10 and the walk button 23; the value is passed unchanged to
	 * Route.calculateRoute.
	 */
	private int mode = 10;// 初始为驾车
	private RouteOverlay routeOverlay;
	private LatLonPoint startPoint = null;
	private LatLonPoint endPoint =  null;
	private LatLng start = null;
	private LatLng end = null;
	private String destination;
	private int startPointIcon;
	private int endPointIcon;
	private Route route;
	private List<Route> routeResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.umo_map_routeactivity_layout);
		Intent intent = getIntent();
		destination = intent.getStringExtra("destination");
		// Missing coordinate extras default to 0.
		double latStart = intent.getDoubleExtra("start_lat", 0);
		double lonStart = intent.getDoubleExtra("start_lon", 0);
		startPointIcon = intent.getIntExtra("start_icon", 0);
		double latEnd = intent.getDoubleExtra("end_lat", 0);
		double lonEnd = intent.getDoubleExtra("end_lon", 0);
		endPointIcon = intent.getIntExtra("end_icon", 0);
		mode = intent.getIntExtra("mode", 10);
		startPoint = new LatLonPoint(latStart, lonStart);
		endPoint = new LatLonPoint(latEnd, lonEnd);
		start = new LatLng(latStart, lonStart);
		end = new LatLng(latEnd, lonEnd);
		initView();
		init();
	}

	private void initView() {
		mCarButton = (Button) findViewById(R.id.route_car);
		mWalkButton = (Button) findViewById(R.id.route_walk);
		mDistanceTextView = (TextView) findViewById(R.id.route_distance);
		// mDownButton, mMenuButton and mTextView come from UMOActivity; the menu button closes
		// this screen.
		mDownButton.setVisibility(View.GONE);
		mMenuButton.setOnClickListener(this);
		mMenuButton.setText("");
		if (mode == 10) {
			mCarButton.setBackgroundResource(R.drawable.mode_driving_on);
			mWalkButton.setBackgroundResource(R.drawable.mode_walk_off);
		} else {
			mCarButton.setBackgroundResource(R.drawable.mode_driving_off);
			mWalkButton.setBackgroundResource(R.drawable.mode_walk_on);
		}
		mDownButton.setOnClickListener(this);
		mCarButton.setOnClickListener(this);
		mWalkButton.setOnClickListener(this);

		mTextView.setText(getString(R.string.route));
	}

	private void init() {
		// The map is fetched once; the listeners are set only when checkReady passes, but the
		// search starts regardless.
		if (aMap == null) {
			aMap = ((SupportMapFragment) this.getSupportFragmentManager()
					.findFragmentById(R.id.routemap))
					.getMap();
			if(UMOUtil.checkReady(this, aMap)){
				aMap.getUiSettings().setCompassEnabled(false);
				aMap.getUiSettings().setRotateGesturesEnabled(false); 
				aMap.getUiSettings().setZoomControlsEnabled(false);
				aMap.setOnMapLoadedListener(this);
			}
		}
		searchRouteResult(startPoint, endPoint);
	}

	/**
	 * 开始搜索路径规划方案
	 */
	private void searchRouteResult(LatLonPoint startPoint, LatLonPoint endPoint) {
		showProgress();
		final Route.FromAndTo fromAndTo = new Route.FromAndTo(startPoint, endPoint);
		
		// Each call starts a new thread; its result goes into routeResult, which routeHandler
		// reads on the main thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					routeResult = Route.calculateRoute(UMORouteActivity.this,
							fromAndTo, mode);
					// A result is posted only if the loading dialog is still showing; an empty
					// result then only hides the dialog.
					if (getmLoadingDialog().isShowing()) {
						routeHandler
								.sendMessage(Message.obtain(routeHandler, MessageCode.ROUTE_SEARCH_RESULT));
					}
				} catch (AMapException e) {
					// A failure posts ROUTE_SEARCH_ERROR with the error text, which is shown as a toast.
					Message msg = new Message();
					msg.what = MessageCode.ROUTE_SEARCH_ERROR;
					msg.obj = e.getErrorMessage();
					routeHandler.sendMessage(msg);
				}
			}
		});
		t.start();
	}

	/**
	 * Created during activity construction, so the handler runs its messages on the main thread,
	 * where views can be touched.
	 */
	private Handler routeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MessageCode.ROUTE_SEARCH_RESULT) {
				hideProgress();
				if (routeResult != null && routeResult.size() > 0) {
					route = routeResult.get(0);
					if (route != null) {
						// The previous overlay is removed first, so switching modes never leaves
						// two routes drawn.
						if (routeOverlay != null) {
							routeOverlay.removeFormMap();
						}
						routeOverlay = new RouteOverlay(UMORouteActivity.this,
								aMap, route, startPointIcon, endPointIcon);
						routeOverlay.addMarkerLine();
						String routeDistance = routeOverlay.getDistance();
						// Reads as the distance label, the destination and the route distance,
						// joined by spaces.
						mDistanceTextView.setText(getString(R.string.park_distance)
								+ " " + destination + " " + routeDistance);
					}
				}
			} else if (msg.what == MessageCode.ROUTE_SEARCH_ERROR) {
				hideProgress();
				UMOUtil.showToast(UMORouteActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG);
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == mMenuButton) {
			finish();
		} else if (v == mCarButton) {
			// Tapping the active mode does nothing; only a change triggers a new search.
			if (mode == 10) {
				return;
			} else {
				mode = 10;
				mCarButton.setBackgroundResource(R.drawable.mode_driving_on);
				mWalkButton.setBackgroundResource(R.drawable.mode_walk_off);
				searchRouteResult(startPoint, endPoint);
			}
		} else if (v == mWalkButton) {
			if (mode == 23)
				return;
			else {
				mode = 23;
				mCarButton.setBackgroundResource(R.drawable.mode_driving_off);
				mWalkButton.setBackgroundResource(R.drawable.mode_walk_on);
				searchRouteResult(startPoint, endPoint);
			}
		}
	}

	@Override
	public void onMapLoaded() {
		// Runs after the map has loaded because a bounds-based camera needs the map's size; 20 is
		// the padding in pixels around the two points.
		LatLngBounds bounds = new LatLngBounds.Builder().include(start).include(end).build();
				
		aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,20));
		
	}
}
