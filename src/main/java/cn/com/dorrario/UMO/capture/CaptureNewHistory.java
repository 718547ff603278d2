/*
 * Shows the capture dossier history fetched from "/capture/v1/dossiers", with pop-up menus that
 * filter by type, status and time. One shared JSON handler serves the first load, pull-to-refresh
 * and pull-up load-more. Each request path sets initFlag before sending, and the handler reads it
 * to decide whether to clear dossierItems and which setupListView code to use. The adapter is
 * built over the same dossierItems list, so parsed items appear after notifyDataSetChanged.
 * Picking any menu item stores that filter and starts a refresh, and tapping a row opens
 * CaptureNewDetail with its dossier number.
 */
package cn.com.dorrario.UMO.capture;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.announcement.PopMenu;
import cn.com.dorrario.UMO.capture.ui.CaptureAllAdapter;
import cn.com.dorrario.UMO.capture.ui.HistoryListView;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;

import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureNewHistory extends UMOActivity implements
		CaptureAllAdapter.HistoryAllInterface, HistoryListView.HistoryListListener,
		PopMenu.PopItemClick {
	/**
	 * Mode codes given to each PopMenu and passed back to onItemClick, so one listener can tell
	 * which menu was tapped.
	 */
	private static int TYPE_MODE = 1;
	private static int TIME_MODE = 2;
	private static int STATUS_MODE = 3;
	private static String status = "";
	private HistoryListView listView = null;
	/**
	 * Filled from resources in onCreate before initSpinners runs; the menus and onItemClick index
	 * into these arrays.
	 */
	private static String[] typeArray = null;
	private static String[] timeArray = null;
	private static String[] statusArray = null;
	private static int DIVIDER_NUMBER = 3;
	private TextView typeChoose = null;
	private TextView statusChoose = null;
	private TextView timeChoose = null;
	private PopMenu typeMenu = null;
	private PopMenu statusMenu = null;
	private PopMenu timeMenu = null;
	/**
	 * -1 until a menu choice is made, and sent as-is as typeCondition and statusCondition on
	 * refresh and load-more.
	 */
	private int type = -1;
	private int statusNumber = -1;
	/**
	 * Null means no time filter; otherwise a yyyyMMdd day some days back, built by getPreDates.
	 */
	private String startTime = null;
	private CaptureAllAdapter captureAllAdapter = null;
	private List<HistoryDossierItem> dossierItems = new ArrayList<HistoryDossierItem>();
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private DialogInterface.OnCancelListener cancelListener;
	/**
	 * Set by the request that is in flight and read by the shared handler when the response
	 * arrives.
	 */
	private int initFlag = 0;
	/**
	 * Dossier number of the last loaded item, sent as the load-more cursor.
	 */
	private String hItemNumber = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.capture_new_history);
		typeArray = getResources().getStringArray(R.array.search_category_list);
		timeArray = getResources().getStringArray(R.array.capture_time);
		statusArray = getResources().getStringArray(R.array.capture_status);

		this.jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (isExist()) {
					hideProgress();
					// Only a refresh drops the old items; a first load and a load-more append the
					// new page.
					if (initFlag == 1) {
						if (dossierItems != null && dossierItems.size() > 0) {
							dossierItems.clear();
						}
					}
					try {			
						JSONObject historyObject = response;
						int count = historyObject.getInt("count");
						JSONArray list = historyObject.getJSONArray("list");
						// Loops up to the server's "count", not the array length; a count larger
						// than the list throws JSONException, keeping the items parsed so far.
						for (int i = 0; i < count; i++) {
							HistoryDossierItem item = null;
							JSONObject obj = list.getJSONObject(i);
							String number = obj.getString("dossierNumber");
							// A local, so an item without "dossierStatus" shows none, not the status
							// of the item parsed before it.
							String status = "";
							if (obj.has("dossierStatus"))
								status = obj.getString("dossierStatus");
							int type = obj.getInt("dossierType");
							String time = obj.getString("dossierUploadTime");
							// Types up to 4 become 0 and larger ones shift down by 4, so a
							// dossierType of 6 is stored as 2.
							if (type <= 4) {
								item = new HistoryDossierItem(number, status,
										0, time);
							} else {
								item = new HistoryDossierItem(number, status,
										type - 4, time);
							}
							dossierItems.add(item);
						}
					} catch (JSONException e) {
						listView.stopLoading();
						listView.stopRefresh();
						e.printStackTrace();
					}
					if (captureAllAdapter != null) {
						captureAllAdapter.notifyDataSetChanged();
					}
					// initFlag = 0是首次加载，1是下拉刷新，2是上拉加载更多
					if (initFlag == 0) {
						setupListView(MessageCode.INIT_CODE);
					} else if (initFlag == 1) {
						setupListView(MessageCode.REFRESH_CODE);
					} else if (initFlag == 2) {
						setupListView(MessageCode.LOAD_CODE);
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error,
					JSONObject errorResponse) {
				super.onFailure(statusCode, error, errorResponse);
				doError(errorCode, errorMsg);
				hideProgress();
				// Tells a dossier list failure apart from other requests; only that case also
				// stops the list's loading and refresh indicators.
				boolean all = this.getRequestURI()
						.toString().contains("/capture/v1/dossiers");
				if(!all){
					if(this!=null){
						hideProgress();
						UMOUtil.showToast(CaptureNewHistory.this, getString(R.string.load_failed));
					}
				}else{
					if(this!=null){
						hideProgress();
						listView.stopLoading();
						listView.stopRefresh();
						UMOUtil.showToast(CaptureNewHistory.this, getString(R.string.load_failed));
					}
				}
			}
		};
		
		// Cancelling the loading dialog stops this activity's pending HTTP requests.
		cancelListener = new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				UMOHttpService.stop(CaptureNewHistory.this, true);
			}
			
		};
		getmLoadingDialog().setOnCancelListener(cancelListener);
		initBaseView();
		initData();
		initSpinners();
	}

	private void initBaseView() {

		this.mTextView.setText(R.string.capture_history);
		this.mDownButton.setVisibility(View.GONE);
		this.mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CaptureNewHistory.this.finish();
			}
		});
		listView = (HistoryListView) findViewById(R.id.history_listView);
		typeChoose = (TextView) findViewById(R.id.history_choose_type);
		statusChoose = (TextView) findViewById(R.id.history_choose_status);
		timeChoose = (TextView) findViewById(R.id.history_choose_time);
	}

	/**
	 * First page: every type, pageSize 10, no status or time condition. initFlag is still 0 here,
	 * so the handler runs the first-load setup.
	 */
	private void initData() {
		UMOHttpService.stop(CaptureNewHistory.this, true);
		showProgress();
		RequestParams params = new RequestParams();
		params.add("typeCondition", "-1");
		params.add("pageSize", "10");
		UMOHttpService.get("/capture/v1/dossiers", params, jsonHttpResponseHandler);
	}

	/**
	 * 加载popmenu
	 */
	private void initSpinners() {
		typeMenu = new PopMenu(this, TYPE_MODE, DIVIDER_NUMBER);
		statusMenu = new PopMenu(this, STATUS_MODE, DIVIDER_NUMBER);
		timeMenu = new PopMenu(this, TIME_MODE, DIVIDER_NUMBER);
		typeMenu.addItems(typeArray);
		statusMenu.addItems(statusArray);
		timeMenu.addItems(timeArray);
		typeMenu.setOnItemClickListener(this);
		statusMenu.setOnItemClickListener(this);
		timeMenu.setOnItemClickListener(this);

		typeChoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				typeMenu.showAsDropDown(v);
			}
		});

		timeChoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timeMenu.showAsDropDown(v);
			}
		});

		statusChoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				statusMenu.showAsDropDown(v);
			}
		});
	}

	/**
	 * On a first load it creates the adapter and attaches it. On refresh or load-more it only
	 * updates pull-up and then the data views.
	 */
	private void setupListView(int code) {
		hideProgress();
		// A refresh after a first load that failed finds no adapter yet, so it sets the list up as
		// a first load does.
		if (code == MessageCode.INIT_CODE || captureAllAdapter == null) {
			if (captureAllAdapter == null) {
				captureAllAdapter = new CaptureAllAdapter(dossierItems, this);
				captureAllAdapter.setHistoryAllInterface(this);
			}
			// Pull-up stays on only while more than 4 items are loaded; with 3 items it is turned
			// off.
			if (dossierItems == null || dossierItems.size() > 4) {
				listView.enablePullUp(true);
			} else {
				listView.enablePullUp(false);
			}
			listView.setHistoryListListener(this);
			listView.setAdapter(captureAllAdapter);
		} else if (code == MessageCode.REFRESH_CODE
				|| code == MessageCode.LOAD_CODE) {
			if (dossierItems == null || dossierItems.size() > 4) {
				listView.enablePullUp(true);
			} else {
				listView.enablePullUp(false);
			}
			// Runs 800 ms later on the thread that called this method, then redraws the list and
			// resets its indicators and refresh time.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					captureAllAdapter.notifyDataSetChanged();
					onDataChange();
				}
			}, 800);

		}

	}

	@SuppressLint("SimpleDateFormat")
	private void onDataChange() {
		listView.stopLoading();
		listView.stopRefresh();
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		listView.stopLoading();
		listView.setRefreshTime(" " + dateFormat.format(date));
	}

	@Override
	public void showDetail(final HistoryDossierItem item) {
		Intent intent = new Intent();
		intent.setClass(this, CaptureNewDetail.class);
		intent.putExtra("dossierNumber", item.getId());
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		UMOHttpService.stop(CaptureNewHistory.this, true);
		RequestParams params = new RequestParams();
		if (startTime != null) {
			params.add("startTimeCondition", startTime);
		}
		params.add("typeCondition", this.type + "");
		params.add("statusCondition", this.statusNumber + "");
		initFlag = 1;
		UMOHttpService.get("/capture/v1/dossiers", params, jsonHttpResponseHandler);
	}

	@Override
	public void onLoadMore() {
		// The cursor is the id of the last item shown. When the list is empty, the earlier
		// hItemNumber is kept.
		if(dossierItems!=null && dossierItems.size()>0){
			hItemNumber = dossierItems.get(dossierItems.size()-1).getId();
		}
		UMOHttpService.stop(CaptureNewHistory.this, true);
		RequestParams params = new RequestParams();
		if (hItemNumber != null) {
			params.add("earliestDossierNumber", hItemNumber);
		}
		if (startTime != null) {
			params.add("startTimeCondition", startTime);
		}
		params.add("typeCondition", this.type + "");
		params.add("statusCondition", this.statusNumber + "");
		
		// initFlag 2 makes the handler append the page and use the load-more setup.
		initFlag = 2;
		UMOHttpService.get("/capture/v1/dossiers", params, jsonHttpResponseHandler);
	}

	/**
	 * Moves today by preTime days (negative goes back) and formats the result as yyyyMMdd.
	 */
	private String getPreDates(int preTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, preTime);
		Date date = calendar.getTime();
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		return df.format(date);

	}

	/**
	 * typeCondition类型转化为以前的code
	 */
	@Override
	public void onItemClick(int index, int type) {
		if (type == TYPE_MODE) {
			typeChoose.setText(typeArray[index]);
			// Menu index 0 is sent as type 3, index 1 as 4, and so on.
			this.type = index + 3;
		} else if (type == STATUS_MODE) {
			statusChoose.setText(statusArray[index]);
			this.statusNumber = index;
		} else if (type == TIME_MODE) {
			timeChoose.setText(timeArray[index]);
			// Index 0 clears the time filter, and 1 to 3 look back 7, 30 or 90 days. Any other
			// index keeps the previous startTime.
			switch (index) {
			case 0:
				startTime = null;
				break;
			case 1:
				startTime = getPreDates(-7);
				break;
			case 2:
				startTime = getPreDates(-30);
				break;
			case 3:
				startTime = getPreDates(-90);
				break;
			}
		}
		// Every choice reloads the list using all three current filters together.
		onRefresh();
	}

	/**
	 * A null errorCode shows nothing. Code 20605 shows the user-not-exist message and any other
	 * number shows a generic capture error. A non-numeric code makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void doError(String errorCode, String errorMsg) {
		if(errorCode!=null){
		int error = Integer.parseInt(errorCode);
		switch (error) {
		case 20605:
			UMOUtil.showToast(R.string.user_is_not_exist);
			break;
		default:
			UMOUtil.showToast(R.string.unknow_capture_error);
			break;
		}
		}
	}
}
