/*
 * Sends free-text feedback. The text must be 1 to 500 characters long and is posted as "content"
 * to the feedback endpoint while the loading dialog is shown. A reply whose "msg" is "SUCCESS"
 * clears the field and shows a success toast. Other replies or unparsable JSON show the failure
 * toast. HTTP failures go to doError, and cancelling the dialog stops this activity's pending
 * requests.
 */
package cn.com.dorrario.UMO.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOImageButton;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends UMOActivity {
	private UMOImageButton mSubmitButton;
	private EditText mFeedbackEditText;
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private DialogInterface.OnCancelListener cancelListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.setting_feedback_layout);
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
					// A reply is acted on only while the dialog still shows, so a reply arriving
					// after the user cancelled is ignored.
					if (FeedbackActivity.this.getmLoadingDialog().isShowing()) {
						FeedbackActivity.this.hideProgress();
						try {
							String msg = response.getString("msg");
							if (msg != null && msg.equals("SUCCESS")) {
								// 意见反馈提交成功
								UMOUtil.showToast(R.string.setting_feedback_submit_success);
								// The text is cleared only on success, so after a failure the user
								// can resubmit without retyping.
								FeedbackActivity.this.mFeedbackEditText.setText("");
							} else {
								// 意见反馈提交错误
								UMOUtil.showToast(R.string.setting_feedback_submit_fail);
							}
						} catch (JSONException e) {
							// 意见反馈提交错误
							UMOUtil.showToast(R.string.setting_feedback_submit_fail);
							e.printStackTrace();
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
					// read after super.onFailure has run.
					FeedbackActivity.this.doError(errorCode, errorMsg);
					FeedbackActivity.this.hideProgress();
				}
			}
		};
		cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				UMOHttpService.stop(FeedbackActivity.this, true);
			}
		};
		getmLoadingDialog().setOnCancelListener(cancelListener);
	}

	private void initView() {
		mTextView.setText("意见反馈");
		mMenuButton.setText("");
		mDownButton.setVisibility(View.GONE);
		mSubmitButton = (UMOImageButton) findViewById(R.id.feedback_button);
		mFeedbackEditText = (EditText) findViewById(R.id.feedback_content);
		mSubmitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mSubmitButton) {
			String content = mFeedbackEditText.getText().toString();
			// Length is counted in UTF-16 chars. Whitespace-only text passes this check because
			// nothing is trimmed.
			if (content.length() <= 0) {
				UMOUtil.showToast(R.string.feedback_no_content);
			} else if (content.length() > 500) {
				UMOUtil.showToast(R.string.feedback_too_long);
			} else {
				RequestParams params = new RequestParams();
				params.add("content", content);

				UMOHttpService.post("/setting/v1/feedback", params,
						jsonHttpResponseHandler);

				// The dialog must be showing when the reply arrives, since onSuccess ignores
				// replies otherwise.
				showProgress();
			}
		}
	}

	/**
	 * For any non-null code the same unknown-error toast is shown, whatever its value.
	 * Integer.parseInt still throws on non-numeric text, so no toast appears in that case.
	 */
	private void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			Integer.parseInt(errorCode);
			UMOUtil.showToast(R.string.unknow_login_error);
		}
	}

}
