/*
 * Fetches every office around a map point from the office list service, keeps them in memory, and
 * filters that cache into map markers by radius, category or text. A search at a new point resets
 * the category and sends the request. The response handler rebuilds the cache, reports the count
 * to the hosting map activity and draws markers through the base class: clearList, then initList,
 * then showList. A repeat search at the stored position, a category pick or a text search never
 * sends a request and only refilters the cached offices.
 */
package cn.com.dorrario.UMO.office;

import android.content.Context;
import android.util.Log;
import android.widget.SeekBar;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.map.MarkerFilter;
import cn.com.dorrario.UMO.common.map.MarkerObject;
import cn.com.dorrario.UMO.common.map.UMOMapActivity;
import cn.com.dorrario.UMO.common.map.UMOMapListener;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class OfficeMapListener extends UMOMapListener implements MarkerFilter, AMap.OnMapLoadedListener {
	public static final int DefaultCategory = 0;

	/**
	 * Rebuilt from scratch on each successful response; every filter in getShowMarkerList reads
	 * from it.
	 */
	private ArrayList<Office> defaultOfficeList = new ArrayList<Office>(); // 所有数据的list
	private int searchType = DefaultCategory;
	private String searchText = "";
	/**
	 * Starts at (0,0), so until setmRePosition is called a search exactly at (0,0) counts as a
	 * repeat.
	 */
	private LatLng mRePosition = new LatLng(0, 0);

	/**
	 * Labels for the non-default categories, indexed by searchType minus 2001, so categories 2001
	 * to 2004 map to entries 0 to 3.
	 */
	private String[] types = {"城管驻地", "办事窗口", "环卫所", "违停处理"};

	public OfficeMapListener(Context context, AMap aMap, LocationManagerProxy mAMapLocManager, SeekBar seekBar) {
		super(context, aMap, mAMapLocManager, seekBar);

		width = UMOApplication.getInstance().getWidth();
	}

	public void setmRePosition(LatLng rePosition) {
		this.mRePosition = rePosition.clone();
	}

	/**
	 * LatLng.equals compares the coordinates, so only an exact match skips the network request.
	 */
	public boolean isLastPosition(LatLng position) {
		return mRePosition.equals(position);
	}

	@Override
	protected void initHandler() {
		// The handler casts the context to OfficeActivity, so this listener must be created with
		// that activity as its context.
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler((OfficeActivity) mContext) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				if (isExist()) {
					// Old markers and the old cache are dropped before parsing, so after a parse
					// failure only the offices parsed before the failing entry are drawn.
					clearList();
					defaultOfficeList.clear();
					if (((UMOMapActivity) mContext).isLoad()) {
						try {
							JSONObject json = response;
							// The loop follows count, not the array length; if count exceeds the
							// array, getJSONObject throws and the catch reports -1 with a toast.
							int count = json.getInt("count");
							JSONArray list = json.getJSONArray("list");
							for (int i = 0; i < count; i++) {
								JSONObject obj = list.getJSONObject(i);
								// Only department and category are optional; a missing required
								// field makes getString or getDouble throw into the catch.
								String department = null;
								if (obj.has("department")) {
									department = obj.getString("department");
								}
								// The id is the index within this response, so ids restart at "0"
								// on every reload and are unique only within one result.
								Office office = new Office(mContext, Integer.toString(i), obj.getString("officeName"), obj.getString("address"), obj.getDouble("latitude"),
										obj.getDouble("longitude"), obj.getDouble("distance"), obj.getString("openTime"), obj.getString("restTimeDesc"), obj.getString("phone"), department);
								if (obj.has("category")) {
									office.setType(obj.getInt("category"));
								}
								defaultOfficeList.add(office);
							}
							((UMOMapActivity) mContext).showResult(count, 1);
						} catch (Exception e) {
							((UMOMapActivity) mContext).showResult(-1, 1);
							UMOUtil.showToast(mContext, mContext.getString(R.string.loading_failed));
							e.printStackTrace();
						}
					} else if (!((UMOMapActivity) mContext).isLoad()) {
						((UMOMapActivity) mContext).showResult(-2, 1);
					} else {
						((UMOMapActivity) mContext).showResult(-1, 1);
					}
					// After a fresh load, markers are chosen by radius alone (isReloadData true),
					// ignoring any category or text set earlier.
					initList(getShowMarkerList(true));
					showList();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
				// A failure only reports -1 to the activity; the cache and markers stay as they
				// were.
				if (isExist()) {
					((UMOMapActivity) mContext).showResult(-1, 1);
				}
			}
		};
	}

	@Override
	protected void searchList(LatLng position) {
		// A repeat at the last position redraws from the cache by radius instead of fetching
		// again.
		if (isLastPosition(position)) {
			refreshOfficeMap(true);
		} else {
			// A new location resets the category so that every type is shown.
			searchType = DefaultCategory;
			super.addCircle2Map(position);

			RequestParams params = new RequestParams();
			// The user's position and the search center are sent as separate parameters.
			params.add("userLatitude", String.valueOf(myPosition.latitude));
			params.add("userLongitude", String.valueOf(myPosition.longitude));
			params.add("latitude", String.valueOf(position.latitude));
			params.add("longitude", String.valueOf(position.longitude));
			// Double.MAX_VALUE asks for no server-side radius limit; the radius is applied locally
			// in getShowMarkerList against each office's returned distance.
			params.add("radius", String.valueOf(Double.MAX_VALUE));

			UMOHttpService.get("/office/v1/list", params, jsonHttpResponseHandler);
		}
	}

	@Override
	protected void initBitmap() {
		// The null check loads the descriptors only once; showList looks icons up in bitmapMap by
		// each office's icon name, so these four keys are the names it can resolve.
		if (myPositionBitmapDescriptor == null) {
			myPositionBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.me);
			bitmapMap.clear();
			bitmapMap.put("officepin", BitmapDescriptorFactory.fromResource(R.drawable.officepin));
			bitmapMap.put("stationpin", BitmapDescriptorFactory.fromResource(R.drawable.stationpin));
			bitmapMap.put("cleanerpin", BitmapDescriptorFactory.fromResource(R.drawable.cleanerpin));
			bitmapMap.put("illegalpin", BitmapDescriptorFactory.fromResource(R.drawable.illegalpin));
		}
	}

	public void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			// A non-numeric code makes parseInt throw NumberFormatException; a null code shows
			// nothing.
			int error = Integer.parseInt(errorCode);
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
			default:
				UMOUtil.showToast(R.string.unknow_office_error);
			}
		}
	}

	/**
	 * Draws one marker for each entry that initList placed in defaultList, stores it in markerMap
	 * under the office id, then reports the count.
	 */
	protected void showList() {
		int count = defaultList.size();
		for (int i = 0; i < count; i++) {
			Office obj = (Office) objMap.get(defaultList.get(i));
			// The title carries the office id so a marker can be matched back to its office; the
			// anchor is horizontally centered and 91.3% down the image.
			MarkerOptions markerOptions = new MarkerOptions().icon(bitmapMap.get(obj.getIconName())).position(new LatLng(obj.getLatitude(), obj.getLongitude())).title(obj.getId())
					.snippet(obj.getOfficeName()).anchor(0.5f, 0.913f);
			Marker temp = aMap.addMarker(markerOptions);
			markerMap.put(obj.getId(), temp);
		}
		// A non-default category reports its label; for example, searchType 2003 gives types[2].
		// Otherwise only the count is reported.
		if (searchType != DefaultCategory) {
			((UMOMapActivity) mContext).showResult(count, types[searchType - 2001]);
		} else {
			((UMOMapActivity) mContext).showResult(count, 1);
		}
	}

	@Override
	public void onMapLoaded() {
		// Stores the map's scale per pixel in rate once the map has finished loading.
		rate = aMap.getScalePerPixel();
		Log.d("rate", rate + "===" + zoom);
	}

	@Override
	protected void searchList(LatLng position, boolean showList) {
		if (showList) {
			searchList(position);
		} else {
			// 地图是空的
			aMap.clear();

			// With showList false, the map is wiped, the camera moves to zoom 16 over 1000 ms, and
			// only the my-position marker is placed.
			aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(position).zoom(16).tilt(0).build()), 1000, null);
			myPositionMarker = aMap.addMarker(new MarkerOptions().position(position).icon(myPositionBitmapDescriptor).anchor(0.5f, 0.913f));
		}
	}

	private void refreshOfficeMap(boolean isReloadData) {
		// Clearing first removes the old markers before initList and showList add the new set; the
		// circle is redrawn at the target position.
		super.clearList();
		super.initList(getShowMarkerList(isReloadData));
		super.addCircle2Map(getTargetPosition());
		showList();
	}

	@Override
	public int getSearchCategory() {
		return searchType;
	}

	@Override
	public void setSearchCategory(int category) {
		this.searchType = category;
	}

	@Override
	public String getSearchText() {
		return searchText;
	}

	@Override
	public void setSearchText(String text) {
		this.searchText = text;
	}

	@Override
	public ArrayList<? extends MarkerObject> getShowMarkerList(boolean isReloadData) {
		// With isReloadData true, only distance under radius counts. With false, radius is
		// ignored: an office must match the category (category 0 matches all) and contain the text
		// in its name or address (empty text matches all).
		ArrayList<Office> showOfficeList = new ArrayList<Office>();
		int count = defaultOfficeList.size();
		for (int i = 0; i < count; i++) {
			Office obj = defaultOfficeList.get(i);
			if (isReloadData) {
				if (obj.getDistance() < radius)
					showOfficeList.add(obj);
			} else {
				// For example, searchType 2002 with searchText "路" keeps only type-2002 offices
				// whose name or address contains "路".
				if ((obj.getType() == searchType || searchType == DefaultCategory) && ("".equals(searchText) || obj.getOfficeName().contains(searchText) || obj.getAddress().contains(searchText))) {
					showOfficeList.add(obj);
				}
			}
		}
		return showOfficeList;
	}

	@Override
	public void searchByCategory(int category) {
		// The current text filter stays in force, so category and text narrow the result together.
		searchType = category;
		refreshOfficeMap(false);
	}

	@Override
	public void searchByText(String text) {
		// The category chosen earlier stays in force alongside the new text.
		searchText = text;
		refreshOfficeMap(false);
	}
}
