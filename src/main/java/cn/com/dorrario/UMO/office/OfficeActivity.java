/*
 * Shows service locations on the map, reusing the map, location and radius behaviour of
 * UMOMapActivity while supplying its own marker listener, legend and search dialog. The
 * constructor sets the list and detail screen names, the radius range and the legend before
 * onCreate runs. onCreate builds a dialog that holds a keyword field, a search button and a grid
 * of categories. A choice in that dialog passes the text and a category code to the map listener
 * through MarkerFilter, then triggers the down button. Other methods cast the listener that
 * initMapListener returns to OfficeMapListener and to MarkerFilter, so it must stay that type.
 */
package cn.com.dorrario.UMO.office;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.amenity.LineGridView;
import cn.com.dorrario.UMO.common.UMOImageButton;
import cn.com.dorrario.UMO.common.map.MarkerFilter;
import cn.com.dorrario.UMO.common.map.UMOMapActivity;
import cn.com.dorrario.UMO.common.map.UMOMapListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 服务网点地图Activity，UMOMapActivity的子类，继承所有的基本地图功能
 *
 */
public class OfficeActivity extends UMOMapActivity {
	private GridView gv = null;
	private EditText et = null;
	private Button btn = null;
	private Dialog markersListDialog = null;
	
	public OfficeActivity() {
		super();
		// The list and detail screens are named by class name, and the radius range of 500 to 1000
		// set here is used by initMapListener.
		mListActivityName = "cn.com.dorrario.UMO.office.OfficeListActivity";
		mDetailName = "cn.com.dorrario.UMO.office.OfficeDetailActivity";
		maxRadius = 1000;
		minRadius = 500;
		// This runs during construction, before the activity is attached to a context, which is
		// why initExampleList reads its strings through the application instance.
		initExampleList();
	}
	
	/**
	 * 根据需求初始化所有标志物的图例
	 */
	private void initExampleList() {
		// 维修站
		HashMap<String, Object> stationItem = new HashMap<String, Object>();
		// Each legend entry pairs a pin drawable with its label under the keys "icon" and "text";
		// the four entries match the pins that Office picks for types 2001 to 2004.
		stationItem.put("icon", R.drawable.stationpin);
		stationItem.put("text",UMOApplication.getInstance().getString(R.string.stationpin_string));
		exampleList.add(stationItem);
		
		// 停车管理处
		HashMap<String, Object> officeItem = new HashMap<String, Object>();
		officeItem.put("icon", R.drawable.officepin);
		officeItem.put("text", UMOApplication.getInstance().getString(R.string.officepin_string));
		exampleList.add(officeItem);
		
		// 清洁员
		HashMap<String, Object> cleanItem = new HashMap<String, Object>();
		cleanItem.put("icon", R.drawable.cleanerpin);
		cleanItem.put("text", UMOApplication.getInstance().getString(R.string.cleanerpin_string));
		exampleList.add(cleanItem);
		
		// 违章停车
		HashMap<String, Object> illegalItem = new HashMap<String, Object>();
		illegalItem.put("icon", R.drawable.illegalpin);
		illegalItem.put("text", UMOApplication.getInstance().getString(R.string.illegalpin_string));
		exampleList.add(illegalItem);
	}

	/**
	 * 初始化标题、按钮、搜索对话框，并设置地图加载监听
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextView.setText(getString(R.string.office_title));
		mMenuButton.setVisibility(View.VISIBLE);
		mDownButton.setVisibility(View.VISIBLE);
		initDialogView();
		// The cast holds because initMapListener builds an OfficeMapListener.
		aMap.setOnMapLoadedListener((OfficeMapListener) mapListener);
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void initDialogView() {
		View searchView = getLayoutInflater().inflate(R.layout.office_search_view, null);
		// The views found in the layout are cast to the project's LineGridView and UMOImageButton
		// types.
		gv = (LineGridView) searchView.findViewById(R.id.grid_view);
		et = (EditText) searchView.findViewById(R.id.search_edittext);
		btn = (UMOImageButton) searchView.findViewById(R.id.search_button);
		// 设置选择点的对话框
		markersListDialog = new Dialog(this);
		markersListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		markersListDialog.setCanceledOnTouchOutside(true);
		gv.setVerticalScrollBarEnabled(false);
		// 生成动态数组，并且转载数据  
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();  
        // Grid order matters: position 0 is the entry for all categories, and positions 1 to 4
        // line up with type codes 2001 to 2004 through the mapping in the click handler below.
        Map<String, String> all = new HashMap<String, String>();
        all.put("title", getString(R.string.office_total));
        list.add(all);
        Map<String, String> station = new HashMap<String, String>();
        station.put("title", getString(R.string.stationpin_string));
        list.add(station);
        Map<String, String> office = new HashMap<String, String>();
        office.put("title", getString(R.string.officepin_string));
        list.add(office);
        Map<String, String> cleaner = new HashMap<String, String>();
        cleaner.put("title", getString(R.string.cleanerpin_string));
        list.add(cleaner);
        Map<String, String> illegal = new HashMap<String, String>();
        illegal.put("title", getString(R.string.illegalpin_string));
        list.add(illegal);
		SimpleAdapter adapter = new SimpleAdapter(this, list,  
                R.layout.office_search_item,
                new String[] {"title"}, new int[] {R.id.title});  
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 第1~4项对应类别2001~2004
				int searchCategory = position;
				// For example, tapping position 2, the office entry, gives 2002, while position 0,
				// the all entry, stays 0.
				if (position >= 1 && position <= 4) {
					searchCategory = 2000 + position;
				}
				// The current keyword is set on the filter before the category search runs.
				String key = et.getText().toString();
				((MarkerFilter) mapListener).setSearchText(key);
				((MarkerFilter) mapListener).searchByCategory(searchCategory);
				markersListDialog.dismiss();
				// callOnClick runs the down button's click listener as if it had been tapped, once
				// the dialog has closed.
				mDownButton.callOnClick();
			}
		});
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A text search first resets the category to OfficeMapListener.DefaultCategory, so
				// it runs with the default category rather than the last one picked in the grid.
				String key = et.getText().toString();
				((MarkerFilter) mapListener).setSearchCategory(OfficeMapListener.DefaultCategory);
				((MarkerFilter) mapListener).searchByText(key);
				markersListDialog.dismiss();
				mDownButton.callOnClick();
			}
		});
		// Fills the dialog window with the search view; FILL_PARENT is the deprecated name covered
		// by the SuppressWarnings above.
		markersListDialog.addContentView(searchView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * 覆盖父类的函数以初始化服务网点的地图监听(MapListener)
	 */
	@Override
	protected UMOMapListener initMapListener() {
		OfficeMapListener mapListener = new OfficeMapListener(this, aMap, mAMapLocManager, mSeekBar);
		mapListener.setDetailName(mDetailName);
		// The starting radius lies between minRadius and maxRadius according to
		// UMOApplication.progressRate; a rate of 0.5 gives (1000 - 500) * 0.5 + 500 = 750.
		mapListener.radius = (maxRadius - minRadius)
				* UMOApplication.progressRate + minRadius;
		return mapListener;
	}
	
	/**
	 * UMOMapActivity父类已经实现OnClick接口，在事件处理中的如果需要自定义控件事件的消息处理将其覆盖即可
	 */
	@Override
	public void onClick(View v) {
		// The parent handles its own buttons first; only the search button adds behaviour here.
		super.onClick(v);
		if (v == search) {
			markersListDialog.show();
			et.setFocusable(true);
			et.setFocusableInTouchMode(true);
			et.requestFocus();
			// The keyboard request runs 200 ms later on the Timer's thread, after the dialog has
			// been shown and the field has requested focus.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
	            public void run() {
	                InputMethodManager inputManager =  
	                (InputMethodManager)et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
	                inputManager.showSoftInput(et, 0);
	            }
	        }, 200);
		} 
	}
	
}
