/*
 * Lists toilets from an ordered list of ids plus an id-to-marker map, both passed by the launching
 * screen. A row can be highlighted, its navigation link starts a route, and its detail link closes
 * the screen while reporting that toilet. cur_pos is the shared state: it starts at the index of
 * the marker shown on the map, is changed by row taps and both links, and finish reads it to
 * decide whether to set a result. MyAdapter reads toiletList and objMap from the enclosing
 * activity, so both are loaded before the adapter is created.
 */
package cn.com.dorrario.UMO.toilet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.map.MarkerObject;
import cn.com.dorrario.UMO.common.map.UMORouteActivity;

import com.amap.api.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ToiletListActivity extends UMOActivity {
	/**
	 * Ordered marker ids; a row position indexes this list, and objMap resolves the id to its
	 * marker.
	 */
	private ArrayList<String> toiletList;
	private HashMap<String, MarkerObject> objMap;
	private ListView mToiletListView;
	private MyAdapter toiletAdapter;
	/**
	 * Index into toiletList of the chosen toilet, or -1 when none is chosen.
	 */
	private int cur_pos = -1;
	private Button mNaviButton;
	private int count = 0;
	private DecimalFormat df = new DecimalFormat("0.00");
	private LatLng myPosition;
	private String markerId;
	private boolean isFromDetail = false;

	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.toilet_list_activity);
		initView();
		Intent intent = getIntent();
		isFromDetail = intent.getBooleanExtra("isFromDetail", false);
		// The default-ordered list is the one this screen shows.
		toiletList = intent.getStringArrayListExtra("map_default_list");
		objMap = (HashMap<String, MarkerObject>) intent.getSerializableExtra("map_objmap");
		myPosition = new LatLng(intent.getDoubleExtra("myposition_lat", 0), intent.getDoubleExtra("myposition_lng", 0));
		markerId = intent.getStringExtra("map_showmarker_id");
		// For ids [a, b, c] and a marker id of b, cur_pos becomes 1. An id not in the list gives
		// -1, and a null list leaves count at 0 with no rows.
		if(toiletList != null) {
			count = toiletList.size();
			if(markerId != null){
				cur_pos = toiletList.indexOf(markerId);
			}
		}
		else{
			count = 0;
		}
		
		myPosition = new LatLng(intent.getDoubleExtra("myposition_lat", 0), intent.getDoubleExtra("myposition_lng", 0));
		toiletAdapter = new MyAdapter(this, count, cur_pos);
		mToiletListView.setAdapter(toiletAdapter);
		mToiletListView.setSelection(cur_pos);
		mToiletListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// A row tap only moves the highlight; notifyDataSetChanged redraws the rows so the old
			// highlight is cleared.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cur_pos = position;
				toiletAdapter.setSelectItem(cur_pos);
				toiletAdapter.notifyDataSetChanged();
			}
		});
	}

	private void initView() {
		mTextView.setText(getString(R.string.toilet_list_title));
		mMenuButton.setText("");
		mDownButton.setVisibility(View.GONE);
		mToiletListView = (ListView) findViewById(R.id.toilet_list_view);
	}

	private void showNavigation() {
		// With no choice a hint toast is shown. Otherwise the id at cur_pos is resolved through
		// objMap, and the cast requires that marker to be a Toilet.
		if (cur_pos == -1) {
			UMOUtil.showToast(this, R.string.navi_hint);
		} else {
			Intent intent = new Intent(this, UMORouteActivity.class);
			Toilet toilet = (Toilet) objMap.get(toiletList.get(cur_pos));
			intent.putExtra("destination", toilet.getAddress());
			intent.putExtra("start_lat", myPosition.latitude);
			intent.putExtra("start_lon", myPosition.longitude);
			intent.putExtra("start_icon", R.drawable.me);
			intent.putExtra("end_lat", toilet.getLatitude());
			intent.putExtra("end_lon", toilet.getLongitude());
			intent.putExtra("end_icon", toilet.getIconId());
			intent.putExtra("mode", 23);
			startActivity(intent);
		}
	}
	/**
	 * Back presses reach here as well as the detail link, so a highlighted row is reported even
	 * when leaving by back. With no choice, or no list, no result is set.
	 */
	public void finish(){
		if(toiletList != null)
		if(cur_pos != -1 ){
			// The launching intent is reused as the result data, so the extras it arrived with go
			// back along with the id and coordinates.
			Intent intent = getIntent();
			intent.putExtra("id", objMap.get(toiletList.get(cur_pos)).getId());
			intent.putExtra("latitude", objMap.get(toiletList.get(cur_pos)).getLatitude());
			intent.putExtra("longitude", objMap.get(toiletList.get(cur_pos)).getLongitude());
			setResult(0, intent);
		}
		super.finish();
	}
	/**
	 * Row count is fixed when the adapter is created; the rows themselves are read from the
	 * activity's toiletList and objMap.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int count;
		/**
		 * Position drawn with the lighter highlight; -1 highlights no row.
		 */
		private int selectItem = -1;

		public MyAdapter(Context context, int count, int cur_pos) {
			this.mInflater = LayoutInflater.from(context);
			this.count = count;
			setSelectItem(cur_pos);
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return 0;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.toilet_item_layout, null);
				holder.bg = convertView.findViewById(R.id.toilet_list_item_bg);
				holder.icon = (ImageView) convertView.findViewById(R.id.toilet_icon);
				holder.titleText = (TextView) convertView.findViewById(R.id.toilet_title);
				holder.addressText = (TextView) convertView.findViewById(R.id.toilet_address);
				holder.showDetail = (TextView) convertView.findViewById(R.id.toilet_find_pos);
				holder.showNavi = (TextView) convertView.findViewById(R.id.toilet_navigation);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Position maps to an id in toiletList, then to its Toilet in objMap.
			Toilet obj = (Toilet) objMap.get(toiletList.get(position));
			holder.icon.setImageResource(obj.getIconId());
			holder.titleText.setText(obj.getTitle());
			holder.addressText.setText(obj.getAddress());
			// The selected row gets #999999 and every other row gets #6B6B6B, so each recycled
			// view is repainted either way.
			if (position == selectItem) {
				holder.bg.setBackgroundColor(Color.parseColor("#999999"));
			} else {
				holder.bg.setBackgroundColor(Color.parseColor("#6B6B6B"));
			}
			holder.showDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets the choice and finishes, so this row's toilet becomes the result.
					cur_pos = position;
					finish();
				}
			});
			holder.showNavi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The navigation link also records the choice, so a later finish reports this
					// toilet even though the highlight is not redrawn.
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
	 * Row view cache used by MyAdapter; bg is the view whose background shows the highlight.
	 */
	static class ViewHolder {
		public View bg;
		public ImageView icon;
		public TextView titleText;
		public TextView addressText;
		TextView showDetail;
		TextView showNavi;
	}
	
	
}
