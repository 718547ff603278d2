/*
 * Shows the user's capture dossiers in a pull-to-refresh list. A tap on a dossier replaces that
 * list with a second list holding the dossier's history entries. Each request the fragment sends
 * goes through UMOHttpService with one shared JSON response handler, which tells replies apart by
 * whether the request URI contains "/capture/v1/dossiers". For dossier replies it also reads
 * initFlag, which the request methods set just before sending. viewStatus selects which list,
 * title and button actions are live, and initView must run after it changes. Filter choices come
 * back from CaptureHistoryOption through onActivityResult, are kept in static fields and are sent
 * with every refresh and load-more request.
 */
package cn.com.dorrario.UMO.capture;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.capture.ui.CaptureAllAdapter;
import cn.com.dorrario.UMO.capture.ui.HistoryListAdapter;
import cn.com.dorrario.UMO.capture.ui.HistoryListView;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;

import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list view calls back here for pull-down and pull-up, and the two adapters call back for a
 * dossier tap (showDetail) and an image tap (showImages).
 */
public class CaptureHistoryAll extends Fragment implements HistoryListView.HistoryListListener,
		CaptureAllAdapter.HistoryAllInterface, HistoryListAdapter.HistoryDetailInterface {

	/**
	 * Indexed by statusNumber from the filter screen, so only 0 to 2 give a label; -1 means no
	 * status filter and skips the lookup.
	 */
	private static final int statusArray[] = {R.string.status_01, R.string.status_02, R.string.status_03};

	// list setup codes and handler message codes
	private static final int HISTORY_ALL = 1088;
	private static final int HISTORY_HEARD_FLUSH = 1089;
	private static final int HISTORY_FOOT_FLUSH = 1090;
	/**
	 * Used only as a message code in HistoryHandler, never passed to setupListView.
	 */
	private static final int HISTORY_GO_DETAIL = 1091;

	private HistoryListView historyListView = null;
	/**
	 * Detail list, visible instead of historyListView while viewStatus is 1.
	 */
	private ListView detailListView = null;

	private CaptureAllAdapter captureAllAdapter = null;
	private HistoryListAdapter historyListAdapter = null;

	private TextView textView = null;
	private Button button = null;
	private Button downButton = null;

	/**
	 * Assigned only in onCreate, then cleared in place and refilled by replies, so
	 * CaptureAllAdapter keeps working on the same list object.
	 */
	private List<HistoryDossierItem> dossierItems = null;
	private List<HistoryItem> historyItems = null;
	/**
	 * Set by showDetail; initView in detail mode, initDetailData and showImages all read its id,
	 * so a dossier must be chosen before any of them run.
	 */
	private HistoryDossierItem selectedItem = null;
	/**
	 * 0 shows the dossier list, 1 shows one dossier's history.
	 */
	private int viewStatus = 0;

	/**
	 * Id of the last loaded dossier, sent by onLoadMore as earliestDossierNumber.
	 */
	private String hItemNumber = null;
	// 0: initial load, 1: pull-down refresh, 2: load more
	private int initFlag = 0;

	/**
	 * Holds the fragment through a weak reference; setupListView uses it to post the delayed end
	 * of a refresh.
	 */
	private HistoryHandler historyHandler = new HistoryHandler(this);

	// filter conditions for the dossier list
	private static String startTime = null;
	/**
	 * Static, so the filters are shared by every instance and outlive the view, which is why
	 * onCreateView resets them.
	 */
	private static String endTime = null;
	private static int type = -1;
	private static String status = "";
	/**
	 * -1 means no status filter; onRefresh and onLoadMore send it as is.
	 */
	private static int statusNumber = -1;

	/**
	 * Built once in onCreate and shared by all four request methods, so the replies are told apart
	 * inside its callbacks.
	 */
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private DialogInterface.OnCancelListener cancelListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		dossierItems = new ArrayList<HistoryDossierItem>();
		historyItems = new ArrayList<HistoryItem>();
		viewStatus = 0;

		// Every success path hides the progress dialog before it updates a list.
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// A reply that comes after the user left the screen finds the fragment without its
				// activity, and is dropped.
				if (isExist() && CaptureHistoryAll.this.getActivity() != null) {
					// A detail URI such as "/capture/v1/dossier/A1" has "/" after "dossier", not
					// "s", so it does not match the list endpoint.
					String requestURI = getRequestURI().toString();
					boolean isDossiers = requestURI.contains("/capture/v1/dossiers");
					// Drops an initial load (initFlag 0) when the loading dialog is no longer
					// showing, for example after the user cancelled it. Refresh and load-more
					// replies pass because they run without that dialog.
					if (!((initFlag!=0)||((CaptureActivity)CaptureHistoryAll.this.getActivity()).getmLoadingDialog().isShowing())){
						return;
					}
					// Detail replies always need the dialog, which initDetailData opens.
					if (!isDossiers) {
						if (!((CaptureActivity)CaptureHistoryAll.this.getActivity()).getmLoadingDialog().isShowing()){
							return;
						}
					}
					((CaptureActivity) CaptureHistoryAll.this.getActivity()).hideProgress();
					if (!isDossiers) {
						// A detail reply replaces the entries of the previously shown dossier.
						if (historyItems != null && historyItems.size() > 0) {
							historyItems.clear();
						}
						try {
							JSONObject historyObject = response;
							// The loop trusts "count" rather than the array length; if count is
							// larger, getJSONObject throws, the catch ends parsing, and the
							// entries read so far are kept.
							int count = historyObject.getInt("count");
							JSONArray list = historyObject.getJSONArray("list");
							for (int i = 0; i < count; i++) {

								JSONObject obj = list.getJSONObject(i);
								String objText = obj.toString();
								String history_details = obj.getString("details")
										+ "";
								String history_time = obj.getString("historyTime")
										+ "";
								String history_operator = obj.getString("operator")
										+ "";
								HistoryItem item;
								// Checks the serialized object text, so only entries that mention
								// imgURLs get an image list for showImages.
								if (objText.contains("imgURLs")) {
									JSONArray imgList = obj.getJSONArray("imgURLs");
									ArrayList<String> imgs = new ArrayList<String>();
									for (int j = 0; j < imgList.length(); j++) {
										String imageURL = imgList.getString(j);
										imgs.add(imageURL);
									}
									item = new HistoryItem(history_details,
											history_operator, history_time, imgs);
								} else {
									item = new HistoryItem(history_details,
											history_operator, history_time);
								}
								historyItems.add(item);
							}
						} catch (JSONException e) {
							// The partial list is still shown, because setupDetailListView runs
							// after the catch.
							e.printStackTrace();
							historyListView.stopLoading();
							historyListView.stopRefresh();

						}
						// Builds a fresh HistoryListAdapter for each detail reply.
						setupDetailListView();

					} else {
						// Only a refresh clears the list; load-more (2) appends, and the initial
						// load (0) relies on onCreateView having cleared it.
						if (initFlag == 1) {
							if (dossierItems != null && dossierItems.size() > 0) {
								dossierItems.clear();
							}
						}
						JSONObject historyObject = response;
						try {
							int count = historyObject.getInt("count");
							JSONArray list = historyObject.getJSONArray("list");
							for (int i = 0; i < count; i++) {
								JSONObject obj = list.getJSONObject(i);
								String number = obj.getString("dossierNumber") + "";
								// A local, so a dossier without "dossierStatus" shows none, not the
								// previous item's, and the filter's status stays as chosen.
								String status = "";
								if (obj.has("dossierStatus")) {
									status = obj.getString("dossierStatus") + "";
								}
								// dossierType and dossierUploadTime are required; a missing one
								// throws and ends parsing at that item.
								int type = obj.getInt("dossierType");
								String time = obj.getString("dossierUploadTime")
										+ "";
								HistoryDossierItem item = new HistoryDossierItem(
										number, status, type, time);
								dossierItems.add(item);
							}
						} catch (JSONException e) {
							// Stops the pull indicators, since setupListView still runs with
							// whatever was parsed.
							historyListView.stopLoading();
							historyListView.stopRefresh();
							e.printStackTrace();
						}

						// The existing adapter is notified before setupListView, which for
						// refreshes notifies again after its delay.
						if (captureAllAdapter != null)
							captureAllAdapter.notifyDataSetChanged();
						// Example: a load-more reply (initFlag 2) calls
						// setupListView(HISTORY_FOOT_FLUSH).
						if (initFlag == 0)
							setupListView(HISTORY_ALL);
						else if (initFlag == 1)
							setupListView(HISTORY_HEARD_FLUSH);
						else if (initFlag == 2)
							setupListView(HISTORY_FOOT_FLUSH);
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Throwable e,
					JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				// errorCode and errorMsg are inherited from UMOJsonHttpResponseHandler; doError
				// runs even when the activity is already gone.
				doError(errorCode, errorMsg);
				// Nothing is left to update once the user has left the screen.
				if (CaptureHistoryAll.this.getActivity() == null) {
					return;
				}
				((CaptureActivity) CaptureHistoryAll.this.getActivity()).hideProgress();
				String requestURI = getRequestURI().toString();
				boolean isDossiers = requestURI.contains("/capture/v1/dossiers");
				// A detail failure leaves the detail list as it was and only shows a toast.
				if (!isDossiers) {
					if (this != null) {
						((CaptureActivity) CaptureHistoryAll.this.getActivity()).hideProgress();
						UMOUtil.showToast(CaptureHistoryAll.this.getActivity(),
								CaptureHistoryAll.this.getActivity().getString(R.string.load_failed));
					}
				} else {
					if (this != null) {
						((CaptureActivity) CaptureHistoryAll.this.getActivity()).hideProgress();
						// A failed list request must stop the pull indicators, or they keep
						// spinning.
						historyListView.stopLoading();
						historyListView.stopRefresh();
						UMOUtil.showToast(CaptureHistoryAll.this.getActivity(),
								CaptureHistoryAll.this.getString(R.string.load_failed));
					}
				}
			}
		};

		cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the loading dialog stops requests, and the check in onSuccess drops
				// any initial-load reply that still arrives.
				UMOHttpService.stop(getActivity(), true);
			}
		};

		((CaptureActivity)getActivity()).getmLoadingDialog().setOnCancelListener(cancelListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each new view starts in list mode with no paging position and no filters; status keeps
		// its last label.
		viewStatus = 0;
		hItemNumber = null;

		// reset the filter conditions
		startTime = null;
		endTime = null;
		type = -1;
		statusNumber = -1;

		View view = inflater.inflate(R.layout.capture_history_all, null);
		viewStatus = 0;
		// Clears rather than replaces, keeping the lists that the adapters hold.
		cleanData();

		historyListView = (HistoryListView) view
				.findViewById(R.id.c_history_all_listView);
		historyListView.enablePullUp(true);
		detailListView = (ListView) view.findViewById(R.id.c_history_detail_listView);
		historyListView.setVisibility(View.VISIBLE);
		detailListView.setVisibility(View.GONE);

		textView = (TextView) view.findViewById(R.id.title);
		textView.setText(getString(R.string.capture_history));
		button = (Button) view.findViewById(R.id.down);
		button.setBackgroundResource(R.drawable.done);
		button.setText(getString(R.string.capture_choose));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In list mode the button opens the filter screen; in detail mode it returns to
				// the list.
				if (viewStatus == 0) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), CaptureHistoryOption.class);
					if (startTime != null) {

						// "empty" means no bound, so it is not passed to the filter screen.
						if (!startTime.equals("empty")) {
							intent.putExtra("start", startTime);
						}

					}
					if (endTime != null) {
						if (!endTime.equals("empty")) {
							intent.putExtra("end", endTime);
						}
					}
					if (type != -1) {
						intent.putExtra("type", type);
					}
					if (statusNumber != -1) {
						intent.putExtra("status", statusNumber);
					}
					// The result arrives in onActivityResult under MessageCode.CAPTURE_OPTION.
					startActivityForResult(intent, MessageCode.CAPTURE_OPTION);

				} else if (viewStatus == 1) {
					viewStatus = 0;
					initView();
				}
			}
		});

		// Leaves the whole capture activity, not just this screen.
		downButton = (Button) view.findViewById(R.id.menu);
		downButton.setText(getString(R.string.back));
		downButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});

		// Sends the first request once every view this class uses is found.
		initData();

		return view;
	}

	private void initData() {
		// Stops earlier requests so their replies cannot mix with this one in the shared handler.
		UMOHttpService.stop(getActivity(), true);
		((CaptureActivity) getActivity()).showProgress();
		RequestParams params = new RequestParams();
		// The initial load sends only type -1 and a page size of 10, matching the filters just
		// reset.
		params.add("typeCondition", "-1");
		params.add("pageSize", "10");
		// Must be set before the request, because the reply reads it to pick the setup code.
		initFlag = 0;
		UMOHttpService.get("/capture/v1/dossiers", params, jsonHttpResponseHandler);
	}

	private void initDetailData() {
		UMOHttpService.stop(getActivity(), true);
		((CaptureActivity) getActivity()).showProgress();
		// Example: a dossier with id A1 is fetched from "/capture/v1/dossier/A1", with A1 also
		// sent as dossierNumber.
		String itemURL = "/capture/v1/dossier/" + selectedItem.getId();
		RequestParams params = new RequestParams();
		params.add("dossierNumber", selectedItem.getId());
		UMOHttpService.get(itemURL, params, jsonHttpResponseHandler);
	}

	/**
	 * Binds the dossier list on a first load and, on a refresh or load-more, updates it and ends
	 * the pull indicators.
	 */
	private void setupListView(int code) {
		((CaptureActivity) getActivity()).hideProgress();
		// A refresh after a first load that failed or was dropped finds no adapter yet, so it sets
		// the list up as a first load does.
		if (code == HISTORY_ALL || captureAllAdapter == null) {
			if (captureAllAdapter == null) {
				captureAllAdapter = new CaptureAllAdapter(dossierItems, getActivity());
				captureAllAdapter.setHistoryAllInterface(this);
			}
			// Pull-up is allowed only with more than 4 items, so 4 items disable it and 5 enable
			// it.
			if (dossierItems != null && dossierItems.size() <= 4)
				historyListView.enablePullUp(false);
			else
				historyListView.enablePullUp(true);
			historyListView.setHistoryListListener(this);
			historyListView.setAdapter(captureAllAdapter);
		} else if (code == HISTORY_HEARD_FLUSH || code == HISTORY_FOOT_FLUSH) {
			if (dossierItems != null && dossierItems.size() <= 4)
				historyListView.enablePullUp(false);
			else
				historyListView.enablePullUp(true);
			// The list is notified and the indicators stopped after 2000 ms; captureAllAdapter is
			// already set, because the first branch handles a null adapter.
			historyHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					captureAllAdapter.notifyDataSetChanged();
					onDataChange();
				}
			}, 2000);
		}
	}

	/**
	 * Applies viewStatus to titles, visibility and button handlers; showDetail and the back
	 * actions call it after changing viewStatus.
	 */
	private void initView() {
		if (viewStatus == 0) {
			downButton.setBackgroundResource(R.drawable.back);
			historyListView.setVisibility(View.VISIBLE);
			detailListView.setVisibility(View.GONE);
			textView.setText(getString(R.string.capture_history));
			button.setText(getString(R.string.capture_choose));
			downButton.setText(R.string.back);
			button.setBackgroundResource(R.drawable.done);
			button.setText(getString(R.string.capture_choose));
			// Rebinds both buttons because detail mode replaced the down button's handler with a
			// return to the list.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (viewStatus == 0) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), CaptureHistoryOption.class);
						if (startTime != null) {

							if (!startTime.equals("empty")) {
								intent.putExtra("start", startTime);
							}

						}
						if (endTime != null) {
							if (!endTime.equals("empty")) {
								intent.putExtra("end", endTime);
							}
						}
						if (type != -1) {
							intent.putExtra("type", type);
						}
						if (statusNumber != -1) {
							intent.putExtra("status", statusNumber);
						}
						startActivityForResult(intent, MessageCode.CAPTURE_OPTION);

					} else if (viewStatus == 1) {
						viewStatus = 0;
						initView();
					}
				}
			});

			downButton.setText(getString(R.string.back));
			downButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().finish();
				}
			});

			button.setVisibility(View.VISIBLE);
			// Empties the detail list so the next dossier does not briefly show the previous one's
			// entries.
			if (historyItems != null && historyItems.size() > 0) {
				historyItems.clear();
			}
			if (historyListAdapter != null) {
				historyListAdapter.notifyDataSetChanged();
			}
		} else if (viewStatus == 1) {
			downButton.setBackgroundResource(R.drawable.back);
			historyListView.setVisibility(View.GONE);
			detailListView.setVisibility(View.VISIBLE);

			// Example: for dossier A1 the title is the dossier label, a space and "A1", after six
			// leading spaces.
			textView.setText("      " + getString(R.string.capture_history_dossier)
					+ " " + selectedItem.getId());
			downButton.setText(getString(R.string.back));
			// In detail mode the down button returns to the list instead of finishing the
			// activity.
			downButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					viewStatus = 0;
					initView();
				}
			});

			// The filter button is hidden because it applies to the dossier list only.
			button.setVisibility(View.GONE);
			initDetailData();
		}
	}

	private void setupDetailListView() {
		((CaptureActivity) getActivity()).hideProgress();
		// The new adapter wraps the shared historyItems list and reports image taps back through
		// showImages.
		historyListAdapter = new HistoryListAdapter(getActivity(), historyItems);
		historyListAdapter.setHistoryDetailInterface(this);
		detailListView.setAdapter(historyListAdapter);
	}

	@SuppressLint("SimpleDateFormat")
	private void onDataChange() {
		// Ends both pull indicators and stamps the refresh time to the minute, with a leading
		// space.
		historyListView.stopLoading();
		historyListView.stopRefresh();
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		historyListView.setRefreshTime(" " + dateFormat.format(date));
	}

	/**
	 * Called by the list view on pull-down and by onActivityResult after new filters are chosen.
	 */
	@Override
	public void onRefresh() {

		UMOHttpService.stop(getActivity(), true);

		RequestParams params = new RequestParams();
		// Time bounds go only when set, but type and status always go, as -1 when unset.
		if(startTime != null)
			params.add("startTimeCondition", startTime);
		if(endTime != null)
			params.add("endTimeCondition", endTime);
		params.add("typeCondition", type+"");
		params.add("statusCondition", statusNumber+"");
		// initFlag 1 makes the reply clear dossierItems before refilling it.
		initFlag = 1;
		UMOHttpService.get("/capture/v1/dossiers", params, jsonHttpResponseHandler);
	}

	@Override
	public void onLoadMore() {
		// With an empty list the previous hItemNumber, or none, is sent.
		if (dossierItems != null && dossierItems.size() > 0) {
			hItemNumber = dossierItems.get(dossierItems.size() - 1).getId();
		}

		UMOHttpService.stop(getActivity(), true);

		RequestParams params = new RequestParams();
		if(hItemNumber != null)
			params.add("earliestDossierNumber", hItemNumber);
		if(startTime != null)
			params.add("startTimeCondition", startTime);
		if(endTime != null)
			params.add("endTimeCondition", endTime);
		params.add("typeCondition", type+"");
		params.add("statusCondition", statusNumber+"");
		// initFlag 2 makes the reply append to the current list.
		initFlag = 2;
		UMOHttpService.get("/capture/v1/dossiers", params, jsonHttpResponseHandler);
	}

	@Override
	public void showDetail(HistoryDossierItem item) {
		// Must be stored before initView, whose detail mode reads it.
		selectedItem = item;
		viewStatus = 1;
		initView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("cn.com.dorrario", "history all is destroyed");
	}

	/**
	 * Leaves the list objects in place and only empties them.
	 */
	private void cleanData() {
		if (historyItems != null && historyItems.size() > 0) {
			historyItems.clear();
		}
		if (dossierItems != null && dossierItems.size() > 0) {
			dossierItems.clear();
		}
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Without data nothing changes; otherwise both "start" and "end" extras are read, with
		// "empty" clearing that bound.
		if((requestCode == MessageCode.CAPTURE_OPTION) && (data!=null)){
			String tmpStart =data.getStringExtra("start");
			String tmpEnd =data.getStringExtra("end");
			if(!tmpStart.equals("empty")){
				startTime=tmpStart;
			}else if(tmpStart.equals("empty")){
				startTime=null;
			}
			if(!tmpEnd.equals("empty")){
				endTime=tmpEnd;
			}else if(tmpEnd.equals("empty")){
				endTime=null;
			}
			// A missing category defaults to -1 (no filter), but a missing status defaults to 0,
			// the first status.
			type = data.getIntExtra("category",-1);
			statusNumber = data.getIntExtra("status",0);

			// Example: statusNumber 2 gives the label of status_03; any value above 2 would fall
			// outside statusArray.
			if(statusNumber!=-1){
				status = getString(statusArray[statusNumber]);
			}
			((CaptureActivity) getActivity()).showProgress();

			// The reloaded list replaces the old one, because onRefresh sets initFlag 1.
			onRefresh();
		}
	}

	@Override
	public void showImages(HistoryItem item) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), CaptureHistoryAlbum.class);
		// The album title is the dossier label followed by the id of the dossier now open.
		intent.putExtra("name", getString(R.string.capture_dossier_name) + selectedItem.getId());
		intent.putStringArrayListExtra("list", item.getImages());
		startActivity(intent);
	}

	/**
	 * Does nothing without a code; otherwise errorCode must be numeric text, because it is parsed
	 * as an int.
	 */
	public void doError(String errorCode, String errorMsg) {
		if (errorCode == null) {
			return;
		}
		switch (Integer.parseInt(errorCode)) {
		// 20605 gets its own message; every other code gets the generic capture error.
		case 20605:
			UMOUtil.showToast(R.string.user_is_not_exist);
			break;
		default:
			UMOUtil.showToast(R.string.unknow_capture_error);
			break;
		}
	}

	/**
	 * Static with a weak reference, so queued messages and posted runnables do not keep the
	 * fragment alive.
	 */
	static class HistoryHandler extends Handler{
		WeakReference<CaptureHistoryAll> mFragment;

		HistoryHandler(CaptureHistoryAll fragment){
			mFragment = new WeakReference<CaptureHistoryAll>(fragment);
		}

		@Override
		public void handleMessage(Message msg){
			// A message that arrives after the fragment has been collected is ignored.
			CaptureHistoryAll captureHistory = mFragment.get();
			if(captureHistory != null){
				if(msg.what == CaptureHistoryAll.HISTORY_GO_DETAIL){
					if (captureHistory.historyItems != null
							&& captureHistory.historyItems.size() > 0) {
						captureHistory.historyItems.clear();
					}
					UMOResponse response = (UMOResponse) msg.obj;
					// An unfinished response counts as a failure: progress is hidden and a toast
					// is shown.
					if(response.isFinished()){
						String body = response.getContent();
						try {
							JSONObject historyObject = new JSONObject(body);
							int count = historyObject.getInt("count");
							JSONArray list = historyObject
									.getJSONArray("list");
							for (int i = 0; i < count; i++) {
								JSONObject obj = list
										.getJSONObject(i);
								String objText = obj.toString();
								String history_details = obj
										.getString("details") + "";
								String history_time = obj
										.getString("historyTime") + "";
								String history_operator = obj
										.getString("operator") + "";
								HistoryItem item;
								if (objText.contains("imgURLs")) {
									JSONArray imgList = obj
											.getJSONArray("imgURLs");
									ArrayList<String> imgs = new ArrayList<String>();
									for (int j = 0; j < imgList
											.length(); j++) {
										String imageURL = imgList
												.getString(j);
										imgs.add(imageURL);
									}
									item = new HistoryItem(
											history_details,
											history_operator,
											history_time, imgs);
								} else {
									item = new HistoryItem(
											history_details,
											history_operator,
											history_time);
								}
								captureHistory.historyItems.add(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after parsing errors too, showing whatever entries were read.
						captureHistory.setupDetailListView();
					}else{
						if(captureHistory != null) {
							((CaptureActivity)captureHistory.getActivity()).hideProgress();
							UMOUtil.showToast(captureHistory.getActivity(), captureHistory.getString(R.string.load_failed));
						}
					}
				}

				if(msg.what == CaptureHistoryAll.HISTORY_ALL
						|| msg.what == CaptureHistoryAll.HISTORY_FOOT_FLUSH
						|| msg.what == CaptureHistoryAll.HISTORY_HEARD_FLUSH) {
					int code = msg.what;
					// As in onSuccess, only a pull-down refresh clears the list before refilling
					// it.
					if (code ==  CaptureHistoryAll.HISTORY_HEARD_FLUSH) {
						if (captureHistory.dossierItems != null
								&& captureHistory.dossierItems.size() > 0) {
							captureHistory.dossierItems.clear();
						}
					}
					UMOResponse response = (UMOResponse) msg.obj;
					if(response.isFinished()){
						String body = response.getContent();
						JSONObject historyObject;
						try {
							historyObject = new JSONObject(body);

							int count = historyObject.getInt("count");
							JSONArray list = historyObject
									.getJSONArray("list");
							for (int i = 0; i < count; i++) {
								JSONObject obj = list
										.getJSONObject(i);
								String number = obj
										.getString("dossierNumber")
										+ "";
								// Unlike onSuccess, this requires dossierStatus; an entry without
								// it throws and ends parsing there.
								String status = obj
										.getString("dossierStatus");
								int type = obj.getInt("dossierType");
								String time = obj
										.getString("dossierUploadTime")
										+ "";
								HistoryDossierItem item = new HistoryDossierItem(
										number, status, type, time);
								captureHistory.dossierItems.add(item);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (captureHistory.captureAllAdapter != null) {
							captureHistory.captureAllAdapter.notifyDataSetChanged();
						}

						// code is one of the three list codes, so setupListView picks the matching
						// path.
						captureHistory.setupListView(code);
					}else{
						if(captureHistory != null) {
							((CaptureActivity)captureHistory.getActivity()).hideProgress();
							UMOUtil.showToast(captureHistory.getActivity(), captureHistory.getString(R.string.load_failed));
							captureHistory.historyListView.stopLoading();
							captureHistory.historyListView.stopRefresh();
						}
					}

				}

			}
		}
	}
}
