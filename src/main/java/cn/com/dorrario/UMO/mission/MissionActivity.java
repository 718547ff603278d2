/*
 * Shows the mission screen by passing its layout to the base activity's baseSetContentView and
 * adding nothing else.
 */
package cn.com.dorrario.UMO.mission;

import android.os.Bundle;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;

public class MissionActivity extends UMOActivity {
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        baseSetContentView(R.layout.mission_activity_layout);
	    }
}
