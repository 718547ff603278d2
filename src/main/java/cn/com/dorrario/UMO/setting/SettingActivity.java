/*
 * Shows a settings menu of seven text rows and a logout button. A row tap opens the activity class
 * stored at the same index of the activitys table. The table has one entry, so only row 0 opens a
 * screen (SelfInfoActivity) and taps on the other rows do nothing. Logout asks for confirmation,
 * opens the login screen, posts the logout request with MessageCode.LOGOUT and clears the stored
 * login data.
 */
package cn.com.dorrario.UMO.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOFlexibleScrollView;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.login.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class SettingActivity extends UMOActivity implements AdapterView.OnItemClickListener {
	
    /**
     * Indexed by list position, so entries must follow the row order in setListData; each entry
     * added here makes the next row navigable.
     */
    private static final Activitys[] activitys = {
            new Activitys(SelfInfoActivity.class),
    };

	private CornerListView mListView;
	
	private List<Map<String, String>> listData = null;
	
	private Button mLogoutButton;
	
	private UMOFlexibleScrollView mScrollView;
	
	private SimpleAdapter adapter = null;
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 this.baseSetContentView(R.layout.setting_activity_layout);
		 initView();
	 }
	
	
	
    /**
     * Holds the activity class that a menu row opens.
     */
    private static class Activitys {
        private final Class<? extends Activity> activityClass;
        public Activitys(Class<? extends Activity> activityClass) {
            this.activityClass = activityClass;
        }
    }
	
	public void onClick(View v) {
		super.onClick(v);
		if (v == mLogoutButton) {
			UMOUtil.showDialog(SettingActivity.this, R.string.setting_confirm_logout,
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The login screen is opened before the logout post and the clearing
							// of login data; no response handler is passed, so the result is not
							// read here.
							Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
							startActivity(intent);
							ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
							UMOHttpService.post("/setting/v1/logout", params, null, MessageCode.LOGOUT);
							UMOUtil.clearLoginInformation(SettingActivity.this);
						}
					});
		}
	}
	
	private void initView() {
		mMenuButton.setVisibility(View.GONE);
		mTextView.setText(R.string.setting_title);
		mListView = (CornerListView)findViewById(R.id.setting_listview);
		mLogoutButton = (Button)findViewById(R.id.setting_logout);
		mScrollView = (UMOFlexibleScrollView)findViewById(R.id.setting_scrollview);
		// Screen height minus 69 density units, the same rule SelfInfoActivity uses for its scroll
		// view.
		mScrollView.setMinimumHeight((int)(mUMOApplication.getHeight()
				- 69.0 * mUMOApplication.getDensity()));
		mLogoutButton.setOnClickListener(SettingActivity.this);
		setListData();
		adapter = new SimpleAdapter(getApplicationContext(), listData, 
				R.layout.setting_listview_item_layout, new String[]{"text"},
				new int[]{R.id.setting_list_item_text});
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
	}
	
	/**
	 * Row order defines the positions that onItemClick looks up in activitys; only row 0 has a
	 * target.
	 */
	private void setListData() {
		listData = new ArrayList<Map<String,String>>();
		Map<String, String> map = new HashMap<String, String>();
    	map.put("text", getString(R.string.setting_selfinfo));  
    	listData.add(map);
    	
    	map = new HashMap<String, String>();
    	map.put("text", getString(R.string.setting_bankaccount));  
    	listData.add(map);

    	map = new HashMap<String, String>();
    	map.put("text", getString(R.string.setting_pet));  
    	listData.add(map);

    	map = new HashMap<String, String>();
    	map.put("text", getString(R.string.setting_smallcar));  
    	listData.add(map);
    	
    	map = new HashMap<String, String>();
    	map.put("text", getString(R.string.setting_telephoneaccount));  
    	listData.add(map);
    	
    	map = new HashMap<String, String>();
    	map.put("text", getString(R.string.setting_store));  
    	listData.add(map);
    	
    	map = new HashMap<String, String>();
    	map.put("text", getString(R.string.setting_settings));  
    	listData.add(map);
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        // The bounds check makes taps on rows without a table entry do nothing; for example,
        // position 3 is past the single entry.
        if (position < activitys.length) {
            Intent intent = new Intent(this, activitys[position].activityClass);
            startActivity(intent);
        }
	}
}
