/*
 * Detail screen for the chosen toilet and an optional second one, both read from the launching
 * intent and shown through a ToiletDetailAdapter. The adapter calls back into showPos, which
 * finishes with that toilet as the result, or into showNavi, which opens route navigation. The
 * bottom bar opens ToiletListActivity with the lists held by ToiletActivity's map listener. A
 * choice made there is passed back unchanged as this screen's own result.
 */
package cn.com.dorrario.UMO.toilet;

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

public class ToiletDetailActivity extends UMOActivity implements ToiletDetailAdapter.ToiletDetailInterface{
	private RelativeLayout moreToilet = null;
	private ListView listView = null;
	private List<Toilet> list = new ArrayList<Toilet>();
	private ToiletDetailAdapter adapter = null;
	private Toilet curObj;
	/**
	 * Optional second toilet from the lucky_obj extra; it may be null, in which case the list
	 * holds only curObj.
	 */
	private Toilet luckyObj;
	/**
	 * The toilet reported by finish; it starts as curObj, so leaving by the menu button reports
	 * the current one.
	 */
	private Toilet selectedObj;
	private double mLatitude;
	private double mLongitude;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.toilet_detail_layout);
		// initData fills the list before initListView hands that same list object to the adapter.
		initView();
		initData();
		initListView();
	}
	private void initListView(){
		adapter = new ToiletDetailAdapter(this, list);
		adapter.setToiletDetailInterface(this);
		listView.setAdapter(adapter);
	}
	private void initData() {
		Intent intent = getIntent();
		curObj = (Toilet)intent.getSerializableExtra("cur_obj");
		luckyObj = (Toilet)intent.getSerializableExtra("lucky_obj");
		selectedObj = curObj;
		// Start coordinates default to 0 when the extras are absent.
		mLatitude = intent.getDoubleExtra("start_lat", 0);
		mLongitude = intent.getDoubleExtra("start_lon", 0);
		// curObj is always row 0 and luckyObj, when present, row 1; showPos and the adapter's row
		// captions rely on this order.
		list.add(curObj);
		if(luckyObj != null)
			list.add(luckyObj);
	}
	private void initView() {
		mTextView.setText("公厕详情");
		mMenuButton.setText("");
		mMenuButton.setVisibility(View.VISIBLE);
		mDownButton.setVisibility(View.GONE);
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}});
		listView = (ListView) findViewById(R.id.toilet_detail_list_view);
		moreToilet = (RelativeLayout) findViewById(R.id.toilet_detail_bottom);
		moreToilet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the static listener of ToiletActivity, so the lists and position sent come
				// from the map screen's current state.
				ToiletMapListener mapListener = (ToiletMapListener)ToiletActivity.mapListener;
				Intent listIntent = new Intent(ToiletDetailActivity.this, ToiletListActivity.class);
				listIntent.putExtra("map_default_list", mapListener.getDefaultList());
				listIntent.putExtra("map_distance_list", mapListener.getDistanceList());
				listIntent.putExtra("map_price_list", mapListener.getPriceList());
				listIntent.putExtra("map_objmap", mapListener.getObjMap());
				listIntent.putExtra("myposition_lat", mapListener.getMyPosition().latitude);
				listIntent.putExtra("myposition_lng", mapListener.getMyPosition().longitude);
				listIntent.putExtra("map_showmarker_id", mapListener.getShowMarkerId());
				listIntent.putExtra("isFromDetail", true);
				// Request code 0 is the one onActivityResult checks for.
				startActivityForResult(listIntent, 0);
			}
		});
	}
	@Override
	public void showNavi(int pos) {
		// Only curObj is checked; when it is present, the route uses whichever row pos points at.
		if(curObj == null){
			UMOUtil.showToast(this, R.string.navi_hint);
		}
		else{
			Intent routeIntent = new Intent(this, UMORouteActivity.class);
			routeIntent.putExtra("destination", list.get(pos).getAddress());
			routeIntent.putExtra("start_lat", mLatitude);
			routeIntent.putExtra("start_lon", mLongitude);
			routeIntent.putExtra("start_icon", R.drawable.me);
			routeIntent.putExtra("end_lat", list.get(pos).getLatitude());
			routeIntent.putExtra("end_lon", list.get(pos).getLongitude());
			routeIntent.putExtra("end_icon", list.get(pos).getIconId());
			routeIntent.putExtra("mode", 23);
			startActivity(routeIntent);
		}
	}
	@Override
	public void showPos(int pos) {
		// Row 0 selects curObj, row 1 selects luckyObj, and any other row falls back to curObj.
		if(pos == 0){
			selectedObj = curObj;
		}
		else if(pos == 1){
			selectedObj = luckyObj;
		}
		else{
			selectedObj = curObj;
		}
		finish();
	}
	/**
	 * Every exit through this method, including the menu button, returns result code 0 with the
	 * selected toilet's id and coordinates and mode 0.
	 */
	public void finish(){
		Intent intent = new Intent();
		intent.putExtra("id", selectedObj.getId());
		intent.putExtra("latitude", selectedObj.getLatitude());
		intent.putExtra("longitude", selectedObj.getLongitude());
		intent.putExtra("mode", 0);
		setResult(0, intent);
		super.finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the list returns no data when closed without a selection
		if(requestCode == 0 && resultCode == 0 && data != null){
			// The list's choice is copied into a fresh intent, and super.finish is called directly
			// so that this class's finish does not overwrite it with selectedObj. The list screen
			// adds no mode extra, so mode is read here as 0.
			Intent intent = new Intent();
			intent.putExtra("id", data.getStringExtra("id"));
			intent.putExtra("latitude", data.getDoubleExtra("latitude", 0.0));
			intent.putExtra("longitude", data.getDoubleExtra("longitude", 0.0));
			intent.putExtra("mode", data.getIntExtra("mode", 0));
			setResult(0, intent);
			super.finish();
		}
	}
}
