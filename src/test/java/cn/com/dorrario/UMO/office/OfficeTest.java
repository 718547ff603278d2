/*
 * Drives the office map screen under Robolectric against the canned replies, checking its markers,
 * the search dialog, the list screen and the detail screen. openAndSearch opens the screen from
 * the menu tile at a fixed point and stores the activity and its map in the two fields, so it must
 * run before anything reads them. names joins every row's office name from the list screen, each
 * followed by a bar.
 */
package cn.com.dorrario.UMO.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.com.dorrario.UMO.AppRun;
import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.map.MapRun;
import cn.com.dorrario.UMO.common.map.UMOMapActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OfficeTest {
	private OfficeActivity offices;
	private AMap map;

	private Dialog openAndSearch() {
		// The expected marker titles and office names in the tests below are those the reply gives
		// for this point, 30.28, 120.15.
		offices = MapRun.open(R.id.newmenu_office, OfficeActivity.class, 30.28, 120.15);
		map = MapRun.map(offices, R.id.map);
		offices.findViewById(R.id.search).performClick();
		// The search button opens a dialog, and the newest dialog is returned so each test can
		// reach its category grid and its text field.
		return ShadowDialog.getLatestDialog();
	}

	private String names(OfficeListActivity list) {
		ListView rows = (ListView) list.findViewById(R.id.office_list_view);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Each name is followed by a bar, so two offices A and B give "A|B|", with a trailing
			// bar.
			sb.append(MapRun.text(MapRun.row(list, R.id.office_list_view, i), R.id.office_name)).append('|');
		}
		return sb.toString();
	}

	@Test
	public void findsOfficesByCategory() {
		Dialog search = openAndSearch();
		assertEquals("[0, 1, 2, 3]", MapRun.titles(map).toString());
		GridView grid = (GridView) search.findViewById(R.id.grid_view);
		// Clicking position 3 of the category grid leaves only the marker titled 2, and the screen
		// text reports one office found.
		grid.performItemClick(null, 3, 3);
		assertEquals("[2]", MapRun.titles(map).toString());
		assertTrue(AppRun.screen(offices).contains("[Found 1 环卫所]"));
		assertEquals("Sanitation depot|", names(AppRun.next(offices, OfficeListActivity.class)));
	}

	/** The typed text matches names and addresses of every office the reply held, in any category. */
	@Test
	public void findsOfficesByText() {
		Dialog search = openAndSearch();
		((EditText) search.findViewById(R.id.search_edittext)).setText("Market");
		search.findViewById(R.id.search_button).performClick();
		assertEquals("[1, 3]", MapRun.titles(map).toString());
		assertEquals("Parking service window|Illegal parking desk|", names(AppRun.next(offices, OfficeListActivity.class)));
	}

	@Test
	public void listAndDetailCallNavigateAndShow() {
		// Only the markers loaded by the search are needed here, so its dialog is closed at once.
		openAndSearch().dismiss();
		offices.findViewById(R.id.down).performClick();
		OfficeListActivity list = AppRun.next(offices, OfficeListActivity.class);
		View row = MapRun.row(list, R.id.office_list_view, 1);
		row.findViewById(R.id.office_phone).performClick();
		// Tapping the phone opens a confirmation first, and only its OK button starts the
		// ACTION_CALL intent checked next, carrying row 1's number.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:057187000002", call.getDataString());
		row.findViewById(R.id.office_find_pos).performClick();
		// Robolectric does not hand a result back to the calling activity by itself, so the list's
		// result intent is passed to the office screen here; it makes marker 1 show its info
		// window.
		shadowOf(offices).receiveResult(list.getIntent(), 0, shadowOf(list).getResultIntent());
		Marker window = MapRun.marker(map, "1");
		assertTrue(window.isInfoWindowShown());
		// Calling the shared static listener directly has the same effect as tapping the info
		// window, and it opens the detail screen.
		UMOMapActivity.mapListener.onInfoWindowClick(window);
		OfficeDetailActivity detail = AppRun.next(offices, OfficeDetailActivity.class);
		View first = MapRun.row(detail, R.id.office_detail_list_view, 0);
		assertEquals("Parking service window", MapRun.text(first, R.id.office_name));
		first.findViewById(R.id.office_navigation).performClick();
		// Navigation passes the office's address as the destination extra.
		assertEquals("9 Market Street", shadowOf(detail).getNextStartedActivity().getStringExtra("destination"));
	}
}
