/*
 * Robolectric tests of the incident report screen and its dossier history, against the stub
 * server. Helpers play the user and the system. signIn stores a server token as the app's sign-in,
 * and takePhoto and answerCamera act as the camera app. recordVoice holds the record button, and
 * locate feeds a location. get reads the server's JSON straight, with the token, to check what was
 * filed. Each test first clears FileProvider's cached roots. The static helpers can also be
 * reached from other tests in the package.
 */
package cn.com.dorrario.UMO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dorrario.UMO.capture.CaptureHistoryAlbum;
import cn.com.dorrario.UMO.capture.CaptureNewActivity;
import cn.com.dorrario.UMO.capture.CaptureNewDetail;
import cn.com.dorrario.UMO.capture.CaptureNewHistory;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.login.LoginActivity;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;
import cn.com.dorrario.UMO.newmenu.UMORectangleButton;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Incident reports from the single screen, and the reporter's dossiers. */
@RunWith(RobolectricTestRunner.class)
public class CaptureNewTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void forgetLastTestsStorage() throws Exception {
		forgetStorage();
	}

	/** FileProvider keeps the external storage folder of the first test that used it. */
	static void forgetStorage() throws Exception {
		// Reads the private static map by reflection; emptying it makes the next URI lookup build
		// its roots again.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	static String signIn(String user) {
		String token = AppRun.server().store.signIn(user);
		// The password is left empty; the token alone signs requests.
		UMOUtil.saveLoginInformation(RuntimeEnvironment.getApplication(), token, user, "");
		return token;
	}

	private CaptureNewActivity openReport() {
		NewMenuActivity menu = AppRun.start(NewMenuActivity.class, null);
		UMORectangleButton tile = (UMORectangleButton) menu.findViewById(R.id.newmenu_capture);
		// Calls the tile's listener directly rather than performing a click on the view.
		tile.getmOnClickListener().onClick(tile);
		return AppRun.next(menu, CaptureNewActivity.class);
	}

	/** Taps the add-photo tile and answers as the camera app. */
	private void takePhoto(CaptureNewActivity report) throws Exception {
		GridView grid = (GridView) report.findViewById(R.id.photo_grid);
		// The last grid entry is the add-photo tile.
		grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).performClick();
		answerCamera(report);
	}

	/** Answers as the camera app, with a picture in the file the screen asked for. */
	static void answerCamera(Activity host) throws Exception {
		Intent camera = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(Environment.getExternalStorageDirectory(), "UMO/Cache/Capture/"
				+ out.getPath().substring("/capture/".length()));
		try (OutputStream file = new FileOutputStream(photo)) {
			// A 64 by 48 picture, stored as a JPEG at quality 90.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		// No data comes back; the screen reads the picture from the file it asked for.
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Keeps a finger down: the recorders time their notes by the wall clock. */
	/** Holds the record button of the voice grid for 1.1 s. */
	static GridView recordVoice(CaptureNewActivity report) throws InterruptedException {
		GridView voices = (GridView) report.findViewById(R.id.audio_grid);
		// The first entry of the voice grid is the record button.
		View record = voices.getAdapter().getView(0, null, voices);
		long t = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		holdFor(1100);
		// The up event is stamped 1100 ms after the down, matching the time held.
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, 10, 0));
		return voices;
	}

	static void holdFor(long millis) throws InterruptedException {
		AppRun.idle(millis);
		// The sleep moves the wall clock too, since looper time alone leaves
		// System.currentTimeMillis unchanged.
		Thread.sleep(millis);
	}

	private void chooseCategory(CaptureNewActivity report, int index) {
		ViewPager pager = (ViewPager) report.findViewById(R.id.category_viewpager);
		// The pager's first child is the grid of the first page of categories.
		GridView page = (GridView) pager.getChildAt(0);
		page.getAdapter().getView(index, null, page).findViewById(R.id.category_txt).performClick();
	}

	static void locate(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
	}

	private void submit(CaptureNewActivity report) {
		report.findViewById(R.id.capture_new_submit).performClick();
	}

	static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// A fresh row view from the adapter, with or without a header wrapper.
		return adapter.getView(position, null, list);
	}

	static int rows(ListView list) {
		// Counts rows without the header and footer; the list must be wrapped.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static String get(String path, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRun.server().getPort() + path)
				.openConnection();
		// The raw token is sent as the Authorization header.
		c.setRequestProperty("Authorization", token);
		// getInputStream throws on an error status, so a refused request fails the test.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void reportWithPhotoVoiceAndCategoryIsFiled() throws Exception {
		UMOUtil.clearLoginInformation(app);
		CaptureNewActivity report = openReport();
		submit(report);
		// Signed out, submit opens sign-in for a result with request code 1027.
		ShadowActivity.IntentForResult login = shadowOf(report).getNextStartedActivityForResult();
		assertEquals(1027, login.requestCode);
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// The sign-in is stored directly; the sign-in screen itself is not driven.
		String token = signIn("reporter");

		takePhoto(report);
		locate(30.25, 120.17);
		GridView voices = recordVoice(report);
		// The voice grid holds the record button and one note.
		assertEquals(2, voices.getAdapter().getCount());
		chooseCategory(report, 1);
		submit(report);
		AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Report sent"));

		// The digits of the toast are the new dossier's number.
		String number = ShadowToast.getTextOfLatestToast().toString().replaceAll("\\D", "");
		assertEquals(1, ((GridView) report.findViewById(R.id.photo_grid)).getAdapter().getCount());
		// A sent report is emptied: each grid is back to a single tile.
		assertEquals(1, voices.getAdapter().getCount());
		JSONObject dossiers = new JSONObject(get("/capture/v1/dossiers", token));
		// The newest dossier comes first, so entry 0 is the one just filed.
		JSONObject filed = dossiers.getJSONArray("list").getJSONObject(0);
		assertEquals(number, filed.getString("dossierNumber"));
		// Category index 1 was filed with dossierType 5.
		assertEquals(5, filed.getInt("dossierType"));
		JSONObject history = new JSONObject(get("/capture/v1/dossier/" + number, token));
		String picture = history.getJSONArray("list").getJSONObject(0).getJSONArray("imgURLs").getString(0);
		// The picture's path, from /capture on, is fetched from the server with the same token.
		assertTrue(get(picture.substring(picture.indexOf("/capture")), token).length() > 0);
	}

	@Test
	public void submitRefusesEachMissingPartInOrderAndStaleReports() throws Exception {
		signIn("reporter");
		CaptureNewActivity report = openReport();
		submit(report);
		// Each submit is refused for the first missing part, in order: photo, message, category.
		assertEquals(app.getString(R.string.alert_take_photo), ShadowToast.getTextOfLatestToast());
		takePhoto(report);
		submit(report);
		assertEquals(app.getString(R.string.alert_take_msg), ShadowToast.getTextOfLatestToast());
		// Taps the text toggle, then fills audio_content directly.
		report.findViewById(R.id.word_text).performClick();
		((TextView) report.findViewById(R.id.audio_content)).setText("Broken street light");
		submit(report);
		assertEquals(app.getString(R.string.alert_choose_category), ShadowToast.getTextOfLatestToast());
		chooseCategory(report, 0);
		submit(report);
		// With photo, text and category in place, the next submit is still refused. The step left
		// is the location set below.
		assertEquals(app.getString(R.string.alert_cannot_submit), ShadowToast.getTextOfLatestToast());

		// twenty minutes after the last photo the report is dropped, not sent
		locate(30.25, 120.17);
		AppRun.idle(100);
		Field photoTime = CaptureNewActivity.class.getDeclaredField("captureTime");
		photoTime.setAccessible(true);
		// Moves the last photo's time back 20 minutes and 1 s, i.e. 1,201,000 ms, just past the
		// limit.
		photoTime.setLong(report, photoTime.getLong(report) - 20 * 60 * 1000 - 1000);
		submit(report);
		assertEquals(app.getString(R.string.capture_submit_timeout), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((GridView) report.findViewById(R.id.photo_grid)).getAdapter().getCount());
		// The dropped report is emptied: only the add-photo tile is left and the text is cleared.
		assertEquals("", ((TextView) report.findViewById(R.id.audio_content)).getText().toString());
		// the emptied report takes a new photo and voice note
		takePhoto(report);
		assertEquals(2, ((GridView) report.findViewById(R.id.photo_grid)).getAdapter().getCount());
		assertEquals(2, recordVoice(report).getAdapter().getCount());
	}

	@Test
	public void myDossiersFilterAndPage() {
		signIn("citizen");
		CaptureNewActivity report = openReport();
		report.findViewById(R.id.down).performClick();
		CaptureNewHistory history = AppRun.next(report, CaptureNewHistory.class);
		ListView list = (ListView) history.findViewById(R.id.history_listView);
		AppRun.waitFor(() -> list.getAdapter() != null && rows(list) == 10);
		history.findViewById(R.id.h_listView_footer_content).performClick();
		// Tapping the footer loads the next page, four more rows.
		AppRun.waitFor(() -> rows(list) == 14);

		// Each triple is chooser, entry and expected row count. The choices add up: time entry 1
		// leaves five, type entry 1 two, and status entry 1 one.
		int[][] choices = { { R.id.history_choose_time, 1, 5 }, { R.id.history_choose_type, 1, 2 },
				{ R.id.history_choose_status, 1, 1 } };
		for (int[] choice : choices) {
			history.findViewById(choice[0]).performClick();
			ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(R.id.listView);
			menu.performItemClick(null, choice[1], choice[1]);
			AppRun.waitFor(() -> rows(list) == choice[2]);
		}
		// the last 7 days, the first category, in progress: one dossier, two days old
		View dossier = row(list, 0);
		assertEquals(app.getString(R.string.category_01), ((TextView) dossier.findViewById(R.id.dossier_type)).getText());
		assertEquals(app.getString(R.string.status_02), ((TextView) dossier.findViewById(R.id.dossier_status)).getText());
	}

	@Test
	public void myDossiersFilterAfterAFailedFirstLoadShowsTheList() {
		// A token the server refuses, so the first load fails with the load_failed toast.
		UMOUtil.saveLoginInformation(app, "expired", "citizen", "");
		CaptureNewHistory history = AppRun.start(CaptureNewHistory.class, null);
		AppRun.waitFor(() -> app.getString(R.string.load_failed).equals(ShadowToast.getTextOfLatestToast()));
		signIn("citizen");
		history.findViewById(R.id.history_choose_time).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		ListView list = (ListView) history.findViewById(R.id.history_listView);
		AppRun.waitFor(() -> list.getAdapter() != null && rows(list) == 10);
		// Lets work posted after the list appears run inside the test.
		AppRun.idle(800);
	}

	@Test
	public void dossierHistoryOpensItsPictures() {
		signIn("citizen");
		CaptureNewActivity report = openReport();
		report.findViewById(R.id.down).performClick();
		CaptureNewHistory history = AppRun.next(report, CaptureNewHistory.class);
		ListView list = (ListView) history.findViewById(R.id.history_listView);
		AppRun.waitFor(() -> list.getAdapter() != null && rows(list) > 0);
		row(list, 0).performClick();
		CaptureNewDetail detail = AppRun.next(history, CaptureNewDetail.class);
		ListView entries = (ListView) detail.findViewById(R.id.history_new_dlistView);
		// The first dossier's detail has two entries; the second holds the pictures.
		AppRun.waitFor(() -> entries.getAdapter() != null && entries.getAdapter().getCount() == 2);
		row(entries, 1).findViewById(R.id.tv_chatcontent).performClick();
		CaptureHistoryAlbum album = AppRun.next(detail, CaptureHistoryAlbum.class);
		ViewPager pages = (ViewPager) album.findViewById(R.id.album_viewpager);
		assertEquals(2, pages.getAdapter().getCount());
		// The album shows two pages and the indicator for the first of them.
		assertTrue(AppRun.screen(album).contains("[1/2]"));
	}

	@Test
	public void hotlineIsCalledAfterConfirming() {
		signIn("reporter");
		CaptureNewActivity report = openReport();
		report.findViewById(R.id.phone_call).performClick();
		// The call starts only after the dialog's OK.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		Intent call = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// ACTION_CALL dials the number directly, without a dialer step.
		assertEquals("tel:96310", call.getDataString());
	}
}
