/*
 * Shows a parking-arrears lookup: the user types or picks a plate, the query button sends it to
 * "/parking/v1/arrearage", and the answer fills arrArrayList, which ArrearsAdapter shows. getData
 * shows the progress dialog, sends the request through the handler built in initHttpHandler, then
 * moves the plate to the front of a recent-plates string kept in SharedPreferences and rebuilds
 * the spinner from it. onSuccess rebuilds the list with a summary row; onFailure goes to doError.
 * initHttpHandler must run before a query and initPlateSpinner before setPlateSpinnerList, because
 * each sets state the later calls use.
 */
package cn.com.dorrario.UMO.arrears;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.capture.ui.HistoryListView;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.component.ClearEditText;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 类描述：工具 - 车辆缴费查询
 */
public class ArrearsActivity extends UMOActivity implements
        HistoryListView.HistoryListListener, ArrearsAdapter.ArrearsInterface,
        AdapterView.OnItemSelectedListener {

	/**
	 * Codes passed to initListView: CHANGE_DATA also calls notifyDataSetChanged, CHANGE_LIST only
	 * calls onDataChange.
	 */
	private static final int CHANGE_DATA = 2049;
	private static final int CHANGE_LIST = 2050;

	/**
	 * Recent plates joined into one string by UMOUtil.builderListString; setPlateSpinnerList
	 * splits it again on "#,#".
	 */
	private String lastPlate = "";
	private static final String SHAREDPREFERENCES_ARREARS_PLATE = "umo_preferences_arrears_plate";

	private List<ArrearsItem> arrArrayList;
	private ArrearsAdapter arrearsAdapter;
	private int arrearsCount;
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private DialogInterface.OnCancelListener cancelListener;

	private ListView arrears_listView = null;
	private ClearEditText mPlateInput = null;
	private Button queryButton = null;

	private boolean initFlag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.arrears_layout);

		initHttpHandler();
		mPlateInput = (ClearEditText) findViewById(R.id.arrears_query_plate_edittext);
		mPlateInput.setDefaultHeadString("浙A");
		queryButton = (Button) findViewById(R.id.arrears_query_button);
		arrears_listView = (ListView) findViewById(R.id.arrears_listView);

		mDownButton.setVisibility(View.GONE);
		mMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrearsActivity.this.finish();
			}
		});

		queryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String carNo = mPlateInput.getText().toString().trim();
				// The old results are cleared and the list redrawn before validation, so a
				// rejected input also leaves an empty list; on the first click this also creates
				// the adapter.
				if (arrArrayList != null && arrArrayList.size() > 0) {
					arrArrayList.clear();
				}
				initListView(CHANGE_DATA);
				if ("".equals(carNo)) {
					UMOUtil.showToast(R.string.arrears_error_20705);
				} else if(carNo.length()<6){
					UMOUtil.showToast(R.string.illegal_error_20710);					
				}else {
					getData();
				}
			}
		});

		mTextView.setText(getString(R.string.arrears_active_title));
		arrArrayList = new ArrayList<ArrearsItem>();
		initData();
		initPlateSpinner();
	}

	/**
	 * 获取服务器数据
	 */
	private void initHttpHandler() {
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// Responses that arrive after the activity is gone, or after the loading dialog
				// was cancelled (which also stops the request), are dropped.
				if (!isExist()) {
					return;
				}
				if (!getmLoadingDialog().isShowing()) {
					return;
				}
				hideProgress();
				if (arrArrayList != null && arrArrayList.size() > 0) {
					arrArrayList.clear();
				}
				JSONObject json = response;
				try {
					// Rows are read up to the server's "count" rather than the array length; any
					// parse error lands in the catch, keeping the rows added so far and no summary
					// row.
					arrearsCount = json.getInt("count");
					JSONArray list = json.getJSONArray("list");
					for (int i = 0; i < arrearsCount; i++) {
						JSONObject jsonObject = list.getJSONObject(i);
						String area = jsonObject.getString("area");
						String fee = jsonObject.getString("fee");
						String startTime = jsonObject.getString("startTime");
						String endTime = jsonObject.getString("endTime");
						ArrearsItem arrearsItem = new ArrearsItem(area, fee,
								startTime, endTime);
						arrArrayList.add(arrearsItem);
					}
					// Sentinel row that the adapter draws as a total line, with the count carried
					// in fee; for count 2 the list holds 3 items and shows "共 【 2 】条未缴费记录".
					String area = "#查询总数#";
					String fee = arrearsCount + "";
					String startTime = "";
					String endTime = "";
					ArrearsItem arrearsItem = new ArrearsItem(area, fee,
							startTime, endTime);
					arrArrayList.add(arrearsItem);
					if (initFlag) {
						initListView(CHANGE_DATA);
					} else {
						initListView(CHANGE_LIST);
					}
				} catch (Exception e) {
					hideProgress();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e,
					JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				if (!isExist()) {
					return;
				}
				// Passes the handler's errorCode and errorMsg on, so codes such as 20708 can still
				// rebuild the list.
				ArrearsActivity.this.doError(errorCode, errorMsg);
				ArrearsActivity.this.hideProgress();
			};
		};

		cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the progress dialog stops this activity's HTTP requests.
				UMOHttpService.stop(ArrearsActivity.this, true);
			}
		};
		getmLoadingDialog().setOnCancelListener(cancelListener);
	}

	/**
	 * Loads the saved recent-plate string so getData can reorder it.
	 */
	private void initData() {
		SharedPreferences preferences = UMOApplication.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_ARREARS_PLATE,
						Context.MODE_PRIVATE);
		lastPlate = preferences.getString("plate", "");
	}

	/**
	 * 请求网络数据
	 */
	@SuppressLint("DefaultLocale")
	public void getData() {
		
		// The progress dialog must be showing for onSuccess to process the response.
		this.showProgress();
		String plate = mPlateInput.getText().toString().trim();
		plate = plate.toUpperCase();
		RequestParams params = new RequestParams();
		params.add("cph", plate);
		initFlag = true;
		UMOHttpService.get("/parking/v1/arrearage", params,
				jsonHttpResponseHandler);
		
		// If the plate is already saved at index i, it moves to the front and the others keep
		// their order; for [A,B,C] and plate B (i=1), ss1 becomes [B,A,C] because entries before i
		// shift down one and later ones stay put.
		String[] ss = UMOUtil.getArrayFromListString(lastPlate);
		int i;
		for (i = 0; i < ss.length; i++) {
			if (plate.equals(ss[i])) {
				int isize = ss.length;
				String ss1[]= new String[isize];
				ss1[0] = plate;
				for (int j = 0; j < isize - 1; j++) {
					ss1[j + 1] = j < i ? ss[j] : ss[j + 1];
				}
				lastPlate = UMOUtil.builderListString(ss1);
				SharedPreferences preferences = UMOApplication.getInstance()
						.getSharedPreferences(SHAREDPREFERENCES_ARREARS_PLATE,
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("plate", lastPlate);
				editor.commit();
				setPlateSpinnerList(lastPlate);
				return;
			}
		}
		
		// A new plate is prepended and the list is capped at five: [A,B,C,D,E] plus F gives
		// [F,A,B,C,D], while [A,B] plus F gives [F,A,B].
		int isize = 5;
		if(ss.length == 5) {
			isize = ss.length;
		}else {
			isize = ss.length + 1;
		}
		String ss1[]= new String[isize];
		ss1[0] = plate;
		for (i = 0; i < isize - 1; i++) {
			ss1[i + 1] = ss[i];
		}
		lastPlate = UMOUtil.builderListString(ss1);
		SharedPreferences preferences = UMOApplication.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_ARREARS_PLATE,
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("plate", lastPlate);
		editor.commit();
		setPlateSpinnerList(lastPlate);
	}

	/**
	 * Hides the progress dialog and creates the adapter only once, over the same arrArrayList
	 * object, so later clear and add calls show after a notify.
	 */
	private void initListView(int code) {
		hideProgress();
		if (arrearsAdapter == null && arrArrayList != null) {
			arrearsAdapter = new ArrearsAdapter(this, arrArrayList);
			arrearsAdapter.setArrearsInterface(this);
			arrears_listView.setAdapter(arrearsAdapter);
		}
		if (code == CHANGE_DATA) {
			arrearsAdapter.notifyDataSetChanged();
			onDataChange();
		} else if (code == CHANGE_LIST) {
			onDataChange();
		}
	}

	private void onDataChange() {

	}

	@Override
	protected void onDestroy() {
		// Stops pending requests before the activity goes away.
		UMOHttpService.stop(this, true);
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void showDetails(ArrearsItem arrearsItem) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// An empty spinner entry resets the input to the default "浙A" prefix.
		String s = parent.getItemAtPosition(pos).toString();
		if ("".equals(s)) {
			mPlateInput.setText("浙A");
		} else {
			mPlateInput.setText(s);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * The closed spinner always shows the label "▲车牌号:" instead of the chosen plate;
	 * getDropDownView is not overridden, so the open list still shows the plate strings.
	 */
	private class CustomAdapter<T> extends ArrayAdapter<String> {
		public CustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView textView = (TextView) view
					.findViewById(android.R.id.text1);
			textView.setText("▲车牌号:");
			textView.setTextColor(Color.BLACK);
			return view;
		}
	};

	Spinner spinner = null;

	/**
	 * Rereads the saved plates and fills the spinner; this sets the spinner field that
	 * setPlateSpinnerList needs.
	 */
	private void initPlateSpinner() {
		SharedPreferences preferences = UMOApplication.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_ARREARS_PLATE,
						Context.MODE_PRIVATE);
		lastPlate = preferences.getString("plate", "");

		String[] plates = UMOUtil.getArrayFromListString(lastPlate);
		spinner = (Spinner) findViewById(R.id.setting_list_item_text);
		CustomAdapter<String> adapter = new CustomAdapter<String>(this,
				R.layout.arrears_spinner_dropdown_item, plates);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
	}

	/**
	 * Replaces the spinner adapter with the newly ordered plates after each query.
	 */
	private void setPlateSpinnerList(String listString) {
		String[] ss = listString.split("#,#");
		CustomAdapter<String> adapter = new CustomAdapter<String>(this,
				R.layout.arrears_spinner_dropdown_item, ss);
		spinner.setAdapter(adapter);
	}

	/**
	 * A null code shows nothing, and a code that is not a number makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			int error = Integer.parseInt(errorCode);
			switch (error) {
			case 20705:	//接口返回的错误码
				UMOUtil.showToast(R.string.arrears_error_20705);
				break;
			case 20706:
				UMOUtil.showToast(R.string.arrears_error_20706);
				break;
			case 20707:
				UMOUtil.showToast(R.string.arrears_error_20707);
				break;
			case 20708:
				// Code 20708 means no data: the list is replaced by one "#无数据#" sentinel row that
				// the adapter draws as the no-data message.
				if (arrArrayList != null && arrArrayList.size() > 0) {
					arrArrayList.clear();
				}
				String area = "#无数据#";
				String fee = "0";
				String startTime = "";
				String endTime = "";
				ArrearsItem arrearsItem = new ArrearsItem(area, fee, startTime,
						endTime);
				arrArrayList.add(arrearsItem);
				initListView(CHANGE_DATA);
				UMOUtil.showToast(R.string.arrears_error_20708);
				break;
			case 20709:
				UMOUtil.showToast(R.string.arrears_error_20709);
				break;
			default:
				UMOUtil.showToast(R.string.other_io_exception);
				break;
			}
		}
	}

}
