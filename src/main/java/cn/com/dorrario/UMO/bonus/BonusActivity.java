/*
 * Shows the points screen: it fetches the user's point totals, stores them in the shared
 * UserInformation singleton, and only then places the exchange fragment in the content area. A
 * two-tab RadioGroup then swaps the content between the exchange fragment and a history fragment.
 * The menu button closes the screen, and the down button opens the rule screen for a result. A
 * failed totals request goes through doError. Cancelling the loading dialog calls
 * UMOHttpService.stop for this activity.
 */
package cn.com.dorrario.UMO.bonus;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.login.LoginActivity;
import cn.com.dorrario.UMO.setting.UserInformation;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BonusActivity extends UMOActivity {
	private DialogInterface.OnCancelListener cancelListener;
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private RadioGroup radioGroup;
	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.bonus_activity_layout);
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTextView.setText(getString(R.string.bonus_title));
		mDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BonusActivity.this, BonusRuleActivity.class);
				BonusActivity.this.startActivityForResult(intent,	2051);
			}
		});

		fragmentManager=getFragmentManager();
		radioGroup = (RadioGroup) findViewById(R.id.bonus_tab);
		// The first tab is checked before the listener is attached, so this call creates no
		// fragment; the first fragment is placed only after the totals arrive.
		radioGroup.check(radioGroup.getChildAt(0).getId());

		//切换选项卡的时候需要切换更新fragment
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				FragmentTransaction transaction=fragmentManager.beginTransaction();
				// The child index of the checked button picks the page: index 1 gives the history
				// fragment, and any other index, such as 0, gives the exchange fragment.
				if (group.indexOfChild(findViewById(checkedId))==1) {
					Fragment fragment=new BonusHistoryFragment(BonusActivity.this);
					transaction.replace(R.id.bonus_content, fragment);
					transaction.commit();
				}else{
					Fragment fragment=new BonusExchangeFlagment(BonusActivity.this);
					transaction.replace(R.id.bonus_content, fragment);
					transaction.commit();
				}
			}
		});
		// This must run before the request below, because the handler passed to get is assigned
		// here, and the dialog's cancel listener is attached before showProgress.
		initHttpHandler();
		showProgress();
		UMOHttpService.get("/points/v1/total", null, jsonHttpResponseHandler);
	}

	private void initHttpHandler() {
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (isExist()) {
					BonusActivity.this.hideProgress();
					try {
						// getString throws JSONException if a key is absent; the progress is then
						// already hidden, but no fragment is placed.
						UserInformation.getInstance().setTotalScore(response.getString("totalScore"));
						UserInformation.getInstance().setCurrentUserRank(response.getString("currentUserRank"));						
						UserInformation.getInstance().setUserExchangeScore(response.getString("userExchangeScore"));
						//默认页面加载兑换页信息，在fragment子页面加载
						FragmentTransaction transaction=fragmentManager.beginTransaction();
						Fragment fragment=new BonusExchangeFlagment(BonusActivity.this);
						transaction.replace(R.id.bonus_content, fragment);
						transaction.commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				if (isExist()) {
					// errorCode and errorMsg are fields inherited by the handler, read after
					// super.onFailure has run.
					BonusActivity.this.doError(errorCode,errorMsg);
					BonusActivity.this.hideProgress();
				}
			}
		};
		
		cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				UMOHttpService.stop(BonusActivity.this, true);
			}
		};
		getmLoadingDialog().setOnCancelListener(cancelListener);
	}
	
	/**
	 * UMO异常提示
	 */
	public void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			// A null code is ignored, but a non-numeric code makes parseInt throw
			// NumberFormatException.
			int error = Integer.parseInt(errorCode);
			Log.e("Bonus--errorcode",errorCode+"=="+errorMsg);
			switch (error) {
			case 20119: // 用户未登录
				UMOUtil.clearLoginInformation(BonusActivity.this);
				Intent intent=new Intent();
				intent.setClass(this, LoginActivity.class);
				intent.putExtra("isLogin", true);
				startActivity(intent);
				// Finishing after starting the login screen means Back from login does not return
				// to this screen.
				finish();
				UMOUtil.showToast(R.string.reload_hint);
				break;
			default:
				UMOUtil.showToast(R.string.other_io_exception);
				break;
			}
		}
	}
}
