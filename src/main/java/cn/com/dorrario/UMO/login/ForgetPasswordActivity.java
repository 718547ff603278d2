/*
 * Lets the user request account recovery by telephone number. A tap on the fetch button checks the
 * number against a mobile-number pattern, shows the loading dialog and sends a GET to the
 * forgotpasswd endpoint. On a SUCCESS reply the screen hands its own launching intent back to the
 * caller, with a success flag set, and finishes. Error codes become toasts through doError.
 * Cancelling the dialog, or destroying the activity, stops the requests tied to this activity.
 */
package cn.com.dorrario.UMO.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;

import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends UMOActivity {

	private EditText mTelephoneEditText;
	private Button mFetchButton;
	private DialogInterface.OnCancelListener cancelListener;
	private String mTelephone;
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.login_forgetactivity_layout);

		initHttpHandler();
		initView();

	}

	/**
	 * 初始化HttpHandler，设置请求回调接口，并设置进度条的监听器
	 */
	private void initHttpHandler() {
		// Any reply whose msg is SUCCESS returns to the caller; any other msg, or a body without
		// msg, shows the failure toast.
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(ForgetPasswordActivity.this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Replies are ignored once the activity is gone or the dialog has been dismissed.
				if (isExist()) {
					if (getmLoadingDialog().isShowing()) {
						hideProgress();
						try {
							String msg = response.getString("msg");
							if ((msg != null) && (msg.equals("SUCCESS"))) {
								UMOUtil.showToast(R.string.login_findinformation_success);
								// Reuses the launching intent as the result. The caller gets
								// RESULT_CANCELED either way, so it must read the success extra to
								// tell success apart.
								Intent intent = getIntent();
								intent.putExtra("success", true);
								setResult(RESULT_CANCELED, intent);
								finish();
							} else {
								UMOUtil.showToast(R.string.login_findinformation_fail);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							UMOUtil.showToast(R.string.login_findinformation_fail);
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				if (isExist()) {
					doError(errorCode, errorMsg);
					hideProgress();
				}
			}
		};

		cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the loading dialog aborts the requests tied to this activity.
				UMOHttpService.stop(ForgetPasswordActivity.this, true);
			}
		};

		getmLoadingDialog().setOnCancelListener(cancelListener);
	}

	/**
	 * 初始化界面view
	 */
	private void initView() {
		mMenuButton.setText(R.string.back);
		mDownButton.setVisibility(View.GONE);
		mTextView.setText(R.string.login_findinformation);
		mTelephoneEditText = (EditText) findViewById(R.id.login_telephoneedittext);
		mFetchButton = (Button) findViewById(R.id.find_ok_button);
		mFetchButton.setOnClickListener(this);
	}

	/**
	 * 重写按钮的点击响应事件
	 */
	public void onClick(View v) {
		super.onClick(v);
		if (v == mFetchButton) {
			mTelephone = mTelephoneEditText.getText().toString();
			// Accepts 11 digits starting with 13, 15 or 18, e.g. "13812345678" passes,
			// "14812345678" fails on the prefix and "1381234567" fails on length.
			String cmccRegex = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
			if (!(Pattern.matches(cmccRegex, mTelephone))) {
				UMOUtil.showToast(ForgetPasswordActivity.this, R.string.telephone_invalid);
				return;
			} else {
				findPassword();
			}
		}
	}

	/**
	 * 忘记密码的方法
	 */
	private void findPassword() {
		showProgress();
		RequestParams params = new RequestParams(); // 无需判断用户名是否为空
		params.add("telephone", mTelephone);
		UMOHttpService.get("/setting/v1/forgotpasswd", params, jsonHttpResponseHandler);
	}

	/**
	 * 根据返回的错误码，进行错误处理
	 */
	public void doError(String errorCode, String errorMsg) {
		// A null code shows nothing, and a code that isn't an integer makes parseInt throw
		// NumberFormatException. Each listed code has its own toast, and any other number gets the
		// generic one.
		if (errorCode != null) {
			int error = Integer.parseInt(errorCode);
			switch (error) {
			case 20105:
				UMOUtil.showToast(R.string.captcha_is_illegal);
				break;
			case 20117:
				UMOUtil.showToast(R.string.new_passwd_error);
				break;
			case 20103:
				UMOUtil.showToast(R.string.idcard_is_illegal);
				break;
			case 20116:
				UMOUtil.showToast(R.string.telephone_is_not_register);
				break;
			case 20101:
				UMOUtil.showToast(R.string.user_is_not_exist);
				break;
			default:
				UMOUtil.showToast(R.string.unknow_login_error);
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
	 * Handles FIND_PASSWORD messages with the same outcomes as the HTTP callback. The
	 * WeakReference lets the activity be collected while messages wait, and a collected activity
	 * makes each message a no-op.
	 */
	static class MyHandler extends Handler {
		WeakReference<ForgetPasswordActivity> mActivity;

		MyHandler(ForgetPasswordActivity activity) {
			mActivity = new WeakReference<ForgetPasswordActivity>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			ForgetPasswordActivity theActivity = mActivity.get();
			if (theActivity != null) {
				if (message.what == MessageCode.FIND_PASSWORD) {
					UMOResponse response = (UMOResponse) message.obj;
					// An error is reported first. A finished reply is handled only while the
					// dialog shows, and any other state closes the dialog with a failure toast.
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
								UMOUtil.showToast(R.string.login_findinformation_success);
								Intent intent = theActivity.getIntent();
								intent.putExtra("success", true);
								theActivity.setResult(RESULT_CANCELED, intent);
								theActivity.finish();
							} else {
								UMOUtil.showToast(R.string.login_findinformation_fail);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							UMOUtil.showToast(R.string.login_findinformation_fail);
						}
					} else {
						if (theActivity.getmLoadingDialog().isShowing()) {
							theActivity.hideProgress();
							UMOUtil.showToast(R.string.login_findinformation_fail);
						}
					}
				}
			}
		}

	}

}
