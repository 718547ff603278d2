/*
 * Robolectric tests of the announcements screen, run against the shared stub server. open reaches
 * the screen through the main menu tile and waits for its six starting rows. rows and types read
 * what the list adapter holds, and choose drives a chooser's pop-up by tapping the newest popup
 * window's list. Tests that append an announcement to the server's live array remove the last
 * entry in finally, so later tests see the starting list again.
 */
package cn.com.dorrario.UMO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dorrario.UMO.announcement.ASwitchView;
import cn.com.dorrario.UMO.announcement.AnnouncementActivity;
import cn.com.dorrario.UMO.announcement.AnnouncementDetail;
import cn.com.dorrario.UMO.announcement.AnnouncementItem;
import cn.com.dorrario.UMO.announcement.AnnouncementOptionActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
	private static AnnouncementActivity open() {
		AnnouncementActivity screen = NewsTest.openTile(R.id.newmenu_announcement, AnnouncementActivity.class);
		// Six rows is the starting list that the other tests compare against, such as the order of
		// types checked in the first test.
		AppRun.waitFor(() -> rows(screen).size() == 6);
		return screen;
	}

	/** The rows the list shows. */
	private static List<AnnouncementItem> rows(AnnouncementActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.announce_listView);
		List<AnnouncementItem> rows = new ArrayList<AnnouncementItem>();
		// The null check gives an empty list before the first load. The adapter is read again on
		// each pass, so a list that is swapped mid-loop is still read safely.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Adapter entries of any other type are skipped, so the size counts announcements
			// only.
			if (list.getAdapter().getItem(i) instanceof AnnouncementItem) {
				rows.add((AnnouncementItem) list.getAdapter().getItem(i));
			}
		}
		return rows;
	}

	private static String types(AnnouncementActivity screen) {
		StringBuilder sb = new StringBuilder();
		for (AnnouncementItem item : rows(screen)) {
			sb.append(item.getType()).append(' ');
		}
		// Type codes are joined by single spaces, e.g. "1004 1001". trim drops the trailing space,
		// and an empty list gives "".
		return sb.toString().trim();
	}

	/** Taps the chooser and then the entry of its drop-down. */
	private static void choose(AnnouncementActivity screen, int chooser, int entry) {
		screen.findViewById(chooser).performClick();
		// The drop-down must be the newest popup the application shows, so this call belongs right
		// after the tap that opens it.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listView);
		// No row view is passed, and both position and id are the entry index.
		menu.performItemClick(null, entry, entry);
	}

	private static JSONArray data() throws Exception {
		// The server's live array: entries put or removed here change what the next request
		// returns.
		return AppRun.server().store.data.getJSONArray("announcements");
	}

	@Test
	public void dropDownsFilterByTypeAndAge() throws Exception {
		AnnouncementActivity screen = open();
		// Newest first, as the server sends them.
		assertEquals("1004 1001 1004 1003 1002 1001", types(screen));
		choose(screen, R.id.ann_choose_type, 1);
		// Type entry 1 keeps only the two rows of type 1001.
		AppRun.waitFor(() -> types(screen).equals("1001 1001"));
		assertTrue(AppRun.screen(screen).contains("[停水通知]"));
		// One day (86,400,000 ms) before now, written in the same pattern as the other create_time
		// values.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 86400000L));
		data().put(new JSONObject().put("id", 150).put("title", "Water cut tonight").put("author", "Water Works")
				.put("detail", "d").put("create_time", yesterday).put("type", 1001));
		try {
			// With type 1001 still chosen, age entry 1 leaves only this day-old row, so the two
			// seeded 1001 rows fall outside that age.
			choose(screen, R.id.ann_choose_time, 1);
			AppRun.waitFor(() -> rows(screen).size() == 1);
			assertEquals("Water cut tonight", rows(screen).get(0).getTitle());
			// one choice at a time: a second request does not cancel the first, whose reply may come last
			choose(screen, R.id.ann_choose_time, 0);
			// Age entry 0 with type 1001: the two seeded rows plus the new one make three.
			AppRun.waitFor(() -> rows(screen).size() == 3);
			choose(screen, R.id.ann_choose_type, 0);
			// Type entry 0 then shows all six seeded rows and the added one.
			AppRun.waitFor(() -> rows(screen).size() == 7);
		} finally {
			// put appends, so the last entry is the one this test added.
			data().remove(data().length() - 1);
		}
	}

	@Test
	public void pullDownFetchesTheNewer() throws Exception {
		AnnouncementActivity screen = open();
		// One minute ahead of now, so the new row is newer than every row already shown.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000L));
		data().put(new JSONObject().put("id", 160).put("title", "Gas back on").put("author", "Gas Company")
				.put("detail", "d").put("create_time", now).put("type", 1002));
		try {
			// Pulling the list down must fetch rows newer than the top one. The type 1002 row then
			// sits above the former top row, whose type is 1004.
			NewsTest.drag(screen.findViewById(R.id.announce_listView), 400);
			AppRun.waitFor(() -> types(screen).startsWith("1002 1004"));
		} finally {
			data().remove(data().length() - 1);
		}
	}

	@Test
	public void announcementShowsItsTextAndImage() {
		AnnouncementActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.announce_listView);
		list.getChildAt(1).performClick();
		AnnouncementDetail detail = AppRun.next(screen, AnnouncementDetail.class);
		// AppRun.screen lists visible texts top to bottom, so this also pins their order on the
		// detail screen.
		assertEquals("[Go back] [Announcements] [Bridge repairs on the ring road] [2026-11-25 07:30:00] "
				+ "[Bridge repairs on the ring road: see the notice board for the hours.] ", AppRun.screen(detail));
		list.getChildAt(4).performClick();
		detail = AppRun.next(screen, AnnouncementDetail.class);
		// The fifth child's announcement has an image, and the detail screen shows its image view.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ann_detail_image).getVisibility());
		assertEquals("New parking spaces at Station Square: see the notice board for the hours.",
				((TextView) detail.findViewById(R.id.ann_details_txt)).getText().toString());
	}

	@Test
	public void subscribedTypesAreKeptAndFollowed() {
		AnnouncementActivity screen = open();
		screen.findViewById(R.id.down).performClick();
		// The options screen is opened for a result. Its intent is kept so the reply can be handed
		// back by hand.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		AnnouncementOptionActivity options = AppRun.start(AnnouncementOptionActivity.class, request);
		ASwitchView water = (ASwitchView) options.findViewById(R.id.switch_water);
		assertTrue(water.isChecked());
		// Each switch starts on. After one tap on each of the four, none is on.
		for (int id : new int[] { R.id.switch_water, R.id.switch_gas, R.id.switch_park, R.id.switch_cons }) {
			options.findViewById(id).performClick();
		}
		options.findViewById(R.id.menu).performClick();
		// Saving with none on is refused with this toast.
		assertEquals("请至少选择一种类型的公告!", ShadowToast.getTextOfLatestToast());
		options.findViewById(R.id.switch_cons).performClick();
		// Back with only cons on saves the choice and sets result code 2052.
		options.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2052, shadowOf(options).getResultCode());
		// Robolectric does not route results between screens, so the reply is delivered to the
		// list screen here.
		shadowOf(screen).receiveResult(request, 2052, shadowOf(options).getResultIntent());
		// Only rows of type 1004 remain, two of them.
		AppRun.waitFor(() -> types(screen).equals("1004 1004"));
		screen.findViewById(R.id.down).performClick();
		Intent again = shadowOf(screen).getNextStartedActivityForResult().intent;
		options = AppRun.start(AnnouncementOptionActivity.class, again);
		// A second opening reads the kept choice: cons on, water off.
		assertTrue(((ASwitchView) options.findViewById(R.id.switch_cons)).isChecked());
		assertTrue(!((ASwitchView) options.findViewById(R.id.switch_water)).isChecked());
	}

	@Test
	public void withoutServerTheCachedTypesAreShown() throws Exception {
		AnnouncementActivity first = open();
		// The first opening fills the cache that the second opening falls back on.
		first.finish();
		JSONArray all = data();
		// With the key gone, the server's reply to the announcement request is an error.
		AppRun.server().store.data.remove("announcements");
		try {
			AnnouncementActivity screen = NewsTest.openTile(R.id.newmenu_announcement, AnnouncementActivity.class);
			// The six rows come from the cache, while the toast reports the server error.
			AppRun.waitFor(() -> rows(screen).size() == 6);
			assertEquals("Unknown server error", ShadowToast.getTextOfLatestToast());
			choose(screen, R.id.ann_choose_type, 3);
			// The type filter also works on cached rows; entry 3 keeps the single 1003 row.
			AppRun.waitFor(() -> types(screen).equals("1003"));
		} finally {
			AppRun.server().store.data.put("announcements", all);
		}
	}
}
