/*
 * Lets the user change their password. The three fields are checked locally, then the old and new
 * passwords are SHA1-encoded and posted to the change-password endpoint, and the JSON reply
 * decides the outcome. A reply whose "msg" is "SUCCESS" clears the stored login data, opens
 * LoginActivity and finishes this screen. Any other reply shows a failure toast, and HTTP failures
 * go to doError, which maps server error codes to messages. The loading dialog is shared state:
 * replies are acted on only while it still shows, and cancelling it stops this activity's
 * requests.
 */
package cn.com.dorrario.UMO.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOFlexibleScrollView;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;
import cn.com.dorrario.UMO.login.LoginActivity;

import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends UMOActivity {
	private Button mChangePasswordButton;
	private UMOFlexibleScrollView mScrollView;
	private EditText mOldPasswordEditText;
	private EditText mNewPasswordEditText;
	private EditText mConfrimPasswordEditText;
	private String mOldPassword;
	private String mNewPassword;
	private String mConfirmPassword;

	/**
	 * Built once in initHttpHandler and passed to every change-password post, so initHttpHandler
	 * must run before a click can reach changePassword.
	 */
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private DialogInterface.OnCancelListener cancelListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.setting_changepasswordactivity_layout);
		((LinearLayout) findViewById(R.id.umo_activity))
				.setBackgroundColor(0xffcccccc);
		initHttpHandler();
		initView();
	}

	private void initHttpHandler() {
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (isExist()) {
					// A reply is handled only while the loading dialog is still up. If the user
					// cancelled the dialog, the cancel listener has already stopped the request,
					// and a late reply is dropped instead of logging the user out.
					if (ChangePasswordActivity.this.getmLoadingDialog().isShowing()) {
						ChangePasswordActivity.this.hideProgress();
						try {
							String msg = response.getString("msg");
							// On success the stored login is cleared and the user is sent to
							// LoginActivity. finish() removes this screen, so Back does not return
							// to it.
							if (msg != null && msg.equals("SUCCESS")) {
								UMOUtil.showToast(R.string.setting_selfinfo_changepassword_success);
								UMOUtil.clearLoginInformation(ChangePasswordActivity.this);
								Intent intent = new Intent(ChangePasswordActivity.this,
										LoginActivity.class);
								ChangePasswordActivity.this.startActivity(intent);
								ChangePasswordActivity.this.finish();
							} else {
								// 更改密码错误
								UMOUtil.showToast(R.string.setting_selfinfo_changepassword_fail);
							}
						} catch (JSONException e) {
							// 更改密码错误
							UMOUtil.showToast(R.string.setting_selfinfo_changepassword_fail);
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e,
					JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				if (isExist()) {
					// errorCode and errorMsg are fields inherited from UMOJsonHttpResponseHandler,
					// read here after super.onFailure has run.
					ChangePasswordActivity.this.doError(errorCode, errorMsg);
					ChangePasswordActivity.this.hideProgress();
				}
			}
		};
		cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				UMOHttpService.stop(ChangePasswordActivity.this, true);
			}
		};
		// Without this listener, dismissing the dialog would leave the post running.
		getmLoadingDialog().setOnCancelListener(cancelListener);
	}

	private void initView() {
		mMenuButton.setText("");
		mDownButton.setVisibility(View.GONE);
		mTextView.setText(R.string.setting_selfinfo_changepassword);
		mChangePasswordButton = (Button) findViewById(R.id.setting_selfinfo_changepassword);
		mScrollView = (UMOFlexibleScrollView) findViewById(R.id.setting_selfinfo_changepassword_scrollview);
		mOldPasswordEditText = (EditText) findViewById(R.id.setting_selfinfo_oldpassword_edittext);
		mNewPasswordEditText = (EditText) findViewById(R.id.setting_selfinfo_newpassword_edittext);
		mConfrimPasswordEditText = (EditText) findViewById(R.id.setting_selfinfo_confirmpassword_edittext);
		// Minimum height is the screen height less 69 dp converted to pixels. For example, height
		// 1920 and density 3.0 give 1920 - 207 = 1713 px, truncated by the int cast.
		mScrollView
				.setMinimumHeight((int) (mUMOApplication.getHeight() - 69.0 * mUMOApplication
						.getDensity()));
		mChangePasswordButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mChangePasswordButton) {
			mOldPassword = mOldPasswordEditText.getText().toString();
			mNewPassword = mNewPasswordEditText.getText().toString();
			mConfirmPassword = mConfrimPasswordEditText.getText().toString();
			// Each field must be 6 to 20 characters. An empty field fails, and so does one
			// containing a line break, because '.' does not match line terminators.
			if (Pattern.matches("^.{6,20}$", mOldPassword)
					&& Pattern.matches("^.{6,20}$", mNewPassword)
					&& Pattern.matches("^.{6,20}$", mConfirmPassword)) {
				// The match between new and confirm is checked only after all three lengths pass,
				// so a short, mismatched pair shows the invalid-password toast.
				if (!mNewPassword.equals(mConfirmPassword)) {
					UMOUtil.showToast(this, R.string.password_different);
				} else {
					changePassword();
				}
			} else {
				UMOUtil.showToast(this, R.string.password_invalid);
			}
		}
	}

	private void changePassword() {
		// The dialog is shown before the post because onSuccess ignores replies that arrive while
		// it is hidden.
		showProgress();

		RequestParams params = new RequestParams();
		// The server receives the UMOUtil.encode("SHA1", …) results, not the typed text, for both
		// the old and new password.
		params.add("oldPasswd", UMOUtil.encode("SHA1", mOldPassword));
		params.add("newPasswd", UMOUtil.encode("SHA1", mNewPassword));

		UMOHttpService.post("/setting/v1/changepasswd", params,
				jsonHttpResponseHandler);
	}

	/**
	 * A null errorCode shows nothing. Otherwise the code is parsed with Integer.parseInt, which
	 * throws on non-numeric text. Each code from 20101 to 20118 picks its own toast, for example
	 * "20115" gives old_passwd_error, and any other number shows the unknown-error text.
	 */
	public void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			int error = Integer.parseInt(errorCode);
			switch (error) {
			case 20101:
				UMOUtil.showToast(R.string.user_is_not_exist);
				break;
			case 20102:
				UMOUtil.showToast(R.string.realname_is_illegal);
				break;
			case 20103:
				UMOUtil.showToast(R.string.idcard_is_illegal);
				break;
			case 20104:
				UMOUtil.showToast(R.string.address_is_illegal);
				break;
			case 20105:
				UMOUtil.showToast(R.string.captcha_is_illegal);
				break;
			case 20106:
				UMOUtil.showToast(R.string.telephone_is_illegal);
				break;
			case 20107:
				UMOUtil.showToast(R.string.username_is_illegal);
				break;
			case 20108:
				UMOUtil.showToast(R.string.passwd_is_illegal);
				break;
			case 20109:
				UMOUtil.showToast(R.string.captcha_is_error);
				break;
			case 20110:
				UMOUtil.showToast(R.string.user_is_exist);
				break;
			case 20111:
				UMOUtil.showToast(R.string.login_failed);
				break;
			case 20112:
				UMOUtil.showToast(R.string.login_error);
				break;
			case 20113:
				UMOUtil.showToast(R.string.logout_error);
				break;
			case 20114:
				UMOUtil.showToast(R.string.telephone_exist);
				break;
			case 20115:
				UMOUtil.showToast(R.string.old_passwd_error);
				break;
			case 20116:
				UMOUtil.showToast(R.string.telephone_is_not_register);
				break;
			case 20117:
				UMOUtil.showToast(R.string.new_passwd_error);
				break;
			case 20118:
				UMOUtil.showToast(R.string.telephone_is_not_consistent);
				break;
			default:
				UMOUtil.showToast(R.string.unknow_login_error);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops this activity's pending requests before teardown so their callbacks do not outlive
		// it.
		UMOHttpService.stop(this, true);
		super.onDestroy();
	}

	// Base StaticHandler Class, used for handling message and provide context
	static class MyHandler extends Handler {
		/**
		 * Held weakly so a queued message does not keep a destroyed activity alive. handleMessage
		 * drops the message once the reference is cleared.
		 */
		WeakReference<ChangePasswordActivity> mActivity;

		MyHandler(ChangePasswordActivity activity) {
			mActivity = new WeakReference<ChangePasswordActivity>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			ChangePasswordActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			// Outcomes are checked in order. An error response goes to doError. A finished
			// response is parsed only while the dialog still shows. A hidden dialog means the user
			// cancelled. Anything else hides the dialog and reports failure.
			if (message.what == MessageCode.CHANGE_PASSWORD) {
				UMOResponse response = (UMOResponse) message.obj;
				if (response.isError()) {
					theActivity.doError(response.getErrorCode(),
							response.getErrorMsg());
					theActivity.hideProgress();
				} else if (response.isFinished()
						&& theActivity.getmLoadingDialog().isShowing()) {
					String body = response.getContent();
					theActivity.hideProgress();
					try {
						// A body that is not a JSON object, or one without "msg", lands in the
						// catch and shows the failure toast.
						JSONObject returnMsg = new JSONObject(body);
						String msg = returnMsg.getString("msg");
						if (msg != null && msg.equals("SUCCESS")) {
							UMOUtil.showToast(R.string.setting_selfinfo_changepassword_success);
							UMOUtil.clearLoginInformation(theActivity);
							Intent intent = new Intent(
									theActivity,
									LoginActivity.class);
							theActivity.startActivity(intent);
							theActivity.finish();
						} else {
							// 更改密码错误
							UMOUtil.showToast(R.string.setting_selfinfo_changepassword_fail);
						}
					} catch (JSONException e) {
						// 更改密码错误
						UMOUtil.showToast(R.string.setting_selfinfo_changepassword_fail);
					}
				} else if (!theActivity.getmLoadingDialog().isShowing()) {
					// The dialog is already gone, which happens when the user cancelled it, so
					// only the cancel message is shown.
					UMOUtil.showToast(R.string.cancel);
				} else {
					theActivity.hideProgress();
					UMOUtil.showToast(R.string.setting_selfinfo_changepassword_fail);
				}
			}
		}
	}
}
