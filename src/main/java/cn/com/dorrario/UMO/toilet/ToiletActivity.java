/*
 * Toilet map screen that configures the shared map activity for toilets and installs a
 * ToiletMapListener for map events. The constructor sets the list and detail activity names, a
 * radius range of 500 to 1000 and a two-entry icon legend. onCreate then adjusts the title bar and
 * hooks the listener to map loading.
 */
package cn.com.dorrario.UMO.toilet;

import android.os.Bundle;
import android.view.View;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.map.UMOMapActivity;
import cn.com.dorrario.UMO.common.map.UMOMapListener;

import java.util.HashMap;

public class ToiletActivity extends UMOMapActivity {
	public ToiletActivity() {
		mListActivityName = "cn.com.dorrario.UMO.toilet.ToiletListActivity";
		mDetailName = "cn.com.dorrario.UMO.toilet.ToiletDetailActivity";
		this.maxRadius = 1000.0;
		this.minRadius = 500.0;
		// The legend is built in the constructor, so it exists before the base onCreate runs.
		initExampleList();
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextView.setText(getString(R.string.toilet_title));
		mMenuButton.setVisibility(View.VISIBLE);
		mDownButton.setVisibility(View.VISIBLE);
		search.setVisibility(View.GONE);
		// The cast matches the ToiletMapListener type that initMapListener creates.
		aMap.setOnMapLoadedListener((ToiletMapListener) mapListener);
	}

	private void initExampleList() {
		// Each legend entry maps icon to a drawable id and text to a label. The label comes from
		// the application instance because the activity is not yet attached to a context in the
		// constructor.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("icon", R.drawable.toiletpin_social);
		map.put("text", UMOApplication.getInstance().getString(R.string.toilet_social));
		exampleList.add(map);
		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.toiletpin_govern);
		map.put("text", UMOApplication.getInstance().getString(R.string.toilet_govern));
		exampleList.add(map);
	}
	protected void onResume(){
		super.onResume();
		// The down button ignores taps for 1000 ms after every resume and is re-enabled by the
		// posted runnable.
		mDownButton.setClickable(false);
		mDownButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				mDownButton.setClickable(true);
			}}, 1000);
	}
	@Override
	protected UMOMapListener initMapListener() {
		UMOMapListener obj=new ToiletMapListener(this, aMap, mAMapLocManager,mSeekBar);
		obj.setDetailName(mDetailName);
		// The radius scales linearly with the stored progress rate: 0 gives 500, 1 gives 1000, and
		// 0.5 gives (1000 - 500) * 0.5 + 500 = 750.
		obj.radius = (maxRadius - minRadius) * UMOApplication.progressRate + minRadius;
		return obj;
	}
}
