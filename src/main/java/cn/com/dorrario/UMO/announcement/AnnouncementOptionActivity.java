/*
 * Edits the four announcement type flags with one switch per type, starting from the values
 * AnnouncementActivity sends and returning them when the user leaves. A shared SwitchListener
 * updates whichever flag matches each switch's numeric tag. Both the back button and the back key
 * go through checkData, which returns the flags only when at least one is set and otherwise shows
 * a toast.
 */
package cn.com.dorrario.UMO.announcement;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;

/**
 * Lets the user switch announcement types on and off and returns the four flags with result code
 * ANN_OPTION_RETURN.
 */
public class AnnouncementOptionActivity extends UMOActivity {

	public static final String TAG = "cn.com.dorrario.UMO.Announcement";
	private ASwitchView  switchView_water,switchView_gas,switchView_park,switchView_cons;
	/**
	 * -1 means unknown; when any extra is missing, initSwitches leaves all four at their read
	 * values and does not touch the switches.
	 */
	int waterFlag = -1,gasFlag = -1,parkFlag = -1,consFlag = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.announcement_option_layout);		
		
		switchView_water = (ASwitchView)findViewById(R.id.switch_water);
		switchView_gas = (ASwitchView)findViewById(R.id.switch_gas);
		switchView_park = (ASwitchView)findViewById(R.id.switch_park);
		switchView_cons = (ASwitchView)findViewById(R.id.switch_cons);
		
		SwitchListener switchListener = new SwitchListener(); 
		switchView_water.setOnChangedListener(switchListener); 
		switchView_gas.setOnChangedListener(switchListener); 
		switchView_park.setOnChangedListener(switchListener); 
		switchView_cons.setOnChangedListener(switchListener); 
				
		mMenuButton.setText(getString(R.string.back));
		mDownButton.setVisibility(View.GONE);				
		mTextView.setText(R.string.ann_rss);
		initSwitches();
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkData();
			}
		});
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){

			checkData();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void checkData(){
		// The sum of four 0/1 flags is below 1 only when all are 0; for example, 0+1+0+0 passes.
		if((waterFlag+gasFlag+parkFlag+consFlag)<1){
			UMOUtil.showToast(this, "请至少选择一种类型的公告!");
		}else{
			returnOption();
		}
	}
	
	private void returnOption(){
		Intent intent = new Intent();
        intent.putExtra("water", waterFlag);
        intent.putExtra("gas", gasFlag);
        intent.putExtra("park", parkFlag);
        intent.putExtra("cons", consFlag);
		// The result code must equal ANN_OPTION_RETURN for AnnouncementActivity to apply the
		// flags.
		setResult(MessageCode.ANN_OPTION_RETURN, intent);
    	finish();
	}
	
	private void initSwitches(){
		Intent intent = getIntent();		
		// Values from AnnouncementActivity's extras, with -1 for an absent extra.
		waterFlag = intent.getIntExtra("water", -1);
		gasFlag = intent.getIntExtra("gas", -1);
		parkFlag = intent.getIntExtra("park", -1);
		consFlag = intent.getIntExtra("cons", -1);
		if((waterFlag == -1)||(gasFlag == -1)||(parkFlag == -1)||(consFlag == -1)){
			return;
		}
		if(waterFlag == 0){
			switchView_water.setChecked(false);
		}else if(waterFlag == 1){
			switchView_water.setChecked(true);
		}
		if(gasFlag == 0){
			switchView_gas.setChecked(false);
		}else if(gasFlag == 1){
			switchView_gas.setChecked(true);
		}
		if(parkFlag == 0){
			switchView_park.setChecked(false);
		}else if(parkFlag == 1){
			switchView_park.setChecked(true);
		}
		if(consFlag == 0){
			switchView_cons.setChecked(false);
		}else if(consFlag == 1){
			switchView_cons.setChecked(true);
		}
	}
	
	/**
	 * Switch tags 1 to 4 pick water, gas, parking and construction; any other number changes
	 * nothing.
	 */
	public class SwitchListener implements ASwitchView.OnChangedListener{   
	    @Override     
	    public void OnChanged(ASwitchView switchView,boolean checkState) {     
	        int flag = (checkState)?1:0;
	        String tag = switchView.getTag()+"";
	        int tagNumber = Integer.parseInt(tag);
	        switch (tagNumber) {
			case 1:
				waterFlag = flag;
				break;
			case 2:
				gasFlag = flag;
				break;
			case 3:
				parkFlag = flag;
				break;
			case 4:
				consFlag = flag;
				break;
			default:
				break;
			}
	       }     
	} 
}
