/*
 * Shows a full-screen splash, then opens either the guide screen or the main menu. Where allowed,
 * it also asks the server for the latest app version. onCreate builds the shared JSON response
 * handler first and then runs init, which reads the first-run flag and the last check time from
 * the "umo_preferences" store. When GPS is already on, init queues the navigation message with a
 * 3-second delay. Otherwise it asks for GPS, and the same work runs later from onActivityResult
 * through setJump with no delay. Navigation messages pass through a handler that holds only a weak
 * reference, and goHome restores a stored login before opening the menu.
 */
package cn.com.dorrario.UMO;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.com.dorrario.UMO.common.LoginInformation;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎Activity
 */
public class UMOWelcomeActivity extends Activity {
	/**
	 * Both codes are only handled by MyHandler; they must stay distinct from each other and from
	 * MessageCode.GET_APP_VERSION.
	 */
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	// 延迟3秒
	private static final long SPLASH_DELAY_MILLIS = 3000;
	/**
	 * Read from preferences in init. True sends the user to the guide screen and lets the version
	 * check skip the 24-hour gate.
	 */
	boolean isFirstIn = false;
	/**
	 * Becomes true once GPS is on, either in init or through setJump; while it is false, init
	 * posts nothing.
	 */
	boolean jump = false;
	/**
	 * Shared by the version and token requests; onSuccess tells them apart by request URL.
	 */
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private Handler mHandler = new MyHandler(this);

	public boolean isJump() {
		return jump;
	}

	/**
	 * Continues the splash after the GPS prompt along the same branches as init, but posts the
	 * navigation message with zero delay instead of the 3-second splash delay. It proceeds
	 * whatever value is passed.
	 */
	public void setJump(boolean jump) {
		this.jump = jump;
		if (!isFirstIn) {
			mHandler.sendEmptyMessageDelayed(GO_HOME, 0);
			// 检查软件更新
			SharedPreferences preferences = getSharedPreferences(
					"umo_preferences", MODE_PRIVATE);
			long time = System.currentTimeMillis();
			long checkTime = preferences.getLong("checkTime", 0);
			// 86400000 ms is 24 hours; with no stored checkTime the default is 0, so a launch
			// that has never stored a check time runs the check.
			if (time - checkTime > 86400000L && UMOApplication.isUpdateAvaliable) {
				UMOHttpService.get("/setting/v1/version", null,
						jsonHttpResponseHandler);
			}
		} else {
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, 0);
			// 检查软件更新
			if (UMOApplication.isUpdateAvaliable) {
				UMOHttpService.get("/setting/v1/version", null,
						jsonHttpResponseHandler);
			}
		}
		UMOApplication app = (UMOApplication) getApplicationContext();
		app.enableMyLocation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.umo_welcome_activity_layout);
		// Must run before init, because init may pass jsonHttpResponseHandler to a request and the
		// field would otherwise still be null.
		initHttpHandler();
		init();
	}

	private void initHttpHandler() {
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				String url = getRequestURI().toString();
				// The same handler serves both endpoints, so the request URL decides which body
				// layout to read.
				if (url.contains("/setting/v1/version")) {
					SharedPreferences preferences = UMOWelcomeActivity.this.getSharedPreferences(
							"umo_preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// The check time is saved before parsing, so a body without android_version
					// still restarts the 24-hour window.
					editor.putLong("checkTime", System.currentTimeMillis());
					editor.commit();
					try {
						String appVersion = response
								.getString("android_version");
						Log.e("welmenu1",
								"" + UMOUtil.compareVersion(appVersion, UMOApplication.appVersion));
						// A positive comparison flags an update and records the server version.
						// Zero or a negative result clears needUpdate, so a flag left by an
						// earlier check does not survive.
						if (UMOUtil.compareVersion(appVersion, UMOApplication.appVersion) > 0) {
							UMOApplication.needUpdate = true;
							UMOApplication.newVersion = appVersion;
						} else {
							UMOApplication.needUpdate = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (url.contains("/setting/v1/token")) {
					try {
						// A result of 0 clears the stored login; any other value leaves it
						// untouched.
						int result = response.getInt("result");
						if (result == 0) {
							// 未登录
							UMOUtil.clearLoginInformation(UMOWelcomeActivity.this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Failures are ignored and checkTime is not written, so the next launch that passes
			// the gate asks again.
			@Override
			public void onFailure(int statusCode, Throwable e,
					JSONObject errorResponse) {

			}
		};
	}

	private void init() {
		// 读取SharedPreferences中需要的数据
		SharedPreferences preferences = getSharedPreferences(
				"umo_preferences", MODE_PRIVATE);
		// 取得相应的值，如果没有该值，说明还未写入，用true作为默认值
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		long time = System.currentTimeMillis();
		long checkTime = preferences.getLong("checkTime", 0);

		// 检查gps是否已经打开，如果没有打开，接下来的耗时操作不会执行。onActivityResult将在用户检查完gps后调用
		if (!UMOUtil.checkGPS(this)) {
			UMOUtil.openGPS(this);
		} else {
			jump = true;
		}

		if (jump) {
			if (!isFirstIn) {
				// 3秒后跳转到主界面
				mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
				// 检查软件更新
				if (time - checkTime > 86400000L && UMOApplication.isUpdateAvaliable) {
					// Reached only when more than 86,400,000 ms have passed since checkTime. A
					// check 10 hours earlier gives 36,000,000 and is skipped; one 25 hours earlier
					// gives 90,000,000 and runs.
					UMOHttpService.get("/setting/v1/version", null,
							jsonHttpResponseHandler);
				}
			} else {
				mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
				// 检查软件更新
				if (UMOApplication.isUpdateAvaliable) {
					// While isFirstIn is true, every launch with updates enabled checks, with no
					// 24-hour gate.
					UMOHttpService.get("/setting/v1/version", null,
							jsonHttpResponseHandler);
				}
			}
			
			UMOApplication app = (UMOApplication) getApplicationContext();
			app.enableMyLocation();
		}
	}

	/**
	 * Holds the activity weakly, so a queued delayed message does not keep a finished splash
	 * alive. Messages that arrive after the activity is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<UMOWelcomeActivity> mActivity;

		MyHandler(UMOWelcomeActivity activity) {
			mActivity = new WeakReference<UMOWelcomeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final UMOWelcomeActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				case GO_HOME:
					theActivity.goHome();
					break;
				case GO_GUIDE:
					theActivity.goGuide();
					break;
				case MessageCode.GET_APP_VERSION: {
					// Same version logic as onSuccess, but here the body arrives as raw text in a
					// UMOResponse and is parsed locally. As there, checkTime is written before
					// parsing.
					UMOResponse response = (UMOResponse) msg.obj;
					// 新的版本
					SharedPreferences preferences = theActivity
							.getSharedPreferences("umo_preferences",
									MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putLong("checkTime", System.currentTimeMillis());
					editor.commit();
					String body = response.getContent();
					try {
						JSONObject versionObject = new JSONObject(body);
						String appVersion = versionObject
								.getString("android_version");
						Log.e("welmenu", "" + UMOUtil.compareVersion(appVersion, UMOApplication.appVersion));
						if (UMOUtil.compareVersion(appVersion, UMOApplication.appVersion) > 0) {
							UMOApplication.needUpdate = true;
							UMOApplication.newVersion = appVersion;
						} else {
							UMOApplication.needUpdate = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
					break;
				default:
					break;
				}

				super.handleMessage(msg);
			}
		}
	}

	/**
	 * 跳转到主界面
	 */
	private void goHome() {
		Intent intent;
		if (UMOApplication.needLogin) {
			intent = new Intent(UMOWelcomeActivity.this, NewMenuActivity.class);
		} else {
			intent = new Intent(UMOWelcomeActivity.this, NewMenuActivity.class);
		}
		SharedPreferences preferences = getSharedPreferences(
				"umo_preferences", MODE_PRIVATE);
		// A stored token alone triggers auto-login; the username and password are copied as stored
		// and may be null.
		String token = preferences.getString("token", null);
		String userName = preferences.getString("username", null);
		String password = preferences.getString("password", null);
		if (token != null) {
			// 自动登陆
			LoginInformation.getInstance().setmToken(token);
			LoginInformation.getInstance().setmUserName(userName);
			LoginInformation.getInstance().setmPassword(password);
			UMOHttpService.addHeader();
		}
		// Calling finish after startActivity removes the splash from the back stack, so Back from
		// the next screen does not return here.
		startActivity(intent);
		// 添加Activity切换动画
		overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
		finish();
	}

	/**
	 * 跳转到介绍界面
	 */
	private void goGuide() {
		Intent intent = new Intent(UMOWelcomeActivity.this,
				UMOGuideActivity.class);
		startActivity(intent);
		// 添加Activity切换动画
		overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
		finish();
	}

	@Override
	protected void onDestroy() {
		// A recreated splash posts its own message; the old one must not open the next screen too.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process with System.exit(0) after finishing, so pending splash
		// messages stop with it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 is handled, and any result code continues, so declining GPS still
		// leads on to the next screen.
		if (requestCode == 0) {
			setJump(true);
		}
	}
}
