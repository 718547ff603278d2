/*
 * Runs the fee-arrears and illegal-parking query screens under Robolectric against the canned
 * replies. open clears the named preferences file, starts the menu, fires the tile's click
 * listener and returns the screen that opens next. query types a plate, presses the button, waits
 * for the loading dialog to close and returns the screen text. The recent-plate assertions depend
 * on open clearing the stored history first.
 */
package cn.com.dorrario.UMO.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dorrario.UMO.AppRun;
import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.arrears.ArrearsActivity;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.illegal.IllegalActivity;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;
import cn.com.dorrario.UMO.newmenu.UMORectangleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The parking look-ups: fees owed for a plate, and illegal-parking tickets from the SOAP service. */
@RunWith(RobolectricTestRunner.class)
public class ParkingTest {
	private static <T extends Activity> T open(int tileId, Class<T> type, String prefs) {
		// commit writes the cleared file synchronously, unlike apply, so the screen started next
		// reads an empty history.
		RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
		NewMenuActivity menu = AppRun.start(NewMenuActivity.class, null);
		UMORectangleButton tile = (UMORectangleButton) menu.findViewById(tileId);
		tile.getmOnClickListener().onClick(tile);
		return AppRun.next(menu, type);
	}

	/** The first line of each row of the list. */
	private static String rows(ListView list, int titleId) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built through the adapter's getView with no recycled view, so rows
			// that are not laid out are read too. Titles A and B give "[A][B]".
			sb.append('[').append(((TextView) list.getAdapter().getView(i, null, list).findViewById(titleId)).getText()).append(']');
		}
		return sb.toString();
	}

	/** Queries the plate and waits until the reply is shown. */
	private static String query(UMOActivity screen, int field, int button, String plate) {
		((EditText) screen.findViewById(field)).setText(plate);
		// Toasts from earlier queries are cleared, so a caller can tell whether this query showed
		// one, as the assertNull on the illegal-parking screen relies on.
		ShadowToast.reset();
		screen.findViewById(button).performClick();
		AppRun.waitFor(() -> !screen.getmLoadingDialog().isShowing());
		// After the loading dialog closes, 100 ms more of idle time passes before the screen text
		// is read.
		AppRun.idle(100);
		return AppRun.screen(screen);
	}

	@Test
	public void arrearsListsTheFeesOwedAndKeepsRecentPlates() {
		ArrearsActivity screen = open(R.id.newmenu_arrears, ArrearsActivity.class, "umo_preferences_arrears_plate");
		assertEquals("浙A", ((EditText) screen.findViewById(R.id.arrears_query_plate_edittext)).getText().toString());
		// The plate is typed in lower case with a trailing space. The reply is still expected to
		// show the fee row with its place, amount and times.
		String shown = query(screen, R.id.arrears_query_plate_edittext, R.id.arrears_query_button, "浙a12345 ");
		assertTrue(shown, shown.contains("[West Lake Road car park] [欠费:12.00 元] [开始:2026-11-02 09:10] [结束:2026-11-02 12:40]"));
		ListView list = (ListView) screen.findViewById(R.id.arrears_listView);
		// The list holds the two fees and a last summary row that counts them.
		assertEquals("[West Lake Road car park][Station Square car park][共 【 2 】条未缴费记录]", rows(list, R.id.arrears_title));

		query(screen, R.id.arrears_query_plate_edittext, R.id.arrears_query_button, "浙B99999");
		assertEquals("No unpaid parking fees found", ShadowToast.getTextOfLatestToast());
		// With no fees, the list still holds one row carrying the same not-found message as the
		// toast.
		assertEquals("[No unpaid parking fees found]", rows(list, R.id.arrears_title));
		query(screen, R.id.arrears_query_plate_edittext, R.id.arrears_query_button, "浙A12345");
		// Three queries are made: 浙a12345 with a trailing space, 浙B99999 and 浙A12345. They leave
		// only two stored plates, newest first, joined by #,#.
		assertEquals("浙A12345#,#浙B99999", RuntimeEnvironment.getApplication()
				.getSharedPreferences("umo_preferences_arrears_plate", Context.MODE_PRIVATE).getString("plate", null));
	}

	@Test
	public void emptyAndShortPlatesAreRefused() {
		ArrearsActivity screen = open(R.id.newmenu_arrears, ArrearsActivity.class, "umo_preferences_arrears_plate");
		EditText plate = (EditText) screen.findViewById(R.id.arrears_query_plate_edittext);
		plate.setText(" ");
		screen.findViewById(R.id.arrears_query_button).performClick();
		assertEquals("Please enter a plate number", ShadowToast.getTextOfLatestToast());
		plate.setText("浙A123");
		screen.findViewById(R.id.arrears_query_button).performClick();
		// 浙A123 has five characters, one short of the six required, so it is refused before any
		// request: the loading dialog never shows and no plate is stored.
		assertEquals("A plate number has at least 6 characters", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.getmLoadingDialog().isShowing());
		assertEquals("", RuntimeEnvironment.getApplication()
				.getSharedPreferences("umo_preferences_arrears_plate", Context.MODE_PRIVATE).getString("plate", ""));
	}

	@Test
	public void illegalParkingListsTheTicketsOfPlateAndCarType() throws Exception {
		// Illegal-parking queries go to a SOAP service, which AppRun's server answers on port 8081
		// for this test.
		AppRun.server().serveSoap(8081);
		IllegalActivity screen = open(R.id.newmenu_illegal, IllegalActivity.class, "umo_preferences_illegal_plate");
		ListView list = (ListView) screen.findViewById(R.id.illegal_listView);
		((EditText) screen.findViewById(R.id.illegal_query_plate_edittext)).setText("浙a12345");
		screen.findViewById(R.id.illegal_query_button).performClick();
		// While the reply is read, before the screen's thread runs again, list and adapter agree.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end
				&& list.getCount() == list.getAdapter().getCount();) {
			Thread.sleep(10);
		}
		// The loop ends early only when the two counts differ, so passing here means they agreed
		// at every check, made every 10 ms, for the whole two seconds.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		AppRun.waitFor(() -> !screen.getmLoadingDialog().isShowing());
		AppRun.idle(100);
		String shown = AppRun.screen(screen);
		assertTrue(shown, shown.contains("[车号 :浙A12345] [违停时间:2026-11-03 08:15] [地点 :12 Lake Road] [处理状态 :Not handled] [查处中队:West Lake squad]"));
		assertEquals("[车号 :浙A12345][车号 :浙A12345][共 【 2 】条违停记录]", rows(list, R.id.illegal_number));

		// After choosing the large-vehicle type, the same plate has one ticket instead of two.
		screen.findViewById(R.id.illegal_radiobutton_big).performClick();
		query(screen, R.id.illegal_query_plate_edittext, R.id.illegal_query_button, "浙A12345");
		assertEquals("[车号 :浙A12345][共 【 1 】条违停记录]", rows(list, R.id.illegal_number));
		query(screen, R.id.illegal_query_plate_edittext, R.id.illegal_query_button, "浙B99999");
		assertEquals("[No illegal-parking tickets found]", rows(list, R.id.illegal_number));
		// When no tickets are found, no toast is shown; the message appears only as the list's
		// single row.
		assertNull(ShadowToast.getTextOfLatestToast());
		// Only the two queries made after choosing the large type appear in the stored car types,
		// joined by #,#.
		assertEquals("大型汽车#,#大型汽车", RuntimeEnvironment.getApplication()
				.getSharedPreferences("umo_preferences_illegal_plate", Context.MODE_PRIVATE).getString("cartype", null));
	}
}
