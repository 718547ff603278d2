/*
 * Runs the captcha step that follows either registration or a phone-number change, chosen by the
 * isRegister extra. onCreate reads the user data from the launching intent, builds one JSON
 * response handler, then sets up the views and starts the resend countdown at once. Tapping
 * confirm checks the typed code, then posts either a register request or a linkphone request.
 * Tapping resend asks for a fresh code. Every reply comes back to the same handler, which tells
 * the calls apart by request URL. Cancelling the loading dialog, or destroying the activity, stops
 * the requests tied to this activity.
 */
package cn.com.dorrario.UMO.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;
import cn.com.dorrario.UMO.setting.ChangeInfoActivity;

import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaActivity extends UMOActivity {

	private EditText mCaptchaEditText; // 验证码edittext
	private EditText mPwdEditText; // 密码edittext
	private Button mRegisterButton; // 注册按钮
	private Button mRegetButton; // 重新获取按钮
	private CountDownButton mCountDownButton; // 倒计时按钮
	private DialogInterface.OnCancelListener cancelListener; // 取消dialog的监听器
	/**
	 * mCaptcha is read from the input on each confirm tap and reused by register and
	 * changeTelephone; the other three come from the launching intent and stay null if their extra
	 * is absent.
	 */
	private String mCaptcha, mUserName, mPassword, mTelephone;
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;// http的回调接口
	/**
	 * Defaults to true when the extra is missing.
	 */
	private boolean isRegister;// true代表在注册界面，false代表在修改界面
	/**
	 * Row wrapping the password field; it is visible only in phone-change mode.
	 */
	private RelativeLayout pwdLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.login_captchaactivity_layout);

		Intent intent = getIntent();
		mUserName = intent.getStringExtra("username");
		mPassword = intent.getStringExtra("password");
		mTelephone = intent.getStringExtra("telephone");
		isRegister = intent.getBooleanExtra("isRegister", true);

		// The handler and the dialog cancel listener are built before initView wires clicks and
		// starts the countdown, so any request a click starts already has its callback.
		initHttpHandler();
		initView();
	}

	/**
	 * 初始化HttpHandler，设置请求回调接口，并设置进度条的监听器
	 */
	private void initHttpHandler() {
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(CaptchaActivity.this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Acts only while the activity exists and the loading dialog is still up, so a
				// reply that arrives after the user cancelled the dialog is dropped.
				if (isExist()) {
					if (getmLoadingDialog().isShowing()) {
						hideProgress();
						// One handler serves four endpoints, so the request URL decides which call
						// this reply answers; the four path fragments don't contain one another,
						// so the branch order does not matter.
						String url = getRequestURI().toString();
						if (url.contains("/setting/v1/captcha")) {
							try {
								String msg = response.getString("msg");
								if ((msg != null) && (msg.equals("SUCCESS"))) {
									UMOUtil.showToast(R.string.captcha_send_success);
									// A successful resend restarts the countdown on the resend
									// button.
									mCountDownButton.start();
								} else {
									UMOUtil.showToast(R.string.captcha_send_fail);
								}
							} catch (JSONException e) {
								UMOUtil.showToast(R.string.captcha_send_fail);
								e.printStackTrace();
							}
						} else if (url.contains("/setting/v1/phonecaptcha")) {
							try {
								String msg = response.getString("msg");
								if ((msg != null) && (msg.equals("SUCCESS"))) {
									UMOUtil.showToast(R.string.captcha_send_success);
									mCountDownButton.start();
								} else {
									UMOUtil.showToast(R.string.captcha_send_fail);
								}
							} catch (JSONException e) {
								UMOUtil.showToast(R.string.captcha_send_fail);
								e.printStackTrace();
							}
						} else if (url.contains("/setting/v1/linkphone")) {
							try {
								String msg = response.getString("msg");
								if ((msg != null) && (msg.equals("SUCCESS"))) {
									UMOUtil.showToast(R.string.setting_selfinfo_changetelephone_success);
									// Closes this screen and the phone-change screen behind it; a
									// msg other than SUCCESS leaves both open with no toast.
									finish();
									ChangeInfoActivity.activityInstance.finish(1);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (url.contains("/setting/v1/register")) {
							String msg;
							try {
								msg = response.getString("msg");
								// token is read before msg is checked, so a reply without token
								// throws here and no toast appears.
								String token = response.getString("token");

								if ((msg != null) && (msg.equals("SUCCESS"))) {
									UMOUtil.showToast(R.string.register_success);
									// Stores the token with the username and password exactly as
									// they came in the intent.
									UMOUtil.saveLoginInformation(CaptchaActivity.this, token, mUserName, mPassword);
									registerSuccess();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				if (isExist()) {
					// errorCode and errorMsg are read after super.onFailure has run; doError shows
					// nothing for a null code.
					doError(errorCode, errorMsg);
					hideProgress();
				}
			}
		};

		cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				UMOHttpService.stop(CaptchaActivity.this, true);
			}

		};

		getmLoadingDialog().setOnCancelListener(cancelListener);
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		mMenuButton.setText("");
		mDownButton.setVisibility(View.GONE);
		mTextView.setText(R.string.captcha_title);
		mRegetButton = (Button) findViewById(R.id.captcha_reget_button);
		mRegisterButton = (Button) findViewById(R.id.captcha_ok_button);
		mCaptchaEditText = (EditText) findViewById(R.id.captcha_edittext);
		mPwdEditText = (EditText) findViewById(R.id.captcha_pwd_edittext);
		pwdLayout = (RelativeLayout) findViewById(R.id.captcha_contain_pwd);

		// In register mode the password arrives with the intent, so its row is hidden; in
		// phone-change mode the user must type it.
		if (isRegister) {
			mPwdEditText.setVisibility(View.GONE);
			pwdLayout.setVisibility(View.GONE);
		} else {
			mPwdEditText.setVisibility(View.VISIBLE);
			pwdLayout.setVisibility(View.VISIBLE);
		}

		mRegisterButton.setOnClickListener(this);
		mRegetButton.setOnClickListener(this);

		// The countdown starts as soon as the screen opens and is started again after each
		// successful resend.
		mCountDownButton = new CountDownButton();
		mCountDownButton.init(CaptchaActivity.this, mRegetButton);
		mCountDownButton.start();

		LinearLayout layout = (LinearLayout) findViewById(R.id.umo_activity);
		layout.setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * 重写button的点击事件
	 */
	public void onClick(View v) {
		super.onClick(v);
		if (v == mRegisterButton) {
			mCaptcha = mCaptchaEditText.getText().toString();
			// Empty input is checked first so it gets its own message; otherwise the code must be
			// exactly 6 characters, e.g. "12345" shows captcha_invalid while "123456" goes on to
			// the request.
			if (mCaptcha.isEmpty()) {
				UMOUtil.showToast(CaptchaActivity.this, R.string.captcha_empty);
				return;
			}
			if (mCaptcha.length() != 6) {
				UMOUtil.showToast(CaptchaActivity.this, R.string.captcha_invalid);
				return;
			}

			if (isRegister)
				register();
			else
				changeTelephone();
		}
		if (v == mRegetButton) {
			// Register mode asks the captcha endpoint for a new code and phone-change mode asks
			// the phonecaptcha endpoint; both are GETs carrying only the telephone.
			if (isRegister) {
				showProgress();
				RequestParams params = new RequestParams(); // 无需判断用户名是否为空
				params.add("telephone", mTelephone);
				UMOHttpService.get("/setting/v1/captcha", params, jsonHttpResponseHandler);
				// Cancelling the dialog stops the request, as the first cancel listener does.
				getmLoadingDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						UMOHttpService.stop(CaptchaActivity.this, true);
					}
				});
			} else {
				showProgress();
				RequestParams params = new RequestParams(); // 无需判断用户名是否为空
				params.add("telephone", mTelephone);
				UMOHttpService.get("/setting/v1/phonecaptcha", params, jsonHttpResponseHandler);
			}
		}
	}

	/**
	 * 注册成功回调函数
	 */
	private void registerSuccess() {
		// Opens the menu, then calls finish(false) on this screen and on the login and register
		// screens through their static instance fields.
		Intent intent = new Intent(CaptchaActivity.this, NewMenuActivity.class);
		startActivity(intent);
		finish(false);
		LoginActivity.instance.finish(false);
		RegisterActivity.instance.finish(false);
	}

	/**
	 * 修改手机号方法
	 */
	private void changeTelephone() {
		String pwd = mPwdEditText.getText().toString();
		// An empty password stops here with a toast and sends no request.
		if (pwd.isEmpty()) {
			UMOUtil.showToast(CaptchaActivity.this, R.string.password_empty);
		} else {
			// Only this path hashes the password with SHA1 before sending; register sends
			// mPassword as it came in.
			pwd = UMOUtil.encode("SHA1", pwd);
			showProgress();
			RequestParams params = new RequestParams(); // 无需判断用户名是否为空
			params.add("telephone", mTelephone);
			params.add("captcha", mCaptcha);
			params.add("passwd", pwd);
			UMOHttpService.post("/setting/v1/linkphone", params, jsonHttpResponseHandler);
		}
	}

	/**
	 * 注册方法
	 */
	private void register() {
		// The dialog shown here is hidden again by the success or failure callback.
		showProgress();
		RequestParams params = new RequestParams(); // 无需判断用户名是否为空
		params.add("userName", mUserName);
		params.add("passwd", mPassword);
		params.add("isLogin", "true");
		params.add("telephone", mTelephone);
		params.add("captcha", mCaptcha);
		UMOHttpService.post("/setting/v1/register", params, jsonHttpResponseHandler);
	}

	/**
	 * 根据返回的错误码，进行错误处理
	 */
	public void doError(String errorCode, String errorMsg) {
		// A null code shows nothing, and a code that isn't an integer makes parseInt throw
		// NumberFormatException. Each listed code picks its own toast, and any other number gets
		// the generic one.
		if (errorCode != null) {
			int error = Integer.parseInt(errorCode);
			switch (error) {
			case 20105:
				UMOUtil.showToast(R.string.captcha_is_illegal);
				break;
			case 20109:
				UMOUtil.showToast(R.string.captcha_is_error);
				break;
			case 20112:
				UMOUtil.showToast(R.string.login_error);
				break;
			case 20107:
				UMOUtil.showToast(R.string.username_is_illegal);
				break;
			case 20108:
				UMOUtil.showToast(R.string.passwd_is_illegal);
				break;
			case 20106:
				UMOUtil.showToast(R.string.telephone_is_illegal);
				break;
			case 20101:
				UMOUtil.showToast(R.string.user_is_not_exist);
				break;
			case 20110:
				UMOUtil.showToast(R.string.user_is_exist);
				break;
			case 20118:
				UMOUtil.showToast(R.string.telephone_is_not_consistent);
				break;
			case 20121:
				UMOUtil.showToast(R.string.telephone_pwd_is_wrong);
				break;
			default:
				UMOUtil.showToast(R.string.unknow_login_error);
				break;
			}
		}
	}

	/**
	 * activity消亡时，取消网络请求
	 */
	@Override
	protected void onDestroy() {
		// Aborts the requests started from this activity before the base teardown runs.
		UMOHttpService.stop(this, true);
		super.onDestroy();
	}

	/**
	 * Handles UMOResponse messages by their what code, with the same outcomes as the HTTP callback
	 * above. The WeakReference lets the activity be collected while messages are pending, and a
	 * collected activity turns each message into a no-op.
	 */
	static class MyHandler extends Handler {
		WeakReference<CaptchaActivity> mActivity;

		MyHandler(CaptchaActivity activity) {
			mActivity = new WeakReference<CaptchaActivity>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			CaptchaActivity theActivity = mActivity.get();
			if (theActivity != null) {
				// 注册方法的网络请求回调
				if (message.what == MessageCode.REGISTER) {
					UMOResponse response = (UMOResponse) message.obj;
					// An error reply is reported first. Success is handled only when the response
					// is finished and the dialog still shows, and any other state closes the
					// dialog with a failure toast.
					if (response.isError()) {
						theActivity.doError(response.getErrorCode(), response.getErrorMsg());
						theActivity.hideProgress();
					} else if (response.isFinished() && theActivity.getmLoadingDialog().isShowing()) {
						String body = response.getContent();
						theActivity.hideProgress();
						try {
							JSONObject returnMsg = new JSONObject(body);
							String msg = returnMsg.getString("msg");
							String token = returnMsg.getString("token");

							if ((msg != null) && (msg.equals("SUCCESS"))) {
								UMOUtil.showToast(theActivity, R.string.register_success);
								UMOUtil.saveLoginInformation(theActivity, token, theActivity.mUserName,
										theActivity.mPassword);
								theActivity.registerSuccess();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (theActivity.getmLoadingDialog().isShowing()) {
							theActivity.hideProgress();
							UMOUtil.showToast(theActivity, R.string.register_fail);
						}
					}
				}
				// 修改手机号的网络请求回调
				else if (message.what == MessageCode.CHANGE_TELEPHONE) {
					UMOResponse response = (UMOResponse) message.obj;
					if (response.isError()) {
						theActivity.doError(response.getErrorCode(), response.getErrorMsg());
						theActivity.hideProgress();
					} else if (response.isFinished() && theActivity.getmLoadingDialog().isShowing()) {
						String body = response.getContent();
						theActivity.hideProgress();
						try {
							JSONObject returnMsg = new JSONObject(body);
							String msg = returnMsg.getString("msg");

							if ((msg != null) && (msg.equals("SUCCESS"))) {
								UMOUtil.showToast(theActivity, R.string.setting_selfinfo_changetelephone_success);
								theActivity.finish();
								ChangeInfoActivity.activityInstance.finish(1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (theActivity.getmLoadingDialog().isShowing()) {
							theActivity.hideProgress();
							UMOUtil.showToast(theActivity, R.string.setting_selfinfo_changetelephone_fail);
						}
					}
				}
				// 注册界面获取验证码的回调方法
				else if (message.what == MessageCode.GET_PHONE_CAPTCHA) {
					UMOResponse response = (UMOResponse) message.obj;
					// Here the finished-and-showing test comes first, so an error is reported only
					// for a finished response; otherwise a failure toast is shown while the dialog
					// stays up.
					if (response.isFinished() && theActivity.getmLoadingDialog().isShowing()) {
						String body = response.getContent();
						if (response.isError()) {
							theActivity.doError(response.getErrorCode(), response.getErrorMsg());
							theActivity.hideProgress();
						} else {
							theActivity.hideProgress();
							try {
								JSONObject returnMsg = new JSONObject(body);
								String msg = returnMsg.getString("msg");
								if ((msg != null) && (msg.equals("SUCCESS"))) {
									UMOUtil.showToast(R.string.captcha_send_success);
									theActivity.mCountDownButton.start();
								} else {
									UMOUtil.showToast(R.string.captcha_send_fail);
								}
							} catch (JSONException e) {
								UMOUtil.showToast(R.string.captcha_send_fail);
								e.printStackTrace();
							}
						}
					} else {
						if (theActivity.getmLoadingDialog().isShowing()) {
							UMOUtil.showToast(R.string.captcha_send_fail);
						}
					}
				}
				// 修改手机号界面获取验证码的回调方法
				else if (message.what == MessageCode.GET_CAPTCHA) {
					// Follows the same order as the register and phone-change branches: error
					// first, then a finished reply with the dialog up, else a failure toast.
					UMOResponse response = (UMOResponse) message.obj;
					if (response.isError()) {
						theActivity.doError(response.getErrorCode(), response.getErrorMsg());
						theActivity.hideProgress();
					}
					else if(response.isFinished() && theActivity.getmLoadingDialog().isShowing()){
						theActivity.hideProgress();
						String body = response.getContent();
						try {
							JSONObject returnMsg = new JSONObject(body);
							String msg = returnMsg.getString("msg");
							if ((msg != null) && (msg.equals("SUCCESS"))) {
								UMOUtil.showToast(theActivity, R.string.captcha_send_success);
								theActivity.mCountDownButton.start();
							} else {
								UMOUtil.showToast(theActivity, R.string.captcha_send_fail);
							}
						} catch (JSONException e) {
							UMOUtil.showToast(theActivity, R.string.captcha_send_fail);
							e.printStackTrace();
						}
					} else {
						if (theActivity.getmLoadingDialog().isShowing()) {
							theActivity.hideProgress();
							UMOUtil.showToast(theActivity, R.string.captcha_send_fail);
						}
					}
				}
			}
		}

	}

}
