/*
 * Shows nearby amenities on the AMap map and narrows them by distance or category.
 * searchList(position) either re-filters the cached results, when the position equals the last
 * searched one, or sends a GET to /amenity/v1/list. The response handler parses the reply into
 * defaultAmenityList, keeps entries closer than radius, hands them to the inherited initList, and
 * draws markers in showList. showListByCategory re-filters the same cache by category without a
 * request. mRePosition holds the last searched point and is reset to (0,0) when a load fails.
 */
package cn.com.dorrario.UMO.amenity;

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
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmenityMapListener extends UMOMapListener {

	/**
	 * Category 1000 means no category filter; a category c from 1001 to 1011 picks the title
	 * amenityArray[c - 1000], so 1003 gives index 3, shoe_repair.
	 */
	public static final int DefaultCategory = 1000;// 定义默认搜索的功能
	private ArrayList<Amenity> defaultAmenityList = new ArrayList<Amenity>();
	/**
	 * Starts at (0,0), so the first search at any other point sends a request rather than
	 * re-filtering an empty cache.
	 */
	private LatLng mRePosition = new LatLng(0, 0);
	private int searchCategory = DefaultCategory;
	/**
	 * Index 0 is the "all" label and index n belongs to category 1000 + n, as showList indexes it.
	 */
	private int[] amenityArray = { R.string.amenity_all,
			R.string.zip_repair, R.string.bicycle_repair, R.string.shoe_repair,
			R.string.car_repair, R.string.watch_repair, R.string.lock_repair,
			R.string.umbrella_repair, R.string.amenity_others,
			R.string.appliance_repair, R.string.haircut,
			R.string.cloth_repair };

	public AmenityMapListener(Context context, AMap amap,
			LocationManagerProxy mAMapLocManager, SeekBar sb)
	{
		super(context, amap, mAMapLocManager, sb);

		width = UMOApplication.getInstance().getWidth();
	}

	public void setmRePosition(LatLng rePosition) {
		// Stores a copy, so isLastPosition compares against the point that was actually searched.
		mRePosition = rePosition.clone();
	}

	public boolean isLastPosition(LatLng position) {
		return mRePosition.equals(position);
	}

	@Override
	protected void initHandler() 
	{
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(
				(AmenityActivity)mContext) 
		{
			@Override
			public void onSuccess(int statusCode, JSONObject response) 
			{
				super.onSuccess(statusCode, response);
				
				// Results are applied only when isExist() returns true.
				if(isExist())
				{
					// Both the inherited list and the cache are emptied first, so results from the
					// previous search never mix with the new ones.
					clearList();
					defaultAmenityList.clear();
					if (((UMOMapActivity)mContext).isLoad()) 
					{	
						try 
						{
							JSONObject obj = response;
							int count = obj.getInt("count");
							JSONArray list = obj.getJSONArray("list");
							// The loop is driven by the reply's "count", not by the array length,
							// so a count larger than the array ends in the JSONException branch.
							for (int i = 0; i < count; i++) {
								obj = list.getJSONObject(i);
								Amenity item = new Amenity(mContext,
										obj.getString("id"),
										obj.getString("category"),
										obj.getString("title"),
										obj.getString("address"),
										obj.getDouble("latitude"),
										obj.getDouble("longitude"),
										obj.getDouble("distance"));
								defaultAmenityList.add(item);
							}
							((UMOMapActivity)mContext).showResult(count, 2);
						} 
						catch (JSONException e) 
						{
							// Nothing was loaded, so a search at the same position asks again.
							mRePosition = new LatLng(0, 0);
							((UMOMapActivity)mContext).showResult(-1, 2);
							UMOUtil.showToast(mContext, mContext
									.getString(R.string.loading_failed));
							e.printStackTrace();
						}
					} 
					else if (!((UMOMapActivity)mContext).isLoad()) 
					{
						((UMOMapActivity)mContext).showResult(-2, 2);
					} 
					else 
					{
						((UMOMapActivity)mContext).showResult(-1, 2);
					}
					// Runs after success and after parse errors alike; with radius 500, items at
					// 300 and 800 leave only the 300 one, and an empty cache clears the shown
					// list.
					initList(getShowAmenityList(true));
					showList();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e,
					JSONObject errorResponse) 
			{
				if(isExist())
				{
					mRePosition = new LatLng(0, 0);
					((UMOMapActivity)mContext).showResult(-1, 2);
				}
			}
		};
	}

	@Override
	protected void searchList(LatLng position) 
	{
		// The same point as the last search only re-filters the cache by distance and sends no
		// request.
		if (isLastPosition(position)) 
		{
			refreshAmenityMap(true);
		} 
		else 
		{
			// A new search location always returns to the "all categories" view.
			searchCategory = DefaultCategory;
			setmRePosition(position);
			initAmenityMap(position);
			RequestParams params = new RequestParams();
			params.add("userLatitude", myPosition.latitude + "");
			params.add("userLongitude", myPosition.longitude + "");
			params.add("latitude", position.latitude + "");
			params.add("longitude", position.longitude + "");
			// The request carries Double.MAX_VALUE as its radius; what is shown is limited locally
			// by radius in getShowAmenityList.
			params.add("radius", Double.MAX_VALUE + "");
			UMOHttpService.get("/amenity/v1/list", params,
					jsonHttpResponseHandler);
		}
	}

	@Override
	protected void initBitmap() 
	{
		// The null check makes the descriptors load once; showList looks the icons up by
		// obj.getIconName().
		if (myPositionBitmapDescriptor == null) 
		{
			myPositionBitmapDescriptor = BitmapDescriptorFactory
					.fromResource(R.drawable.me);
			bitmapMap.clear();
			bitmapMap.put("zip_repair", BitmapDescriptorFactory
					.fromResource(R.drawable.zip_repair));
			bitmapMap.put("bicycle_repair", BitmapDescriptorFactory
					.fromResource(R.drawable.bicycle_repair));
			bitmapMap.put("shoe_repair", BitmapDescriptorFactory
					.fromResource(R.drawable.shoe_repair));
			bitmapMap.put("car_repair", BitmapDescriptorFactory
					.fromResource(R.drawable.car_repair));
			bitmapMap.put("watch_repair", BitmapDescriptorFactory
					.fromResource(R.drawable.watch_repair));
			bitmapMap.put("lock_repair", BitmapDescriptorFactory
					.fromResource(R.drawable.lock_repair));
			bitmapMap.put("umbrella_repair", BitmapDescriptorFactory
					.fromResource(R.drawable.umbrella_repair));
			bitmapMap.put("amenity_others", BitmapDescriptorFactory
					.fromResource(R.drawable.amenity_others));
			bitmapMap.put("appliance_repair", BitmapDescriptorFactory
					.fromResource(R.drawable.appliance_repair));
			bitmapMap.put("haircut", BitmapDescriptorFactory
					.fromResource(R.drawable.haircut));
			bitmapMap.put("cloth_repair", BitmapDescriptorFactory
					.fromResource(R.drawable.cloth_repair));
		}
	}

	public void doError(String errorCode, String errorMessage) 
	{
		if (errorCode != null) 
		{
			// A null code shows nothing; a non-numeric code makes parseInt throw
			// NumberFormatException.
			int code = Integer.parseInt(errorCode);
			switch (code) 
			{
			case 20301:
				UMOUtil
						.showToast(R.string.invalid_userlatitude_or_userlongitude);
				break;
			case 20302:
				UMOUtil.showToast(R.string.invalid_latitude_or_longitude);
				break;
			case 20303:
				UMOUtil.showToast(R.string.invalid_search_radius);
				break;
			default:
				UMOUtil.showToast(R.string.unknow_amenity_error);
			}
		}
	}

	@Override
	protected void showList() 
	{
		int size = defaultList.size();
		for (int i = 0; i < size; i++) 
		{
			// defaultList holds keys into objMap; each marker is stored in markerMap under the
			// amenity id.
			Amenity obj = (Amenity) objMap.get(defaultList.get(i));
			// The anchor (0.5, 0.913) puts the point near the bottom centre of the icon on the
			// coordinate.
			MarkerOptions markerOption = new MarkerOptions()
					.icon(bitmapMap.get(obj.getIconName()))
					.position(new LatLng(obj.getLatitude(), obj.getLongitude()))
					.title(obj.getId()).snippet(obj.getTitle())
					.anchor(0.5f, 0.913f);
			Marker temp = aMap.addMarker(markerOption);
			markerMap.put(obj.getId(), temp);
		}
		
		// Categories 1001–1011 get their own title and 1000 gets the generic one; any other value
		// leaves the result title unchanged.
		if (searchCategory - DefaultCategory > 0 && searchCategory - DefaultCategory <= 11) 
		{
			((AmenityActivity) mContext).showResult(size,
					mContext.getString(amenityArray[searchCategory	- DefaultCategory]));
		} 
		else if (searchCategory == DefaultCategory) 
		{
			((AmenityActivity) mContext).showResult(size, mContext
					.getString(R.string.amenitytype));
		}
	}

	public void showListByCategory(int category) 
	{
		searchCategory = category;
		// Passing false filters the cache by category instead of by distance.
		refreshAmenityMap(false);
	}

	@Override
	protected void searchList(LatLng position, boolean showList) 
	{
		if (showList) 
		{
			searchList(position);
		} 
		else 
		{
			// Without a list, the map is cleared and the camera animates over 1000 ms to zoom 16
			// with only the own-position marker.
			aMap.clear();

			aMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition.Builder()
							.target(position).zoom(16).tilt(0).build()), 1000,
							null);

			myPositionMarker = aMap.addMarker(new MarkerOptions()
					.position(position).icon(myPositionBitmapDescriptor)
					.anchor(0.5f, 0.913f));
			setTargetPosition(position);
		}
	}

	/**
	 * Each mode applies a single filter. true keeps items with distance below radius, and false
	 * keeps items of searchCategory, or all items for 1000.
	 */
	private ArrayList<Amenity> getShowAmenityList(boolean isReloadData) 
	{
		ArrayList<Amenity> showAmenityList = new ArrayList<Amenity>();
		int size = defaultAmenityList.size();
		for (int i = 0; i < size; ++i) 
		{
			Amenity obj = defaultAmenityList.get(i);
			if (isReloadData) 
			{
				if (defaultAmenityList.get(i).getDistance() < radius) 
				{
					showAmenityList.add(defaultAmenityList.get(i));
				}
			} 
			else 
			{
				if (searchCategory == obj.getCategory()|| searchCategory == DefaultCategory) 
				{
					showAmenityList.add(defaultAmenityList.get(i));
				}
			}
		}
		return showAmenityList;
	}

	private void refreshAmenityMap(boolean isReloadData) 
	{
		// The markers are drawn after initAmenityMap, because its aMap.clear() would otherwise
		// remove them.
		super.clearList();
		super.initList(getShowAmenityList(isReloadData));
		initAmenityMap(getTargetPosition());
		showList();
	}

	private void initAmenityMap(LatLng position) 
	{
		aMap.clear();
		aMap.addMarker(new MarkerOptions().position(myPosition).anchor(0.5f,
				0.913f));

		// The first camera move uses the inherited zoom and sets flag; later moves use a fixed
		// zoom of 16.
		if (flag == 0) 
		{
			aMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition.Builder()
							.target(position).zoom(zoom).tilt(0).build()));
			flag = 1;
		} 
		else 
		{
			aMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition.Builder()
							.target(position).zoom(16).tilt(0).build()));
		}

		// The icon marker is added only when the searched point differs from the user's own
		// position, so the two are not drawn on top of each other.
		if (myPosition.latitude != position.latitude
				|| myPosition.longitude != position.longitude) 
		{
			aMap.addMarker(new MarkerOptions().position(position)
					.icon(myPositionBitmapDescriptor).anchor(0.5f, 0.913f));
		}

		// rate is read after the camera move, so it reflects the new zoom before zoom(position)
		// runs and the radius circle is drawn.
		rate = aMap.getScalePerPixel();
		zoom(position);
		aMap.addCircle(new CircleOptions()
				.center(position)
				.radius(radius)
				.strokeWidth(3)
				.strokeColor(Color.parseColor("#5050ff"))
				.fillColor(Color.parseColor("#6676ffa3"))
				.visible(true));
	}
}
