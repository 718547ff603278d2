/*
 * Shows a settings screen of three rounded lists (account rows, a bonus entry, and version and
 * maintenance rows) whose contents depend on whether a "token" string is stored in the
 * "umo_preferences" shared preferences. One JSON response handler serves both the profile request
 * and the version check, telling them apart by the request URI. Profile replies fill the shared
 * UserInformation singleton and rebuild the account rows in place so the existing adapter can
 * refresh. Row clicks are dispatched by position, so the row order built in initBindData and
 * initAboutData must match the checks in onItemClick. A nested Handler applies the same rules to
 * UMOResponse messages.
 */
package cn.com.dorrario.UMO.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.bonus.BonusRuleActivity;
import cn.com.dorrario.UMO.common.LoginInformation;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOFlexibleScrollView;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.UpdateService;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;
import cn.com.dorrario.UMO.login.LoginActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfInfoActivity extends UMOActivity implements
		AdapterView.OnItemClickListener {

	private CornerListView mBindListView;
	private CornerListView mBonusListView;
	private CornerListView mAboutListView;
	private UMOFlexibleScrollView mScrollView;
	private Button mLogoutButton;

	private List<Map<String, Object>> mBindListData = null;
	private List<Map<String, String>> mBonusData = null;
	private List<Map<String, Object>> mAboutData = null;

	private SimpleAdapter mBindAdapter = null;
	private SimpleAdapter mBonusAdapter = null;
	private SimpleAdapter mAboutAdapter = null;

	/**
	 * Profile requests made through getUserInformation; a failed parse retries only while this is
	 * below 3, and onStop resets it to 0.
	 */
	private int count = 0;
	/**
	 * Titles of the three editable account rows, indexed by row position minus one: row 1 real
	 * name, row 2 telephone, row 3 address, the same order initBindData adds them.
	 */
	private int[] titles = {
			R.string.setting_selfinfo_realname,
			R.string.setting_selfinfo_telephone,
			R.string.setting_selfinfo_address
	};

	/**
	 * Read once in onCreate; null means logged out, which hides the logout button and the bonus
	 * list and reduces the account list to a single login row.
	 */
	private String token = null;

	/**
	 * Shared profile holder whose real name, telephone and address fill the account rows.
	 */
	private UserInformation instance;

	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;

	private DialogInterface.OnCancelListener cancelListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.baseSetContentView(R.layout.setting_selfinfoactivity_layout);
		// The token must be read before initView, because setListData, the adapters and the button
		// visibility all branch on it.
		SharedPreferences sharedPreferences = this.getSharedPreferences("umo_preferences", Context.MODE_PRIVATE);
		token = sharedPreferences.getString("token", null);
	    LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.umo_activity);
	    linearLayout.setBackgroundColor(Color.LTGRAY);
		instance = UserInformation.getInstance();
		// The handler must exist before any request is sent from a click or from onActivityResult.
		this.initHttpHandler();
		this.initView();
	}
	
	private void initHttpHandler() {
    	jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {

    		public void onSuccess(int statusCode, JSONObject response) {
    			super.onSuccess(statusCode, response);
    			if (this.isExist()) {
	    			String url = this.getRequestURI().toString();
	    			// Both replies arrive at the same handler, so the request URI decides whether
	    			// to update the profile or compare versions.
	    			if (url.contains("/setting/v1/getuserinfo")) {
	    	    		try {
	    	    			instance.setRealName(response.getString("realName"));
	    	    			instance.setIdCard(response.getString("idCard"));
	    	    			instance.setAddress(response.getString("address"));
	    	    			instance.setTelephone(response.getString("phoneNum"));
	    	    			// initBindData clears and refills the same list object once it has
	    	    			// rows, and it always has at least one, so the adapter built over it
	    	    			// sees the new rows after notifyDataSetChanged.
	    	    			initBindData();
	    		    		mBindAdapter.notifyDataSetChanged();
	    	    		} catch (JSONException e) {
	    	    			// count is raised only in getUserInformation: the first failed reply
	    	    			// retries (count 1), then count 2 and 3, and the fourth failure shows
	    	    			// the refresh-failed toast.
	    	    			if (count < 3) getUserInformation();
	    	    			else {
	    	    				UMOUtil.showToast(R.string.setting_refresh_fail);
	    	    			}
	    	    			e.printStackTrace();
	    	    		} 
	    			} else if (url.contains("/setting/v1/version")) {
	    				hideProgress();
	    				try {
	    					String appVersion = response.getString("android_version");
	    					// A positive result from compareVersion(server, local) offers the
	    					// download dialog; otherwise the no-update toast is shown.
	    					if (UMOUtil.compareVersion(appVersion, UMOApplication.appVersion) > 0) {
	    						showDownloadDialog();
	    					} else {
	    						UMOUtil.showToast(R.string.setting_about_no_update);
	    					}
	    					
	    				} catch (JSONException e) {
	    					hideProgress();
	    					e.printStackTrace();
	    				}
	    			}
    			}
    			
    		};

    		// Logout failures are dropped, since the screen has already moved to login, and
    		// version failures show the no-update toast. Any other failure runs super.onFailure,
    		// then passes the base handler's errorCode and errorMsg to doError.
    		public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
    			if (this.getRequestURI().toString().contains("/setting/v1/logout")) {
    				
    			} else if (this.getRequestURI().toString().contains("/setting/v1/version")) {
    				hideProgress();
    				UMOUtil.showToast(R.string.setting_about_no_update);
    			} else {
	    			super.onFailure(statusCode, e, errorResponse);
	    			if (this.isExist()) {
	    				doError(errorCode, errorMsg);
	    				hideProgress();
	    			}
    			}
    		};
    	};
    	
		// Cancelling the loading dialog stops this activity's HTTP requests, so a dismissed
		// version check delivers nothing.
		cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				UMOHttpService.stop(SelfInfoActivity.this, true);
			}
		};
		this.getmLoadingDialog().setOnCancelListener(cancelListener);
    }

	private void initView() {
		// The menu button acts as back and closes this screen.
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mDownButton.setVisibility(View.GONE);
		mTextView.setText(R.string.setting_title);

		// This button is the logout button; onClick tests it by reference, and it is hidden when
		// there is no token.
		mLogoutButton = (Button) this.findViewById(R.id.setting_clearcache);
		if (token == null) mLogoutButton.setVisibility(View.GONE);

		mBindListView = (CornerListView) findViewById(R.id.setting_selfinfo_bind_listview);
		mBonusListView = (CornerListView) this.findViewById(R.id.setting_selfinfo_password_listview);
		mAboutListView = (CornerListView) findViewById(R.id.setting_about_listview);

		mScrollView = (UMOFlexibleScrollView)findViewById(R.id.setting_selfinfo_scrollview);
		// Minimum height is screen height minus 69 density units; for example, height 1920 at
		// density 3 gives 1920 − 207 = 1713.
		mScrollView.setMinimumHeight((int)(mUMOApplication.getHeight() - 69.0 * mUMOApplication.getDensity()));
		// The lists must be filled before the adapters are created, because each SimpleAdapter
		// binds to these list objects.
		setListData();

		mBindAdapter = new SimpleAdapter(getApplicationContext(), mBindListData,
				R.layout.setting_listview_item_noarrow_layout ,
				new String[]{"text", "content", "arrow"},
				new int[]{R.id.setting_list_item_text, R.id.setting_list_item_content, R.id.setting_list_item_arrow});
		mBindListView.setAdapter(mBindAdapter);
		
		// The bonus adapter is created only when logged in; otherwise mBonusData stays null and
		// the list is hidden below.
		if (token != null) {
			mBonusAdapter = new SimpleAdapter(getApplicationContext(), mBonusData,
					R.layout.setting_listview_item_layout, new String[]{"text"},
					new int[]{R.id.setting_list_item_text});
			mBonusListView.setAdapter(mBonusAdapter);
		}

		mAboutAdapter = new SimpleAdapter(getApplicationContext(), mAboutData,
				R.layout.setting_listview_item_noarrow_layout,
				new String[]{"text", "content", "arrow"},
				new int[]{R.id.setting_list_item_text, R.id.setting_list_item_content, R.id.setting_list_item_arrow});
		mAboutListView.setAdapter(mAboutAdapter);

		mBindListView.setOnItemClickListener(this);
		mBonusListView.setOnItemClickListener(this);
		mAboutListView.setOnItemClickListener(this);
		// The activity's onClick handles both this button and mDownButton.
		mLogoutButton.setOnClickListener(this);

		if (token == null) {
			mDownButton.setVisibility(View.GONE);
			mBonusListView.setVisibility(View.GONE);
		}
	}

	private void setListData() {
		initBindData();

		if (token != null) {
			mBonusData = new ArrayList<Map<String, String>>();
			Map<String, String> bonusMap = new HashMap<String, String>();
			bonusMap.put("text", getString(R.string.bonus_title));
			mBonusData.add(bonusMap);
		}

		initAboutData();
	}

	/**
	 * Row order is: current version, build number (only when available), check update, feedback
	 * (only when logged in), clear cache. onItemClick removes the build row's offset, so check
	 * update is always position 1.
	 */
	private void initAboutData() {
		// Reuses a non-empty list so an adapter already built on it keeps seeing the same object.
		if (mAboutData != null && mAboutData.size() != 0)
			mAboutData.clear();
		else mAboutData = new ArrayList<Map<String, Object>>();
		Map<String, Object> aboutMap = new HashMap<String, Object>();
		aboutMap.put("text", getString(R.string.setting_about_now));
		aboutMap.put("content", UMOApplication.appVersion);
		aboutMap.put("arrow", null);
		mAboutData.add(aboutMap);
		if (UMOApplication.isBuildNumberAvaliable) {
			aboutMap = new HashMap<String, Object>();
			aboutMap.put("text", getString(R.string.setting_about_build_number));
			aboutMap.put("content", UMOApplication.buildNumber);
			aboutMap.put("arrow", null);
			mAboutData.add(aboutMap);
		}
		aboutMap = new HashMap<String, Object>();
		aboutMap.put("text",getString(R.string.setting_about_check_update));
		aboutMap.put("content", "");
		// The rows with an arrow drawable are the ones onItemClick acts on; the information rows
		// get a null arrow.
		aboutMap.put("arrow", R.drawable.next_item);
		mAboutData.add(aboutMap);
		if (token != null) {
			aboutMap = new HashMap<String, Object>();
			aboutMap.put("text",getString(R.string.setting_about_feedback));
			aboutMap.put("content", "");
			aboutMap.put("arrow", R.drawable.next_item);
			mAboutData.add(aboutMap);
		}
		aboutMap = new HashMap<String, Object>();
		aboutMap.put("text",getString(R.string.setting_clearcache));
		aboutMap.put("content", "");
		aboutMap.put("arrow", R.drawable.next_item);
		mAboutData.add(aboutMap);
	}

	/**
	 * When logged in, positions are fixed: 0 user name (not clickable), 1 real name, 2 telephone,
	 * 3 address, 4 change password. When logged out, position 0 is the login row.
	 */
	private void initBindData() {
		if (mBindListData != null && mBindListData.size() != 0)
			mBindListData.clear();
		else mBindListData = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = new HashMap<String, Object>();
		if (token != null) {
			/* 用户名 */
	    	map.put("text", getString(R.string.setting_selfinfo_username));  
	    	map.put("content", LoginInformation.getInstance().getmUserName());
	    	map.put("arrow", null);
	    	mBindListData.add(map);  

	    	/* 真实姓名 */
	    	map = new HashMap<String, Object>();
	    	map.put("text", getString(R.string.setting_selfinfo_realname));  
	    	map.put("content", instance.getRealName());
	    	map.put("arrow", R.drawable.next_item);
	    	mBindListData.add(map);

	    	/* 手机号 */
	    	map = new HashMap<String, Object>();
	    	map.put("text", getString(R.string.setting_selfinfo_telephone));  
	    	map.put("content", instance.getTelephone());
	    	map.put("arrow", R.drawable.next_item);
	    	mBindListData.add(map);  

	    	/* 常用地址 */
	    	map = new HashMap<String, Object>();
	    	map.put("text", getString(R.string.setting_selfinfo_address));  
	    	map.put("content", instance.getAddress());
	    	map.put("arrow", R.drawable.next_item);
	    	mBindListData.add(map);
	    	
	    	map = new HashMap<String, Object>();
	    	map.put("text", getString(R.string.setting_selfinfo_changepassword));  
	    	map.put("content", "");
	    	map.put("arrow", R.drawable.next_item);
	    	mBindListData.add(map);
		} else if (token == null) {
	    	map.put("text", "登录/注册");  
	    	map.put("content", "");
	    	map.put("arrow", R.drawable.next_item);
	    	mBindListData.add(map);
		}
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Request code 0 comes from ChangeInfoActivity. Only a RESULT_CANCELED result with a true
	 * "success" extra refetches the profile; this request bypasses getUserInformation, so it does
	 * not raise count.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_CANCELED) {
			if (data != null && data.getBooleanExtra("success", false)) {
				UMOHttpService.get("/setting/v1/getuserinfo", null, jsonHttpResponseHandler);
			}
		}
	}

	protected void onStop() {
		// Resetting here gives each visit to the screen a fresh three-retry budget.
		count = 0;
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 2, for example, opens ChangeInfoActivity with titles[1] (telephone) and type 1,
		// and expects a result under request code 0.
		if (parent == mBindListView) {
			if (token != null) {
				if (position == 0) return;
				else if (position == 4) {
					Intent intent = new Intent(this, ChangePasswordActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, ChangeInfoActivity.class);
					intent.putExtra("title", getString(titles[position - 1]));
					intent.putExtra("type", position - 1);
					startActivityForResult(intent, 0);
				}
			} else if (token == null) {
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				intent.putExtra("isLogin", true);
				startActivity(intent);
			}
		}
		
		if (parent == mBonusListView) {
			Intent intent = new Intent(this, BonusRuleActivity.class);
			startActivity(intent);
		}

		if (parent == mAboutListView) {
			// With a build-number row, tapping row 2 (check update) becomes position 1, so the
			// checks below always use the layout without that row.
			if (UMOApplication.isBuildNumberAvaliable)
				position--;
			if (position == 1) {
				showProgress();
				UMOHttpService.get("/setting/v1/version", null, jsonHttpResponseHandler);
			} else if ((token != null && position == 2)) {
				Intent intent = new Intent(this, FeedbackActivity.class);
				startActivity(intent);
			} else if ((token == null && position == 2) || position == 3) {
				showProgress();
				// Both caches are cleared; the toast reports success whatever the two calls return.
				if (UMOUtil.DeleteCaptureCache() & UMOUtil.deletePreferencesCache()) {
				}
				UMOUtil.showToast(R.string.setting_clearcache_success);
				hideProgress();
			}
		}
	}

	/**
	 * Raises the retry counter before sending, which is what bounds the retries in the JSON
	 * handler and in MyHandler.
	 */
	private void getUserInformation() {
		count++;
		UMOHttpService.get("/setting/v1/getuserinfo", null, jsonHttpResponseHandler);
	}

	public void onClick(View v) {

		// super.onClick runs first for the base activity's own views; the two branches below add
		// logout confirmation.
		super.onClick(v);
		if (v == mDownButton) {
			// This path clears login data and opens login before posting logout through
			// jsonHttpResponseHandler, whose onFailure ignores logout failures.
			UMOUtil.showDialog(this, R.string.setting_confirm_logout, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UMOUtil.clearLoginInformation(SelfInfoActivity.this);
					Intent intent = new Intent(SelfInfoActivity.this, LoginActivity.class);
					intent.putExtra("isLogout", true);
					startActivity(intent);
					UMOHttpService.post("/setting/v1/logout", null, jsonHttpResponseHandler);
				}
			});
		} else if (v == mLogoutButton) {
			UMOUtil.showDialog(this, R.string.setting_confirm_logout, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This path posts logout with MessageCode.LOGOUT and no response handler, then
					// clears login data and opens login.
					UMOHttpService.post("/setting/v1/logout", null, null, MessageCode.LOGOUT);
					UMOUtil.clearLoginInformation(SelfInfoActivity.this);
					Intent intent = new Intent(SelfInfoActivity.this, LoginActivity.class);
					intent.putExtra("isLogout", true);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * A null error code shows nothing; any other code is parsed as an integer and then shows the
	 * same generic login-error toast.
	 */
	public void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			Integer.parseInt(errorCode);
			UMOUtil.showToast(R.string.unknow_login_error);
		}
	}

	/**
	 * The positive button starts UpdateService with the app's display name and the fully qualified
	 * name of this activity, built from the package name plus getLocalClassName, which is relative
	 * to that package.
	 */
	final void showDownloadDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.").setPositiveButton(
				"更新", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Intent updateIntent = new Intent(SelfInfoActivity.this, UpdateService.class);
						updateIntent.putExtra("app_name",
								SelfInfoActivity.this.getResources().getString(R.string.app_name));
						updateIntent.putExtra("activity_name",
								SelfInfoActivity.this.getPackageName() + "." + SelfInfoActivity.this.getLocalClassName());
						startService(updateIntent);

					}
				}).setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alert.create().show();
	}
	
	/**
	 * Holds the activity only weakly, so a queued message does not keep a finished screen alive;
	 * messages that arrive after it has been collected are ignored.
	 */
	static class MyHandler extends Handler {
    	WeakReference<SelfInfoActivity> mActivity;

		MyHandler(SelfInfoActivity activity) {
    		mActivity = new WeakReference<SelfInfoActivity>(activity);
    	}

    	public void handleMessage(Message msg) {
    		final SelfInfoActivity theActivity = mActivity.get();
    		if (theActivity != null) {
	    		// A profile reply follows the same three-retry rule as the HTTP
	    		// handler. An unfinished response also counts as a retry.
	    		if (msg.what == MessageCode.REFRESH_USER_INFORMATION)  {
	    			UMOResponse response = (UMOResponse)msg.obj;
	    			if (response.isError()) {
	    				theActivity.doError(response.getErrorCode(), response.getErrorMsg());
	    				theActivity.hideProgress();
	    			} else {
	    				if (response.isFinished()) {
	    					String body = response.getContent();
	    		    		try {
	    		    			JSONObject returnMsg = new JSONObject(body);
	    		    			theActivity.instance.setRealName(returnMsg.getString("realName"));
	    		    			theActivity.instance.setIdCard(returnMsg.getString("idCard"));
	    		    			theActivity.instance.setAddress(returnMsg.getString("address"));
	    		    			theActivity.instance.setTelephone(returnMsg.getString("phoneNum"));
	    		    			theActivity.initBindData();
	    			    		// Works for the same reason as in the JSON handler: initBindData
	    			    		// refills the list the adapter already holds.
	    			    		theActivity.mBindAdapter.notifyDataSetChanged();
	    		    		} catch (JSONException e) {
	    		    			if (theActivity.count < 3) theActivity.getUserInformation();
	    		    			else {
	    		    				UMOUtil.showToast(R.string.setting_refresh_fail);
	    		    			}
	    		    			e.printStackTrace();
	    		    		} 
	    				} else {
	    					if (theActivity.count < 3) theActivity.getUserInformation();
	    	    			else {
	    	    				UMOUtil.showToast(R.string.setting_refresh_fail);
	    	    			}
	    				}
	    			}
	    		} else if (msg.what == MessageCode.GET_APP_VERSION) {
	    			UMOResponse response = (UMOResponse)msg.obj;
	    			if (response.isError()) {
	    				theActivity.doError(response.getErrorCode(), response.getErrorMsg());
	    				theActivity.hideProgress();
	    			} else if (response.isFinished()) {
	    				theActivity.hideProgress();
	    				String body = response.getContent();
	    				try {
	    					JSONObject returnMsg = new JSONObject(body);
	    					String appVersion = returnMsg.getString("android_version");
	    					if (UMOUtil.compareVersion(appVersion, UMOApplication.appVersion) > 0) {
	    						// The prompt joins the have-update text, the server version, a
	    						// comma and the whether-to-update text.
	    						UMOUtil.showDialog(theActivity, theActivity.getString(R.string.setting_about_have_update) + 
	    								appVersion+","+theActivity.getString(R.string.setting_about_whether_update), new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												theActivity.showDownloadDialog();
											}
										});
	    					} else {
	    						UMOUtil.showToast(R.string.setting_about_no_update);
	    					}
	    					
	    				} catch (JSONException e) {
	    					// A malformed body only hides the progress indicator; no toast is
	    					// shown.
	    					theActivity.hideProgress();
	    					e.printStackTrace();
	    				}
	    			} else {
	    				theActivity.hideProgress();
	    				UMOUtil.showToast(theActivity, R.string.error);
	    			}
	    		}
    		}
    	}
    }
	
}
