/*
 * Shows the logged-in user's reward-point history in a pull-to-refresh list backed by a local
 * SQLite cache (BonusHistoryDao) and one index row per user holding the cached id range and a
 * loadAll flag. initContent wires the response handler, list view and DAO, then initBaseData
 * requests the first page, or, when an index row exists, entries from the cached newest id. The
 * shared initFlag (0 first load, 1 pull-down refresh, 2 load-more) tells onSuccess how to merge
 * each page into the cache and index. The list is then rebuilt from the cache, by setupListView
 * for first load and refresh, or through a BONUS_HISTORY_LOAD message to HistoryHandler for
 * load-more. currentIndex holds the id range the list currently shows.
 */
package cn.com.dorrario.UMO.bonus;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.capture.ui.HistoryListView;
import cn.com.dorrario.UMO.common.LoginInformation;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOFragment;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;
import cn.com.dorrario.UMO.setting.UserInformation;

import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"SimpleDateFormat", "NewApi",
		"ValidFragment" })
public class BonusHistoryFragment extends UMOFragment implements HistoryListView.HistoryListListener {
	private HistoryListView hisListView = null;
	private BonusHistoryDao hisDao;
	private DialogInterface.OnCancelListener cancelListener;
	private List<BonusHistoryItem> historyArrayList;
	private BonusHistoryAdapter historyAdapter;
	// Range of ids the list shows; setupListView and the BONUS_HISTORY_LOAD branch move its
	// toHistoryId to the id of the last shown row.
	private BonusHistoryIndexItem currentIndex;
	private String lastRefreshTime;
	private String userName;
	// Whether the DAO already has an index row for userName; initBaseData reads it from the
	// database, and onSuccess uses it to choose between creating that row and merging into it.
	private boolean isIndexExist = false;
	private int cacheCount, currCount;
	private TextView bonus_his_cur_value_textview, bonus_his_exchanged_value_textview;
	/** For the system's restore; onAttach gives the activity. */
	public BonusHistoryFragment() {
		this(null);
	}

	// userName is read once here, so the cache and the index row are keyed by the user who was
	// logged in when the fragment was built.
	public BonusHistoryFragment(UMOActivity activity) {
		super(activity);
		userName = LoginInformation.getInstance().getmUserName();
	}

	// Each request site first calls UMOHttpService.stop and then sets this flag before sending,
	// and onSuccess branches on it.
	private int initFlag = 0;// 0为初始化绑定数据、1为下拉刷新、2为加载更多
	// The Handler is created with the fragment and is bound to the looper of the thread that
	// constructs it.
	private HistoryHandler hisHandler = new HistoryHandler(this);

	// Must run before initBaseData, because every request passes jsonHttpResponseHandler.
	private void initHttpHandler() {
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(mActivity.get()) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// A first-load response is applied only while the loading dialog is still showing,
				// so a load the user cancelled from the dialog is ignored.
				if (isExist()) {
					// 0为初始化绑定数据、1为下拉刷新、2为加载更多
					if (initFlag != 0
							|| (getmLoadingDialog().isShowing())) {
						hideProgress();
						// A first load empties the list so that setupListView rebuilds it only
						// from the cache.
						if (initFlag == 0 && historyArrayList != null && historyArrayList.size() > 0) {
							historyArrayList.clear();
						}

						List<BonusHistoryItem> hisItems = new ArrayList<BonusHistoryItem>();
						try {

							JSONArray list = response.getJSONArray("list");
							for (int i = 0; i < list.length(); i++) {
								JSONObject jsonObject = list.getJSONObject(i);
								int id = jsonObject.getInt("rewardPointHistoryId");
								int typeid = jsonObject.getInt("rewardPointTypeId");
								double value = jsonObject.getDouble("value");
								double balance = jsonObject.getDouble("balance");
								String time = jsonObject.getString("time");
								BonusHistoryItem item = new BonusHistoryItem(
										id, typeid, value, balance, time);
								hisItems.add(item);
							}
							// An empty page stores nothing; a first load or refresh reloads the index,
							// so the list is rebuilt from the cache, a load-more keeps the shown range.
							if (hisItems.size() == 0) {
								if (initFlag != 2) {
									currentIndex = hisDao.getIndexItemByUser(userName);
								}
							} else if (hisDao != null) {
								// The page is taken as newest first: for ids 120 down to 111,
								// newToId is 120 and newFromId is 111.
								int newToId = hisItems.get(0).getId();
								int newFromId = hisItems.get(list.length() - 1).getId();
								// 如果是初始化和下拉刷新
								if (initFlag == 0 || initFlag == 1) {
									// With no index row yet, one is created that covers just this
									// page, with loadAll 0, and the page is stored.
									if (!isIndexExist) {
										currentIndex = new BonusHistoryIndexItem(newFromId, newToId, userName, 0);
										hisDao.addIndex(currentIndex);
										isIndexExist = true;
										hisDao.add(hisItems, userName);
									} else {
										// Rows are stored only if the page reaches past the cached
										// newest id; the range is then widened, e.g. cached
										// 100..150 and page 140..160 give 100..160.
										BonusHistoryIndexItem index = hisDao.getIndexItemByUser(userName);
										if (newToId > index.getToHistoryId()) {
											hisDao.add(hisItems, userName);
										}
										index.setToHistoryId(Math.max(newToId, 
												index.getToHistoryId()));
										index.setFromHistoryId(Math.min(newFromId, 
												index.getFromHistoryId()));
										currentIndex = index;
										hisDao.updateIndex(index);
									}
								} else {
									// 如果是加载更多
									currentIndex.setFromHistoryId(newFromId);
									BonusHistoryIndexItem index = hisDao.getIndexItemByUser(userName);
									// Rows are stored only if the page goes below the cached
									// oldest id.
									if (newFromId < index.getFromHistoryId()) {
										hisDao.add(hisItems, userName);
									}
									index.setToHistoryId(Math.max(newToId, 
											index.getToHistoryId()));
									index.setFromHistoryId(Math.min(newFromId, 
											index.getFromHistoryId()));
									hisDao.updateIndex(index);
								}
							}
							if (initFlag == 0) {
								setupListView(MessageCode.BONUS_HISTORY_INIT);
							} else if (initFlag == 1) {
								setupListView(MessageCode.BONUS_HISTORY_REFRESH);
							} else {
								// A load-more page of fewer than 10 rows sets loadAll to 1 (e.g. 7
								// rows), so later onLoadMore calls skip the network.
								if (hisItems.size() < 10) {
									BonusHistoryIndexItem index = hisDao.getIndexItemByUser(userName);
									index.setLoadAll(1);
									hisDao.updateIndex(index);
								}
								// The handler appends the cached rows after a load-more.
								Message message = Message.obtain();
								message.what = MessageCode.BONUS_HISTORY_LOAD;
								hisHandler.sendMessage(message);
							}
						} catch (Exception e) {
							hideProgress();
							hisListView.stopRefresh();
							e.printStackTrace();
						}
					}
				}
			}

			// After showing an error toast, the list falls back to the cached rows through the
			// BONUS_HISTORY_INIT path.
			@Override
			public void onFailure(int statusCode, Throwable e,
					JSONObject jsonObject) {
				super.onFailure(statusCode, e, jsonObject);
				if (isExist()) {
					doError(errorCode, errorMsg);
					hideProgress();
					hisListView.stopRefresh();
					currentIndex = hisDao.getIndexItemByUser(userName);
					setupListView(MessageCode.BONUS_HISTORY_INIT);
				}
			}
		};
		// Cancelling the loading dialog stops the running request, and the dialog check in
		// onSuccess drops any first-load reply.
		cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) {
					UMOHttpService.stop(mActivity.get(), true);
				}
			}
		};
		getmLoadingDialog().setOnCancelListener(cancelListener);
	}

	private void initBaseData() {
		showProgress();
		if (mActivity.get() != null) {
			UMOHttpService.stop(mActivity.get(), true);
			isIndexExist = hisDao.isIndexExist(userName);
			initFlag = 0;
			if (!isIndexExist) {
				UMOHttpService.get("/points/v1/history",
						null, jsonHttpResponseHandler);
			} else {
				// An existing cache passes its newest id as fromHistoryId, so the server is asked
				// only for the range after it.
				BonusHistoryIndexItem index = hisDao
						.getIndexItemByUser(userName);
				RequestParams params = new RequestParams();
				params.add("fromHistoryId", "" + index.getToHistoryId());
				UMOHttpService.get( "/points/v1/history",
						params, jsonHttpResponseHandler);
			}
		}
	}

	// Rebuilds historyArrayList from the cache for currentIndex, sets whether pull-up works,
	// creates the adapter on the first call only, and then refreshes the view according to code.
	private void setupListView(int code) {
		hideProgress();
		hisListView.enablePullUp(true);

		// findAllByIndex receives the current list and returns the list the fragment keeps from
		// here on.
		historyArrayList = hisDao.findAllByIndex(historyArrayList,
				currentIndex);

		if (historyArrayList.size() > 0) {
			currentIndex.setToHistoryId(historyArrayList.get(
					historyArrayList.size() - 1).getId());
		}

		// Fewer than 10 rows are the whole history, so pull-up is turned off.
		if (historyArrayList.size() > 0 && historyArrayList.size() <= 3) {
			if (hisListView != null) {
				hisListView.enablePullUp(false);
			}
		} else if (historyArrayList.size()<10) {
			hisListView.enablePullUp(false);
		}else{
			hisListView.enablePullUp(true);
		}
		if (historyAdapter == null) {
			historyAdapter = new BonusHistoryAdapter(mActivity.get(),
					historyArrayList);
			hisListView.setAdapter(historyAdapter);
			hisListView.setHistoryListListener(this);
		}
		// BONUS_HISTORY_INIT refreshes at once and records the newest row's time;
		// BONUS_HISTORY_REFRESH refreshes after 2000 ms and then closes the pull-down header.
		if (code == MessageCode.BONUS_HISTORY_INIT) {
			historyAdapter.notifyDataSetChanged();
			if (historyArrayList != null && historyArrayList.size() > 0) {
				lastRefreshTime = historyArrayList.get(0).getTime();
			}
		} else if (code == MessageCode.BONUS_HISTORY_REFRESH) {
			hisHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					historyAdapter.notifyDataSetChanged();
					onDataChange();
				}
			}, 2000);
		}
	}

	// Closes the pull-down header and stamps it with the current time, formatted as month-day
	// hour:minute.
	private void onDataChange() {
		hisListView.stopRefresh();
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		hisListView.setRefreshTime(" " + dateFormat.format(date));

	}

	// Asks for everything after the cached newest id in one page, because pageSize is
	// Integer.MAX_VALUE.
	@Override
	public void onRefresh() {
		if (mActivity.get() != null) {
			UMOHttpService.stop(mActivity.get(), true);
			BonusHistoryIndexItem index = hisDao
					.getIndexItemByUser(userName);
			RequestParams params = new RequestParams();
			params.add("fromHistoryId", "" + index.getToHistoryId());
			params.add("pageSize", "" + Integer.MAX_VALUE);
			initFlag = 1;
			UMOHttpService.get("/points/v1/history",
					params, jsonHttpResponseHandler);
		}
	}

	// Codes 20201 and 20202 get their own toasts and any other number gets a generic one; a null
	// code shows nothing, and a non-numeric code makes Integer.parseInt throw
	// NumberFormatException.
	public void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			int error = Integer.parseInt(errorCode);
			switch (error) {
			case 20201:
				UMOUtil.showToast(R.string.illegal_ann_type);
				break;
			case 20202:
				UMOUtil.showToast(R.string.illegal_ann_time);
				break;
			default:
				UMOUtil.showToast(R.string.unknow_bonus_error);
				break;
			}
		}

	}

	// Order matters: the handler and dialog listener come first, then the view, list and DAO, and
	// initBaseData comes last because it uses all of them.
	@Override
	public void initContent() {
		if (mActivity.get() != null) {
			initHttpHandler();
			hisListView = (HistoryListView) mRootView.findViewById(R.id.bones_history_listView);
			hisListView.enablePullUp(true);
			historyArrayList = new ArrayList<BonusHistoryItem>();
			hisDao = new BonusHistoryDao(mActivity.get());
			cacheCount = hisDao.getCount();
			currCount = 0;
			bonus_his_cur_value_textview = (TextView)mRootView.findViewById(R.id.bonus_his_cur_value_textview);
			bonus_his_exchanged_value_textview = (TextView)mRootView.findViewById(R.id.bonus_his_exchanged_value_textview);
			bonus_his_cur_value_textview.setText(UserInformation.getInstance().getTotalScore());
			bonus_his_exchanged_value_textview.setText(UserInformation.getInstance().getUserExchangeScore());
			initBaseData();
		}
	}

	@Override
	public int getFlagmentLayout() {
		return R.layout.bonus_history_layout;
	}

	@Override
	public void onLoadMore() {
		if (mActivity.get() != null) {
			UMOHttpService.stop(mActivity.get(), true);
			final BonusHistoryIndexItem index = hisDao
					.getIndexItemByUser(userName);
			// Once loadAll is set, load-more skips the network and only posts BONUS_HISTORY_LOAD
			// so the loading footer stops.
			if (index.getLoadAll() == 0) {
				RequestParams params = new RequestParams();
				// Sends the cached oldest id as toHistoryId, so the request asks for entries
				// before it.
				params.add("toHistoryId", "" + index.getFromHistoryId());
				initFlag = 2;
				UMOHttpService.get("/points/v1/history",
						params, jsonHttpResponseHandler);
			} else {
				Message message = Message.obtain();
				message.what = MessageCode.BONUS_HISTORY_LOAD;
				hisHandler.sendMessage(message);
			}
		}
	}

	// Holds the fragment through a WeakReference, so messages still queued don't keep it alive,
	// and messages that arrive after it has been collected are dropped.
	static class HistoryHandler extends Handler {

		WeakReference<BonusHistoryFragment> mFragment;

		HistoryHandler(BonusHistoryFragment fragment) {
			mFragment = new WeakReference<BonusHistoryFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			BonusHistoryFragment hisFragment = mFragment.get();
			if (hisFragment != null) {
				// These two codes expect a UMOResponse in msg.obj and parse it like onSuccess, but
				// they create a missing index row with loadAll set to 1.
				if (msg.what == MessageCode.BONUS_HISTORY_INIT
						|| msg.what == MessageCode.BONUS_HISTORY_REFRESH) {
					if (msg.what == MessageCode.BONUS_HISTORY_REFRESH) {
						if (hisFragment.historyArrayList != null && hisFragment.historyArrayList.size() > 0) {
							hisFragment.historyArrayList.clear();
						}
					}
					UMOResponse response = (UMOResponse) msg.obj;

					if (response.isError()) {

						hisFragment.doError(response.getErrorCode(),
								response.getErrorMsg());
					} else if (response.isFinished()) {
						List<BonusHistoryItem> hisItems = new ArrayList<BonusHistoryItem>();
						JSONObject hisObject;
						try {
							hisObject = new JSONObject(response.getContent());

							JSONArray list = hisObject.getJSONArray("list");
							for (int i = 0; i < list.length(); i++) {
								JSONObject jsonObject = list.getJSONObject(i);
								int id = jsonObject
										.getInt("rewardPointHistoryId");
								int typeid = jsonObject
										.getInt("rewardPointTypeId");
								double value = jsonObject.getInt("value");
								double balance = jsonObject.getInt("balance");
								String time = jsonObject.getString("time");
								BonusHistoryItem item = new BonusHistoryItem(
										id, typeid, value, balance, time);
								hisItems.add(item);
								if (hisFragment.hisDao != null) {
									int newToId = hisItems.get(0).getId();
									int newFromId = hisItems.get(list.length() - 1).getId();
									if (!hisFragment.isIndexExist) {
										hisFragment.currentIndex = new BonusHistoryIndexItem(
												newFromId, newToId, hisFragment.userName, 1);
										hisFragment.hisDao.addIndex(hisFragment.currentIndex);
										hisFragment.hisDao.add(hisItems, hisFragment.userName);
									} else {
										BonusHistoryIndexItem index = hisFragment.hisDao.getIndexItemByUser(hisFragment.userName);
										if (newToId > index.getToHistoryId()) {
											hisFragment.hisDao.add(hisItems, hisFragment.userName);
										}
										index.setToHistoryId(Math.max(newToId,
												index.getToHistoryId()));
										index.setFromHistoryId(Math.min(newFromId,
												index.getFromHistoryId()));
										hisFragment.currentIndex = index;
										hisFragment.hisDao.updateIndex(index);
									}
								}
								hisFragment.setupListView(msg.what);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						UMOUtil.showToast(hisFragment.mActivity.get(),
										hisFragment.mActivity.get().getString(R.string.load_failed));
						hisFragment.hideProgress();
						hisFragment.hisListView.enablePullUp(true);
					}
				} else if (msg.what == MessageCode.BONUS_HISTORY_LOAD) {
					if (hisFragment.hisDao != null) {
						hisFragment.historyArrayList = hisFragment.hisDao
								.findLoadByIndex(
										hisFragment.historyArrayList,
										hisFragment.currentIndex);
						int lastIndex = hisFragment.historyArrayList.size() - 1;
						hisFragment.currentIndex.setToHistoryId(hisFragment.historyArrayList.get(lastIndex).getId());
						hisFragment.historyAdapter.notifyDataSetChanged();
						hisFragment.hisListView.stopLoading();
						return;
					}
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		//每次返回历史页面都重新绑定两个积分值
		bonus_his_cur_value_textview.setText(UserInformation.getInstance().getTotalScore());
		bonus_his_exchanged_value_textview.setText(UserInformation.getInstance().getUserExchangeScore());
		super.onResume();
	}

}
