/*
 * Shows the currently chosen office and a second "lucky" office, both passed in as serialized
 * extras, in a two-row list whose row buttons call back into this activity through
 * OfficeDetailAdapter.OfficeDetailInterface. A row's position button returns that office's id and
 * coordinates to the caller with result code 0 and closes. Its navigation button opens
 * UMORouteActivity from the start coordinates received at launch, and tapping the phone text asks
 * for confirmation before dialling. The bottom bar opens OfficeListActivity with lists taken from
 * OfficeActivity's map listener, and a pick made there is relayed back through onActivityResult.
 */
package cn.com.dorrario.UMO.office;

import android.content.Intent;
import android.net.Uri;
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

public class OfficeDetailActivity extends UMOActivity implements OfficeDetailAdapter.OfficeDetailInterface
{
	private RelativeLayout moreOffice = null;
	private ListView listView = null;
	private OfficeDetailAdapter adapter = null;
	/**
	 * Holds curObj at index 0 and luckyObj at index 1 once initData runs; the positions passed to
	 * showNavi and showPos index into it.
	 */
	private List<Office> list = new ArrayList<Office>();
	
	private Office curObj = null;
	private Office luckyObj = null;
	
	private Office selectedObj = null;
	
	/**
	 * Start point for navigation, read from start_lat and start_lon; 0 when the extra is missing.
	 */
	private double mLatitude;
	private double mLongitude;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.office_detail_layout);

		// initData must fill list before initListView hands it to the adapter, and initView must
		// look up listView before initListView sets its adapter.
		initView();
		initData();
		initListView();
	}

	private void initView()
	{
		mTextView.setText("机构详情");
		mMenuButton.setText("");
		mMenuButton.setVisibility(View.VISIBLE);
		mDownButton.setVisibility(View.GONE);
		mMenuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		listView = (ListView)findViewById(R.id.office_detail_list_view);
		moreOffice = (RelativeLayout)findViewById(R.id.office_detail_bottom);
		moreOffice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The lists and marker map come from the static listener held by OfficeActivity,
				// so it must be non-null when the bar is tapped; request code 0 is the one
				// onActivityResult matches.
				OfficeMapListener mapListener = (OfficeMapListener)OfficeActivity.mapListener;
				Intent intent = new Intent(OfficeDetailActivity.this, OfficeListActivity.class);
				intent.putExtra("map_default_list", mapListener.getDefaultList());
				intent.putExtra("map_distance_list", mapListener.getDistanceList());
				intent.putExtra("map_price_list", mapListener.getPriceList());
				intent.putExtra("map_objmap", mapListener.getObjMap());
				intent.putExtra("myposition_lat", mapListener.getMyPosition().latitude);
				intent.putExtra("myposition_lng", mapListener.getMyPosition().longitude);
				intent.putExtra("map_showmarker_id", mapListener.getShowMarkerId());
				startActivityForResult(intent, 0);
			}
		});
	}
	
	private void initData()
	{
		Intent intent = getIntent();
		curObj = (Office)intent.getSerializableExtra("cur_obj");
		luckyObj = (Office)intent.getSerializableExtra("lucky_obj");
		
		mLatitude = intent.getDoubleExtra("start_lat", 0);
		mLongitude = intent.getDoubleExtra("start_lon", 0);
		
		// Both are added even if an extra was absent, so positions 0 and 1 keep their meaning.
		list.add(curObj);
		list.add(luckyObj);
	}
	
	private void initListView()
	{
		adapter = new OfficeDetailAdapter(OfficeDetailActivity.this, list);
		adapter.setOfficeDetailInterface(OfficeDetailActivity.this);
		listView.setAdapter(adapter);
	}

	@Override
	public void showNavi(int pos)
	{
		showNavigation(pos);
	}
	
	@Override
	public void showPos(int pos)
	{
		// Position 0 selects curObj, 1 selects luckyObj, and any other value falls back to curObj;
		// the extras sent with result 0 and mode 0 have the same shape as those relayed in
		// onActivityResult.
		if (pos == 0)
		{
			selectedObj = curObj;
		}
		else if (pos == 1)
		{
			selectedObj = luckyObj;
		}
		else
		{
			selectedObj = curObj;
		}
		Intent in = new Intent();
		in.putExtra("id", selectedObj.getId());
		in.putExtra("latitude", selectedObj.getLatitude());
		in.putExtra("longitude", selectedObj.getLongitude());
		in.putExtra("mode", 0);
		setResult(0, in);
		finish();
	}
	
	@Override
	public void callPhone(String phoneNumber)
	{
		final String number = phoneNumber;
		String msg = "拨打 " + phoneNumber;
		// The dialog shows "拨打 " (dial) plus the number, and the call starts only from its confirm
		// click.
		UMOUtil.showDialog(this, msg, new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				Intent phone = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+number));
				startActivity(phone);
			}
		});
	}

	private void showNavigation(int pos)
	{
		// Shows the navi_hint toast and stops when no current office was passed in.
		if(curObj == null){
			UMOUtil.showToast(this, R.string.navi_hint);
			return;
		}
		Intent intent = new Intent(this, UMORouteActivity.class);
		// The destination text is the office address, while the end marker uses its coordinates
		// and icon.
		intent.putExtra("destination", list.get(pos).getAddress());
		intent.putExtra("start_lat", mLatitude);
		intent.putExtra("start_lon", mLongitude);
		intent.putExtra("start_icon", R.drawable.me);
		intent.putExtra("end_lat", list.get(pos).getLatitude());
		intent.putExtra("end_lon", list.get(pos).getLongitude());
		intent.putExtra("end_icon", list.get(pos).getIconId());
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A pick in OfficeListActivity (request 0, result 0, with data) is forwarded to this
		// activity's caller with the same extras; mode falls back to 0 when the list screen
		// supplied none. super.finish() then closes this screen as well.
		if(requestCode == 0 && resultCode == 0 && data != null){ // 返回列表界面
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
