/*
 * Runs a sign-up form with four fields: user name, password, confirmation and telephone. Each
 * field is checked on focus loss and again on the register button, and a tick or cross icon is set
 * beside it. The user name is also checked on the server through /setting/v1/checkuser. When the
 * button started that check, a "NO" reply runs register() again. Once every rule passes,
 * getCaptcha() asks /setting/v1/captcha to send a code, and a "SUCCESS" reply opens
 * CaptchaActivity with the name, encoded password and telephone. The flags userExit, check, auto
 * and registerStop carry state between the click, the asynchronous replies and register().
 */
package cn.com.dorrario.UMO.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;
import cn.com.dorrario.UMO.common.http.UMOURL;

import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 注册界面
 */

public class RegisterActivity extends UMOActivity implements View.OnFocusChangeListener { 
	/**注册按钮*/
	private Button mRegisterButton;
	/**验证图片按钮*/
	private ImageView mUserNameImageView,mPasswordImageView,mConfirmPasswordImageView,mTelephoneImageView;
	/**填写输入框*/
	private EditText mUserNameEditText,mPasswordEditText,mConfirmPasswordEditText,mTelephoneEditText;
	/**验证用户名进度条*/
	private ProgressBar mCheckExitProgressBar;	
	/**
	 * Opens the server address dialog; it is made visible only when UMOApplication.isAutoServer is
	 * set.
	 */
	private TextView mSettingServierButton;
	
	/**
	 * Result of the last name check; it stays true until a reply says "NO", and onResume sets it
	 * back to true.
	 */
	private boolean userExit = true;
	/**
	 * True once a name check has been sent; error replies and onResume clear it, so the next click
	 * sends the check again.
	 */
	private boolean check = false;
	/**
	 * Set when the register button starts or waits on a name check, so that a "NO" reply carries
	 * on with register(); a "YES" reply clears it.
	 */
	private boolean auto = false;
	/**
	 * While true, getCaptcha() is not called, and later failing fields only get a cross icon
	 * without a toast, so only the first problem is shown as a toast.
	 */
	private boolean registerStop = false;
	
	/**
	 * Set to this activity just before CaptchaActivity is started after a successful captcha
	 * reply.
	 */
	public static RegisterActivity instance;
	
	private String mTelephone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.login_registeractivity_layout);
		initHttpHandler();
		initView();
	}
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private DialogInterface.OnCancelListener cancelListener;
	
	private void initHttpHandler(){
		// One handler serves both requests; replies are told apart by whether the request URI
		// contains the captcha path or the checkuser path.
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				String url = getRequestURI().toString();
				if(!isExist()) {
					return;
				}
				else if(RegisterActivity.this.getmLoadingDialog().isShowing() || !url.contains("/setting/v1/captcha")){
					RegisterActivity.this.hideProgress();
				}else {
	                return;
	            } 
				if(url.contains("/setting/v1/captcha")){
					try {
						String msg = response.getString("msg");
						if(msg!=null && msg.equals("SUCCESS")){// 成功
							UMOUtil.showToast(R.string.captcha_send_success);
							instance = RegisterActivity.this;
							Intent intent = new Intent(RegisterActivity.this,CaptchaActivity.class);
							// mPassword holds the value from UMOUtil.encode, not the typed text.
							intent.putExtra("username",mUserName);
							intent.putExtra("password",mPassword);
							intent.putExtra("telephone",mTelephone);
							RegisterActivity.this.startActivity(intent);
						}else{
							UMOUtil.showToast(R.string.captcha_send_fail);
						}
					} catch (JSONException e) {
						UMOUtil.showToast(R.string.captcha_send_fail);
						e.printStackTrace();
					}
				}
				else if(url.contains("/setting/v1/checkuser")){
					mUserNameImageView.setVisibility(View.VISIBLE);
					mCheckExitProgressBar.setVisibility(View.GONE);
					try {
						String msg = response.getString("msg");
						// "NO" means the name is free; if the button is waiting on this check,
						// registerStop is cleared and register() validates the other fields again
						// and may request the captcha.
						if(msg!=null && msg.equals("NO")){// 不存在用户
							userExit = false;
			        		mUserNameImageView.setImageResource(R.drawable.check_right);
			        		if(auto){
			        			registerStop = false;
			        			register();
			        		}
						}else if (msg!=null && msg.equals("YES")) {//存在用户
							userExit = true;
							mUserNameImageView.setImageResource(R.drawable.check_wrong);
							UMOUtil.showToast(R.string.register_userexit);
							auto = false;
						}else{
							UMOUtil.showToast(R.string.username_check_error);
							check = false;
							mUserNameImageView.setImageResource(R.drawable.check_wrong);
						}
					}catch (JSONException e) {
						UMOUtil.showToast(R.string.username_check_error);
						check = false;
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, java.lang.Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				if(!isExist()) {
					return;
				}
				// Server error codes go to doError; for a failed name check the spinner is also
				// hidden and check is cleared so the check is retried on the next click.
				RegisterActivity.this.doError(errorCode, errorMsg);
				RegisterActivity.this.hideProgress();
				if(getRequestURI().toString().contains("/setting/v1/checkuser")){
					mCheckExitProgressBar.setVisibility(View.GONE);
					UMOUtil.showToast(R.string.username_check_error);
					check = false;
				}
			}
		};
		
		// Cancelling the loading dialog asks UMOHttpService to stop this activity's requests; a
		// captcha reply that still arrives is then dropped by the dialog test in onSuccess.
		cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				UMOHttpService.stop(RegisterActivity.this, true);
			}
		};
		getmLoadingDialog().setOnCancelListener(cancelListener);
	}

	/**
	 * 用户名
	 */
	private String mUserName;
	/**
	 * 密码
	 */
	private String mPassword;
	/**
	 * 确认密码
	 */
	private String mConfirmPassword;
	
	/**初始化View*/
	private void initView(){
		// These header views come from UMOActivity; the menu text is blanked and the down button
		// is hidden on this screen.
		mMenuButton.setText("");
		mDownButton.setVisibility(View.GONE);
		mTextView.setText(R.string.register_title);	
		mRegisterButton = (Button)findViewById(R.id.register_register_button);
		mUserNameEditText = (EditText)findViewById(R.id.register_username_edittext);
		mPasswordEditText = (EditText)findViewById(R.id.register_password_edittext);
		mConfirmPasswordEditText = (EditText)findViewById(R.id.register_confirmpassword_edittext);
		mTelephoneEditText = (EditText)findViewById(R.id.register_telephone_edittext);
		mUserNameImageView = (ImageView)findViewById(R.id.register_username_checkimage);
		mPasswordImageView = (ImageView)findViewById(R.id.register_password_checkimage);
		mConfirmPasswordImageView = (ImageView)findViewById(R.id.register_confirmpassword_checkimage);
		mTelephoneImageView = (ImageView)findViewById(R.id.register_telephone_checkimage);
		mCheckExitProgressBar = (ProgressBar)findViewById(R.id.register_username_checkbar);
		mSettingServierButton = (TextView)findViewById(R.id.set_server_button);
		
		mRegisterButton.setOnClickListener(this);
		mUserNameEditText.setOnFocusChangeListener(this);
		mPasswordEditText.setOnFocusChangeListener(this);
		mConfirmPasswordEditText.setOnFocusChangeListener(this);
		mTelephoneEditText.setOnFocusChangeListener(this);
		mSettingServierButton.setOnClickListener(this);
		
		if(UMOApplication.isAutoServer){
			mSettingServierButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this screen, for example back from CaptchaActivity, resets the flags; with
		// check false, the next click checks the name again even if it is unchanged.
		userExit = true;
		check = false;
		auto = false;
		registerStop = true;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == mRegisterButton){
			registerStop = false;
			// temp keeps the name from the previous click or check, so a changed name can be
			// detected below.
			String temp = mUserName;
			mUserName = mUserNameEditText.getText().toString();
			// The password is encoded at once, so the emptiness test at 227 and the length rules
			// in register() read the typed text, not mPassword.
			mPassword = UMOUtil.encode("SHA1",mPasswordEditText.getText().toString());
			mConfirmPassword = mConfirmPasswordEditText.getText().toString();
			mTelephone = mTelephoneEditText.getText().toString();
			
			// If any field is empty, one toast is shown, the empty fields get a cross, and
			// registerStop is set so the later checks only update icons.
			if(mUserName.isEmpty() || mPassword.isEmpty() 
					|| mConfirmPassword.isEmpty() || mTelephone.isEmpty()){
				UMOUtil.showToast(this, R.string.register_empty);
				if(mUserName.isEmpty()){
					mUserNameImageView.setImageResource(R.drawable.check_wrong);
	        	}
	        	if(mPasswordEditText.getText().toString().isEmpty()){
	        		mPasswordImageView.setImageResource(R.drawable.check_wrong);
	        	}
	        	if(mConfirmPassword.isEmpty()){
	        		mConfirmPasswordImageView.setImageResource(R.drawable.check_wrong);
	        	}
	        	if(mTelephone.isEmpty()){
	        		mTelephoneImageView.setImageResource(R.drawable.check_wrong);
	        	}
				registerStop = true;
			}else{
				registerStop = false;
			}
			
			// Examples: "ab" fails because it has only two characters, and "user_01" passes.
			if(!Pattern.matches("^[a-zA-Z_0-9]{3,32}$", mUserName)){// 用户名:  3~32位的数字，大小写字母，下划线
				if(!registerStop){
					UMOUtil.showToast(this, R.string.username_invalid);
				}
				mUserNameImageView.setImageResource(R.drawable.check_wrong);
				registerStop = true;
			}
			if(Pattern.matches("^[a-zA-Z_0-9]{3,32}$", mUserName)){// 用户名:  3~32位的数字，大小写字母，下划线
				// A new name starts a check; auto lets its reply resume registration, and
				// registerStop keeps the register() call below to icon updates until then.
				if(mUserName == null || ( mUserName!=null && !mUserName.equals(temp))) {
					check = false;
					checkExit(mUserName);
					auto = true;
					registerStop = true;
				}
				// The check has finished because the spinner is hidden: a taken name blocks
				// registration, otherwise registerStop stays as it is and register() can go on
				// straight away.
				if(check && !mCheckExitProgressBar.isShown()){
					if(userExit){
						UMOUtil.showToast(this, R.string.username_exit);
						registerStop = true;
					}
				}else if(!check){
					checkExit(mUserName);
					auto = true;
					registerStop = true;
				}else{// the name check is still running: its reply goes on with the registration
					auto = true;
					registerStop = true;
				}
			}
			// Always called; with registerStop set, it only refreshes the icons for password,
			// confirmation and telephone.
			register();
		}else if(v== mSettingServierButton){
			// Lets the user edit the server host and port used for all requests.
			final Dialog dialog = new Dialog(this);
			dialog.setTitle("服务目录");
			dialog.setContentView(R.layout.umo_setting_server_dialog_layout);
			final EditText ip = (EditText)dialog.findViewById(R.id.server_ip_edit);
			final EditText port = (EditText)dialog.findViewById(R.id.server_port_edit);
			final Button ok = (Button)dialog.findViewById(R.id.dialog_ok);
			Button cancel = (Button)dialog.findViewById(R.id.dialog_cancel);
			ip.setText(UMOURL.kBaseIp);
			port.setText(UMOURL.kBasePort);
			ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UMOURL.kBaseIp = ip.getText().toString();
					UMOURL.kBasePort = port.getText().toString();
					UMOURL.kBaseURL = "http://" + UMOURL.kBaseIp + ":" +UMOURL.kBasePort;
					dialog.dismiss();
					// The three values are saved to "umo_preferences"; commit writes them
					// synchronously.
					SharedPreferences preferences = getSharedPreferences("umo_preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("kBaseIp", UMOURL.kBaseIp);
					editor.putString("kBasePort", UMOURL.kBasePort);
					editor.putString("kBaseURL", UMOURL.kBaseURL);
					editor.commit();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * Checks that the password text is 6 to 20 characters, that the confirmation matches it and
	 * has the same length range, and that the telephone matches the pattern. Each failure sets a
	 * cross and registerStop. The captcha is requested only if registerStop was false on entry and
	 * no check here failed. Example: "13812345678" passes ("138" then eight digits, eleven in
	 * all); "12812345678" fails.
	 */
	private void register() {
		if(!Pattern.matches("^.{6,20}$", mPasswordEditText.getText().toString())){
        	if(!registerStop){
        		UMOUtil.showToast(this, R.string.password_invalid);
        	}
        	mPasswordImageView.setImageResource(R.drawable.check_wrong);
        	registerStop = true;
        }else{
        	mPasswordImageView.setImageResource(R.drawable.check_right);
        }
        if((!mConfirmPassword.equals(mPasswordEditText.getText().toString())) 
        		|| (!Pattern.matches("^.{6,20}$", mConfirmPassword))){
        	if(!registerStop){
        		UMOUtil.showToast(this, R.string.confirmpassword_invalid);
        	}
        	mConfirmPasswordImageView.setImageResource(R.drawable.check_wrong);
        	registerStop = true;
        }else{
        	mConfirmPasswordImageView.setImageResource(R.drawable.check_right);
        }
        if(!Pattern.matches("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$", mTelephone)){
        	if(!registerStop){
        		UMOUtil.showToast(this, R.string.telephone_invalid);
        	}
        	mTelephoneImageView.setImageResource(R.drawable.check_wrong);
        	registerStop = true;
        }else{
        	mTelephoneImageView.setImageResource(R.drawable.check_right);
        }
        if(!registerStop){
        	registerStop = false;
        	getCaptcha();
        }
	}

	/**
	 * 请求获取验证码
	 */
	private void getCaptcha() {
		// The loading dialog shown here also decides whether a later captcha reply is acted on.
		showProgress();
		RequestParams params = new RequestParams();
		params.add("telephone",mTelephone);
		UMOHttpService.get("/setting/v1/captcha", params, jsonHttpResponseHandler);
	}
	
	/**
	 * 检查填写信息输入是否正确
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The cast holds because this listener is set only on the four EditTexts.
		String temp=((EditText)v).getText().toString();
		if(v == mUserNameEditText){// 3~32位的数字，大小写字母，下划线
			if(!hasFocus){
				if(temp!=null){
					if(!Pattern.matches("^[a-zA-Z_0-9]{3,32}$",temp)){
		        		mUserNameImageView.setImageResource(R.drawable.check_wrong);
		        		UMOUtil.showToast(R.string.username_invalid);
		        	}else{
		        		// A name is checked only if it differs from the last name checked; auto is
		        		// not set here, so a "NO" reply only sets the tick.
		        		if(mUserName==null || (mUserName!=null && !mUserName.equals(temp))){
		        			checkExit(temp);
		        		}
		        	}
				}
        	}
		}else if(v == mPasswordEditText){// 6~20位任意字符
			if(!hasFocus){
				if(!Pattern.matches("^.{6,20}$",temp)){
					mPasswordImageView.setImageResource(R.drawable.check_wrong);
					UMOUtil.showToast(R.string.password_invalid);
				}else{
					mPasswordImageView.setImageResource(R.drawable.check_right);
					// The encoded password is cached on a valid blur; the confirmation gets a tick
					// only when it already matches, and it keeps its icon otherwise.
					mPassword = UMOUtil.encode("SHA1",temp);
					if(temp.equals(mConfirmPasswordEditText.getText().toString())){
						mConfirmPasswordImageView.setImageResource(R.drawable.check_right);
					}
				}
        	}
		}else if(v == mConfirmPasswordEditText){
			if(!hasFocus){
				// Only equality with the password is tested here; register() also applies the 6 to
				// 20 length rule to the confirmation.
				if(!temp.equals(mPasswordEditText.getText().toString())){
		        	mConfirmPasswordImageView.setImageResource(R.drawable.check_wrong);
		        	UMOUtil.showToast(R.string.confirmpassword_invalid);
		        }else{
		        	mConfirmPasswordImageView.setImageResource(R.drawable.check_right);
		        }
        	}
		}else if(v == mTelephoneEditText){
			if(!hasFocus){
				if(!Pattern.matches("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$",temp)){
		        	mTelephoneImageView.setImageResource(R.drawable.check_wrong);
		        	UMOUtil.showToast(R.string.telephone_invalid);
		        }else{
		        	mTelephoneImageView.setImageResource(R.drawable.check_right);
		        	// The telephone is cached only when it passes the pattern.
		        	mTelephone = temp;
		        }
        	}
		}
	}
	
	
	/**
	 * 请求检查用户名是否存在
	 */
	private void checkExit(String userName) {
		// The tick icon is hidden and the spinner shown until the reply arrives; mUserName records
		// the name sent, so later comparisons skip a repeat check.
		mUserNameImageView.setVisibility(View.GONE);
		check = true;
		mCheckExitProgressBar.setVisibility(View.VISIBLE);
		mUserName = userName;
		RequestParams params = new RequestParams();
		params.add("userName",mUserName);
		UMOHttpService.get("/setting/v1/checkuser", 
				params, jsonHttpResponseHandler); 
	}

	/**
	 * 根据服务端错误码提示错误
	 */
	public void doError(String errorCode,String errorMsg){
		// A null code shows nothing. Code 20106 or 20114 shows its message and marks the
		// telephone, 20107 marks the user name, and any other code shows a general error.
		if(errorCode==null){
			return;
		}
		int error = Integer.parseInt(errorCode);
		switch (error) {
			case 20106:{
				UMOUtil.showToast(R.string.telephone_is_illegal);
				mTelephoneImageView.setImageResource(R.drawable.check_wrong);
			}
				break;
			case 20107:{
				UMOUtil.showToast(R.string.username_is_illegal);
				mUserNameImageView.setImageResource(R.drawable.check_wrong);
			}
				break;
			case 20114:{
				UMOUtil.showToast(R.string.telephone_exist);
				mTelephoneImageView.setImageResource(R.drawable.check_wrong);
			}
				break;
			default:{
				UMOUtil.showToast(R.string.unknow_login_error);
			}
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Asks UMOHttpService to stop this activity's requests before the activity is torn down.
		UMOHttpService.stop(this, true);
		super.onDestroy();
	}
	
	/**
	 * 处理验证码(1282)和用户名检查(1281)的返回消息
	 */
	static class MyHandler extends Handler {
		/**
		 * Held weakly, so the handler does not keep a finished activity alive; messages that
		 * arrive after the activity has been collected are ignored.
		 */
		WeakReference<RegisterActivity> mActivity;
		
		MyHandler(RegisterActivity activity){
			mActivity = new WeakReference<RegisterActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message message) {
			RegisterActivity theActivity = mActivity.get();
			if(theActivity == null){
				return;
			}
			// A GET_CAPTCHA message carries a UMOResponse. An error goes to doError. A finished
			// response opens CaptchaActivity on "SUCCESS", but only while the loading dialog is
			// showing.
			if(message.what == MessageCode.GET_CAPTCHA){
				UMOResponse response = (UMOResponse)message.obj;
				if(response.isError()){
					theActivity.doError(response.getErrorCode(), response.getErrorMsg());
					theActivity.hideProgress();
				}else if(response.isFinished() && theActivity.getmLoadingDialog().isShowing()){
					theActivity.hideProgress();
					String body = response.getContent();
					try {
						String msg = new JSONObject(body).getString("msg");
						if(msg!=null && msg.equals("SUCCESS")){// 成功
							UMOUtil.showToast(theActivity, R.string.captcha_send_success);
							instance = theActivity;
							Intent intent = new Intent(theActivity,CaptchaActivity.class);
							intent.putExtra("username",theActivity.mUserName);
							intent.putExtra("password",theActivity.mPassword);
							intent.putExtra("telephone",theActivity.mTelephone);
							theActivity.startActivity(intent);
						}else{
							UMOUtil.showToast(theActivity, R.string.captcha_send_fail);
						}
					} catch (JSONException e) {
						UMOUtil.showToast(theActivity, R.string.captcha_send_fail);
						e.printStackTrace();
					}
				}else if(theActivity.getmLoadingDialog().isShowing()){
					theActivity.hideProgress();
					UMOUtil.showToast(theActivity, R.string.captcha_send_fail);
				}
			}else if(message.what == MessageCode.CHECK_USER_EXIT){
				UMOResponse response = (UMOResponse)message.obj;
				if(response.isError()){
					theActivity.doError(response.getErrorCode(), response.getErrorMsg());
					theActivity.hideProgress();
				}else if(response.isFinished()){
					theActivity.mUserNameImageView.setVisibility(View.VISIBLE);
					theActivity.mCheckExitProgressBar.setVisibility(View.GONE);
					String body = response.getContent();
					try {
						String msg = new JSONObject(body).getString("msg");
						if(msg!=null && msg.equals("NO")){// 不存在用户
							theActivity.userExit = false;
							theActivity.mUserNameImageView.setImageResource(R.drawable.check_right);
							if(theActivity.auto){
								theActivity.registerStop = false;
								theActivity.register();
							}
						}else if (msg!=null && msg.equals("YES")) {//存在用户
							theActivity.userExit = true;
							theActivity.mUserNameImageView.setImageResource(R.drawable.check_wrong);
							UMOUtil.showToast(R.string.register_userexit);
							theActivity.auto = false;
						}else{
							UMOUtil.showToast(R.string.username_check_error);
							theActivity.check = false;
							theActivity.mUserNameImageView.setImageResource(R.drawable.check_wrong);
						}
					}catch (JSONException e) {
						UMOUtil.showToast(R.string.username_check_error);
						theActivity.check = false;
						e.printStackTrace();
					}
				}else{
					theActivity.mCheckExitProgressBar.setVisibility(View.GONE);
					UMOUtil.showToast(R.string.username_check_error);
					theActivity.check = false;
				}
			}
		}
	}
	
}
