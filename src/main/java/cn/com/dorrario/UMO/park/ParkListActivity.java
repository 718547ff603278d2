/*
 * Lists the parking spots passed in the launching intent and lets the user pick one to return or
 * to navigate to. The intent carries three orderings of the same marker ids (default, by distance,
 * by price) and a map from id to MarkerObject. The row count comes from the default list, while
 * rows are read from whichever ordering mode selects. The selection is kept both as a position in
 * cur_pos and as an id in markerId, so a change of ordering finds the same park again. On finish
 * the chosen park is returned as the activity result.
 */
package cn.com.dorrario.UMO.park;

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
import android.widget.Spinner;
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

public class ParkListActivity extends UMOActivity{
	public static final int DefaultList = 0;
	public static final int DistanceList = 1;
	public static final int PriceList = 2;

	private LatLng myPosition;
	private TextView distanceView = null;
	private TextView priceView = null;
	private ListView mParkListView;
	private Button mNaviButton;
	private Spinner mSpinner;
	private ArrayList<String> parkList;
	private ArrayList<String> defaultList;
	private ArrayList<String> priceList;
	private ArrayList<String> distanceList;
	private HashMap<String,MarkerObject> objMap;
	private String markerId;
	private MyAdapter parkAdapter;
	/**
	 * Position of the selected park in the current ordering, or -1 when none is selected;
	 * showNavigation and finish both check for -1.
	 */
	private int cur_pos = -1;
	/**
	 * Set once from the default list, so the distance and price lists must hold at least this many
	 * ids, because rows index them by position.
	 */
	private int count;
	private int mode;
	private DecimalFormat df = new DecimalFormat("0.00");
	private boolean isFromDetail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.park_list_activity);
		initView();

		Intent intent = getIntent();
		isFromDetail = intent.getBooleanExtra("isFromDetail", false);
		defaultList = intent.getStringArrayListExtra("map_default_list");
		distanceList = intent.getStringArrayListExtra("map_distance_list");
		priceList = intent.getStringArrayListExtra("map_price_list");
		objMap = (HashMap<String, MarkerObject>) intent.getSerializableExtra("map_objmap");
		markerId = intent.getStringExtra("map_showmarker_id");
		if (defaultList != null) {
			count = defaultList.size();
		} else {
			count = 0;
		}
		myPosition = new LatLng(intent.getDoubleExtra("myposition_lat", 0), intent.getDoubleExtra("myposition_lng", 0));
		// Runs before the adapter exists, so here it only sets parkList and cur_pos from the
		// passed marker id, and the adapter constructor then applies that selection.
		initArrayList();

		parkAdapter = new MyAdapter(this, count, cur_pos);
		mParkListView.setAdapter(parkAdapter);
		mParkListView.setSelection(cur_pos);

		mParkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// setSelectItem also stores the tapped row's id in markerId, and the redraw moves
				// the highlight.
				cur_pos = position;
				parkAdapter.setSelectItem(cur_pos);
				parkAdapter.notifyDataSetChanged();
			}
		});

		priceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same park stays selected after the switch because initArrayList looks
				// markerId up again in the new list.
				mode = PriceList;
				initArrayList();
			}
		});

		distanceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = DistanceList;
				initArrayList();
			}
		});

	}

	private void initView() {
		distanceView = (TextView) findViewById(R.id.park_choose_distance);
		priceView = (TextView) findViewById(R.id.park_choose_price);
		mMenuButton.setText("");
		mTextView.setText(getString(R.string.park_list));
		mDownButton.setVisibility(View.GONE);
		mParkListView = (ListView) findViewById(R.id.park_list_view);
	}

	// Switches the shown order by mode and keeps the current marker selected
	private void initArrayList() {

		// A mode other than the three constants leaves parkList as it was.
		switch (mode) {
			case DefaultList:
				parkList = defaultList;
				break;
			case DistanceList:
				parkList = distanceList;
				break;
			case PriceList:
				parkList = priceList;
				break;
		}

		if (parkList != null) {
			// indexOf gives -1 when the id is absent. Example: markerId "B" in default
			// ["A","B","C"] gives 1, and in a distance list ["B","C","A"] gives 0, so the
			// highlight follows the same park.
			cur_pos = parkList.indexOf(markerId);
			// The adapter is null only during onCreate; later calls refresh the highlight and
			// scroll to it.
			if (parkAdapter != null) {
				parkAdapter.setSelectItem(cur_pos);
				parkAdapter.notifyDataSetChanged();
				mParkListView.setSelection(cur_pos);

			}
		}
	}

	private void showNavigation() {
		// -1 means no park is chosen yet, so only a hint toast appears.
		if (cur_pos == -1) {
			UMOUtil.showToast(this, R.string.navi_hint);
		} else {
			Intent intent = new Intent(ParkListActivity.this, UMORouteActivity.class);
			// The position becomes a marker id through the current ordering, then a Park through
			// objMap, so every map value must be a Park.
			Park park = (Park) objMap.get(parkList.get(cur_pos));
			intent.putExtra("destination", park.getAddress());
			intent.putExtra("start_lat", myPosition.latitude);
			intent.putExtra("start_lon", myPosition.longitude);
			intent.putExtra("start_icon", R.drawable.me);
			intent.putExtra("end_lat", park.getLatitude());
			intent.putExtra("end_lon", park.getLongitude());
			intent.putExtra("end_icon", park.getIconId());
			startActivity(intent);
		}
	}

	@Override
	public void finish() {
        // A result is set only when a park is chosen. The launching intent is reused to carry its
        // id, coordinates and the current mode with result code 0.
        if(parkList != null) {
            if(cur_pos != -1) {
                Intent intent = getIntent();
                intent.putExtra("id", objMap.get(parkList.get(cur_pos)).getId());
                intent.putExtra("latitude", objMap.get(parkList.get(cur_pos)).getLatitude());
                intent.putExtra("longitude", objMap.get(parkList.get(cur_pos)).getLongitude());
                intent.putExtra("mode", mode);
                setResult(0, intent);
            }
        }
		super.finish();
	}

	class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private int count;
		private int selectItem = -1;

		public MyAdapter(Context context, int count, int cur_pos) {
			mInflater = LayoutInflater.from(context);
			this.count = count;
			setSelectItem(cur_pos);
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Besides the highlight, this keeps the outer markerId matched to the row, and it reads
		 * parkList, so parkList must be set before any non-negative position is passed.
		 */
		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
			if (selectItem != -1) {
				markerId = parkList.get(selectItem);
			}
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			ViewHolder viewHolder;

			if (view == null) {
				viewHolder = new ViewHolder();
				view = mInflater.inflate(R.layout.park_item_layout, null);
				viewHolder.bg = view.findViewById(R.id.park_list_item_bg);
				viewHolder.icon = (ImageView) view.findViewById(R.id.park_icon);
				viewHolder.addressText = (TextView) view.findViewById(R.id.park_address);
				viewHolder.remainText = (TextView) view.findViewById(R.id.park_remaining);
				viewHolder.priceText = (TextView) view.findViewById(R.id.park_price);
				viewHolder.distanceText = (TextView) view.findViewById(R.id.park_distance);
				viewHolder.showDetail = (TextView) view.findViewById(R.id.park_find_pos);
				viewHolder.showNavi = (TextView) view.findViewById(R.id.park_navigation);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// Rows read the current ordering, so after a mode switch the same positions show other
			// parks.
			Park park = (Park) objMap.get(parkList.get(position));

			// Both branches set a colour, so a recycled row loses an old highlight.
			if (position == selectItem) {
				viewHolder.bg.setBackgroundColor(Color.parseColor("#999999"));
			} else {
				viewHolder.bg.setBackgroundColor(Color.parseColor("#6B6B6B"));
			}

			viewHolder.icon.setImageResource(park.getIconId());
			viewHolder.addressText.setText(park.getAddress());
			viewHolder.remainText.setText(getString(R.string.park_remaining_status) + ":" + park.getRemainStatus());
			viewHolder.priceText.setText(getString(R.string.park_price) + ":" + park.getPrice());
			viewHolder.distanceText.setText(getString(R.string.park_distance) + ":" + df.format(park.getDistance()) + "米");

			// Selecting the row and finishing returns this park to the caller through finish.
			viewHolder.showDetail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cur_pos = position;
					finish();
				}
			});

			// Navigation uses the tapped row even if another row was highlighted, and cur_pos then
			// points to it.
			viewHolder.showNavi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cur_pos = position;
					showNavigation();
				}

			});

			return view;
		}
	}

	static class ViewHolder {
		ImageView icon;
		View bg;
		TextView addressText;
		TextView remainText;
		TextView priceText;
		TextView distanceText;
		TextView showDetail;
		TextView showNavi;
	}
}
