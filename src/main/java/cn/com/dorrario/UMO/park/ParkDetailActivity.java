/*
 * Detail screen for a chosen park and an optional alternate ("lucky") park, shown as one list
 * whose adapter calls back into showNavi and showPos. Navigation opens the route screen from the
 * start point in the intent to the chosen park. The "more" bar opens the park list with the map
 * listener's current lists. When the screen closes through its own finish, it returns the selected
 * park's id and coordinates; a reply from the list screen is forwarded instead.
 */
package cn.com.dorrario.UMO.park;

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

public class ParkDetailActivity extends UMOActivity implements ParkDetailAdapter.ParkDetailInterface{
	private ParkDetailAdapter adapter;
	private RelativeLayout morePark = null;
	private ListView listView = null;
	/**
	 * Index 0 is always curObj and index 1 is the lucky park when present; showPos and
	 * showNavigation rely on this order.
	 */
	private List<Park> list = new ArrayList<Park>();
	
	private Park curObj;
	private Park luckyObj;
	private Park selectedObj; // 如果没有人点,那么selectedObj = curObj;
	
	/**
	 * Start point for navigation; it is 0 when the intent carries none.
	 */
	private double mLatitude;
	private double mLongitude;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		baseSetContentView(R.layout.park_detail_layout);
		
		initView();
		initData();
        initListView();
	}
	
	private void initView() {
		mTextView.setText("车位详情");
		mMenuButton.setText("");
		mMenuButton.setVisibility(View.VISIBLE);
		mDownButton.setVisibility(View.GONE);
		
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			// The back button goes through the overridden finish, so it also returns the current
			// selection.
			public void onClick(View v) {
				finish();
			}
		});

        listView = (ListView) findViewById(R.id.park_detail_list_view);
		morePark = (RelativeLayout) findViewById(R.id.park_detail_bottom);
		
		morePark.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Reads ParkActivity's static listener, so the list screen receives the map
				// screen's current lists and shown marker.
				ParkMapListener mapListener = (ParkMapListener) ParkActivity.mapListener;
				Intent intent = new Intent(ParkDetailActivity.this, ParkListActivity.class);
				intent.putExtra("map_default_list", mapListener.getDefaultList());
				intent.putExtra("map_distance_list", mapListener.getDistanceList());
				intent.putExtra("map_price_list", mapListener.getPriceList());
				intent.putExtra("map_objmap", mapListener.getObjMap());
				intent.putExtra("myposition_lat", mapListener.getMyPosition().latitude);
				intent.putExtra("myposition_lng", mapListener.getMyPosition().longitude);
				intent.putExtra("map_showmarker_id", mapListener.getShowMarkerId());
				intent.putExtra("isFromDetail", true);
				// Request code 0 is the one onActivityResult checks for.
				startActivityForResult(intent, 0);
			}
		});
	}
	
	private void initData() {
		Intent intent = getIntent();

		curObj = (Park) intent.getSerializableExtra("cur_obj");
		luckyObj = (Park) intent.getSerializableExtra("lucky_obj");
		// Until the user picks a row, finish returns the current park.
		selectedObj = curObj;

		mLatitude = intent.getDoubleExtra("start_lat", 0);
		mLongitude = intent.getDoubleExtra("start_lon", 0);

		list.add(curObj);
        if(luckyObj != null) {
            list.add(luckyObj);
        }
	}

	private void initListView() {
		//初始化适配器
		adapter = new ParkDetailAdapter(this, list);

		adapter.setParkDetailInterface(this);
		listView.setAdapter(adapter);
	}

	public void showNavi(int pos) {
		showNavigation(pos);
	}

	public void showPos(int pos) {
		// Position 1 picks the lucky park; 0 and any other value fall back to the current park,
		// and the screen then closes with that choice.
		if(pos == 0) {
			selectedObj = curObj;
		} else if(pos == 1) {
			selectedObj = luckyObj;
		} else {
			selectedObj = curObj;
		}

		finish();
	}

	private void showNavigation(int pos) {
		// With no current park, a hint toast is shown instead of opening the route screen.
		if (curObj == null) {
			UMOUtil.showToast(this, R.string.navi_hint);
		} else {
			Intent intent = new Intent(this, UMORouteActivity.class);
			intent.putExtra("destination", list.get(pos).getAddress());
			intent.putExtra("start_lat", mLatitude);
			intent.putExtra("start_lon", mLongitude);
			intent.putExtra("start_icon", R.drawable.me);
			intent.putExtra("end_lat", list.get(pos).getLatitude());
			intent.putExtra("end_lon", list.get(pos).getLongitude());
			// The end icon is the park's own drawable id, as resolved in the Park constructor.
			intent.putExtra("end_icon", list.get(pos).getIconId());
			startActivity(intent);
		}
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("id", selectedObj.getId());
		intent.putExtra("latitude", selectedObj.getLatitude());
		intent.putExtra("longitude", selectedObj.getLongitude());
		intent.putExtra("mode", 0);
		// Result code 0 equals RESULT_CANCELED; onActivityResult here tests for the same 0 from
		// the list screen.
		setResult(0, intent);
		super.finish();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reply from the list screen replaces this screen's result. super.finish() skips the
		// override so that the list's choice is not overwritten; the list returns no data when
		// closed without a selection.
		if (requestCode == 0 && resultCode == 0 && data != null) {
			// Missing coordinates or mode default to 0 in the forwarded result.
			Intent intent = new Intent();
			intent.putExtra("id", data.getStringExtra("id"));
			intent.putExtra("latitude", data.getDoubleExtra("latitude", 0));
			intent.putExtra("longitude", data.getDoubleExtra("longitude", 0));
			intent.putExtra("mode", data.getIntExtra("mode", 0));
			setResult(0, intent);
			super.finish();
		}
	}
}
