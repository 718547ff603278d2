/*
 * Robolectric tests of the points screens: the reward store, the rules page and the points
 * history, all served by the stub server. The server's Store keeps a user "citizen" whose points
 * and history list are live objects; tests edit them directly and put citizen.points back in
 * finally. openStore stores a sign-in in the app's preferences, runs the splash, and goes through
 * More and the old menu's Points item. adapter, row and text read the HistoryListView's wrapped
 * adapter and its views, and dialogText reads the app dialog on top.
 */
package cn.com.dorrario.UMO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.com.dorrario.UMO.bonus.BonusActivity;
import cn.com.dorrario.UMO.bonus.BonusExchangeGoodsDetailActivity;
import cn.com.dorrario.UMO.bonus.BonusHistoryDao;
import cn.com.dorrario.UMO.bonus.BonusHistoryIndexItem;
import cn.com.dorrario.UMO.bonus.BonusHistoryItem;
import cn.com.dorrario.UMO.bonus.BonusRuleActivity;
import cn.com.dorrario.UMO.capture.ui.HistoryListView;
import cn.com.dorrario.UMO.common.LoginInformation;
import cn.com.dorrario.UMO.common.UMOFragment;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.login.LoginActivity;
import cn.com.dorrario.UMO.menu.MenuActivity;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;
import cn.com.dorrario.UMO.setting.UserInformation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class BonusTest {
	/**
	 * The same preferences file the app reads its sign-in from.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(UMOApplication.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
	/**
	 * The live user object on the server: changes to its points or history are what the next
	 * request sees.
	 */
	private final Store.User citizen = AppRun.server().store.users.get("citizen");

	/** The app's start with the token stored as sign-in stores it, then More and the old menu's Points item. */
	private BonusActivity openStore(String token) {
		// commit writes before returning, so the splash started next already reads the token, user
		// name and password.
		prefs.edit().putBoolean("isFirstIn", false).putString("token", token).putString("username", "citizen")
				.putString("password", "secret1").commit();
		UMOWelcomeActivity splash = AppRun.start(UMOWelcomeActivity.class, null);
		// Lets 3.1 s of main-looper time pass before the main menu is expected to be open.
		AppRun.idle(3100);
		NewMenuActivity home = AppRun.next(splash, NewMenuActivity.class);
		MenuActivity menu = AppRun.more(home);
		// The tap goes to the item's icon view, which carries the click.
		AppRun.menuItem(menu, "Points").findViewById(R.id.appimg).performClick();
		return AppRun.next(menu, BonusActivity.class);
	}

	@Test
	public void storeShowsTotalsAndRedeems() {
		int before = citizen.points;
		try {
			// signIn returns a fresh token the server accepts.
			BonusActivity store = openStore(AppRun.server().store.signIn("citizen"));
			AppRun.waitFor(() -> adapter(store, R.id.bonus_exchange_listView) != null);
			// The store lists three rewards.
			assertEquals(3, adapter(store, R.id.bonus_exchange_listView).getCount());
			assertEquals("" + before, text(store, R.id.bonus_exchange_current_value_textview));
			View row = row(store, R.id.bonus_exchange_listView, 0);
			// The first reward's button shows its cost, 50, which a redeem later takes from the
			// balance.
			assertEquals("50兑", text(row, R.id.bonus_exchange_button));
			assertEquals("有效期限:2026-01-01 至 2027-12-31", text(row, R.id.bonus_exchange_valid_date));
			row.findViewById(R.id.bonus_exchange_button).performClick();
			// The confirm dialog quotes the reward's title.
			assertEquals("您确认兑换『Bus card top-up』吗?", dialogText());
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
			AppRun.waitFor(() -> "兑换成功!".equals(dialogText()));
			// Both the server's balance and the shown total drop by 50, e.g. from 200 to 150.
			assertEquals(before - 50, citizen.points);
			assertEquals("" + (before - 50), text(store, R.id.bonus_exchange_current_value_textview));
			// The adapter is kept before the refresh to check the same object afterwards.
			ListAdapter rewards = adapter(store, R.id.bonus_exchange_listView);
			((HistoryListView.HistoryListListener) store.getFragmentManager().findFragmentById(R.id.bonus_content)).onRefresh();
			// A filled header time marks the end of the refresh.
			AppRun.waitFor(() -> text(store, R.id.h_listView_header_time).length() > 0);
			// The kept adapter still reports three rewards, so the refresh left no duplicates in
			// it.
			assertEquals(3, rewards.getCount());
		} finally {
			citizen.points = before;
		}
	}

	@Test
	public void tooFewPointsAreRefused() {
		int before = citizen.points;
		BonusActivity store = openStore(AppRun.server().store.signIn("citizen"));
		AppRun.waitFor(() -> adapter(store, R.id.bonus_exchange_listView) != null);
		// The third reward costs more than the balance.
		row(store, R.id.bonus_exchange_listView, 2).findViewById(R.id.bonus_exchange_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		AppRun.waitFor(() -> "积分不足,兑换失败!".equals(dialogText()));
		// After the refusal the balance is unchanged on the server and on screen.
		assertEquals(before, citizen.points);
		assertEquals("" + before, text(store, R.id.bonus_exchange_current_value_textview));
	}

	@Test
	public void signedOutTokenAsksForSignIn() {
		// A token the server does not accept.
		BonusActivity store = openStore("signed-out-token");
		AppRun.waitFor(() -> store.isFinishing());
		Intent login = shadowOf(store).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The sign-in screen is opened with isLogin set, the stored token is removed, and the
		// reload hint is toasted.
		assertTrue(login.getBooleanExtra("isLogin", false));
		assertNull(prefs.getString("token", null));
		assertEquals(store.getString(R.string.reload_hint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rewardDetailShowsAndRedeems() {
		int before = citizen.points;
		try {
			BonusActivity store = openStore(AppRun.server().store.signIn("citizen"));
			AppRun.waitFor(() -> adapter(store, R.id.bonus_exchange_listView) != null);
			// Tapping the image, not the button, opens the detail screen.
			row(store, R.id.bonus_exchange_listView, 0).findViewById(R.id.bonus_exchange_image).performClick();
			BonusExchangeGoodsDetailActivity detail = AppRun.next(store, BonusExchangeGoodsDetailActivity.class);
			String info = text(detail, R.id.bonus_googs_detail_info_textview);
			// The info text holds the title, the validity dates after a line break, and ends with
			// the description.
			assertTrue(info, info.contains("Bus card top-up") && info.contains("有效期限:\n2026-01-01 至 2027-12-31")
					&& info.endsWith("Five yuan on a city bus card."));
			assertEquals(View.VISIBLE, detail.findViewById(R.id.bonus_googs_detail_image).getVisibility());
			// The image address points at the stub server's own port.
			assertTrue(detail.getIntent().getStringExtra("imgSrc")
					.equals("http://127.0.0.1:" + AppRun.server().getPort() + "/points/v1/image/1"));
			detail.findViewById(R.id.bonus_googs_exchange_button).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
			AppRun.waitFor(() -> "兑换成功!".equals(dialogText()));
			// The shared UserInformation total is updated too, not only the store's screen.
			assertEquals("" + (before - 50), UserInformation.getInstance().getTotalScore());
		} finally {
			citizen.points = before;
		}
	}

	@Test
	public void rulesShowTotalAndRules() {
		BonusActivity store = openStore(AppRun.server().store.signIn("citizen"));
		AppRun.waitFor(() -> adapter(store, R.id.bonus_exchange_listView) != null);
		// The down button opens the rules screen.
		store.findViewById(R.id.down).performClick();
		BonusRuleActivity rules = AppRun.next(store, BonusRuleActivity.class);
		AppRun.waitFor(() -> text(rules, R.id.bonus_ruletext).length() > 0);
		assertTrue(text(rules, R.id.bonus_ruletext).startsWith("A right answer in the weekly quiz earns that question's points.\n"));
		assertEquals("" + citizen.points, text(rules, R.id.bonus_exchange_current_value_textview));
		// The loading dialog is dismissed once the rules are shown.
		assertTrue(!rules.getmLoadingDialog().isShowing());
	}

	/** A turn of the device: the kept exchange page builds its loading dialog on the new screen; a restore makes it anew. */
	@Test
	public void turnedStoreKeepsItsPageOnTheNewScreen() {
		// The token goes straight into LoginInformation and the request header, so the store can
		// start without the splash.
		LoginInformation.getInstance().setmToken(AppRun.server().store.signIn("citizen"));
		UMOHttpService.addHeader();
		ActivityController<BonusActivity> store = Robolectric.buildActivity(BonusActivity.class).setup();
		AppRun.waitFor(() -> adapter(store.get(), R.id.bonus_exchange_listView) != null);
		UMOFragment page = (UMOFragment) store.get().getFragmentManager().findFragmentById(R.id.bonus_content);
		// recreate keeps the fragment but builds a new activity, as a turn of the device does.
		store.recreate();
		// The dialog's context wraps the new activity, not the destroyed one.
		assertSame(store.get(), ((ContextWrapper) page.getmLoadingDialog().getContext()).getBaseContext());
		// after the process ended, the page is made anew from its class
		android.os.Bundle saved = new android.os.Bundle();
		store.saveInstanceState(saved);
		// Building from the saved bundle makes the fragment anew from its class, and it must still
		// load its list.
		ActivityController<BonusActivity> restored = Robolectric.buildActivity(BonusActivity.class).setup(saved);
		AppRun.waitFor(() -> adapter(restored.get(), R.id.bonus_exchange_listView) != null);
	}

	@Test
	public void historyShowsTheChanges() throws Exception {
		int before = citizen.points;
		try {
			// A fractional entry added straight to the history; it does not change citizen.points.
			citizen.history.add(new org.json.JSONObject().put("points", 2.5).put("balance", before + 2.5)
					.put("note", "quiz").put("time", System.currentTimeMillis()));
			// credit changes the points: +7 and then -5, so points end at before + 2.
			AppRun.server().store.credit(citizen, 7, "quiz");
			AppRun.server().store.credit(citizen, -5, "reward");
			BonusActivity store = openStore(AppRun.server().store.signIn("citizen"));
			HistoryListView.HistoryListListener history = openHistory(store);
			View top = row(store, R.id.bones_history_listView, 0);
			// Newest first. The -5 row shows balance before + 2, e.g. 102 when before is 100.
			assertEquals("-5", text(top, R.id.bonus_his_value));
			assertEquals("余额:" + (before + 2), text(top, R.id.bonus_his_balance));
			// Ten characters is a date alone, as in "2026-12-01".
			assertEquals(10, text(top, R.id.bonus_his_time).length());
			assertEquals("+7", text(row(store, R.id.bones_history_listView, 1), R.id.bonus_his_value));
			View fraction = row(store, R.id.bones_history_listView, 2);
			// The fraction row keeps its half: with before 100 it shows +2.5 and a balance of
			// 102.5.
			assertEquals("+2.5", text(fraction, R.id.bonus_his_value));
			assertEquals("余额:" + (before + 2) + ".5", text(fraction, R.id.bonus_his_balance));
			// The header total is the server's current points.
			assertEquals("" + citizen.points, text(store, R.id.bonus_his_cur_value_textview));
		} finally {
			citizen.points = before;
		}
	}

	/** Refresh keeps the cached older rows; load-more reads pages to the end once; reopening reads the cache. */
	@Test
	public void historyCacheGrowsWithoutGapsOrRepeats() throws Exception {
		int before = citizen.points;
		try {
			// a history of 10k changes, k >= 2: the last full page then ends at the first change
			while (citizen.history.size() < 20 || citizen.history.size() % 10 != 0) {
				AppRun.server().store.credit(citizen, 1, "quiz");
			}
			BonusActivity store = openStore(AppRun.server().store.signIn("citizen"));
			HistoryListView.HistoryListListener history = openHistory(store);
			// The first page is ten rows.
			assertEquals(10, adapter(store, R.id.bones_history_listView).getCount());
			// One change newer than the cached page.
			AppRun.server().store.credit(citizen, 3, "quiz");
			history.onRefresh();
			AppRun.waitFor(() -> "+3".equals(text(row(store, R.id.bones_history_listView, 0), R.id.bonus_his_value)));
			// Lets 2.1 s of looper time pass, so work the refresh posts later runs before the
			// count is checked.
			AppRun.idle(2100);
			// After the refresh the list still shows ten rows, with the new change on top.
			assertEquals(10, adapter(store, R.id.bones_history_listView).getCount());
			// The size now counts the +3 credit, so it is ten times k plus one.
			int size = citizen.history.size();
			ListAdapter rows = adapter(store, R.id.bones_history_listView);
			history.onLoadMore();
			AppRun.waitFor(() -> rows.getCount() == 20);
			history.onLoadMore();
			// The second load-more adds past twenty rows.
			AppRun.waitFor(() -> rows.getCount() > 20);
			history.onLoadMore();
			AppRun.idle(500);
			// A third load-more, after the end was reached, adds nothing: the count is the whole
			// history.
			assertEquals(size, rows.getCount());
			for (int i = 0; i < size; i++) {
				// Ids run from size down to 1 with no gap or repeat.
				assertEquals(size - i, ((BonusHistoryItem) rows.getItem(i)).getId());
			}
			// Switching tabs and back reopens the history from the cache.
			store.findViewById(R.id.bonus_tab_button_excchage).performClick();
			openHistory(store);
			assertEquals(10, adapter(store, R.id.bones_history_listView).getCount());
			// The reopened first page starts at the newest id.
			assertEquals(size, ((BonusHistoryItem) adapter(store, R.id.bones_history_listView).getItem(0)).getId());
		} finally {
			citizen.points = before;
		}
	}

	/** With a cache that reaches the newest change, the list is the user's cached rows alone. */
	@Test
	public void historyShowsTheUsersCache() throws Exception {
		int before = citizen.points;
		try {
			AppRun.server().store.credit(citizen, 1, "quiz");
			int newest = citizen.history.size();
			BonusHistoryDao cache = new BonusHistoryDao(RuntimeEnvironment.getApplication());
			// No cached range is kept for this user yet.
			assertEquals(0, cache.getIndexItemByUser("citizen").getToHistoryId());
			List<BonusHistoryItem> rows = new ArrayList<BonusHistoryItem>();
			// Ten rows with ids from newest down to newest - 9.
			for (int id = newest; id > newest - 10; id--) {
				rows.add(new BonusHistoryItem(id, 1, 2, 100, "2026-12-01 10:00:00"));
			}
			// The older five rows are cached under another user.
			cache.addIndex(new BonusHistoryIndexItem(newest - 9, newest - 5, "other", 1));
			cache.add(rows.subList(5, 10), "other");
			// The newer five, up to the newest change, are cached for this user.
			cache.addIndex(new BonusHistoryIndexItem(newest - 4, newest, "citizen", 0));
			cache.add(rows.subList(0, 5), "citizen");
			BonusActivity store = openStore(AppRun.server().store.signIn("citizen"));
			openHistory(store);
			ListAdapter shown = adapter(store, R.id.bones_history_listView);
			// Only this user's five cached rows are shown; the other user's rows are left out.
			assertEquals(5, shown.getCount());
			// The fifth row is the oldest of the user's range.
			assertEquals(newest - 4, ((BonusHistoryItem) shown.getItem(4)).getId());
			// The cached time is shown as its date only.
			assertEquals("2026-12-01", text(row(store, R.id.bones_history_listView, 0), R.id.bonus_his_time));
		} finally {
			citizen.points = before;
		}
	}

	private static HistoryListView.HistoryListListener openHistory(BonusActivity store) {
		// The exchange tab loads first; the details tab is tapped only after that.
		AppRun.waitFor(() -> adapter(store, R.id.bonus_exchange_listView) != null);
		store.findViewById(R.id.bonus_tab_button_details).performClick();
		AppRun.waitFor(() -> adapter(store, R.id.bones_history_listView) != null);
		// The content fragment is both the page and its list listener, so tests call onRefresh and
		// onLoadMore on it directly.
		return (HistoryListView.HistoryListListener) store.getFragmentManager().findFragmentById(R.id.bonus_content);
	}

	private static View row(Activity activity, int listId, int position) {
		// Builds a fresh row view from the adapter, not a child of the on-screen list, so
		// positions not yet laid out can be read too.
		return adapter(activity, listId).getView(position, null, (ViewGroup) activity.findViewById(listId));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The message of the dialog on top, or null when that is not one of the app's dialogs. */
	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// null when there is no dialog, it is not showing, or it has no dialog_title view.
		View message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialog_title);
		return message == null ? null : ((TextView) message).getText().toString();
	}

	private static ListAdapter adapter(Activity activity, int listId) {
		HistoryListView list = (HistoryListView) activity.findViewById(listId);
		// null while the list is absent, as on the other tab, or has no adapter yet. The cast
		// takes the list as wrapped with its header and footer.
		return list == null || list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}
}
