/*
 * Edits one profile field of the current user: real name, telephone, address or ID card number,
 * chosen by the Intent's "type" extra. onCreate reads the title and type, builds the shared HTTP
 * response handler, then initView picks the edit box and fills it from the UserInformation
 * singleton. Tapping the change button checks the text against a regex for that type. A telephone
 * change asks the server for an SMS captcha and opens CaptchaActivity, while every other type
 * posts all three profile fields with the edited one replaced. Responses come back through the
 * handler, which shows toasts and finishes the screen with a "success" extra.
 */
package cn.com.dorrario.UMO.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;
import cn.com.dorrario.UMO.login.CaptchaActivity;

import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeInfoActivity extends UMOActivity {
	/**
	 * The values of these type constants matter: onClick turns them into indices of names, so
	 * reordering them changes which request field is overwritten.
	 */
	public static final int REAL_NAME = 0;
	public static final int TELEPHONE = 1;
	public static final int ADDRESS = 2;
	public static final int ID_CARD = 3;
	
	/**
	 * Holds the three fields posted to linkuserinfo. It has no telephone entry, so types above
	 * TELEPHONE are shifted down by one before indexing.
	 */
	public static final String[] names = {
			"realName",
			"address",
			"idCard"
	};
	
	private String mTitle;
	private String mContent;
	private int mType;
	private EditText mEditText;
	private Button mChangeButton;
	/**
	 * Captured at click time so the captcha response can forward the typed number to
	 * CaptchaActivity.
	 */
	private String mNewContent;
	private UserInformation instance;
	/**
	 * Static reference, assigned to this activity just before CaptchaActivity is started.
	 */
	public static ChangeInfoActivity activityInstance;
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private DialogInterface.OnCancelListener cancelListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.setting_changeinfoactivity_layout);
		// 设置父layout的背景色为浅灰色
		((LinearLayout)this.findViewById(R.id.umo_activity)).setBackgroundColor(Color.LTGRAY);
		Intent intent = getIntent();
		mTitle = intent.getStringExtra("title");
		// A missing "type" extra falls back to REAL_NAME.
		mType = intent.getIntExtra("type", REAL_NAME);
		instance = UserInformation.getInstance();
		initHttpHandler();
		initView();
	}
	
	private void initHttpHandler() {
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// One handler serves both endpoints, so the request URL decides which result
				// branch runs.
				String url = getRequestURI().toString();
				// Results are only acted on while the loading dialog is still showing. If the user
				// cancelled it with back, cancelListener has already stopped the request and any
				// late response is dropped here.
				if (isExist() && ChangeInfoActivity.this.getmLoadingDialog().isShowing()) {
					ChangeInfoActivity.this.hideProgress();
					if (url.contains("/setting/v1/phonecaptcha")) {
						try {
							String msg = response.getString("msg");
							if (msg != null && msg.equals("SUCCESS")) {
								UMOUtil.showToast(R.string.captcha_send_success);
								ChangeInfoActivity.activityInstance = ChangeInfoActivity.this;
								Intent intent = new Intent(ChangeInfoActivity.this, CaptchaActivity.class);
								intent.putExtra("telephone", mNewContent);
								intent.putExtra("isRegister", false);
								ChangeInfoActivity.this.startActivity(intent);
							} else {
								UMOUtil.showToast(R.string.captcha_send_fail);
							}
						} catch (JSONException e) {
							UMOUtil.showToast(R.string.captcha_send_fail);
							e.printStackTrace();
						}
					} else if (url.contains("/setting/v1/linkuserinfo")) {
						try {
							String msg = response.getString("msg");
							if (msg != null && msg.equals("SUCCESS")) {
								UMOUtil.showToast(R.string.setting_selfinfo_bind_success);
								// 返回到接口信息页面去
								Intent intent = ChangeInfoActivity.this.getIntent();
								intent.putExtra("success", true);
								// The success flag travels in the "success" extra of the returned
								// Intent, while the result code is RESULT_CANCELED.
								ChangeInfoActivity.this.setResult(RESULT_CANCELED, intent);
								ChangeInfoActivity.this.finish();
							} else {
								UMOUtil.showToast(R.string.setting_selfinfo_bind_fail);
							}
						} catch (JSONException e) {
							UMOUtil.showToast(R.string.setting_selfinfo_bind_fail);
							e.printStackTrace();
						}
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				if (isExist()) {
					// errorCode and errorMsg are fields of the handler, read after super.onFailure
					// has run.
					ChangeInfoActivity.this.doError(errorCode, errorMsg);
					ChangeInfoActivity.this.hideProgress();
				}
			}
		};
		cancelListener = new DialogInterface.OnCancelListener() {//点击后退暂停网络请求
			
			@Override
			public void onCancel(DialogInterface dialog) {
				UMOHttpService.stop(ChangeInfoActivity.this, true);
			} 
		};
		// Backing out of the progress dialog stops this activity's pending requests instead of
		// leaving them running.
		getmLoadingDialog().setOnCancelListener(cancelListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	private void initView() {
		mMenuButton.setText("");
		mDownButton.setVisibility(View.GONE);
		mTextView.setText(mTitle);
		mChangeButton = (Button)findViewById(R.id.change_button);
		// Address uses the multi-line box and the other types use the single-line one; telephone
		// and ID card also switch to a numeric keyboard.
		switch (mType) {
		case REAL_NAME:
			// 点击真实姓名
			mEditText = (EditText)findViewById(R.id.change_short_text);
			mEditText.setVisibility(View.VISIBLE);
			mEditText.setHint(R.string.setting_selfinfo_change_realname_hint);
			mContent = instance.getRealName();
			break;
		case TELEPHONE:
			// 点击手机号
			mEditText = (EditText)findViewById(R.id.change_short_text);
			mEditText.setVisibility(View.VISIBLE);
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			mEditText.setHint(R.string.setting_selfinfo_change_telephone_hint);
			mContent = instance.getTelephone();
			break;		
		case ADDRESS:
			//点击地址 
			mEditText = (EditText)findViewById(R.id.change_long_text);
			mEditText.setVisibility(View.VISIBLE);
			mContent = instance.getAddress();
			mEditText.setHint(R.string.setting_selfinfo_change_address_hint);
			break;
		case ID_CARD:
			// 点击身份证号
			mEditText = (EditText)findViewById(R.id.change_short_text);
			mEditText.setVisibility(View.VISIBLE);
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			mEditText.setHint(R.string.setting_selfinfo_change_idcard_hint);
			mContent = instance.getIdCard();
			break;
		default:
			break;
		}
		mChangeButton.setOnClickListener(this);
		// Pre-fills the box with the stored value so the user edits the current data instead of
		// typing it again.
		mEditText.setText(mContent);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mChangeButton) {
			mNewContent = mEditText.getText().toString();
			switch (mType) {
			case REAL_NAME:
				// Accepts an empty string, or up to 20 Latin letters or 10 CJK characters, then an
				// optional single dot, then another such run. For example "Anna.Lee" passes, while
				// "Anna Lee" fails because a space is not allowed.
				if (!Pattern.matches("^$|^([a-zA-Z]{0,20}|[\u4e00-\u9fa5]{0,10})[.]{0,1}([a-zA-Z]{0,20}|[\u4e00-\u9fa5]{0,10})$", mNewContent)) {
					UMOUtil.showToast(this, R.string.realname_invalid);
					return;
				}
				break;
			case TELEPHONE:
				// Needs exactly 11 digits starting with 13, 15 or 18. "13812345678" passes, while
				// "14712345678" and a 10-digit number fail.
				if (!Pattern.matches("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$", mNewContent)) {
					UMOUtil.showToast(this, R.string.telephone_invalid);
					return;
				}
				// A new telephone number is not posted directly. A captcha is requested first and
				// this branch returns, so the shared bind code below never runs for TELEPHONE.
				showProgress();
				RequestParams params = new RequestParams();
				params.add("telephone", mNewContent);
				UMOHttpService.get("/setting/v1/phonecaptcha", params, jsonHttpResponseHandler);
				return;
			case ADDRESS:
				// Accepts an empty string, or 5 to 100 characters made of word characters,
				// whitespace, CJK, comma, period, colon, full-width comma or ampersand. A
				// 4-character address is rejected.
				if (!Pattern.matches("^$|^[\\w\\d\\s\u4e00-\u9fa5,.:\uff0c&]{5,100}$", mNewContent)) {
					UMOUtil.showToast(this, R.string.address_invalid);
					return;
				}
				break;
			case ID_CARD:
				// Accepts an empty string, 15 digits, or 17 digits followed by a digit, X or x.
				if (!Pattern.matches("^$|^(\\d{15}$|^\\d{17}(\\d|X|x))$", mNewContent)) {
					UMOUtil.showToast(this, R.string.idcard_invalid);
					return;
				}
				break;
			default:
				break;
			}
			showProgress();
			String realName = instance.getRealName();
			String address = instance.getAddress();
			int i = mType;
			// names skips "telephone" at index 1, so types after TELEPHONE shift down by one:
			// ADDRESS (2) becomes index 1, "address", ID_CARD (3) index 2, "idCard". TELEPHONE never
			// reaches this point because its branch returns early.
			if (mType > TELEPHONE) {
				i = i - 1;
			}
			// All three fields are sent so the server receives a full record. The stored value of
			// the edited field is removed and replaced with the new text. For ADDRESS, i is 2 - 1
			// = 1, so "address" is swapped for mNewContent.
			RequestParams params = new RequestParams();
			params.add("realName", realName);
			params.add("address", address);
			params.add("idCard", instance.getIdCard());
			params.remove(names[i]);
			params.add(names[i], mNewContent);
			UMOHttpService.post("/setting/v1/linkuserinfo", params, jsonHttpResponseHandler);
		}
	}
	
	/**
	 * The int argument is not read. This sets the same result as a successful bind and then closes
	 * the screen.
	 */
	public void finish(int i) {
		Intent intent = getIntent();
		intent.putExtra("success", true);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	/**
	 * A null errorCode shows no toast at all. A code that is not numeric makes parseInt throw
	 * NumberFormatException. Codes not listed below fall through to a generic error toast.
	 */
	public void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			int error = Integer.parseInt(errorCode);
			switch (error) {
			case 20101:// 用户不存在
				UMOUtil.showToast(R.string.user_is_not_exist);
				break;
			case 20102:// 修改真实姓名非法
				UMOUtil.showToast(R.string.realname_is_illegal);
				break;
			case 20103:// 修改身份证号非法
				UMOUtil.showToast(R.string.idcard_is_illegal);
				break;
			case 20104:// 修改地址非法
				UMOUtil.showToast(R.string.address_is_illegal);
				break;
			case 20114://修改手机号错误，手机号已存在
				UMOUtil.showToast(R.string.telephone_exist);
				break;
			default:
				UMOUtil.showToast(R.string.unknow_login_error);
				break;
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Stops this activity's outstanding requests before it is destroyed, so their callbacks
		// stop arriving.
		UMOHttpService.stop(this, true);
		super.onDestroy();
	}
	
	/**
	 * Handles the same two results when they arrive as Message objects carrying a UMOResponse. The
	 * activity is held weakly, so a pending message does not keep a finished activity alive, and
	 * messages that arrive after it is collected are ignored.
	 */
	static class MyHandler extends Handler {
		WeakReference<ChangeInfoActivity> mActivity;
		
		MyHandler(ChangeInfoActivity activity) {
			mActivity = new WeakReference<>(activity);
		}
		
		@Override
		public void handleMessage(Message message) {
			ChangeInfoActivity theActivity = mActivity.get();
			if (theActivity != null) {
				if (message.what == MessageCode.BIND_USER_INFORMATION) {
					// 绑定用户信息的结果
					UMOResponse response = (UMOResponse) message.obj;
					// For binding, an error is reported first, even when the loading dialog is no
					// longer showing.
					if (response.isError()) {
						theActivity.doError(response.getErrorCode(), response.getErrorMsg());
						theActivity.hideProgress();
					} else if (response.isFinished() && theActivity.getmLoadingDialog().isShowing()) {
						theActivity.hideProgress();
						String body = response.getContent();
						try {
							String msg = new JSONObject(body).getString("msg");
							if (msg != null && msg.equals("SUCCESS")) {
								UMOUtil.showToast(R.string.setting_selfinfo_bind_success);
								Intent intent = theActivity.getIntent();
								intent.putExtra("success", true);
								theActivity.setResult(RESULT_CANCELED, intent);
								theActivity.finish();
							} else {
								UMOUtil.showToast(R.string.setting_selfinfo_bind_fail);
							}
						} catch (JSONException e) {
							UMOUtil.showToast(R.string.setting_selfinfo_bind_fail);
							e.printStackTrace();
						}
					} else if (theActivity.getmLoadingDialog().isShowing()) {
						theActivity.hideProgress();
						UMOUtil.showToast(R.string.setting_selfinfo_bind_fail);
					}
				} else if (message.what == MessageCode.GET_PHONE_CAPTCHA) {
					// 发送验证码的结果
					UMOResponse response = (UMOResponse) message.obj;
					// For the captcha, the error check sits inside the finished check, which is
					// the reverse of the bind branch above.
					if (response.isFinished() && theActivity.getmLoadingDialog().isShowing()) {
						String body = response.getContent();
						if (response.isError()) {
							theActivity.doError(response.getErrorCode(), response.getErrorMsg());
							theActivity.hideProgress();
						} else {
							theActivity.hideProgress();
							try {
								String msg = new JSONObject(body).getString("msg");
								if (msg != null && msg.equals("SUCCESS")) {
									UMOUtil.showToast(R.string.captcha_send_success);
									ChangeInfoActivity.activityInstance = theActivity;
									Intent intent = new Intent(theActivity, CaptchaActivity.class);
									intent.putExtra("telephone", theActivity.mNewContent);
									intent.putExtra("isRegister", false);
									theActivity.startActivity(intent);
								} else {
									UMOUtil.showToast(R.string.captcha_send_fail);
								}
							} catch (JSONException e) {
								UMOUtil.showToast(R.string.captcha_send_fail);
								e.printStackTrace();
							}
						}
					} else if (theActivity.getmLoadingDialog().isShowing()) {
						UMOUtil.showToast(R.string.captcha_send_fail);
					}
				}
			}
		}
	}
}
