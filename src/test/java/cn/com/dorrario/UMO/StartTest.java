/*
 * Covers app start: the splash waits about three seconds, then sends a first launch through the
 * guide and later launches straight to the new menu. Tests set the "isFirstIn" and "token"
 * preferences before starting the splash to choose the path, and the stub server's android_version
 * decides whether an update is offered. Another test reads a config.xml that lists only the server
 * addresses and checks the defaults of the other settings.
 */
package cn.com.dorrario.UMO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.com.dorrario.UMO.common.LoginInformation;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOURL;
import cn.com.dorrario.UMO.menu.MenuActivity;
import cn.com.dorrario.UMO.mission.MissionActivity;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;
import cn.com.dorrario.UMO.newmenu.UMORectangleButton;
import cn.com.dorrario.UMO.setting.UserInformation;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The app's preference file, holding the first-launch flag, login and last update check time.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(UMOApplication.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);

	@Test
	public void firstLaunchShowsGuideThenMenuAndMore() {
		UMOWelcomeActivity splash = AppRun.start(UMOWelcomeActivity.class, null);
		// At 2900 ms the splash is still up, and at 3100 ms it has moved on, so its delay lies
		// between those two times.
		AppRun.idle(2900);
		assertFalse(splash.isFinishing());
		AppRun.idle(200);
		UMOGuideActivity guide = AppRun.next(splash, UMOGuideActivity.class);
		// The guide pager has two pages.
		assertEquals(2, ((ViewPager) guide.findViewById(R.id.guide_viewpager)).getAdapter().getCount());
		// The first-launch flag is already cleared while the guide is showing, so the next launch
		// skips it.
		assertFalse(prefs.getBoolean("isFirstIn", true));
		AppRun.swipePastGuide(guide);
		NewMenuActivity menu = AppRun.next(guide, NewMenuActivity.class);
		// All eleven tiles of the new menu are custom rectangle buttons.
		int[] tiles = { R.id.newmenu_capture, R.id.newmenu_toilet, R.id.newmenu_office, R.id.newmenu_amenity,
				R.id.newmenu_news, R.id.newmenu_park, R.id.newmenu_arrears, R.id.newmenu_illegal,
				R.id.newmenu_quiz, R.id.newmenu_announcement, R.id.newmenu_setting };
		for (int id : tiles) {
			assertTrue(menu.findViewById(id) instanceof UMORectangleButton);
		}
		assertTrue(guide.isFinishing());
		assertEquals("More", ((TextView) menu.findViewById(R.id.down)).getText().toString());
		MenuActivity more = AppRun.more(menu);
		List<String> first = titles(more);
		// The More screen lists 13 items, and reopening it after back gives the same titles in the
		// same order.
		assertEquals(13, first.size());
		more.onBackPressed();
		assertTrue(more.isFinishing());
		more = AppRun.more(menu);
		assertEquals(first, titles(more));
		// The Mission item opens MissionActivity.
		AppRun.menuItem(more, "Mission").findViewById(R.id.appimg).performClick();
		AppRun.next(more, MissionActivity.class);
	}

	@Test
	public void laterLaunchGoesStraightToMenu() {
		// With the first-launch flag cleared, the splash goes straight to the menu.
		prefs.edit().putBoolean("isFirstIn", false).commit();
		UMOWelcomeActivity splash = AppRun.start(UMOWelcomeActivity.class, null);
		AppRun.idle(3100);
		AppRun.next(splash, NewMenuActivity.class);
		assertTrue(splash.isFinishing());
		// no check time stored yet: this launch checks for an update
		AppRun.waitFor(() -> prefs.getLong("checkTime", 0) > 0);
	}

	/** A config.xml with only the server addresses: the other settings keep their defaults. */
	@Test
	public void configWithAddressesOnlyIsRead() throws Exception {
		// Replaces the config.xml written at app start with one holding only the two base URLs.
		try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "config.xml"))) {
			out.write("<Config BaseURL=\"" + UMOURL.kBaseURL + "\" DemoBaseURL=\"" + UMOURL.kDemoBaseURL + "\"/>");
		}
		Config.readConfig(RuntimeEnvironment.getApplication());
		// The missing settings take their defaults: login needed, not demo, empty user name.
		assertTrue(UMOApplication.needLogin);
		assertFalse(UMOApplication.isDemo);
		assertEquals("", UMOHttpService.userName);
	}

	@Test
	public void newerServerVersionAsksForUpdate() throws Exception {
		// A newer server version makes the start-up check mark an update as needed.
		AppRun.server().store.data.put("android_version", "10.0.0");
		try {
			AppRun.start(UMOWelcomeActivity.class, null);
			// The check runs in the background, so the flag is polled.
			AppRun.waitFor(() -> UMOApplication.needUpdate);
			assertEquals("10.0.0", UMOApplication.newVersion);
			// The check also stores its time, which laterLaunchGoesStraightToMenu waits on.
			assertTrue(prefs.getLong("checkTime", 0) > 0);
		} finally {
			// Restores the version the other tests expect.
			AppRun.server().store.data.put("android_version", "2.1.0");
		}
	}

	@Test
	public void storedTokenSignsInAndMenuLoadsProfile() {
		String token = AppRun.server().store.signIn("citizen");
		// A stored token and user name, with the guide already seen, let the splash sign in
		// without the login screen.
		prefs.edit().putBoolean("isFirstIn", false).putString("token", token).putString("username", "citizen").commit();
		// Clears the cached real name so the wait below proves the menu loaded the profile.
		UserInformation.getInstance().setRealName(null);
		UMOWelcomeActivity splash = AppRun.start(UMOWelcomeActivity.class, null);
		AppRun.idle(3100);
		// The stored token is in LoginInformation by the time the splash moves on.
		assertEquals(token, LoginInformation.getInstance().getmToken());
		assertNotNull(AppRun.next(splash, NewMenuActivity.class));
		AppRun.waitFor(() -> "Li Ming".equals(UserInformation.getInstance().getRealName()));
		assertEquals("13800000001", UserInformation.getInstance().getTelephone());
	}

	/**
	 * Collects the More screen's item titles in list order, so equal lists mean the same items in
	 * the same order.
	 */
	private static List<String> titles(MenuActivity more) {
		List<String> titles = new ArrayList<String>();
		for (View item : AppRun.menuItems(more)) {
			titles.add(((TextView) item.findViewById(R.id.apptitle)).getText().toString());
		}
		return titles;
	}
}
