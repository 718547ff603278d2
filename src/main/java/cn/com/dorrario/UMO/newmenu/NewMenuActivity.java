/*
 * Builds the home screen and wires each tile to the activity at the same index of a parallel name
 * table. Each tile looks up its activity class by name only when tapped, so a feature whose class
 * is absent shows a toast instead of failing. The title bar's second button becomes a "more" link
 * to MenuActivity. When a login token is already held, the screen fetches the profile into the
 * UserInformation singleton.
 */
package cn.com.dorrario.UMO.newmenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.LoginInformation;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.menu.MenuActivity;
import cn.com.dorrario.UMO.setting.UserInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen: one tile a feature. It loads the signed-in user's profile, as the old menu does.
 */
public class NewMenuActivity extends UMOActivity {
	/** Tile ids and the activities they open, in the layout's order. */
	private static final int[] TILES = { R.id.newmenu_capture, R.id.newmenu_toilet, R.id.newmenu_office,
			R.id.newmenu_amenity, R.id.newmenu_news, R.id.newmenu_park, R.id.newmenu_arrears,
			R.id.newmenu_illegal, R.id.newmenu_quiz, R.id.newmenu_announcement, R.id.newmenu_setting };
	/**
	 * Names are relative to the app package and paired by index with TILES: index 10,
	 * newmenu_setting, opens setting.SelfInfoActivity. The loop runs over TILES.length, so this
	 * table must be at least as long.
	 */
	private static final String[] ACTIVITIES = { "capture.CaptureNewActivity", "toilet.ToiletActivity",
			"office.OfficeActivity", "amenity.AmenityActivity", "news.NewsActivity", "park.ParkActivity",
			"arrears.ArrearsActivity", "illegal.IllegalActivity", "quiz.QuizActivity",
			"announcement.AnnouncementActivity", "setting.SelfInfoActivity" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.newmenu_activity_layout);
		mMenuButton.setVisibility(View.GONE);
		mDownButton.setText(R.string.menu_more);
		mTextView.setText(R.string.menu_title);
		for (int i = 0; i < TILES.length; i++) {
			// The full name goes into a final local, so each listener keeps its own class name.
			final String activityName = "cn.com.dorrario.UMO." + ACTIVITIES[i];
			((UMORectangleButton) findViewById(TILES[i])).setmOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(NewMenuActivity.this, Class.forName(activityName)));
					} catch (ClassNotFoundException e) {
						UMOUtil.showToast(NewMenuActivity.this, "It is now developing!");
					}
				}
			});
		}
		// Without a token the profile request is skipped, and UserInformation keeps whatever it
		// held before.
		if (LoginInformation.getInstance().getmToken() != null) {
			getUserInformation();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the "more" button is handled here; every other view goes to the base class.
		if (v == mDownButton) {
			startActivity(new Intent(this, MenuActivity.class));
		} else {
			super.onClick(v);
		}
	}

	private void getUserInformation() {
		UMOHttpService.get("/setting/v1/getuserinfo", null, new UMOJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// getString throws when a key is missing, so fields set before the failing key
				// change and later ones keep their old values. For example, with no "address",
				// realName and idCard change but address and telephone do not.
				try {
					UserInformation instance = UserInformation.getInstance();
					instance.setRealName(response.getString("realName"));
					instance.setIdCard(response.getString("idCard"));
					instance.setAddress(response.getString("address"));
					instance.setTelephone(response.getString("phoneNum"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
