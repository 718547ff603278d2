/*
 * Drives a toilet-search map on AMap. searchList clears the map, marks the user and the search
 * centre, moves the camera, draws the search circle and sends a GET to /toilet/v1/list. The
 * response handler turns the returned entries into Toilet objects, reports the outcome through the
 * hosting UMOMapActivity with showResult(…, 3), and then initList and showList turn them into
 * markers. The context is cast to UMOMapActivity throughout, so it must be one, and initBitmap
 * must have filled bitmapMap before showList looks up icons.
 */
package cn.com.dorrario.UMO.toilet;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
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
import org.json.JSONObject;

/**
 * 卫生间地图监听类
 */
public class ToiletMapListener extends UMOMapListener implements AMap.OnMapLoadedListener {

    /**
     * Rebuilt on every successful response: cleared first, then filled and handed to initList.
     */
    private ArrayList<Toilet> defaultToiletList = new ArrayList<Toilet>();

    /**
     * Chooses the long-click behaviour: when true, a long click only moves the position marker;
     * otherwise the parent class handles it.
     */
    private boolean mLoadSuccess = false;
    
    /** 构造函数 */
    public ToiletMapListener(Context context, AMap aMap, LocationManagerProxy mAMapLocManager, SeekBar seekBar) {
        super(context, aMap, mAMapLocManager, seekBar);
        // 屏幕宽度
        width = UMOApplication.getInstance().getWidth();
    }
    
    @Override
    protected void initHandler(){
    	// Stored in the inherited field that searchList passes to UMOHttpService.get, so it must
    	// exist before the first search.
    	jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this){

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// Results are dropped unless isExist() returns true.
				if(isExist()){
					// Both lists are emptied first so markers from an earlier search are not mixed
					// with the new ones.
					clearList();
					defaultToiletList.clear();
					// 加载成功
		            if(((UMOMapActivity) mContext).isLoad()) {
		                try {
		                    // Any missing key or wrong type throws here or in the loop and lands
		                    // in the catch, which reports -1.
		                    int count = response.getInt("count");
		                    JSONArray list = response.getJSONArray("list");
		                    // The loop trusts the server's count rather than list.length(); if
		                    // count is 5 but the array holds 3, the fourth getJSONObject throws
		                    // and the catch runs.
		                    for(int i = 0; i < count; i++){
		                        JSONObject obj = list.getJSONObject(i);
		                        Toilet toilet = new Toilet(mContext,
		                                                   obj.getString("id"),
		                                                   obj.getString("address"),
		                                                   obj.getDouble("latitude"),
		                                                   obj.getDouble("longitude"),
		                                                   obj.getDouble("distance"),
		                                                   obj.getString("title"),
		                                                   obj.getInt("toiletType"));
		                        // Every parsed toilet is logged at error level under the tag
		                        // UMOtest.
		                        Log.e("UMOtest","JSONObject Toilet: "+obj.getInt("toiletType"));
		                        defaultToiletList.add(toilet);
		                    }
		                    ((UMOMapActivity)mContext).showResult(count,3);
		                } catch(Exception e) {
		                	((UMOMapActivity)mContext).showResult(-1,3);
		                	UMOUtil.showToast(mContext, mContext.getString(R.string.loading_failed));
		                    e.printStackTrace();
		                }
		            }
		            // 加载失败
		            else if(!((UMOMapActivity) mContext).isLoad()){
		                ((UMOMapActivity) mContext).showResult(-2,3);
		            }
		            else{
		            	((UMOMapActivity)mContext).showResult(-1,3);
		            }
		            // This runs on the error paths too, so after a failed parse the toilets added
		            // before the exception are still drawn.
		            initList(defaultToiletList);
		            showList();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e,
					JSONObject errorResponse) {
				// On failure no list is drawn, so the map keeps only what searchList already
				// placed.
				if(isExist()){
					((UMOMapActivity)mContext).showResult(-1,3);
				}
			}
		};
    }

    /** 根据指定位置搜索周边卫生间 */
    @Override
    protected void searchList(LatLng latlng) {
        // Clearing removes the previous markers and circle, so the user marker has to be added
        // again.
        aMap.clear();
        // 添加用户所在位置的mark
        aMap.addMarker(new MarkerOptions().position(myPosition).anchor(0.5f, 0.913f));
        // Only the first search uses the inherited zoom value; after flag is set, every search
        // uses zoom 16.
        if(flag == 0) {
            // 显示初始放大级
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(latlng).zoom(zoom).tilt(0f).build()));
            flag = 1;
        } else {
            // 显示地图放大级(16级)
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(latlng).zoom(16).tilt(0f).build()));
        }
        //如果用户当前位置与中心点不一致，添加中心点的mark
        if(myPosition.latitude != latlng.latitude || myPosition.longitude != latlng.longitude) {
            aMap.addMarker(new MarkerOptions().position(latlng).icon(myPositionBitmapDescriptor).anchor(0.5f, 0.913f));
        }
        // The scale is read after the camera move, so it matches the new zoom before zoom(latlng),
        // the circle and the request use radius.
        rate = aMap.getScalePerPixel();
        zoom(latlng);
        aMap.addCircle(new CircleOptions().center(latlng).radius(radius).strokeWidth(3f)
                .strokeColor(Color.parseColor("#5050ff")).fillColor(Color.parseColor("#6676ffa3")).visible(true));
        // Both the user position and the search centre are sent as strings, along with the radius.
        RequestParams params = new RequestParams();
        params.add("userLatitude",""+myPosition.latitude);
        params.add("userLongitude",""+myPosition.longitude);
        params.add("latitude",""+latlng.latitude);
        params.add("longitude",""+latlng.longitude);
        params.add("radius",""+radius);
        UMOHttpService.get("/toilet/v1/list", params, jsonHttpResponseHandler);
    }

    @Override
    protected void initBitmap() {
    	// Only the first call loads the icons; later calls find the descriptor set and do nothing.
    	if(myPositionBitmapDescriptor == null) {
    		myPositionBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.me);
    		bitmapMap.clear();
    		// These keys are looked up with Toilet.getIconName() in showList.
    		bitmapMap.put("toiletpin_social", BitmapDescriptorFactory.fromResource(R.drawable.toiletpin_social));
    		bitmapMap.put("toiletpin_govern", BitmapDescriptorFactory.fromResource(R.drawable.toiletpin_govern));
    	}
    }
    
    /**
     * A null code is ignored and a non-numeric code makes parseInt throw. For example, "20303"
     * shows the invalid search radius toast, and any unlisted code shows the generic toilet error.
     */
    public void doError(String errorCode, String errorMsg) {
        if (errorCode != null) {
            switch (Integer.parseInt(errorCode)) {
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
                    UMOUtil.showToast(R.string.unknow_toilet_error);
                    break;
            }
        }
    }

	@Override
	protected void showList() {
		// Each entry of defaultList is a key into objMap for its Toilet.
		int count = defaultList.size();
		for(int i = 0; i < count; i++){
			Toilet obj = (Toilet) objMap.get(defaultList.get(i));
			MarkerOptions markerOptions = new MarkerOptions()
												.icon(bitmapMap.get(obj.getIconName()))
												.position(new LatLng(obj.getLatitude(),
			                                                         obj.getLongitude()))
												.title(obj.getId())
												.snippet(obj.getTitle())
												.anchor(0.5f, 0.913f);
			Marker temp = aMap.addMarker(markerOptions);
			// The marker title holds the toilet id and the snippet holds its title; markers are
			// kept in markerMap by that id.
			markerMap.put(obj.getId(), temp);
		}

	}

	@Override
	public void onMapLoaded() {
		// The scale is only meaningful once the map has loaded, so the first fit to the user's
		// position waits for this callback.
		rate = aMap.getScalePerPixel();
		Log.e("rate",""+rate);
		zoom(getMyPosition());
	}

	@Override
	public void onMapLongClick(LatLng position) {
		if(mLoadSuccess){
			// Moves the position marker and animates there over 1000 ms without starting a search.
			myPositionMarker.remove();
			aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
		    .target(position).zoom(16).tilt(0f).build()), 1000, null);
			myPositionMarker = aMap.addMarker(new MarkerOptions().position(position).icon(
		            myPositionBitmapDescriptor).anchor(0.5f, 0.913f));
		}else{
			super.onMapLongClick(position);
		}
	}

	@Override
	protected void searchList(LatLng latlng, boolean showList) {
		if(showList){
			searchList(latlng);
		}else{
			// Without a list, the map is cleared and only the position marker is redrawn; no
			// request is sent.
			aMap.clear();
			aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
		    .target(latlng).zoom(16).tilt(0f).build()), 1000, null);
			myPositionMarker = aMap.addMarker(new MarkerOptions().position(latlng).icon(
		            myPositionBitmapDescriptor).anchor(0.5f, 0.913f));
		}
	}
}
