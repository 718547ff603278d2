/*
 * Shows a list of amenities handed over by a map screen, lets the user filter it by type and by
 * distance through two pop menus, and returns the chosen amenity to the caller on close. onCreate
 * reads several extras from the launching intent: the full id list, the id-to-object map, the
 * user's position and the shown marker's id. From these it fills amenityList, the ids currently
 * visible. Each filter rebuilds amenityList from amenityAllList and then re-applies the other
 * active filter, so type and distance combine. cur_pos, the selected row, is shared by list
 * clicks, row buttons, navigation and finish.
 */
package cn.com.dorrario.UMO.amenity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.announcement.PopMenu;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.map.MarkerObject;
import cn.com.dorrario.UMO.common.map.UMORouteActivity;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives picks from both pop menus through onItemClick, where the type argument tells which menu
 * sent them.
 */
public class AmenityListActivity extends UMOActivity implements PopMenu.PopItemClick{
	
	/**
	 * Mode values are passed to each PopMenu and come back as the type in onItemClick, so they
	 * must differ.
	 */
	private static int TYPE_MODE = 1;
	private static int DISTANCE_MODE = 2;
	private static int DIVIDER_NUMBER = 2;
	
	private MyAdapter amenityAdapter;
	private ListView mAmenityListView;
	/*经传递到该页面的为全部便利商品id和显示marker的id*/
	private ArrayList<String> amenityList = new ArrayList<String>();
	/**
	 * Only read after onCreate; every filter starts again from this list.
	 */
	private ArrayList<String> amenityAllList = new ArrayList<String>();
	/*点击条目的存储下标*/
	private int cur_pos = -1;
	private HashMap<String, MarkerObject> objMap;
	private String markerId;
	private LatLng myPosition;
	private TextView typeChooser = null;
	private TextView distanceChooser = null;
	private PopMenu typeMenu = null;
	private PopMenu distanceMenu = null;
	/*当前便利商品的category*/
	private int cur_category = AmenityMapListener.DefaultCategory;
	/*当前便利商品的number*/
	private int cur_Number = 0;
	/**
	 * -1 means no distance limit. Otherwise it holds a limit from distanceNumber, kept so a later
	 * type filter can apply it again.
	 */
	private double cur_distance = -1;
	
	/**
	 * typeArray and typeNumberArray are parallel: index i pairs a menu label with its category
	 * code, e.g. index 1 with 1002.
	 */
	private String[] typeArray = {"全部","修自行车","修鞋","修钟表","配钥匙","修小家电","缝补"};
	private int[] typeNumberArray = {1000,1002,1003,1005,1006,1009,1011};
	/**
	 * Parallel to distanceNumber; index 0 pairs "全部" with -1, the no-limit value.
	 */
	private String[] distanceArray = {"全部","100米","500米","1000米","2000米"};
	private double[] distanceNumber = {-1,100,500,1000,2000};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.amenity_list_activity);
		initView();
		/*初始化两个筛选spinner*/
		initSpinner();
		final Intent intent = getIntent();
		/*存储当前category以及Number*/
		cur_category = intent.getIntExtra("mCategory", AmenityMapListener.DefaultCategory);
		cur_Number = intent.getIntExtra("mNumber", 0);
		/*经传递到该页面的为全部便利商品id*/
		amenityAllList = intent.getStringArrayListExtra("map_default_list");
		objMap = (HashMap<String, MarkerObject>) intent.getSerializableExtra("map_objmap");
		myPosition = new LatLng(intent.getDoubleExtra("myposition_lat", 0), intent.getDoubleExtra("myposition_lng", 0));
		markerId = intent.getStringExtra("map_showmarker_id");
		// With a category given, only ids of that category are kept. The label is then read at
		// cur_Number, so mNumber must be a valid index into typeArray.
		if(cur_category!=AmenityMapListener.DefaultCategory){
			for(int i=0;i<amenityAllList.size();i++){
				Amenity amenity = (Amenity)objMap.get(amenityAllList.get(i));
				if(amenity.getCategory()==cur_category){
					amenityList.add(amenityAllList.get(i));
				}
			}
			typeChooser.setText(typeArray[cur_Number]);
		}else{
			amenityList.addAll(amenityAllList);
			typeChooser.setText("按类型");
		}
		if(amenityList!=null&&markerId!=null){
			// indexOf gives -1 when the marker's id is not in the list, which leaves no row
			// highlighted.
			cur_pos = amenityList.indexOf(markerId);
		}
		myPosition = new LatLng(intent.getDoubleExtra("myposition_lat", 0), intent.getDoubleExtra("myposition_lng", 0));
		// Built only after amenityList is filled, because the constructor takes its row count from
		// the list size.
		amenityAdapter = new MyAdapter(this,cur_pos);
		mAmenityListView.setAdapter(amenityAdapter);
		mAmenityListView.setSelection(cur_pos);
		
		mAmenityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only moves the highlight; finish and showNavigation read cur_pos later.
				cur_pos = position;
				amenityAdapter.setSelectItem(cur_pos);
				amenityAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void initView() {
		mTextView.setText(this.getString(R.string.amenity_list));
		mMenuButton.setText("");
		// The back button closes through finish, which also sets the result intent.
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mDownButton.setVisibility(View.GONE);
		typeChooser = (TextView)findViewById(R.id.amenity_choose_type);
		distanceChooser = (TextView)findViewById(R.id.amenity_choose_distance);
		mAmenityListView = (ListView)findViewById(R.id.amenity_list_view);
	}
	
	private void initSpinner(){
		typeMenu = new PopMenu(this, TYPE_MODE, DIVIDER_NUMBER);
		distanceMenu = new PopMenu(this, DISTANCE_MODE, DIVIDER_NUMBER);
		typeMenu.addItems(typeArray);
		distanceMenu.addItems(distanceArray);
		typeMenu.setOnItemClickListener(this);
		distanceMenu.setOnItemClickListener(this);
		typeChooser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The type menu opens only while the category is the default one.
				if(cur_category==AmenityMapListener.DefaultCategory){
					typeMenu.showAsDropDown(v);
				}
			}
		});
		distanceChooser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				distanceMenu.showAsDropDown(v);
			}
		});
	}
	
	private void showNavigation(){
		// -1 means no row is selected, so a hint toast is shown instead of starting a route.
		if(cur_pos==-1){
			UMOUtil.showToast(this, R.string.navi_hint);
		}else{
			Intent intent = new Intent(this,UMORouteActivity.class);
			Amenity amenity = (Amenity)objMap.get(amenityList.get(cur_pos));
			intent.putExtra("destination", amenity.getTitle());
			intent.putExtra("start_lat", myPosition.latitude);
			intent.putExtra("start_lon", myPosition.longitude);
			intent.putExtra("start_icon", R.drawable.me);
			intent.putExtra("end_lat", amenity.getLatitude());
			intent.putExtra("end_lon", amenity.getLongitude());
			intent.putExtra("end_icon", amenity.getIconId());
			intent.putExtra("mode", 23);
			startActivity(intent);
		}
	}
	
	/*返回*/
	@Override
	public void finish() {
		// Extras carry the selected row's id and coordinates plus category and type index. With no
		// selection the first visible row is sent, and with an empty list only zeroResult. The
		// result code is 0 in each case.
		Intent intent = new Intent();
		if(amenityList!=null&&cur_pos!=-1){
			intent.putExtra("id", objMap.get(amenityList.get(cur_pos)).getId());
			intent.putExtra("latitude", objMap.get(amenityList.get(cur_pos)).getLatitude());		
			intent.putExtra("longitude", objMap.get(amenityList.get(cur_pos)).getLongitude());
			intent.putExtra("mCategory", cur_category);
			intent.putExtra("mNumber", cur_Number);
		}else if(amenityList!=null&&amenityList.size()>0){
			intent.putExtra("id", objMap.get(amenityList.get(0)).getId());
			intent.putExtra("latitude", objMap.get(amenityList.get(0)).getLatitude());		
			intent.putExtra("longitude", objMap.get(amenityList.get(0)).getLongitude());
			intent.putExtra("mCategory", cur_category);
			intent.putExtra("mNumber", cur_Number);
		}else if(amenityList.size()==0){
			Log.e("UMOtest", "amenityList: null");
			intent.putExtra("zeroResult", true);
		}
		this.setResult(0, intent);
		super.finish();
	}

	@Override
	public void onItemClick(int index, int type) {
		//清空当前列表
		if(amenityList!=null&&amenityList.size()>0){
			amenityList.clear();
		}
		if(type==TYPE_MODE){
			// Stores the menu index, not the category code; onCreate and finish pass it back as
			// mNumber.
			cur_Number = index;
			typeChooser.setText(typeArray[index]);
			typeFilter(index);
		}else if(type==DISTANCE_MODE){
			distanceChooser.setText(distanceArray[index]);
			distanceFilter(index);
		}
		// Called after the filter has set the adapter's count, so the list redraws with the new
		// size.
		amenityAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds by type, then drops rows beyond the active distance. For example, index 1 keeps
	 * category 1002; with cur_distance 500, a row at 620 is then removed.
	 */
	private void typeFilter(int index){
		if(index==0){
			//全部数据
			amenityList.addAll(amenityAllList);
		}else if(index!=0){
			ArrayList<String> tempList = new ArrayList<String>();
			int category = 1000;
			//按category筛选数据
			for(int i=0;i<amenityAllList.size();i++){
				category = ((Amenity)objMap.get(amenityAllList.get(i))).getCategory();
				if(category==typeNumberArray[index]){
					tempList.add(amenityAllList.get(i));
				}
			}
			amenityList.addAll(tempList);
		}
		if(cur_distance!=-1){
			ArrayList<String> tempList = new ArrayList<String>();
			//筛选已有数据
			for(int i=0;i<amenityList.size();i++){
				double distance = ((Amenity)objMap.get(amenityList.get(i))).getDistance();
				// A row exactly at the limit stays, matching the <= test in distanceFilter.
				if(distance>cur_distance){
					tempList.add(amenityList.get(i));
				}
			}
			amenityList.removeAll(tempList);
		}
		//更新cur_pos: the shown marker's row in the filtered list, -1 when it is not there
		cur_pos = amenityList.indexOf(markerId);
		amenityAdapter.setSelectItem(cur_pos);
		//更新状态
		amenityAdapter.setCount(amenityList.size());
		// Set after filtering, so a later distanceFilter re-applies this category; index 0 stores
		// typeNumberArray[0].
		cur_category = typeNumberArray[index];
	}
	
	private void distanceFilter(int index){
		// Stored before filtering, so a later typeFilter can apply the same limit.
		cur_distance = distanceNumber[index];
		if(index==0){
			//全部数据
			amenityList.addAll(amenityAllList);
		}else if(index!=0){
			ArrayList<String> tempList = new ArrayList<String>();
			//按距离筛选数据
			for(int i=0;i<amenityAllList.size();i++){
				double distance = ((Amenity)objMap.get(amenityAllList.get(i))).getDistance();
				// For index 2 the limit is 500: a row at 430 is kept and one at 510 is skipped.
				if(distance<=distanceNumber[index]){
					tempList.add(amenityAllList.get(i));
				}
			}
			amenityList.addAll(tempList);
		}
		// Removes rows whose category differs from the one last chosen, so both filters hold
		// together.
		if(cur_category!=AmenityMapListener.DefaultCategory){
			ArrayList<String> tempList = new ArrayList<String>();
			//删除已有数据
			int category = 1000;
			for(int i=0;i<amenityList.size();i++){
				category = ((Amenity)objMap.get(amenityList.get(i))).getCategory();
				if(category!=cur_category){
					tempList.add(amenityList.get(i));
				}
			}
			amenityList.removeAll(tempList);
		}
		//更新cur_pos: the shown marker's row in the filtered list, -1 when it is not there
		cur_pos = amenityList.indexOf(markerId);
		amenityAdapter.setSelectItem(cur_pos);
		//更新状态
		amenityAdapter.setCount(amenityList.size());
	}
	
	/**
	 * The row count is kept apart from amenityList, so each change to the list is followed by
	 * setCount to keep the two in step.
	 */
	class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private int selectItem = -1; // 初始状态为-1
		private int count;
		
		public void setCount(int count) {
			this.count = count;
		}

		public MyAdapter(Context context,int cur_pos){
			this.mInflater = LayoutInflater.from(context);
			// Reads the outer activity's list, so the adapter must be made after amenityList is
			// filled.
			this.count = amenityList.size();
			setSelectItem(cur_pos);
		}
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return amenityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView==null){
				viewHolder = new ViewHolder();
				// Inflated without a parent and tagged with its holder, so recycled rows skip the
				// findViewById calls.
				convertView = mInflater.inflate(R.layout.park_item_layout, null);
				viewHolder.bg = convertView.findViewById(R.id.park_list_item_bg);
				viewHolder.icon = (ImageView)convertView.findViewById(R.id.park_icon);
				viewHolder.addressText = (TextView)convertView.findViewById(R.id.park_price);
				viewHolder.titleText =   (TextView)convertView.findViewById(R.id.park_address);
				viewHolder.distanceText = (TextView)convertView.findViewById(R.id.park_distance);
				viewHolder.remainingText = (TextView)convertView.findViewById(R.id.park_remaining);
				viewHolder.remainingText.setVisibility(View.GONE);
				viewHolder.showDetail = (TextView)convertView.findViewById(R.id.park_find_pos);
				viewHolder.showNavi = (TextView)convertView.findViewById(R.id.park_navigation);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// Rows are looked up through objMap by id and cast to Amenity, so every listed id must
			// map to an Amenity.
			Amenity amenity = (Amenity)objMap.get(amenityList.get(position));
			viewHolder.icon.setImageResource(amenity.getIconId());
			viewHolder.addressText.setText(amenity.getAddress());
			viewHolder.titleText.setText(amenity.getTitle());
			// The distance is rounded to a whole number before the unit is added, e.g. 432.6 shows
			// as 433.
			viewHolder.distanceText.setText(AmenityListActivity.this.getString(R.string.park_distance)+":"+Math.round(amenity.getDistance())+"米");
			// 设置选中效果
			if (position == selectItem) {
				viewHolder.bg.setBackgroundColor(Color.parseColor("#999999"));
			} else {
				viewHolder.bg.setBackgroundColor(Color.parseColor("#6B6B6B"));
			}
			// Listeners are set again on each bind so a recycled row uses its current position.
			// The detail button selects the row and returns it through finish.
			viewHolder.showDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cur_pos = position;
					finish();
				}
			});
			// Sets the selection before navigating, because showNavigation reads the destination
			// at cur_pos.
			viewHolder.showNavi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cur_pos = position;
					showNavigation();
				}
			});
			return convertView;
		}
		/**
		 * 改变高亮
		 * @param selectItem
		 */
		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}
	}
	
	/**
	 * Holds the views found once for each inflated row and is stored as that row's tag.
	 */
	static class ViewHolder {
		public ImageView icon;// 图标
		public TextView remainingText;
		public TextView addressText; 
		public TextView distanceText;
		public TextView titleText;
		public TextView showDetail;
		public TextView showNavi;
		public View bg;
	}
}
