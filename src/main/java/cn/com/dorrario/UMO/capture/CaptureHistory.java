/*
 * Shows a pull-to-refresh list of history entries loaded from the server. initData fetches the
 * first batch from /capture/v1/refresh when the view is created. onRefresh asks the same endpoint
 * with the first item's time, and onLoadMore asks /capture/v1/history with the last item's time
 * and a page size. Each reply arrives at HistoryHandler, which parses the JSON into
 * historyItemList, the list the adapter also shows, and then calls initListView to attach or
 * refresh the adapter. Starting any request cancels the one held in httpTask, so only the latest
 * request is tracked.
 */
package cn.com.dorrario.UMO.capture;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.capture.ui.HistoryListAdapter;
import cn.com.dorrario.UMO.capture.ui.HistoryListView;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOHttpTask;
import cn.com.dorrario.UMO.common.http.UMOResponse;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description: 随手拍记录
 */
public class CaptureHistory extends Fragment implements
		HistoryListView.HistoryListListener {
	public static final String TAG = "cn.com.dorrario.UMO";

	private HistoryListView historyListView = null;

	/**
	 * The same list object the adapter reads: the handler appends to it, a refresh reply clears it
	 * first, and onDestroyView empties it.
	 */
	private List<HistoryItem> historyItemList = new ArrayList<HistoryItem>();

	private HistoryListAdapter historyListAdapter = null;

	private UMOHttpTask httpTask;
	/**
	 * Sent only with load-more requests.
	 */
	private int pageSize = 20;

	/**
	 * Stays null until the list has items, and is still added as the parameter value while null.
	 */
	private String lastRefreshTime = null;
	
	/**
	 * Created with the fragment, so it runs on the thread that constructs it.
	 */
	private HistoryHandler historyHandler = new HistoryHandler(
			CaptureHistory.this);

	private void showToast(String tip) {
		Toast toast = Toast.makeText(getActivity(), tip, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.capture_history_fragment, null);

		historyListView = (HistoryListView) view
				.findViewById(R.id.capture_history_listView);
		historyListView.enablePullUp(true);

		TextView textView = (TextView) view.findViewById(R.id.title);
		textView.setText(getString(R.string.capture_history));

		Button button = (Button) view.findViewById(R.id.menu);
		button.setVisibility(View.GONE);

		Button button2 = (Button) view.findViewById(R.id.down);
		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes the host activity instead of only leaving this fragment.
				CaptureHistory.this.getActivity().finish();
			}
		});

		initData();

		return view;
	}

	@Override
	public void onDestroyView() {
		// Emptied because each new view calls initData again and the first reply appends; the
		// adapter object survives and keeps wrapping this same list.
		if (historyItemList != null && historyItemList.size() > 0) {
			historyItemList.clear();
		}
		super.onDestroyView();
	}

	private void initListView(int type) {
		if (type == MessageCode.INIT_CODE) {

			// The adapter is made once per fragment and reattached to each new list view. The pull
			// listener is set only here, so refresh and load-more start working after the first
			// reply is handled.
			if (historyListAdapter == null) {
				historyListAdapter = new HistoryListAdapter(getActivity(),
						historyItemList);
			}

			historyListView.setAdapter(historyListAdapter);
			historyListView.setHistoryListListener(CaptureHistory.this);
		} else if (type == MessageCode.REFRESH_CODE || type == MessageCode.LOAD_CODE) {

			// 1089 is refresh and 1090 is load-more. The list already holds the new items, so the
			// adapter is told at once; the pull indicators stop after 2000 ms.
			historyListAdapter.notifyDataSetChanged();
			historyHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					historyListAdapter.notifyDataSetChanged();
					onDataChange();
				}
			}, 2000);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void onDataChange() {
		historyListView.stopRefresh();
		historyListView.stopLoading();
		Date date = new Date(System.currentTimeMillis());
		// Minute precision on a 24-hour clock, in the device's default locale and time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		historyListView.setRefreshTime(" " + format.format(date));
	}

	private void initData() {
		if (httpTask != null && !httpTask.isCancelled()) {
			httpTask.cancel(true);
		}

		httpTask = UMOHttpService.get("/capture/v1/refresh", null,
				historyHandler, MessageCode.INIT_CODE);
	}

	@Override
	public void onRefresh() {
		
		if (historyItemList != null && historyItemList.size() > 0) {
			// An empty list keeps the previous value, which is null before any load.
			lastRefreshTime = historyItemList.get(0).getTime();
		}
		
		Log.d(TAG, "size is " + historyItemList.size());
		Log.d(TAG, "refresh time is " + lastRefreshTime);

		if (httpTask != null && !httpTask.isCancelled()) {
			httpTask.cancel(true);
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lastRefreshTime", lastRefreshTime));
		httpTask = UMOHttpService.get("/capture/v1/refresh", params, historyHandler,
				MessageCode.REFRESH_CODE);
	}

	@Override
	public void onLoadMore() {
		if (historyItemList != null && historyItemList.size() > 0) {
			// The oldest point to page from is the last item's time; an empty list keeps the
			// previous value.
			lastRefreshTime = historyItemList.get(historyItemList.size() - 1)
					.getTime();
		}
		Log.d(TAG, "size is " + historyItemList.size());
		Log.d(TAG, "loadmore time is " + lastRefreshTime);
		if (httpTask != null && !httpTask.isCancelled()) {
			httpTask.cancel(true);
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageSize", pageSize + ""));
		params.add(new BasicNameValuePair("lastRefreshTime", lastRefreshTime));
		httpTask = UMOHttpService.get("/capture/v1/history", params,
				historyHandler, MessageCode.LOAD_CODE);

	}
	
	/**
	 * A null code shows nothing, and msg is never shown; a code that is not an integer makes
	 * parseInt throw.
	 */
	public void doError(String code, String msg) {
		if (code != null) {
			int errorCode = Integer.parseInt(code);
			switch (errorCode) {
			case 20605:
				UMOUtil.showToast(R.string.user_is_not_exist);
				break;

			default:
				UMOUtil.showToast(R.string.unknow_capture_error);
				break;
			}
		}
	}

	/**
	 * Static, with a weak reference, so pending messages don't keep the fragment alive; a message
	 * for a fragment that has been collected is ignored.
	 */
	static class HistoryHandler extends Handler {
		WeakReference<CaptureHistory> mFragment;

		HistoryHandler(CaptureHistory fragment) {
			mFragment = new WeakReference<CaptureHistory>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			CaptureHistory theFragment = mFragment.get();
			if (theFragment != null) {
				if (msg.what == MessageCode.INIT_CODE || msg.what == MessageCode.REFRESH_CODE
						|| msg.what == MessageCode.LOAD_CODE) {
					int type = msg.what;
					UMOResponse res = (UMOResponse) msg.obj;
					// There are three outcomes. An error shows doError's toast, a finished reply
					// is parsed, and anything else shows load_failed. The first and last stop both
					// pull indicators at once, while parsed refresh and load-more replies stop
					// them only after initListView's delay.
					if (res.isError()) {
						theFragment.doError(res.getErrorCode(),
								res.getErrorMsg());
						theFragment.historyListView.stopRefresh();
						theFragment.historyListView.stopLoading();
					} else if (res.isFinished()) {
						String content = res.getContent();
						// A refresh replaces the list, while 1088 and 1090 append. It is cleared only
						// once a reply has come, so a failed refresh keeps the rows shown.
						if (msg.what == MessageCode.REFRESH_CODE) {
							if (theFragment.historyItemList != null && theFragment.historyItemList.size() > 0) {					
								theFragment.historyItemList.clear();
							}						
						}

						JSONObject historyJsonObject = null;
						
						try {
							historyJsonObject = new JSONObject(content);
							// The loop trusts count, not the array length. With count 3 and two
							// list entries, two items are added, the third read throws
							// JSONException, and the catch lets initListView still run with those
							// two.
							int count = historyJsonObject.getInt("count");
							JSONArray jsonArray = historyJsonObject.getJSONArray("list");
							for (int i = 0; i < count; i++) {
								JSONObject object = jsonArray.getJSONObject(i);

								String history_details = object.getString("details") + "";
								String history_time = object.getString("historyTime") + "";
								Log.d(TAG, "history time is " + history_time);
								String history_operator = object.getString("operator") + "";

								HistoryItem historyItem = new HistoryItem(history_details, history_operator, history_time);
								theFragment.historyItemList.add(historyItem);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// type was copied from msg.what above; it picks attaching the adapter for
						// the first load and notifying it for later ones.
						theFragment.initListView(type);
					} else {
						if (theFragment != null) {
							UMOUtil.showToast(theFragment.getActivity(),
									theFragment.getString(R.string.load_failed));
							theFragment.historyListView.stopRefresh();
							theFragment.historyListView.stopLoading();
						}
					}
				}
			}
		}

	}
}
