/*
 * Lists every office whose marker id appears in the default id list handed over by the detail
 * screen, looking each id up in the serialized id-to-MarkerObject map and treating the value as an
 * Office. The inner MyAdapter draws the rows and highlights the row at selectItem. Row taps move
 * that highlight, while each row's position button, navigation button and phone text choose that
 * row and close, open UMORouteActivity, or confirm and dial. cur_pos is the shared selection: it
 * starts at the index of the marker shown on the map, is changed by taps, and is read by
 * showNavigation and by finish, which returns the chosen office's id and coordinates with result
 * code 0.
 */
package cn.com.dorrario.UMO.office;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.map.MarkerObject;
import cn.com.dorrario.UMO.common.map.UMORouteActivity;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

public class OfficeListActivity extends UMOActivity
{
	/**
	 * Row count handed to MyAdapter; 0 when no id list was passed.
	 */
	private int count = 0;
	/**
	 * Index into officeList of the chosen office, or -1 for none; showNavigation and finish both
	 * test for -1.
	 */
	private int cur_pos = -1;
	private ArrayList<String> officeList;
	private HashMap<String, MarkerObject> objMap;
	private ListView mOfficeListView;
	private MyAdapter officeAdapter;
	private LatLng myPosition;
	private String markerId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.office_list_activity);
		initView();
		Intent intent = getIntent();
		officeList = intent.getStringArrayListExtra("map_default_list");
		objMap = (HashMap<String, MarkerObject>) intent.getSerializableExtra("map_objmap");
		myPosition = new LatLng(intent.getDoubleExtra("myposition_lat", 0), intent.getDoubleExtra("myposition_lng", 0));
		markerId = intent.getStringExtra("map_showmarker_id");
		if (officeList != null)
		{
			count = officeList.size();
			// indexOf gives -1 when the shown marker id is not in the list, which leaves nothing
			// chosen. Example: ids [a, b, c] with marker b give cur_pos 1, so row 1 is highlighted
			// and scrolled to.
			if(markerId != null){
				cur_pos = officeList.indexOf(markerId);
			}
		}else
			count = 0;
		
		myPosition = new LatLng(intent.getDoubleExtra("myposition_lat", 0), intent.getDoubleExtra("myposition_lng", 0));
		officeAdapter = new MyAdapter(this, count, cur_pos);
		mOfficeListView.setAdapter(officeAdapter);
		mOfficeListView.setSelection(cur_pos);
		mOfficeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain row tap only moves the highlight; it does not close the screen.
				cur_pos = position;
				officeAdapter.setSelectItem(cur_pos);
				officeAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void initView(){
		mTextView.setText(getString(R.string.office_list_title));
		mMenuButton.setOnClickListener(this);
		mMenuButton.setText("");
		mDownButton.setVisibility(View.GONE);
		
		mOfficeListView = (ListView)findViewById(R.id.office_list_view);
	}
	
	static class ViewHolder
	{
		View 		bg;
		ImageView 	icon;
		TextView 	addressText;
		TextView 	nameText;
		TextView 	openTimeText;
		TextView 	phoneText;
		TextView	showNavi;
		TextView	showDetail;
	}

	/**
	 * An inner class, not a static one, so getView can read officeList and objMap and set cur_pos
	 * on the enclosing activity.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int count;
		private int selectItem = -1;

		public MyAdapter(Context context, int count, int cur_pos) {
			this.mInflater = LayoutInflater.from(context);
			this.count = count;
			setSelectItem(cur_pos);
		}

		public int getCount() {
			return this.count;
		}

		public Object getItem(int position) {
			// Rows are bound from officeList and objMap directly, so this returns 0 rather than an
			// office.
			return 0;
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.mInflater.inflate(R.layout.office_officeitem_layout, null);
				holder.bg 			= convertView.findViewById(R.id.office_bg_item);
				holder.icon			= (ImageView) convertView.findViewById(R.id.office_icon);
				holder.addressText	= (TextView) convertView.findViewById(R.id.office_address);
				holder.nameText		= (TextView) convertView.findViewById(R.id.office_name);
				holder.openTimeText	= (TextView) convertView.findViewById(R.id.office_openTime);
				holder.phoneText	= (TextView) convertView.findViewById(R.id.office_phone);
				holder.showDetail	= (TextView) convertView.findViewById(R.id.office_find_pos);
				holder.showNavi		= (TextView) convertView.findViewById(R.id.office_navigation);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Expects every id in officeList to map to an Office in objMap.
			final Office office = (Office)objMap.get(officeList.get(position));
			holder.icon.setImageResource(office.getIconId());
			holder.addressText.setText(getString(R.string.office_address) + ":"+ office.getAddress());
			holder.openTimeText.setText(getString(R.string.office_openTime) + ":" + office.getOpenTime() +" "+office.getRestTimeDesc());
			holder.nameText.setText(office.getOfficeName());
			holder.phoneText.setText("电话: "+office.getPhone());
			holder.phoneText.setTextColor(Color.BLUE);
			// The selected row gets the lighter grey and every other row the darker one.
			if(position == selectItem){
				holder.bg.setBackgroundColor(Color.parseColor("#999999"));
			}else{
				holder.bg.setBackgroundColor(Color.parseColor("#6B6B6B"));
			}
			
			holder.phoneText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					callPhone(office.getPhone());
				}
			});
			
			// Setting cur_pos before finish makes finish return this row's office to the caller.
			holder.showDetail.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cur_pos = position;
					finish();
				}
			});
			
			holder.showNavi.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cur_pos = position;
					showNavigation();
				}
			});
			return convertView;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}
	}
	
	/**
	 * Uses the office name as the destination text, whereas the detail screen passes the address;
	 * the start point is the position received from the detail screen.
	 */
	private void showNavigation()
	{
		if(cur_pos == -1){
			UMOUtil.showToast(this, R.string.navi_hint);
			return;
		}
		Intent intent = new Intent(this, UMORouteActivity.class);
		Office obj = (Office)objMap.get(officeList.get(cur_pos));
		intent.putExtra("destination", obj.getOfficeName());
		intent.putExtra("start_lat", myPosition.latitude);
		intent.putExtra("start_lon", myPosition.longitude);
		intent.putExtra("start_icon", R.drawable.me);
		intent.putExtra("end_lat", obj.getLatitude());
		intent.putExtra("end_lon", obj.getLongitude());
		intent.putExtra("end_icon", obj.getIconId());
		startActivity(intent);
	}
	
	private void callPhone(String phoneNumber)
	{
		final String number = phoneNumber;
		String msg = "拨打 " + phoneNumber;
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
	
	/**
	 * Overridden so that closing through the position button returns the chosen office. With no
	 * list or no choice, no result data is set, and OfficeDetailActivity's data != null check then
	 * ignores the result.
	 */
	@Override
	public void finish(){
		if (officeList != null && cur_pos != -1){
			Intent intent = getIntent();
			intent.putExtra("id", objMap.get(officeList.get(cur_pos)).getId());
			intent.putExtra("latitude", objMap.get(officeList.get(cur_pos)).getLatitude());
			intent.putExtra("longitude", objMap.get(officeList.get(cur_pos)).getLongitude());
			setResult(0, intent);
		}
		super.finish();
	}
}
