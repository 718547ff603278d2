/*
 * Shows the user's current point total and the point exchange rules. onCreate requests
 * /points/v1/total, and on success the handler shows totalScore and then requests
 * /points/v1/rules. One shared handler tells the two replies apart by request URI and joins the
 * rules list into newline-separated text.
 */
package cn.com.dorrario.UMO.bonus;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分兑换规则 Activity
 */
public class BonusRuleActivity extends UMOActivity{
	
	private TextView ruleText,bonus_Current_TextView;
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	/**
	 * Reset before each rules reply, so the text isn't appended twice.
	 */
	private String rules="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.bonus_rule_layout);
		init();
		initHttpHandler();
		showProgress();
		UMOHttpService.get("/points/v1/total", null, jsonHttpResponseHandler);
		
	}
	private void initHttpHandler(){
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(response);
				if(isExist()){
					// Both requests go through this one handler, so the request URI decides which
					// branch parses the reply.
					String url = getRequestURI().toString();
					if(url.contains("/points/v1/rules")){
						rules="";
						try {
								JSONArray list = response.getJSONArray("list");
								for(int i=0;i<list.length();i++){
									String rule = list.getString(i);
									// Each rule ends with a newline, e.g. ["a","b"] gives
									// "a\nb\n".
									rules+=rule+"\n";
								}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ruleText.setText(rules);
					}else if(url.contains("/points/v1/total")){
						try {
							String totalScore = response.getString("totalScore");
							bonus_Current_TextView.setText(totalScore);
							// The rules are requested only after totalScore is read; if that key
							// is missing, the exception skips the rules request.
							UMOHttpService.get("/points/v1/rules", null, jsonHttpResponseHandler);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					hideProgress();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e,
					JSONObject jsonObject) {
				
				super.onFailure(statusCode, e, jsonObject);
				// On failure the raw error JSON is written into the rules text view.
				if (jsonObject != null) {
					ruleText.setText(jsonObject.toString());
				}
				if(isExist()){
					hideProgress();
				}
			}
		};
	}
	
	private void init(){
		ruleText=(TextView)findViewById(R.id.bonus_ruletext);
		// An alpha of 50 out of 255 leaves the rules background mostly transparent.
		ruleText.getBackground().setAlpha(50);
		mTextView.setText(getResources().getString(R.string.bonus_title));
		mDownButton.setVisibility(View.GONE);
		bonus_Current_TextView = (TextView) findViewById(R.id.bonus_exchange_current_value_textview);
	}

}
