/*
 * Map screen for nearby service points, built on UMOMapActivity with a search radius between 500
 * and 1000. The constructor names the list and detail screens and fills exampleList. onCreate
 * builds a category picker dialog that opens from the search view. Choosing a grid item turns its
 * index into a category code, asks the map listener to show that category, and closes the dialog.
 */
package cn.com.dorrario.UMO.amenity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.map.UMOMapActivity;
import cn.com.dorrario.UMO.common.map.UMOMapListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class AmenityActivity extends UMOMapActivity implements
		LineGridAdapter.GridInterface {
	private GridView gridView = null;
	/**
	 * Built in initDialogView from onCreate; onDestroy cancels it, so it must exist by then.
	 */
	private Dialog dialog = null;
	/**
	 * Labels shown in the picker grid, in amenity4Array order, so grid index 0 is "all".
	 */
	private List<String> list = new ArrayList<String>();
	private int amenity4Array[] = new int[] {
			R.string.amenity_all, 
			R.string.bicycle_repair,
			R.string.shoe_repair, 
			R.string.watch_repair,
			R.string.lock_repair, 
			R.string.appliance_repair,
			R.string.cloth_repair};
	
	private int amenity4Icons[] = new int[] {
			R.drawable.bicycle_repair,
			R.drawable.shoe_repair, 
			R.drawable.watch_repair,
			R.drawable.lock_repair, 
			R.drawable.appliance_repair,
			R.drawable.cloth_repair};
	
	private int amenityArray[] = new int[] {
			R.string.amenity_all, 
			R.string.zip_repair,
			R.string.bicycle_repair,
			R.string.shoe_repair, 
			R.string.car_repair,
			R.string.watch_repair,
			R.string.lock_repair, 
			R.string.umbrella_repair,
			R.string.appliance_repair,
			R.string.haircut,
			R.string.cloth_repair,
			R.string.amenity_others };
	
	private int amenityIcons[] = new int[] {
			R.drawable.zip_repair,
			R.drawable.bicycle_repair,
			R.drawable.shoe_repair,
			R.drawable.car_repair,
			R.drawable.watch_repair,
			R.drawable.lock_repair,
			R.drawable.umbrella_repair,
			R.drawable.appliance_repair,
			R.drawable.haircut,
			R.drawable.cloth_repair,
			R.drawable.amenity_others};

	/**
	 * Runs before the activity has a context, which is why initExampleList reads strings through
	 * UMOApplication.getInstance().
	 */
	public AmenityActivity() {
		super();
		mListActivityName = "cn.com.dorrario.UMO.amenity.AmenityListActivity";
		mDetailName = "cn.com.dorrario.UMO.amenity.AmenityDetailActivity";
		maxRadius = 1000;
		minRadius = 500;
		initExampleList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDialogView();
		mTextView.setText(R.string.amenity_title);
		mMenuButton.setVisibility(View.VISIBLE);
		mDownButton.setVisibility(View.VISIBLE);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
	}

	@Override
	protected UMOMapListener initMapListener() {
		UMOMapListener tmpMapListener = new AmenityMapListener(this, aMap,
				mAMapLocManager, mSeekBar);
		tmpMapListener.setDetailName(mDetailName);
		// The radius scales linearly between the bounds: with a rate of 0.5, (1000 - 500) * 0.5 +
		// 500 gives 750.
		tmpMapListener.radius = (this.maxRadius - this.minRadius)
				* UMOApplication.progressRate + this.minRadius;
		return tmpMapListener;
	}

	private void initDialogView() {
		for (int i = 0; i < amenity4Array.length; i++) {
			list.add(getString(amenity4Array[i]));
		}
		View view = getLayoutInflater().inflate(R.layout.amenity_search_view,
				null);
		gridView = (LineGridView) view.findViewById(R.id.grid_view);
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		gridView.setVerticalScrollBarEnabled(false);
		LineGridAdapter gridAdapter = new LineGridAdapter(list, this);
		gridAdapter.setGridInterface(this);
		gridView.setAdapter(gridAdapter);
		dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void itemClick(String text, int number) {
		mNumber = number;
		int category = AmenityMapListener.DefaultCategory;
		// Codes follow Amenity's table, where the code minus 1001 is the icon index: grid index 1
		// maps to 1002, which is bicycle_repair. Index 0 and any index not listed keep
		// DefaultCategory.
		switch (number) {
		case 0:// 全部服务点
			category = AmenityMapListener.DefaultCategory;
			break;
		case 1:// 自行车修理
			category = 1002;
			break;
		case 2:// 修鞋配钥匙
			category = 1003;
			break;
		case 3:// 钟表维修
			category = 1005;
			break;
		case 4:// 开锁
			category = 1006;
			break;
		case 5:// 维修（家电，手机等）
			category = 1009;
			break;
		case 6:// 洗衣
			category = 1011;
			break;
		}
		this.mCategory = category;
		((AmenityMapListener) mapListener).showListByCategory(category);
		dialog.hide();
		mDownButton.callOnClick();
	}

	private void initExampleList() {
		// Runs one fewer time than amenity4Array's length and reads label i+1, skipping "all". For
		// example, i = 0 pairs the bicycle_repair icon with the bicycle_repair label, and the last
		// pass, i = 5, pairs cloth_repair.
		for (int i = 0; i < amenity4Array.length - 1; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon", amenity4Icons[i]);
			map.put("text", UMOApplication.getInstance().getString(amenity4Array[i+1]));
			exampleList.add(map);
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is closed here so that it is not left attached to the destroyed activity's
		// window.
		if (dialog.isShowing()) {
			dialog.hide();
		}
		dialog.cancel();
	}
}
