/*
 * Robolectric tests that open the news screen from its tile on the new menu and check it against
 * AppRun's local server. The checks cover the first page, pulling up for more, pull to refresh,
 * the detail screen, the cached list on reopening, and the failed and empty cases. drag() makes
 * the pull gestures from touch events. Tests add to or remove the server's "news" data and restore
 * it in finally blocks, so later tests see the same news.
 */
package cn.com.dorrario.UMO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.news.NewsActivity;
import cn.com.dorrario.UMO.news.NewsDetailActivity;
import cn.com.dorrario.UMO.news.NewsItem;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;
import cn.com.dorrario.UMO.newmenu.UMORectangleButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/** Opens the news screen from its tile on the main menu. */
	static <T extends UMOActivity> T openTile(int tileId, Class<T> screen) {
		// Works for any screen type a tile opens: it starts the menu, clicks the tile with tileId
		// and returns the next started screen of the given class.
		NewMenuActivity menu = AppRun.start(NewMenuActivity.class, null);
		UMORectangleButton tile = (UMORectangleButton) menu.findViewById(tileId);
		// Calls the listener the tile holds directly, passing the tile itself as the clicked view.
		tile.getmOnClickListener().onClick(tile);
		return AppRun.next(menu, screen);
	}

	/** Drags a finger over the view by dy pixels (positive is down). */
	static void drag(View view, int dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// Four moves, 20 ms apart, each a quarter further; for dy -400 the finger passes y 100, 0,
		// -100, -200 and lifts at -200. The product dy * i is divided by 4 afterwards.
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, 200 + dy * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200 + dy, 0));
	}

	private static NewsItem row(ListView list, int i) {
		// The adapter's item, not the row view, so titles and ids are read from the data.
		return (NewsItem) list.getAdapter().getItem(i);
	}

	private static JSONArray news() throws Exception {
		// The server's own array: entries put or removed here change what it answers.
		return AppRun.server().store.data.getJSONArray("news");
	}

	@Test
	public void newsListLoadsPagesAndRefreshes() throws Exception {
		NewsActivity screen = openTile(R.id.newmenu_news, NewsActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.news_listView);
		View pull = screen.findViewById(R.id.main_pull_refresh_view);
		AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		assertEquals("Snow plan for the ring road", row(list, 0).getTitle());
		// pull up at the end of the list: the next (last) three come from the cache
		list.setSelection(9);
		AppRun.idle(100);
		drag(pull, -400);
		AppRun.idle(100);
		// 10 rows plus 3 more is 13; row 12 is the last news item.
		assertEquals(13, list.getAdapter().getCount());
		assertEquals("Lake Road reopens after repairs", row(list, 12).getTitle());
		// pull down at the top: only what is newer than the newest shown comes from the server
		news().put(new JSONObject().put("id", 50).put("title", "Fresh news").put("summary", "s").put("detail", "d")
				.put("create_time", "2026-12-01 08:00:00"));
		try {
			list.setSelection(0);
			AppRun.idle(100);
			drag(pull, 400);
			// The new item (id 50) tops the list after the pull down; the idle lets the refresh
			// finish.
			AppRun.waitFor(() -> row(list, 0).getId() == 50);
			AppRun.idle(2000);
			// After the refresh the list holds 10 rows.
			assertEquals(10, list.getAdapter().getCount());
			assertTrue(AppRun.screen(screen).contains("[Fresh news] [2026-12-01]"));
		} finally {
			// Removes the item appended above, the last in the array, so other tests see the
			// original news.
			news().remove(news().length() - 1);
		}
	}

	@Test
	public void newsItemShowsTitleTimeAndText() {
		NewsActivity screen = openTile(R.id.newmenu_news, NewsActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.news_listView);
		AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		// The second visible row opens its detail. AppRun.screen renders each shown text in
		// brackets.
		list.getChildAt(1).performClick();
		NewsDetailActivity detail = AppRun.next(screen, NewsDetailActivity.class);
		assertEquals("[Go back] [News] [Street food festival this weekend] [Published: 2026-06-15] "
				+ "[Details: street food festival this weekend. More at the city service desk.] ", AppRun.screen(detail));
		list.getChildAt(0).performClick();
		detail = AppRun.next(screen, NewsDetailActivity.class);
		// The first news item has an image, so its detail shows the image view.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.news_detail_image).getVisibility());
		assertEquals("Details: snow plan for the ring road. More at the city service desk.",
				((TextView) detail.findViewById(R.id.news_details_txt)).getText().toString());
	}

	@Test
	public void reopenedNewsShowsCacheAndFetchesNewer() throws Exception {
		NewsActivity first = openTile(R.id.newmenu_news, NewsActivity.class);
		ListView list = (ListView) first.findViewById(R.id.news_listView);
		AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		// Closing the first screen leaves its list cached; the item added next exists only on the
		// server.
		first.finish();
		news().put(new JSONObject().put("id", 51).put("title", "Later news").put("summary", "s").put("detail", "d")
				.put("create_time", "2026-12-02 08:00:00"));
		try {
			NewsActivity again = openTile(R.id.newmenu_news, NewsActivity.class);
			ListView cached = (ListView) again.findViewById(R.id.news_listView);
			// The reopened list puts the newer item (id 51) first, and the cached top item follows
			// it.
			AppRun.waitFor(() -> row(cached, 0).getId() == 51);
			assertEquals("Snow plan for the ring road", row(cached, 1).getTitle());
		} finally {
			news().remove(news().length() - 1);
		}
	}

	@Test
	public void failedOrEmptyNewsLeavesNoFooter() throws Exception {
		JSONArray all = news();
		// Without the "news" key the server answers with an error instead of a list.
		AppRun.server().store.data.remove("news");
		try {
			NewsActivity failed = openTile(R.id.newmenu_news, NewsActivity.class);
			AppRun.waitFor(() -> !failed.getmLoadingDialog().isShowing());
			assertEquals(failed.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
			// Both the screen's load_failed toast and the server's error message were shown.
			assertTrue(ShadowToast.showedToast("Unknown server error"));
			failed.finish();
			// An empty array gives a load that succeeds with no items.
			AppRun.server().store.data.put("news", new JSONArray());
			NewsActivity empty = openTile(R.id.newmenu_news, NewsActivity.class);
			AppRun.waitFor(() -> !empty.getmLoadingDialog().isShowing());
			View pull = empty.findViewById(R.id.main_pull_refresh_view);
			assertEquals(View.GONE, ((cn.com.dorrario.UMO.news.ui.PullToRefreshView) pull).getFootVisibility());
			// Pulling up on the empty list must not fail; the finally block puts the original
			// array back.
			drag(pull, -400);
		} finally {
			AppRun.server().store.data.put("news", all);
		}
	}
}
