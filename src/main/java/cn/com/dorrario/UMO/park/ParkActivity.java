/*
 * Parking map screen built on the shared map activity. It names its list and detail screens, sets
 * the radius range, supplies a four-entry legend, and creates a ParkMapListener whose starting
 * radius lies within that range. It also shows the menu and down buttons, hides search, and holds
 * the down button off briefly after each resume.
 */
package cn.com.dorrario.UMO.park;

import android.os.Bundle;
import android.view.View;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.map.UMOMapActivity;
import cn.com.dorrario.UMO.common.map.UMOMapListener;

import java.util.HashMap;

public class ParkActivity extends UMOMapActivity {
	
	public ParkActivity(){
		mListActivityName = "cn.com.dorrario.UMO.park.ParkListActivity";
		mDetailName = "cn.com.dorrario.UMO.park.ParkDetailActivity";
		
		// The radius runs from 500 to 1000; initMapListener interpolates between these bounds.
		maxRadius = 1000;
		minRadius = 500;
		
		// Runs in the constructor, before the activity has a context, so the labels come from the
		// application instance.
		initExampleList();
	}
	
	private void initExampleList() {
		HashMap<String, Object> temp = new HashMap<String, Object>();
		// Each entry uses a drawable that Park picks by remaining code: lot is 4, part is 2, few
		// is 3 and fill is 1.
		temp.put("icon", R.drawable.parking_lot);
		temp.put("text", UMOApplication.getInstance().getString(R.string.parking_lot));
		exampleList.add(temp);

		temp = new HashMap<String, Object>();
		temp.put("icon", R.drawable.parking_part);
		temp.put("text", UMOApplication.getInstance().getString(R.string.parking_part));
		exampleList.add(temp);

		temp = new HashMap<String, Object>();
		temp.put("icon", R.drawable.parking_few);
		temp.put("text", UMOApplication.getInstance().getString(R.string.parking_few));
		exampleList.add(temp);

		temp = new HashMap<String, Object>();
		temp.put("icon", R.drawable.parking_fill);
		temp.put("text", UMOApplication.getInstance().getString(R.string.parking_fill));
		exampleList.add(temp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mMenuButton.setVisibility(View.VISIBLE);
		mDownButton.setVisibility(View.VISIBLE);
		search.setVisibility(View.GONE);
		mTextView.setText(R.string.park_title);
		
		// The cast assumes mapListener holds the ParkMapListener built in initMapListener.
		aMap.setOnMapLoadedListener((ParkMapListener)mapListener);
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		mDownButton.setClickable(false);
		// The down button is disabled for one second after every resume.
		mDownButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				mDownButton.setClickable(true);
			}
		}, 1000);
	}

	@Override
	protected UMOMapListener initMapListener() {
		UMOMapListener listener = new ParkMapListener(this, aMap, mAMapLocManager, mSeekBar);
		listener.setDetailName(mDetailName);
		// With progressRate at 0 the radius is 500; at 1 it is 1000.
		listener.radius = (maxRadius - minRadius) * UMOApplication.progressRate + minRadius;
		return listener;
	}
}
