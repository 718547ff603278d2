/*
 * Shows a list filled by ExampleListAdapter under the title bar from UMOActivity, with the menu
 * button relabelled as back and the down button hidden. The back button is made unclickable for a
 * moment after each resume and again once tapped, so repeated taps are ignored.
 */
package cn.com.dorrario.UMO.park;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;

public class ParkExampleActivity extends UMOActivity{
	private ListView mListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.park_exampleactivity_layout);
		initView();
	}
	
	private void initView(){
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setDividerHeight(2);
		mListView.setAdapter(new ExampleListAdapter(ParkExampleActivity.this));
		
		mMenuButton.setText(R.string.back);
		mDownButton.setVisibility(View.GONE);
		mTextView.setText(R.string.park_example);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Keep the back button disabled for a short moment after resuming
		mMenuButton.setClickable(false);
		mMenuButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				mMenuButton.setClickable(true);
			}
		}, 1000);
	}
	
	@Override
    public void onClick(View v) {
    	// Disabling the button before super.onClick makes later taps do nothing until onResume
    	// runs again and re-enables it after 1000 ms.
    	if(v == mMenuButton){
    		v.setClickable(false);
		}
    	super.onClick(v);
	}
}
