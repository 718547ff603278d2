/*
 * Robolectric tests for the tabbed capture screen (photo tab 0, video tab 1, history tab 2),
 * opened from the menu as a user would open it. Each test drives the screens the capture screen
 * starts for a result, such as the category, voice, recorder, history filter and choose screens,
 * through answer(), which hands their result back to the starting screen. Results are checked in
 * toasts, the badge, list rows and the dossiers that AppRun's local server stored. Sign-in, the
 * camera answer, the location fix, real-time waits and row reading come from CaptureNewTest. One
 * test points UMOURL.kBaseURL at its own server and restores it in a finally block.
 */
package cn.com.dorrario.UMO;

import static cn.com.dorrario.UMO.CaptureNewTest.answerCamera;
import static cn.com.dorrario.UMO.CaptureNewTest.get;
import static cn.com.dorrario.UMO.CaptureNewTest.holdFor;
import static cn.com.dorrario.UMO.CaptureNewTest.locate;
import static cn.com.dorrario.UMO.CaptureNewTest.row;
import static cn.com.dorrario.UMO.CaptureNewTest.rows;
import static cn.com.dorrario.UMO.CaptureNewTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.dorrario.UMO.capture.CaptureActivity;
import cn.com.dorrario.UMO.capture.CaptureCategory;
import cn.com.dorrario.UMO.capture.CaptureChoose;
import cn.com.dorrario.UMO.capture.CaptureHistoryAlbum;
import cn.com.dorrario.UMO.capture.CaptureHistoryOption;
import cn.com.dorrario.UMO.capture.CaptureVoice;
import cn.com.dorrario.UMO.capture.VideoRecorder;
import cn.com.dorrario.UMO.capture.ui.COverFlow;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOURL;
import cn.com.dorrario.UMO.menu.MenuActivity;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;
import cn.com.dorrario.UMO.quiz.BadgeView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/** Incident reports from the tabbed screen: photo, video, and the filtered history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CaptureTest.RealTabHost.class, CaptureTest.RealTabSpec.class })
public class CaptureTest {
	/** Robolectric's own TabHost keeps its tabs out of the TabWidget; these let Android's run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// With an empty body, this shadow leaves every TabSpec method to the real Android code, as
	// RealTabHost does for TabHost.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Runs before each test method, so each test starts from the state
	// CaptureNewTest.forgetStorage leaves.
	@Before
	public void forgetLastTestsStorage() throws Exception {
		CaptureNewTest.forgetStorage();
	}

	// Goes the user's way: from the new menu to the more menu, then a tap on the Capture item's
	// image, then the CaptureActivity that the menu started.
	private static CaptureActivity openCapture(int tab) {
		MenuActivity menu = AppRun.more(AppRun.start(NewMenuActivity.class, null));
		AppRun.menuItem(menu, "Capture").findViewById(R.id.appimg).performClick();
		CaptureActivity capture = AppRun.next(menu, CaptureActivity.class);
		((TabHost) capture.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		// Lets the switched tab create its fragment and run its posted work before the caller
		// looks up the tab.
		AppRun.idle(10);
		return capture;
	}

	private static View tab(CaptureActivity capture, int title) {
		// Each tab's fragment carries its title text as its tag; if no fragment has that tag,
		// getView below throws NullPointerException.
		Fragment fragment = capture.getSupportFragmentManager().findFragmentByTag(capture.getString(title));
		return fragment.getView();
	}

	/** Opens the screen the host asked a result of, lets the user act on it, and hands the result back. */
	private interface Act<T extends Activity> {
		/**
		 * May throw, so that lambdas can call helpers such as recordVoice that declare Exception.
		 */
		void on(T screen) throws Exception;
	}

	private static <T extends Activity> int answer(Activity host, Class<T> type, Act<T> act) throws Exception {
		// Takes the request the host made last; its intent still carries the request code, which
		// receiveResult below uses to route the result to the host's onActivityResult.
		IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
		T screen = AppRun.start(type, asked.intent);
		act.on(screen);
		// The screen must have closed itself after act; the result is read only once that has
		// happened.
		assertTrue(screen.isFinishing());
		shadowOf(host).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Returned so that a test can assert which result code the screen chose, e.g. 1025 for the
		// category screen.
		return shadowOf(screen).getResultCode();
	}

	private static void pick(ListView list, int position) {
		// The row view is built from the adapter rather than taken from the list's children, so
		// rows off screen can be picked too; position serves as the id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void recordVoice(CaptureVoice voice) throws Exception {
		View hold = voice.findViewById(R.id.voice_button);
		long t = SystemClock.uptimeMillis();
		// Down and up share the down time t; the up's event time t + 1100 matches the real 1100
		// wait, so the press lasts 1.1 s by both clocks.
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		holdFor(1100);
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	// Depth-first search that returns the first BadgeView in pre-order, or null when the tree has
	// none.
	private static BadgeView badge(View view) {
		if (view instanceof BadgeView) {
			return (BadgeView) view;
		}
		// The instanceof test sits in the loop condition, so a view that is not a group skips the
		// loop and yields null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			BadgeView found = badge(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void photoReportSendsThePickedCategoryAndCountsOnTheHistoryTab() throws Exception {
		String token = signIn("reporter");
		CaptureActivity capture = openCapture(0);
		View photo = tab(capture, R.string.capture_photo);
		photo.findViewById(R.id.down).performClick();
		// Tapping the down button asked for a photo; answerCamera replies to that request, and the
		// cover flow then holds one picture.
		answerCamera(capture);
		assertEquals(1, ((COverFlow) photo.findViewById(R.id.capture_overflow)).getAdapter().getCount());
		// Gives the screen a location fix; the idle lets that update reach it.
		locate(30.25, 120.17);
		AppRun.idle(10);

		ListView rows = (ListView) photo.findViewById(R.id.photo_category_voice);
		// Row 0 of the photo tab's list opens the category screen, and row 1 opens the voice
		// screen.
		pick(rows, 0);
		assertEquals(1025, answer(capture, CaptureCategory.class, category -> {
			// Picks the third category, then the menu button confirms it and closes the screen.
			pick((ListView) category.findViewById(R.id.capture_category_list), 2);
			category.findViewById(R.id.menu).performClick();
		}));
		pick(rows, 1);
		assertEquals(1056, answer(capture, CaptureVoice.class, voice -> {
			recordVoice(voice);
			recordVoice(voice);
			ListView notes = (ListView) voice.findViewById(R.id.voice_list);
			assertEquals(2, notes.getAdapter().getCount());
			// A long press on the first note's name opens a dialog whose positive button (button1)
			// removes that note, so 2 notes become 1.
			notes.getAdapter().getView(0, null, notes).findViewById(R.id.voice_name).performLongClick();
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
			AppRun.idle(10);
			assertEquals(1, notes.getAdapter().getCount());
			voice.findViewById(R.id.menu).performClick();
		}));

		photo.findViewById(R.id.capture_submit).performClick();
		// Sending runs off the main thread, so the test waits for the toast instead of asserting
		// right away.
		AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Report sent"));
		// The badge is searched from the window's root; it shows "1" for the report just sent and
		// hides once the history tab is shown.
		BadgeView badge = badge(capture.getWindow().getDecorView());
		assertEquals("1", badge.getText().toString());
		((TabHost) capture.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		assertEquals(View.GONE, badge.getVisibility());
		// The server lists the new dossier first; its type is 2, after the third row (index 2) was
		// picked on the category screen.
		JSONObject filed = new JSONObject(get("/capture/v1/dossiers", token)).getJSONArray("list").getJSONObject(0);
		assertEquals(2, filed.getInt("dossierType"));
		// A sent report empties the photo tab's cover flow.
		assertEquals(0, ((COverFlow) photo.findViewById(R.id.capture_overflow)).getAdapter().getCount());
	}

	@Test
	public void videoReportIsSentWithItsRecording() throws Exception {
		signIn("reporter");
		CaptureActivity capture = openCapture(1);
		View video = tab(capture, R.string.capture_video);
		// On the video tab the menu button opens the recorder; it answers 1077 after a clip was
		// recorded.
		video.findViewById(R.id.menu).performClick();
		assertEquals(1077, answer(capture, VideoRecorder.class, recorder -> {
			// The first click starts recording and the second, one idle second later, stops it.
			recorder.findViewById(R.id.video_recorder).performClick();
			AppRun.idle(1000);
			recorder.findViewById(R.id.video_recorder).performClick();
		}));
		video.findViewById(R.id.capture_submit).performClick();
		// The fix arrives only after the submit click; the toast appears only if the report goes
		// out once the fix comes.
		locate(30.26, 120.18);
		AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Report sent"));
	}

	@Test
	public void categoryScreenMarksOnlyTheTappedRow() {
		// The screen is opened with category_06 already chosen, as another screen would ask it.
		Intent asked = new Intent().putExtra("category", RuntimeEnvironment.getApplication().getString(R.string.category_06));
		CaptureCategory category = AppRun.start(CaptureCategory.class, asked);
		ListView list = (ListView) category.findViewById(R.id.capture_category_list);
		// the preselected sixth category has no row of its own
		pick(list, 2);
		// Rebuilt from the adapter with no view to reuse, so the mark reflects only the adapter's
		// own state.
		View tapped = list.getAdapter().getView(2, null, list);
		assertEquals(View.VISIBLE, tapped.findViewById(R.id.category_selected).getVisibility());
		// scrolled, the tapped row's view is reused for another row, which is not marked
		assertEquals(View.GONE, list.getAdapter().getView(4, tapped, list).findViewById(R.id.category_selected).getVisibility());
		category.findViewById(R.id.menu).performClick();
		// Row index 2 stands for category_03, and that is what the result intent carries.
		assertEquals(category.getString(R.string.category_03), shadowOf(category).getResultIntent().getStringExtra("category"));
	}

	@Test
	public void filterKeepsItsCategoryWhenTheChooseScreenClosesWithoutAnswer() {
		CaptureHistoryOption option = AppRun.start(CaptureHistoryOption.class, new Intent());
		option.findViewById(R.id.capture_category_layout).performClick();
		// The choose screen is cancelled with no intent, so the option screen gets no category to
		// apply.
		shadowOf(option).receiveResult(shadowOf(option).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(option.getString(R.string.category_default),
				((TextView) option.findViewById(R.id.capture_option_category)).getText().toString());
	}

	@Test
	public void historyFilterAfterAFailedFirstLoadShowsTheList() throws Exception {
		// A token the server refuses makes the history tab's first load fail.
		UMOUtil.saveLoginInformation(RuntimeEnvironment.getApplication(), "expired", "citizen", "");
		CaptureActivity capture = openCapture(2);
		AppRun.waitFor(() -> capture.getString(R.string.load_failed).equals(ShadowToast.getTextOfLatestToast()));
		signIn("citizen");
		View history = tab(capture, R.string.capture_history);
		history.findViewById(R.id.down).performClick();
		// The filter is confirmed as it stands, which starts a new load with the valid token.
		answer(capture, CaptureHistoryOption.class, option -> option.findViewById(R.id.capture_option_confirm).performClick());
		ListView list = (ListView) history.findViewById(R.id.c_history_all_listView);
		AppRun.waitFor(() -> list.getAdapter() != null && rows(list) == 10);
		// Lets any late callbacks run inside the test, so that an error from them fails it.
		AppRun.idle(2000);
	}

	/** The history's list reply, failed or not, comes after the user left the screen. */
	@Test
	public void historyReplyAfterLeavingIsDropped() throws Exception {
		// Two rounds: a token the server refuses, which gives a failed reply, and a valid token
		// from the server's store, which gives a list.
		for (String token : new String[] { "expired", AppRun.server().store.signIn("citizen") }) {
			UMOUtil.saveLoginInformation(RuntimeEnvironment.getApplication(), token, "citizen", "");
			ActivityController<CaptureActivity> screen = Robolectric.buildActivity(CaptureActivity.class).setup();
			((TabHost) screen.get().findViewById(android.R.id.tabhost)).setCurrentTab(2);
			// Attaches the history fragment now, so its load starts before the screen is left.
			screen.get().getSupportFragmentManager().executePendingTransactions();
			screen.pause().stop().destroy();
			// Gives the reply time to arrive while the screen is already destroyed; the idle then
			// runs its callback, and the test passes if nothing throws.
			holdFor(500);
			AppRun.idle(10);
		}
	}

	// Taps the start or end field, then sets the dialog it opened to today minus daysAgo and
	// confirms; e.g. daysAgo 10 is ten days back, and Calendar.add carries over month and year
	// boundaries.
	private static void setDate(CaptureHistoryOption option, int layout, int daysAgo) {
		option.findViewById(layout).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -daysAgo);
		// The latest dialog is the one the tap just opened.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(10);
	}

	@Test
	public void historyFiltersByDatesCategoryAndStatusAndOpensTheAlbum() throws Exception {
		signIn("citizen");
		CaptureActivity capture = openCapture(2);
		View history = tab(capture, R.string.capture_history);
		ListView list = (ListView) history.findViewById(R.id.c_history_all_listView);
		// The history first shows a page of 10 dossiers.
		AppRun.waitFor(() -> list.getAdapter() != null && rows(list) == 10);

		history.findViewById(R.id.down).performClick();
		assertEquals(1095, answer(capture, CaptureHistoryOption.class, option -> {
			option.findViewById(R.id.capture_category_layout).performClick();
			// The choose screen answers 1094; picking its row 1 sets the filter's category to
			// category_02.
			assertEquals(1094, answer(option, CaptureChoose.class, choose -> {
				pick((ListView) choose.findViewById(R.id.capture_choose_list), 1);
				choose.findViewById(R.id.menu).performClick();
			}));
			assertEquals(option.getString(R.string.category_02),
					((TextView) option.findViewById(R.id.capture_option_category)).getText().toString());
			// a start after the end is refused
			setDate(option, R.id.capture_start_layout, 10);
			// Start ten days ago and end twenty days ago: the start falls after the end.
			setDate(option, R.id.capture_end_layout, 20);
			option.findViewById(R.id.capture_option_confirm).performClick();
			assertEquals(option.getString(R.string.capture_history_start_end), ShadowToast.getTextOfLatestToast());
			assertFalse(option.isFinishing());
			// End today: the range becomes the last ten days, and the confirm closes the filter.
			setDate(option, R.id.capture_end_layout, 0);
			option.findViewById(R.id.capture_option_confirm).performClick();
		}));
		// the second category, uploaded in the last ten days, any status: one dossier
		AppRun.waitFor(() -> rows(list) == 1);
		// The one matching dossier shows status_01.
		assertEquals(capture.getString(R.string.status_01),
				((TextView) row(list, 0).findViewById(R.id.dossier_status)).getText().toString());

		// Tapping the dossier opens its detail list of steps; the one step's content opens the
		// album.
		row(list, 0).performClick();
		ListView steps = (ListView) history.findViewById(R.id.c_history_detail_listView);
		AppRun.waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 1);
		row(steps, 0).findViewById(R.id.tv_chatcontent).performClick();
		CaptureHistoryAlbum album = AppRun.next(capture, CaptureHistoryAlbum.class);
		// "[1/1]" in the album's screen text means it shows picture 1 of 1.
		assertTrue(AppRun.screen(album).contains("[1/1]"));
	}

	/** The tabbed screen, opened from the menu, with its controller so that a test can leave or recreate it. */
	private static ActivityController<CaptureActivity> captureScreen(int tab) {
		MenuActivity menu = AppRun.more(AppRun.start(NewMenuActivity.class, null));
		AppRun.menuItem(menu, "Capture").findViewById(R.id.appimg).performClick();
		ActivityController<CaptureActivity> screen = Robolectric
				.buildActivity(CaptureActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		((TabHost) screen.get().findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		AppRun.idle(10);
		return screen;
	}

	private static int photos(CaptureActivity capture) {
		// Counts the pictures held in the photo tab's cover flow.
		return ((COverFlow) tab(capture, R.string.capture_photo).findViewById(R.id.capture_overflow)).getAdapter().getCount();
	}

	@Test
	public void photosOutliveARecreatedScreenAndGoWhenItIsLeft() throws Exception {
		signIn("reporter");
		ActivityController<CaptureActivity> screen = captureScreen(0);
		tab(screen.get(), R.string.capture_photo).findViewById(R.id.down).performClick();
		answerCamera(screen.get());
		// the system recreates the screen while the camera is open for a second photo
		tab(screen.get(), R.string.capture_photo).findViewById(R.id.down).performClick();
		// The request for the second photo is still open when the screen is recreated; the first
		// photo must survive.
		screen.recreate();
		AppRun.idle(10);
		assertEquals(1, photos(screen.get()));
		// the camera is left without a picture, then the screen is left: the next report starts empty
		tab(screen.get(), R.string.capture_photo).findViewById(R.id.down).performClick();
		// The camera answers RESULT_CANCELED with no intent, so no picture is added.
		shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		screen.pause().stop().destroy();
		// A fresh capture screen, opened after the old one was destroyed, holds no photos.
		assertEquals(0, photos(openCapture(0)));
	}

	@Test
	public void photoReportAnsweredWithoutItsNumberStartsAnEmptyReport() throws Exception {
		// a server that takes the report but answers without its number
		HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Reads the whole upload, then answers 200 with a body length of 2, the byte length of
		// "{}".
		bare.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes("UTF-8"));
			exchange.close();
		});
		// Port 0 above lets the system pick a free port, read back below through
		// getAddress().getPort().
		bare.start();
		// kBaseURL is static and shared by later tests, so it is saved here and restored in
		// finally.
		String base = UMOURL.kBaseURL;
		try {
			signIn("reporter");
			CaptureActivity capture = openCapture(0);
			View photo = tab(capture, R.string.capture_photo);
			photo.findViewById(R.id.down).performClick();
			answerCamera(capture);
			locate(30.25, 120.17);
			AppRun.idle(10);
			pick((ListView) photo.findViewById(R.id.photo_category_voice), 0);
			answer(capture, CaptureCategory.class, category -> {
				pick((ListView) category.findViewById(R.id.capture_category_list), 2);
				category.findViewById(R.id.menu).performClick();
			});
			// a look at the video tab builds the photo tab's rows again, now with the category
			TabHost tabs = (TabHost) capture.findViewById(android.R.id.tabhost);
			tabs.setCurrentTab(1);
			tabs.setCurrentTab(0);
			AppRun.idle(10);
			photo = tab(capture, R.string.capture_photo);
			// Switched only now, so sign-in, the category answer and all earlier steps went to
			// AppRun's server, and only the submit reaches the bare one.
			UMOURL.kBaseURL = "http://127.0.0.1:" + bare.getAddress().getPort();
			photo.findViewById(R.id.capture_submit).performClick();
			AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Report sent"));
			// With no number in the reply the toast is the plain submit_success text.
			assertEquals(capture.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
			View category = row((ListView) photo.findViewById(R.id.photo_category_voice), 0);
			// The category row shows item_detail_01 again: the report was reset to empty.
			assertEquals(capture.getString(R.string.item_detail_01),
					((TextView) category.findViewById(R.id.item_detail)).getText().toString());
		} finally {
			UMOURL.kBaseURL = base;
			bare.stop(0);
		}
	}

	@Test
	public void leavingTheRecorderMidClipEndsItsCountdown() {
		VideoRecorder recorder = AppRun.start(VideoRecorder.class, null);
		// Starts recording; two idle seconds then pass on the clock.
		recorder.findViewById(R.id.video_recorder).performClick();
		AppRun.idle(2000);
		// Back while recording makes the recorder finish.
		recorder.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(recorder.isFinishing());
		TextView clock = (TextView) recorder.findViewById(R.id.video_rec_time);
		String shown = clock.getText().toString();
		// Three more idle seconds leave the clock text unchanged: no countdown tick reaches the
		// screen after it was left.
		AppRun.idle(3000);
		assertEquals(shown, clock.getText().toString());
	}

	/** The video tab with a recorded clip. */
	private static ActivityController<CaptureActivity> videoTabWithAClip() throws Exception {
		// Opens the video tab, records a one-second clip in the recorder and returns the
		// controller, so a test can leave the screen.
		ActivityController<CaptureActivity> screen = captureScreen(1);
		tab(screen.get(), R.string.capture_video).findViewById(R.id.menu).performClick();
		answer(screen.get(), VideoRecorder.class, recorder -> {
			recorder.findViewById(R.id.video_recorder).performClick();
			AppRun.idle(1000);
			recorder.findViewById(R.id.video_recorder).performClick();
		});
		return screen;
	}

	private static String newestDossier(String token) throws Exception {
		JSONObject list = new JSONObject(get("/capture/v1/dossiers", token));
		// Returns "" when the server holds no dossier; otherwise returns the number of the first
		// one listed. A change in this value shows that a report was filed.
		return list.getInt("count") == 0 ? "" : list.getJSONArray("list").getJSONObject(0).getString("dossierNumber");
	}

	@Test
	public void videoReportLeftBeforeItsReplyOrItsFixEndsQuietly() throws Exception {
		String token = signIn("reporter");
		String before = newestDossier(token);
		// left while the upload runs: the report is filed, its reply finds the screen gone
		ActivityController<CaptureActivity> sending = videoTabWithAClip();
		tab(sending.get(), R.string.capture_video).findViewById(R.id.capture_submit).performClick();
		locate(30.26, 120.18);
		// Runs main-looper tasks one at a time, with 10 ms sleeps, at most 500 times. It stops as
		// soon as the server lists a new dossier, so the screen is destroyed soon after the
		// filing.
		for (int i = 0; i < 500 && newestDossier(token).equals(before); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(10);
		}
		String sent = newestDossier(token);
		assertFalse(sent.equals(before));
		sending.pause().stop().destroy();
		holdFor(500);
		// left before the fix came: nothing is sent
		ActivityController<CaptureActivity> waiting = videoTabWithAClip();
		tab(waiting.get(), R.string.capture_video).findViewById(R.id.capture_submit).performClick();
		// Destroyed after the submit but before locate supplies a fix.
		waiting.pause().stop().destroy();
		locate(30.27, 120.19);
		holdFor(500);
		// The newest dossier is still the one sent above, so the second report was never filed.
		assertEquals(sent, newestDossier(token));
	}
}
