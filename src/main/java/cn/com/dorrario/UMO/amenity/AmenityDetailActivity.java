/*
 * Popup screen that lists the selected service point and, when one was passed, a second suggested
 * one. onCreate reads both from the intent, wraps them in AmenityDetailAdapter and takes that
 * adapter's callbacks. A navigation request opens a route from the intent's start position to the
 * chosen row, and a position request finishes the screen. Every exit goes through the overridden
 * finish, which returns result code 0 with the selected point and the category filter. The
 * exception is when a list screen opened from here returns its own choice first.
 */
package cn.com.dorrario.UMO.amenity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.map.UMORouteActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 路侧停车服务点弹出框activity
 * 
 */
public class AmenityDetailActivity extends UMOActivity 
										implements AmenityDetailAdapter.AmenityDetailInterface {

	private ListView listView = null;
	private RelativeLayout moreAmenity = null;
	private List<Amenity> list = new ArrayList<Amenity>();
	private AmenityDetailAdapter adapter = null;
	private Amenity curObj;
	/**
	 * Optional second row; when the extra is absent, the list has only one row.
	 */
	private Amenity luckyObj;
	/**
	 * What finish reports back. It starts as curObj, so simply closing the screen returns the
	 * current point.
	 */
	private Amenity selectedObj;
	
	/**
	 * Category and grid index of the filter, passed in from the caller and handed back unchanged
	 * in every result.
	 */
	private int mCategory = AmenityMapListener.DefaultCategory;
	private int mNumber = 0;
	private double mLatitude, mLongitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.amenity_detail_layout);
		initView();
		initData();
		initListView();
	}

	private void initView() {
		mTextView.setText("服务点详情");
		mMenuButton.setText("");
		mMenuButton.setVisibility(View.VISIBLE);
		mDownButton.setVisibility(View.GONE);
		mMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		listView = (ListView) findViewById(R.id.amenity_detail_list_view);
		moreAmenity = (RelativeLayout)findViewById(R.id.amenity_detail_bottom);
		moreAmenity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the map listener from AmenityActivity's static field, so that screen's
				// listener must already exist.
				AmenityMapListener mapListener = (AmenityMapListener)AmenityActivity.mapListener;
				Intent intent = new Intent(AmenityDetailActivity.this,
						AmenityListActivity.class);
				intent.putExtra("map_default_list",
						mapListener.getDefaultList());
				intent.putExtra("map_distance_list",
						mapListener.getDistanceList());
				intent.putExtra("map_price_list", mapListener.getPriceList());
				intent.putExtra("map_objmap", mapListener.getObjMap());
				intent.putExtra("myposition_lat", mapListener.getMyPosition().latitude);
				intent.putExtra("myposition_lng", mapListener.getMyPosition().longitude);
				intent.putExtra("map_showmarker_id",
						mapListener.getShowMarkerId());
				intent.putExtra("mCategory", mCategory);
				intent.putExtra("mNumber", mNumber);
				// Request code 0 is the one onActivityResult forwards.
				startActivityForResult(intent, 0);
			}

		});
	}

	private void initData() {
		Intent intent = getIntent();
		curObj = (Amenity) intent.getSerializableExtra("cur_obj");
		luckyObj = (Amenity) intent.getSerializableExtra("lucky_obj");
		mCategory = intent.getIntExtra("mCategory", AmenityMapListener.DefaultCategory);
		mNumber = intent.getIntExtra("mNumber", 0);
		selectedObj = curObj;
		
		// Missing start coordinates default to latitude 0 and longitude 0.
		this.mLatitude = intent.getDoubleExtra("start_lat", 0);
		this.mLongitude = intent.getDoubleExtra("start_lon", 0);
		list.add(curObj);
		if (luckyObj != null) {
			list.add(luckyObj);
		}
	}

	private void initListView() {
		adapter = new AmenityDetailAdapter(this, list);
		adapter.setDetailInterface(this);
		listView.setAdapter(adapter);
	}

	private void showNavigation(int pos) {
		// With no cur_obj extra, this shows a hint instead of opening a route.
		if (curObj == null) {
			UMOUtil.showToast(this, R.string.navi_hint);
		} else {
			Intent intent = new Intent(this, UMORouteActivity.class);
			intent.putExtra("destination", list.get(pos).getAddress());
			intent.putExtra("start_lat", this.mLatitude);
			intent.putExtra("start_lon", this.mLongitude);
			intent.putExtra("start_icon", R.drawable.me);
			intent.putExtra("end_lat", list.get(pos).getLatitude());
			intent.putExtra("end_lon", list.get(pos).getLongitude());
			intent.putExtra("end_icon", list.get(pos).getIconId());
			startActivity(intent);
		}
	}

	@Override
	public void showNavi(int pos) {
		showNavigation(pos);
	}

	@Override
	public void showPos(int pos) {
		// Row 0 is curObj and row 1 is luckyObj, matching the order in which initData adds them;
		// any other position falls back to curObj.
		if (pos == 0) {
			selectedObj = curObj;
		} else if(pos == 1) {
			selectedObj = luckyObj;
		} else {
			selectedObj = curObj;
		}
		finish();
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		// selectedObj must be non-null here; it is curObj unless row 1 was chosen.
		intent.putExtra("id", selectedObj.getId());
		intent.putExtra("latitude", selectedObj.getLatitude());
		intent.putExtra("longitude", selectedObj.getLongitude());
		intent.putExtra("mode", 0);
		intent.putExtra("mCategory", mCategory);
		intent.putExtra("mNumber", mNumber);
		this.setResult(0, intent);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == 0) {
			Intent intent = new Intent();
			intent.putExtra("id", data.getStringExtra("id"));
			intent.putExtra("latitude", data.getDoubleExtra("latitude", 0));
			intent.putExtra("longitude", data.getDoubleExtra("longitude", 0));
			intent.putExtra("mode", data.getIntExtra("mode", 0));
			intent.putExtra("mCategory", data.getIntExtra("mCategory", AmenityMapListener.DefaultCategory));
			intent.putExtra("mNumber", data.getIntExtra("mNumber", 0));
			this.setResult(0, intent);
			// super.finish skips this class's finish, so the forwarded result is not replaced by
			// selectedObj's. Missing extras fall back to 0 and DefaultCategory.
			super.finish();
		}

	}
}
