/*
 * Presents a login screen that posts the user name and a SHA1-encoded password to a login
 * endpoint. On a SUCCESS reply it saves the returned token and closes itself. Saved credentials in
 * shared preferences fill the fields and start an automatic login at startup. Replies arrive
 * through the JSON response handler built in initHttpHandler. A weakly referencing Handler
 * subclass also processes LOGIN messages and the RESIZE messages posted by the layout's resize
 * listener, which hide or show the register and forgot-password links. Cancelling the loading
 * dialog or destroying the activity stops pending requests.
 */
package cn.com.dorrario.UMO.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;

import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends UMOActivity {
	
	/**
	 * Counts resize callbacks so the second one can be skipped.
	 */
	private int count = 0;
	/**
	 * BIGGER and SMALLER travel in arg1 of RESIZE messages to tell the handler which way the
	 * layout changed.
	 */
	private static final int BIGGER = 0;
	private static final int SMALLER = 1;
	
	/**
	 * Set by the password watcher on any edit, so onClick re-hashes the field text instead of
	 * reusing the saved hash.
	 */
	private boolean passwordChange = false;
	private boolean isLogout = false;
	private boolean isLogin = false;
	/**
	 * Assigned only when the register screen is opened from this activity.
	 */
	public static LoginActivity instance;
	private EditText mUserNameEditText;
	private EditText mPasswordEditText;
	private Button mUserNameClearButton;
	private Button mPasswordClearButton;
	private Button mLoginButton;
	private TextView mRegisterTextView;
	private TextView mForgetTextView;
	private LoginRelativeLayout mLoginLayout;
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private DialogInterface.OnCancelListener cancelListener;
	
	private String msg;
	private String token;
	private String mUserName;
	/**
	 * Holds the SHA1 hash of the password, either loaded from preferences or computed in onClick,
	 * never the raw text.
	 */
	private String mPassword;
	
	private LinearLayout mLayout;
	/**
	 * Reset to true in each onResume so the first focus on the password field clears it.
	 */
	private boolean firstInput;

	private MyHandler handler = new MyHandler(this);
	/**
	 * The weak reference lets the activity be collected while messages are still queued; every
	 * branch first checks that it is still alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<LoginActivity> mActivity;

		MyHandler(LoginActivity activity) {
			mActivity = new WeakReference<LoginActivity>(activity);
		}

		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message message) {
			LoginActivity theActivity = mActivity.get();
			if (theActivity != null) {
				if (message.what == MessageCode.LOGIN) {
					UMOResponse response = (UMOResponse)message.obj; 
					if (response.isError()) {
						theActivity.doError(response.getErrorCode(), response.getErrorMsg());
						theActivity.hideProgress();
					} else if (response.isFinished() && theActivity.getmLoadingDialog().isShowing()) {
						String body = response.getContent();
						JSONObject returnMsg;
						try {
							returnMsg = new JSONObject(body);
							theActivity.msg = returnMsg.getString("msg");
							theActivity.token = returnMsg.getString("token");
							if (theActivity.msg != null && theActivity.msg.equals("SUCCESS")) {
								theActivity.loginSuccess();
							} else {
								UMOUtil.showToast(theActivity,R.string.login_fail);
							}
						} catch (JSONException e) {
							theActivity.hideProgress();
							e.printStackTrace();
						}
	                } else if (!theActivity.getmLoadingDialog().isShowing()) {
	                	UMOUtil.showToast(theActivity,R.string.cancel);
	                } else {
	                	theActivity.hideProgress();
						UMOUtil.showToast(theActivity,R.string.login_fail);
	                }
				} else if (message.what == MessageCode.RESIZE) {
					if (message.arg1 == BIGGER) {
						theActivity.mForgetTextView.setVisibility(View.VISIBLE);
						theActivity.mRegisterTextView.setVisibility(View.VISIBLE);
					} else if (message.arg1 == SMALLER) {
						theActivity.mForgetTextView.setVisibility(View.GONE);
						theActivity.mRegisterTextView.setVisibility(View.GONE);
					}
				}

			}
		}
	}
	
	/**
	 * Extras are read before initView because initView uses isLogout. initHttpHandler must run
	 * before initView because auto-login there posts with jsonHttpResponseHandler.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.login_activity_layout);
		Intent intent = getIntent();
		isLogout = intent.getBooleanExtra("isLogout", false);
		isLogin = intent.getBooleanExtra("isLogin", false);
		mLayout = (LinearLayout)findViewById(R.id.umo_activity);
		mLayout.setBackgroundColor(Color.WHITE);
		initHttpHandler();
		initView();
	}
	
	private void initHttpHandler() {
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// A reply that arrives after the loading dialog was cancelled is dropped here, so
				// it cannot log the user in.
				if(isExist() && LoginActivity.this.getmLoadingDialog().isShowing()) {
					try {
						LoginActivity.this.msg = response.getString("msg");
						LoginActivity.this.token = response.getString("token");
						if (LoginActivity.this.msg != null && LoginActivity.this.msg.equals("SUCCESS")) {
							LoginActivity.this.loginSuccess();
						} else {
							LoginActivity.this.hideProgress();
							UMOUtil.showToast(R.string.login_fail);
						}
					} catch (JSONException e) {
						LoginActivity.this.hideProgress();
						e.printStackTrace();
					}
 			    }
			}
			
			@Override
			public void onFailure(int statusCode,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, throwable, errorResponse);
				if(isExist()) {
					// errorCode and errorMsg are not declared in this class; the super.onFailure
					// call comes first and the values are passed on to doError.
					LoginActivity.this.doError(errorCode, errorMsg);
					LoginActivity.this.hideProgress();
				}
			}
		};
		cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the loading dialog aborts the in-flight login request.
				UMOHttpService.stop(LoginActivity.this,true);
			}
		};
		
		getmLoadingDialog().setOnCancelListener(cancelListener);
	}
	
	private void initView() {
		mMenuButton.setText("");
		mDownButton.setVisibility(View.GONE);
		mTextView.setText(R.string.login_title);
		// The menu button leads to NewMenuActivity only when this screen was opened with isLogout.
		if (isLogout) {
			mMenuButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, NewMenuActivity.class);
					startActivity(intent);
				}
			});
		}
		mLoginLayout = (LoginRelativeLayout)findViewById(R.id.login_layout);
		mLoginButton = (Button)findViewById(R.id.login_button);
		mRegisterTextView = (TextView)findViewById(R.id.login_register);
		mForgetTextView = (TextView)findViewById(R.id.login_forgetpassword);
		mUserNameEditText = (EditText)findViewById(R.id.login_username_edittext);
		mPasswordEditText = (EditText)findViewById(R.id.login_password_edittext);
		mUserNameClearButton = (Button)findViewById(R.id.login_username_clearbutton);
		mPasswordClearButton = (Button)findViewById(R.id.login_password_clearbutton);
		mLoginButton.setOnClickListener(this);
		mRegisterTextView.setOnClickListener(this);
		mForgetTextView.setOnClickListener(this);
		mUserNameClearButton.setOnClickListener(this);
		mPasswordClearButton.setOnClickListener(this);
		mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On the first focus after a resume the field is emptied, so the user types a
				// fresh password rather than editing the filled-in text.
				if (hasFocus && firstInput) {
					((EditText)v).setText("");
					firstInput = false;
				}
			}
		});
		
		SharedPreferences preferences = getSharedPreferences("umo_preferences",Context.MODE_PRIVATE);
		mUserName = preferences.getString("username", null);
		mPassword = preferences.getString("password", null);
		// Auto-login needs both stored values. The password watcher is attached only later, so
		// setting the field text here leaves passwordChange false and login() sends the stored
		// hash.
		if (mUserName != null && mPassword != null) {
			mUserNameEditText.setText(mUserName);
			mPasswordEditText.setText("0000000000");
			mUserNameClearButton.setVisibility(View.VISIBLE);
			mPasswordClearButton.setVisibility(View.VISIBLE);
			login();
		}
		
		mUserNameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					mUserNameClearButton.setVisibility(View.VISIBLE);
				} else {
					mUserNameClearButton.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mPasswordEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					mPasswordClearButton.setVisibility(View.VISIBLE);
				} else {
					mPasswordClearButton.setVisibility(View.GONE);
				}
				// Any change counts, including clearing with the clear button or the first-focus
				// reset.
				passwordChange = true;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mLoginLayout.setOnResizeListener(new LoginRelativeLayout.OnResizeListener() {
			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// Example: the first callback makes count 1 and posts a message, the second (count
				// 2) posts nothing, and the third and later ones post again.
				++count;
				if (count != 2) {
					int change = BIGGER;
					// A shrinking height (h smaller than oldh) hides the links; an equal or taller
					// height shows them.
					if (h < oldh) {
						change = SMALLER;
					}
					Message msg = handler.obtainMessage();
					msg.what = MessageCode.RESIZE;
					msg.arg1 = change;
					msg.sendToTarget();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		firstInput = true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The forgot-password screen is started with request code 0. When it returns
		// RESULT_CANCELED with a true "success" extra, the old password text is cleared.
		if (requestCode == 0 && resultCode == RESULT_CANCELED && data != null) {
			boolean isSuccessful = data.getBooleanExtra("success", false);
			if (isSuccessful) {
				mPasswordEditText.setText("");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mLoginButton) {
			mUserName = mUserNameEditText.getText().toString();
			// If the field was never edited and a hash is already stored, the stored hash is kept;
			// otherwise the current field text is hashed. Hashing happens before validation, while
			// the checks below use the raw field text.
			if (passwordChange || mPassword == null) {
				mPassword = UMOUtil.encode("SHA1", mPasswordEditText.getText().toString());
			}
			if (mUserName.isEmpty()) {
				UMOUtil.showToast(this, R.string.username_empty);
			} else if (mPasswordEditText.getText().toString().isEmpty()) {
				UMOUtil.showToast(this, R.string.password_empty);
			} else if (!Pattern.matches("^[a-zA-Z_0-9]{3,32}$", mUserName)) {
				UMOUtil.showToast(this, R.string.username_invalid);
			} else if (!Pattern.matches("^.{6,20}$", mPasswordEditText.getText().toString())) {
				UMOUtil.showToast(this, R.string.password_invalid);
			} else {
				login();
			}
		} else if (v == mRegisterTextView) {
			Intent intent = new Intent(this, RegisterActivity.class);
			instance = this;
			startActivity(intent);
		} else if (v == mForgetTextView) {
			Intent intent = new Intent(this, ForgetPasswordActivity.class);
			startActivityForResult(intent, 0);
		} else if (v == mUserNameClearButton) {
			mUserNameEditText.setText(R.string.empty);
		} else if (v == mPasswordClearButton) {
			mPasswordEditText.setText(R.string.empty);
		}
	}
	
	/**
	 * showProgress runs before the post because both response paths act only while the loading
	 * dialog is showing.
	 */
	private void login() {
		showProgress();
        RequestParams params = new RequestParams();
        params.add("userName", mUserName);
        params.add("passwd", mPassword);
        Log.e("LoginActivity", "userName:" + mUserName);
        UMOHttpService.post("/setting/v1/login", params, jsonHttpResponseHandler);
	}
	
	/**
	 * Login data is saved first. NewMenuActivity is opened only when the screen was launched with
	 * isLogout or isLogin; otherwise finish() simply returns to the previous screen.
	 */
	private void loginSuccess() {
		UMOUtil.saveLoginInformation(this, token, mUserName, mPassword);
		if(isLogout || isLogin) {
			Intent intent = new Intent(this, NewMenuActivity.class);
			startActivity(intent);
		}
		UMOUtil.showToast(this,R.string.login_success);
		hideProgress();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to NewMenuActivity after a logout instead of closing. Either way the event is
		// consumed and not passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isLogout) {
				Intent intent = new Intent();
				intent.setClass(this, NewMenuActivity.class);
				startActivity(intent);
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);	
		}
	}
	
	/**
	 * A null code shows nothing. A code that is not a number makes Integer.parseInt throw
	 * NumberFormatException. Recognised codes get their own message, and any other number gets the
	 * generic one.
	 */
	public void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			switch (Integer.parseInt(errorCode)) {
			case 20107:
				UMOUtil.showToast(R.string.username_is_illegal);
				break;
			case 20108:
				UMOUtil.showToast(R.string.passwd_is_illegal);
				break;
			case 20111:
				UMOUtil.showToast(R.string.login_failed);
				break;
			case 20112:
				UMOUtil.showToast(R.string.login_error);
				break;
			default:
				UMOUtil.showToast(R.string.unknow_login_error);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pending requests are stopped before teardown so their callbacks do not act on a
		// destroyed activity.
		UMOHttpService.stop(this,true);
		super.onDestroy();
	}
	
}
