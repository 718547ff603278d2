/*
 * Abstract base for a map screen that shows nearby service points around the user or a saved
 * position. onCreate builds the header, buttons and map, then initMap asks the subclass for its
 * UMOMapListener, centres the camera, starts a search and registers a relocation callback. The
 * isLoad flag is set by showLoad and cleared by showResult or showLocationFailed, and it holds
 * back the location and radius buttons while a search runs. The radius dialog maps the seek bar
 * onto minRadius..maxRadius and searches again when the thumb is released. The list button hands
 * the listener's results to a list activity named by the subclass, whose returned result filters
 * the map again and may focus one marker.
 */
package cn.com.dorrario.UMO.common.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.amenity.AmenityMapListener;
import cn.com.dorrario.UMO.amenity.LineGridView;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOImageButton;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.pathmenu.ArcMenu;
import cn.com.dorrario.UMO.office.OfficeMapListener;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Map;

public abstract class UMOMapActivity extends UMOActivity implements
		OnClickListener, OnSeekBarChangeListener{
	/** 地图监听器 */
	public static UMOMapListener mapListener;
	/** 正在初始化 */
	private boolean isLoad = false;
	/** 加载状态标签 */
	private RelativeLayout mHeaderLayout;
	/** 加载状态提示 */
	private TextView mHeaderHint;
	/** 加载完成标签 */
	private TextView mTitle;

	/** 周边信息、高德地图SDK */
	protected AMap aMap;

	/** 当前定位按钮 */
	private UMOImageButton location;
	/** 例子 */
	protected UMOImageButton example;
	/** 搜索按钮 */
	protected UMOImageButton search;
	/** 搜索半径按钮  */
	private UMOImageButton radius;
	/** 例子list(在子类中进行初始化) */
	protected ArrayList<Map<String, Object>> exampleList = new ArrayList<Map<String, Object>>();

	/** 例子的GridView */
	private GridView gridView = null;
	/** 例子对话框 */
	private Dialog dialog = null;

	/** 进度dialog */
	private Dialog mDialog;
	/** 拖动条 */
	protected SeekBar mSeekBar;

	/** 最大半径文本框 */
	protected TextView mMaxTextView;
	/** 最小半径文本框 */
	protected TextView mMinTextView;
	/** 当前半径(进度)文本框 */
	protected TextView mProgressTextView;

	/** ListActivity名(在子类中进行初始化) */
	protected String mListActivityName;
	/** DetailActivity名(在子类中进行初始化) */
	protected String mDetailName;

	private ArcMenu mArcMenu;

	/** 定位图标的值 */
	private static final int[] ITEM_DRAWABLES = { R.drawable.adj_radius,
			R.drawable.cur_location, R.drawable.lst_pois };
	private static final int[] ITEM_DRAWABLES_TWO = { R.drawable.cur_location,
			R.drawable.lst_pois };

	/** 设置半径的id */
	private static final int RADIUS = 0;
	/** 定位的id */
	private static final int LOC = 1;
	/** 显示列表的id */
	private static final int POI = 2;
	/** 保存配置文件名 */
	private static final String SHAREDPREFERENCES_NAME_TWO = "map_intro_two";
	private static final String SHAREDPREFERENCES_NAME = "map_intro";

	/** 服务点类型名称的资源id */
	private int types[] = { R.string.parktype, R.string.officetype,
			R.string.amenitytype, R.string.toilettype };

	/** 列表页返回的结果是否为空 */
	protected boolean zeroResult;

	// 定位失败提示
	private static final String LOCATION_FAILED_HINT = "定位失败";
	/**
	 * Shown in the modal dialog of showLocationFailed, while the shorter hint above becomes the
	 * header title.
	 */
	private static final String LOCATION_FAILED_DIALOG_HINT = "定位失败，请在地图上目标位置长按以搜索";

	/** 初始化类别 */
	protected int mCategory = AmenityMapListener.DefaultCategory;
	/** 初始化数量 */
	protected int mNumber = 0;

	/** 半径拖动条进度 */
	private int progress;

	protected LocationManagerProxy mAMapLocManager = null;

	/**
	 * initMap builds the listener and positions the camera only while this is true, then sets it
	 * false, so later initMap calls only re-run initBitmap.
	 */
	protected boolean lock = true;

	/**
	 * Search radius bounds in metres: the radius is minRadius + (maxRadius - minRadius) *
	 * progressRate, so a rate of 0.5 gives 200 + 200 * 0.5 = 300.
	 */
	protected double maxRadius = 400;
	protected double minRadius = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置主页面样式
		baseSetContentView(R.layout.umo_map_activity_layout);

		// The layout must hold a SupportMapFragment with id map; initMap passes the result to
		// UMOUtil.checkReady before using it.
		aMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();

		mAMapLocManager = LocationManagerProxy.getInstance(this);

		// initView must run before showLoad, because showLoad writes to the header views that
		// initView looks up.
		initView();

		// The header shows the locating hint and isLoad turns true before initMap starts the first
		// search, so the buttons wait for its result.
		showLoad();
		initMap();
	}

	/**
	 * 加载控件
	 */
	@SuppressLint("ClickableViewAccessibility")
	protected void initView() {

		// The base menu button is hidden and the base down button is restyled as the list button
		// that onClick handles.
		mMenuButton.setVisibility(View.GONE);

		LayoutParams layoutParams = (LayoutParams) mDownButton
				.getLayoutParams();
		mDownButton.setBackgroundResource(R.drawable.listbutton);
		mDownButton.setText(null);
		// The right margin is 10 density-independent pixels converted to pixels, e.g. a density of
		// 2 gives 20 px.
		layoutParams.setMargins(0, 0,
				(int) (10 * mUMOApplication.getDensity()), 0);
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		mDownButton.setLayoutParams(layoutParams);

		mHeaderLayout = (RelativeLayout) findViewById(R.id.map_head_layout);
		mTitle = (TextView) findViewById(R.id.map_head_title);
		mHeaderHint = (TextView) findViewById(R.id.map_head_hint);

		location = (UMOImageButton) findViewById(R.id.location);
		example = (UMOImageButton) findViewById(R.id.example);
		search = (UMOImageButton) findViewById(R.id.search);
		radius = (UMOImageButton) findViewById(R.id.radius);

		location.setOnClickListener(this);
		example.setOnClickListener(this);
		search.setOnClickListener(this);
		radius.setOnClickListener(this);

		// 按取消键返回
		getmLoadingDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the loading dialog stops the listener's running task, and the toast
				// is shown only when such a task exists.
				if (mapListener.getmTask() != null) {
					mapListener.getmTask().cancel(true);
					// 显示信息
					UMOUtil.showToast(UMOMapActivity.this, R.string.loading_cancel);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own buttons first; the branches below compare by identity, so
		// only these views react.
		super.onClick(v);
		if (v == location) {
			// 定位
			if (isLoad) {
				UMOUtil.showToast(R.string.waiting);
			} else {
				// The new fix arrives later through the ReLocListener registered in initMap, which
				// runs the search or showLocationFailed.
				mUMOApplication.enableMyLocation();
				showLoad();
			}

		} else if (v == radius) {
			// 调整搜索半径大小
			if (isLoad) {
				UMOUtil.showToast(R.string.waiting);
			} else {
				// A new dialog is built on every click, and the bar reopens at the last stored
				// rate, e.g. a rate of 0.25 gives progress 250.
				mDialog = new Dialog(this);

				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setContentView(R.layout.umo_map_dialog_layout);

				mMaxTextView = ((TextView) mDialog.findViewById(R.id.max));
				mMinTextView = ((TextView) mDialog.findViewById(R.id.min));
				mProgressTextView = ((TextView) mDialog
						.findViewById(R.id.progress));
				mDialog.setCanceledOnTouchOutside(true);
				mSeekBar = (SeekBar) mDialog.findViewById(R.id.searchseekbar);
				mSeekBar.setOnSeekBarChangeListener(this);
				progress = (int) (UMOApplication.progressRate * 1000);

				mMinTextView.setText(((int) minRadius) + "米");
				mMaxTextView.setText(((int) maxRadius) + "米");
				// This starts at minRadius, and onProgressChanged overwrites it with the computed
				// radius once the bar's progress changes.
				mProgressTextView.setText("当前半径：" + (int) minRadius + "米");

				mSeekBar.setProgress(progress);

				mDialog.show();
			}
		} else if (v == example) {
			// 例子
			if (0 != exampleList.size()) {
				SimpleAdapter adapter = new SimpleAdapter(this,
						exampleList, R.layout.park_exampleitem_layout,
						new String[] { "icon", "text" }, new int[] {
								R.id.example_icon, R.id.example_text });
				View layout = getLayoutInflater().inflate(
						R.layout.example_view, null);
				// The cast requires grid_view in example_view to be a LineGridView.
				gridView = (LineGridView) layout.findViewById(R.id.grid_view);

				dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCanceledOnTouchOutside(true);
				gridView.setVerticalScrollBarEnabled(false);

				// 设置适配数据
				gridView.setAdapter(adapter);

				dialog.addContentView(layout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				dialog.show();
			}

		} else if (v == mDownButton) {
			// 看列表
			if (mListActivityName != null) {
				try {
					Intent intent = new Intent(this,
							Class.forName(mListActivityName));
					intent.putExtra("map_default_list",
							mapListener.getDefaultList());
					intent.putExtra("map_distance_list",
							mapListener.getDistanceList());
					intent.putExtra("map_price_list",
							mapListener.getPriceList());
					intent.putExtra("map_objmap", mapListener.getObjMap());
					intent.putExtra("myposition_lat",
							mapListener.getMyPosition().latitude);
					intent.putExtra("myposition_lng",
							mapListener.getMyPosition().longitude);
					intent.putExtra("map_showmarker_id",
							mapListener.getShowMarkerId());
					// Only amenity maps send category and count, and onActivityResult reads the
					// same keys back.
					if(mapListener instanceof AmenityMapListener){
						intent.putExtra("mCategory", mCategory);
						intent.putExtra("mNumber", mNumber);
					}
					
					// Request code 0 is the one onActivityResult checks for.
					startActivityForResult(intent, 0);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 初始化地图(定位，移动到当前位置，查找周边服务点，加载图片)
	 * 
	 */
	protected void initMap() {
		// If the map isn't ready, nothing is set up, not even the bitmaps.
		if (UMOUtil.checkReady(this, aMap)) {

			if (lock) {

				mapListener = initMapListener();

				// With no known position, the camera starts from coordinates saved as strings in
				// umo_preferences, defaulting to 30.28, 120.15. A later fix replaces the position
				// and searches again through the one-argument searchList.
				if (mUMOApplication.getMyPosition() == null) {
					mUMOApplication.enableMyLocation();
					SharedPreferences preferences = getSharedPreferences(
							"umo_preferences",
							Activity.MODE_PRIVATE);

					LatLng savedPosition = new LatLng(Double.parseDouble(preferences
							.getString("latitude", "30.28")),
							Double.parseDouble(preferences.getString("longitude",
									"120.15")));
					aMap.moveCamera(CameraUpdateFactory
							.newCameraPosition(new CameraPosition.Builder()
									.target(savedPosition).zoom(16).tilt(0).build()));
					mapListener.myPosition = savedPosition;
					mapListener.setTargetPosition(mapListener.myPosition);
					mapListener.searchList(mapListener.myPosition, false);
					mUMOApplication
							.setmReLocListener(new UMOApplication.ReLocListener() {

								@Override
								public void propertyEvent(LatLng position) {
									mapListener.myPosition = position;
									mapListener.setTargetPosition(position);
									mapListener.searchList(position);

									mHeaderHint.setText(R.string.loading);

								}

								@Override
								public void onLocationFailed() {
									showLocationFailed();

								}
							});
				} else {
					// Location is re-enabled even when a position is known, so the registered
					// callback can refresh the search after a newer fix.
					mUMOApplication.enableMyLocation();
					mapListener.myPosition = mUMOApplication.getMyPosition();
					aMap.moveCamera(CameraUpdateFactory
							.newCameraPosition(new CameraPosition.Builder()
									.target(mapListener.myPosition).zoom(16)
									.tilt(0).build()));
					mapListener.setTargetPosition(mapListener.myPosition);
					mapListener.searchList(mapListener.myPosition, false);
					mUMOApplication
							.setmReLocListener(new UMOApplication.ReLocListener() {

								@Override
								public void propertyEvent(LatLng position) {
									mapListener.myPosition = position;
									mapListener.setTargetPosition(position);
									mapListener.searchList(position);

									mHeaderHint.setText(R.string.loading);
								}

								@Override
								public void onLocationFailed() {
									showLocationFailed();

								}
							});
				}

				lock = false;
			}

			// This runs on every ready call, including calls made after the lock was released.
			if (mapListener != null) {
				mapListener.initBitmap();
			}

		}
	}

	/**
	 * 初始化地图监听器
	 */
	protected abstract UMOMapListener initMapListener();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request 0 with result code 0 (the value of Activity.RESULT_CANCELED)
		// and non-null data are handled.
		if (requestCode == 0 && resultCode == 0 && data != null) {
			// This flag is read by showResult before any count is shown, once.
			zeroResult = data.getBooleanExtra("zeroResult", false);

			// Amenity maps restore the returned category and count, with defaults DefaultCategory
			// and 0, and filter the markers by it; office maps are reset to category 0.
			if (mapListener instanceof AmenityMapListener) {
				int category = data.getIntExtra("mCategory", AmenityMapListener.DefaultCategory);
				int categoryNumber = data.getIntExtra("mNumber", 0);
				mCategory = category;
				mNumber = categoryNumber;

				((AmenityMapListener) mapListener)
						.showListByCategory(mCategory);
			} else if (mapListener instanceof OfficeMapListener) {
				((MarkerFilter) mapListener).searchByCategory(0);
			}

			// When the list picked an entry, its info window opens and the camera moves to the
			// returned point at zoom 16; missing coordinates default to 0.
			String id = data.getStringExtra("id");
			if (id != null) {
				mapListener.showInfoWindow(id);

				double latitude = data.getDoubleExtra("latitude", 0);
				double longitude = data.getDoubleExtra("longitude", 0);
				aMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(new CameraPosition.Builder()
								.target(new LatLng(latitude, longitude))
								.zoom(16).build()));
			}

		}

		// The base class sees every result after this class has handled its own.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 搜索半径发生变化
	 * 
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// 更新进度
		UMOApplication.progressRate = (seekBar.getProgress() * 1.0/1000);
		// The rate comes from the bar's current value rather than the progress argument; e.g. 500
		// gives a rate of 0.5 and a radius of 300 m. Only the radius and labels change here, and
		// no search starts until the thumb is released.
		mapListener.radius = (minRadius + (maxRadius - minRadius) * UMOApplication.progressRate);
		mProgressTextView.setText("当前半径：" + (int) mapListener.radius
				+ "米");
		mMinTextView.setText(((int) minRadius) + "米");
		mMaxTextView.setText(((int) maxRadius) + "米");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// The stored progress is what the next radius dialog opens with.
		progress = seekBar.getProgress();

		UMOApplication.progressRate = (progress * 1.0/1000);
		mapListener.radius = (minRadius + (maxRadius - minRadius) * UMOApplication.progressRate);

		// During a load the new radius is kept but no search starts; otherwise the header shows
		// the loading hint and the search runs around the current target position.
		if (isLoad) {
			UMOUtil.showToast(R.string.waiting);
		} else {
			showLoad(false);
			mapListener.searchList(mapListener
					.getTargetPosition());
		}
	}

	/**
	 * 显示加载状态
	 * 
	 */
	public void showLoad() {
		// The one-argument form shows the locating hint rather than the loading hint.
		showLoad(true);
	}

	/**
	 * 显示加载状态
	 * 
	 */
	public void showLoad(boolean flag) {
		// isLoad stays true until showResult or showLocationFailed clears it.
		isLoad = true;
		mHeaderLayout.setVisibility(View.VISIBLE);
		mTitle.setVisibility(View.GONE);
		if (flag) {
			mHeaderHint.setText(R.string.locationing);
		} else {
			mHeaderHint.setText(R.string.loading);
		}
	}

	/**
	 * 显示定位失败信息
	 * 
	 */
	public void showLocationFailed() {
		// This clears the loading state and shows a modal dialog with only an OK button, which
		// can't be dismissed by touching outside.
		isLoad = false;
		mHeaderLayout.setVisibility(View.GONE);
		mTitle.setVisibility(View.VISIBLE);

		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.umo_dialog_layout);
		dialog.setCanceledOnTouchOutside(false);

		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_title);
		titleText.setText(LOCATION_FAILED_DIALOG_HINT);

		Button ok = ((Button) dialog.findViewById(R.id.dialog_ok));
		Button cancel = ((Button) dialog.findViewById(R.id.dialog_cancel));

		cancel.setVisibility(View.GONE);

		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		dialog.show();

		mTitle.setText(LOCATION_FAILED_HINT);
	}

	/**
	 * 显示返回的结果(带参数，并看是否有例外)
	 * 
	 * @param result
	 * @param type
	 * 
	 */
	public void showResult(int result, int type) {
		// The checks run in order: a pending zeroResult flag wins and is cleared, -1 means
		// failure, -2 means cancelled. Any other value fills the find template, replacing every
		// "count" with the number and every "type" with the name at types[type]; e.g. 5 and 2 give
		// the amenity type name with a count of 5. The type must be 0 to 3.
		isLoad = false;
		mHeaderLayout.setVisibility(View.GONE);
		mTitle.setVisibility(View.VISIBLE);

		if (zeroResult) {
			mTitle.setText("未找到服务点，您可按类查询");
			zeroResult = false;
		} else if (result == -1) {
			mTitle.setText(R.string.loading_failed);
		} else if (result == -2) {
			mTitle.setText(R.string.loading_cancel);
		} else {
			mTitle.setText(getString(R.string.find)
					.replace("count", result + "")
					.replace("type", getString(types[type])));
		}

	}

	/**
	 * 显示加载结果（负责显示界面文字提示，如找到多少个服务点，加载失败或取消时的信息等）
	 * 
	 * @param result
	 */
	public void showResult(int result, String content) {
		// Same order as the other overload, except that the caller supplies the type text
		// directly.
		isLoad = false;
		mHeaderLayout.setVisibility(View.GONE);
		mTitle.setVisibility(View.VISIBLE);

		if (zeroResult) {
			mTitle.setText("未找到服务点，您可按类查询");
			zeroResult = false;
		} else if (result == -1) {
			mTitle.setText(R.string.loading_failed);
		} else if (result == -2) {
			mTitle.setText(R.string.loading_cancel);
		} else {
			mTitle.setText(getString(R.string.find)
					.replace("count", result + "").replace("type", content));
		}
	}

	/**
	 * Lets callers outside the class read and change the loading flag that gates the buttons.
	 */
	public boolean isLoad() {
		return isLoad;
	}

	public void setIsLoad(boolean load) {
		isLoad = load;
	}

	@Override
	protected void onDestroy() {
		// The HTTP service and location updates are stopped before the base class tears down.
		UMOHttpService.stop(this, true);
		mUMOApplication.disableMyLocation();
		super.onDestroy();
	}
}
