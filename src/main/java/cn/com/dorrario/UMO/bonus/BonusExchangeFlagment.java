/*
 * Lists the rewards that can be bought with points, and runs the exchange of one reward.
 * initContent wires the views, shows the cached totals from UserInformation, and requests the
 * reward list with initFlag true. A pull-down refresh repeats the same request with initFlag
 * false. A single handler serves both the reward-list GET and the exchange POST and dispatches on
 * the request URI. The adapter calls back into showDetails and exchangeGoods; a successful
 * exchange updates both labels and UserInformation.
 */
package cn.com.dorrario.UMO.bonus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.capture.ui.HistoryListView;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOFragment;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.login.LoginActivity;
import cn.com.dorrario.UMO.setting.UserInformation;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ValidFragment", "SimpleDateFormat" })
public class BonusExchangeFlagment extends UMOFragment implements
		HistoryListView.HistoryListListener,
		BonusExchangeGoodsAdapter.ExchangeGoodsInterface {

	private HistoryListView bonus_Exchange_listView = null;
	private TextView bonus_Current_TextView;
	private TextView bonus_User_Rank_TextView;
	private List<BonusExchangeGoodsItem> bonusGoodsArrayList;
	private DialogInterface.OnCancelListener cancelListener;
	private BonusExchangeGoodsAdapter exchangeGoodsAdapter;
	// 是否第一次加载
	private boolean initFlag = true;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;


	/** For the system's restore; onAttach gives the activity. */
	public BonusExchangeFlagment() {
		this(null);
	}

	public BonusExchangeFlagment(UMOActivity activity) {
		super(activity);
		// Shows the same placeholder while loading, for an empty URI and on failure, and caches
		// images in memory and on disc.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.image_holder).showImageForEmptyUri(R.drawable.image_holder).showImageOnFail(R.drawable.image_holder).cacheInMemory().cacheOnDisc().displayer(new SimpleBitmapDisplayer()).build();
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public void initContent() {
		// Without an activity, no views are wired and no request is made.
		if (mActivity.get() == null) {
			return;
		}
		initHttpHandler();
		bonus_Current_TextView=(TextView) mRootView.findViewById(R.id.bonus_exchange_current_value_textview);
		bonus_User_Rank_TextView=(TextView) mRootView.findViewById(R.id.bonus_exchange_cancurrent_value_textview);
		bonus_Exchange_listView = (HistoryListView) mRootView.findViewById(R.id.bonus_exchange_listView);
		bonus_Current_TextView.setText(UserInformation.getInstance().getTotalScore());
		bonus_User_Rank_TextView.setText(UserInformation.getInstance().getCurrentUserRank());
		// Pull-up is turned off and onLoadMore is empty, so the list reloads only through a
		// pull-down refresh.
		bonus_Exchange_listView.enablePullUp(false);
		// The list is created before the first request so the handler has somewhere to add items.
		// The adapter later holds this same instance, so clearing or adding here and then
		// notifying redraws the rows.
		bonusGoodsArrayList = new ArrayList<BonusExchangeGoodsItem>();
		initBaseData();
	}

	@Override
	public int getFlagmentLayout(){
		return R.layout.bonus_exchange_layout;
	}
	@Override
	public void onRefresh() {
		if (mActivity.get() == null) {
			return;
		}
		UMOHttpService.stop(mActivity.get(), true);
		RequestParams params = new RequestParams();
		params.add("scoreStart", "0");
		params.add("scoreEnd", "0");
		params.add("lastRewardId", "0");
		params.add("lastRewardScore", "0");
		params.add("pageSize", "0");
		// The parameters are the same as in initBaseData; only initFlag differs. Setting it false
		// makes the success path clear the old rows and call initListView(2050).
		initFlag = false;
		UMOHttpService.get("/points/v1/rewards", params, jsonHttpResponseHandler);
	}

	@Override
	public void onLoadMore() {

	}

	private void initHttpHandler() {
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(mActivity.get()) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (isExist()) {
					String url=this.getRequestURI().toString();
					if (url.contains("/points/v1/rewards")) {
						// A refresh response is always handled. A first-load response is handled
						// only while the loading dialog is still showing.
						if (!initFlag || BonusExchangeFlagment.this.getmLoadingDialog().isShowing()) {
							BonusExchangeFlagment.this.hideProgress();
							// Only a refresh clears the list. For example, 3 rows followed by a
							// refresh that returns 3 rows gives 3 rows, not 6. A first load
							// appends.
							if (!initFlag && bonusGoodsArrayList != null && bonusGoodsArrayList.size() > 0) {
								bonusGoodsArrayList.clear();
							}
							try {
								JSONArray list = response.getJSONArray("list");
								for (int i = 0; i < list.length(); i++) {
									JSONObject jsonObject = list.getJSONObject(i);
									String id = jsonObject.getString("id");
									String name = jsonObject.getString("name");
									String point = jsonObject.getString("point");
									String price = jsonObject.getString("price");
									String imgSrc = jsonObject.getString("imgSrc");
									String startTime = jsonObject.getString("startTime");
									String endTime = jsonObject.getString("endTime");
									// content is optional and defaults to "". The other seven
									// fields are required: a missing one throws, and the catch
									// below stops the refresh indicator, while items parsed before
									// it stay in the list.
									String content="";
									if (jsonObject.has("content")) {
										content = jsonObject.getString("content");
									}
									
									BonusExchangeGoodsItem item = new BonusExchangeGoodsItem(id, name,
											point, price, imgSrc, startTime, endTime,content);
									bonusGoodsArrayList.add(item);
								}
								// 2049 only notifies the adapter; 2050 also stops the refresh
								// indicator and stamps the refresh time.
								if (initFlag) {
									initListView(2049);
								} else {
									initListView(2050);
								}
							} catch (Exception e) {
								bonus_Exchange_listView.stopRefresh();
								e.printStackTrace();
							}
						}
					} else if (url.contains("/points/v1/exchange")) {
						BonusExchangeFlagment.this.hideProgress();
						try {
							String result = response.getString("msg");
							// msg is compared to "SUCCESS" ignoring case. On any other value the
							// dialog shows that msg text. On success the labels and
							// UserInformation get the new totals, so onResume and BonusActivity
							// see the same values.
							if ("SUCCESS".equalsIgnoreCase(result)) {
								UMOUtil.showDialog(BonusExchangeFlagment.this.mActivity.get(), "提示", "兑换成功!");
								String rank =response.getString("currentUserRank");
								String totalScore=response.getString("totalScore");
								bonus_Current_TextView.setText(totalScore);
								bonus_User_Rank_TextView.setText(rank);
								UserInformation.getInstance().setTotalScore(response.getString("totalScore"));
								UserInformation.getInstance().setCurrentUserRank(response.getString("currentUserRank"));
								UserInformation.getInstance().setUserExchangeScore(response.getString("userExchangeScore"));
							} else {
								UMOUtil.showDialog(BonusExchangeFlagment.this.mActivity.get(), "提示", "兑换失败,"+result+"!");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				if (isExist()) {
					// This serves both the list and the exchange requests, so stopping the refresh
					// is done even after a failed exchange.
					BonusExchangeFlagment.this.doError(errorCode,errorMsg);
					BonusExchangeFlagment.this.hideProgress();
					bonus_Exchange_listView.stopRefresh();
				}
			}
		};

		cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mActivity.get() == null) {
					return;
				}
				UMOHttpService.stop(mActivity.get(), true);
			}
		};
		// Cancelling the loading dialog calls UMOHttpService.stop for the owning activity.
		getmLoadingDialog().setOnCancelListener(cancelListener);
	}

	private void initListView(int code) {
		hideProgress();
		// The adapter is built once, on the first successful list response; later responses reuse
		// it and only notify it.
		if (exchangeGoodsAdapter == null && bonusGoodsArrayList != null) {
			if (mActivity.get() == null) {
				return;
			}
			exchangeGoodsAdapter = new BonusExchangeGoodsAdapter(mActivity.get(), bonusGoodsArrayList,options,imageLoader, this);
			bonus_Exchange_listView.setAdapter(exchangeGoodsAdapter);
			bonus_Exchange_listView.setHistoryListListener(this);
		}
		if (code == 2049) {
			exchangeGoodsAdapter.notifyDataSetChanged();
		} else if (code == 2050) {
			exchangeGoodsAdapter.notifyDataSetChanged();
			onDataChange();
		}
	}

	private void onDataChange() {
		bonus_Exchange_listView.stopRefresh();
		// 设置刷新时间
		Date date = new Date(System.currentTimeMillis());
		// The time is shown as month-day hour:minute with a leading space, in the device's default
		// time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		bonus_Exchange_listView.setRefreshTime(" " + dateFormat.format(date));
	}

	private void initBaseData() {
		showProgress();
		if (mActivity.get() == null) {
			return;
		}
		UMOHttpService.stop(mActivity.get(), true);
		RequestParams params = new RequestParams();
		params.add("scoreStart", "0");
		params.add("scoreEnd", "0");
		params.add("lastRewardId", "0");
		params.add("lastRewardScore", "0");
		params.add("pageSize", "0");
		// initFlag true routes the response to initListView(2049), and the response is handled
		// only while the dialog shown above is still up.
		initFlag = true;
		UMOHttpService.get("/points/v1/rewards", params, jsonHttpResponseHandler);
	}

	public void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			int error = Integer.parseInt(errorCode);
			switch (error) {
			// Codes 20119 and 21101 both clear the stored login and open the login screen with
			// isLogin set. Unlike BonusActivity, this does not finish the host activity.
			case 20119: // 用户未登录
				if (mActivity.get() != null) {
					UMOUtil.clearLoginInformation(mActivity.get());
					Intent intent = new Intent();
					intent.setClass(mActivity.get(), LoginActivity.class);
					intent.putExtra("isLogin", true);
					mActivity.get().startActivity(intent);
					UMOUtil.showToast(R.string.reload_hint);
				}
				break;
			case 20202: // 通知时间不合法
				UMOUtil.showToast(R.string.illegal_ann_time);
				break;
			case 21101: // 用户不存在
				if (mActivity.get() != null) {
					UMOUtil.clearLoginInformation(mActivity.get());
					Intent intent1 = new Intent();
					intent1.setClass(mActivity.get(), LoginActivity.class);
					intent1.putExtra("isLogin", true);
					mActivity.get().startActivity(intent1);
					UMOUtil.showToast(R.string.reload_hint);
				} else {
					// Only 21101 has a fallback toast when the activity is gone; 20119 does
					// nothing then.
					UMOUtil.showToast("用户不存在");
				}
				break;
			case 21102: // 通知类别不合法
				UMOUtil.showToast(R.string.illegal_ann_type);
				break;
			case 21103:// 积分不足
				UMOUtil.showDialog(mActivity.get(), "提示", "积分不足,兑换失败!");
				break;
			case 21104:// 积分参数不合法
				UMOUtil.showDialog(mActivity.get(), "提示", "积分参数不合法,兑换失败!");
				break;
			default:
				UMOUtil.showToast(R.string.unknow_bonus_error);
				break;
			}
		}
	}

	@Override
	public void showDetails(BonusExchangeGoodsItem goodsItem) {
		// All eight item fields are passed as string extras under their own names.
		Intent intent = new Intent();
		intent.setClass(mActivity.get(), BonusExchangeGoodsDetailActivity.class);
		intent.putExtra("id", goodsItem.getId());
		intent.putExtra("name", goodsItem.getName());
		intent.putExtra("point", goodsItem.getPoint());
		intent.putExtra("price", goodsItem.getPrice());
		intent.putExtra("imgSrc", goodsItem.getImgSrc());
		intent.putExtra("startTime",  goodsItem.getStartTime());
		intent.putExtra("endTime", goodsItem.getEndTime());
		intent.putExtra("content", goodsItem.getContent());
		mActivity.get().startActivity(intent);
	}

	@Override
	public void exchangeGoods(final BonusExchangeGoodsItem goodsItem) {
		// The exchange is posted only when the confirm button of this dialog is clicked.
		UMOUtil.showDialog(mActivity.get(), "提示", "您确认兑换『" + goodsItem.getName() + "』吗?",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String id=goodsItem.getId();
						String score=goodsItem.getPoint();
						postExchangeGoods(id,score);
					}
				});

	}


	private void postExchangeGoods(String id,String score){
		showProgress();
		if (mActivity.get() == null) {
			return;
		}
		UMOHttpService.stop(mActivity.get(), true);
		RequestParams params = new RequestParams();
		// Only the product id is sent; the server's reply carries the new totals.
		params.add("productId", id);
		UMOHttpService.post("/points/v1/exchange", params, jsonHttpResponseHandler);
	}


	@Override
	public void onResume() {
		// Refreshes the labels from UserInformation, so totals changed while this fragment was not
		// in front appear when it returns.
		bonus_Current_TextView.setText(UserInformation.getInstance().getTotalScore());
		bonus_User_Rank_TextView.setText(UserInformation.getInstance().getCurrentUserRank());
		super.onResume();
	}
}
