/*
 * Exercises the car-park map screen and its list, detail and legend screens under Robolectric.
 * openAt opens the screen from the menu tile at a given point and keeps the activity and its map
 * in fields that the tests then read. The map listener is reached through UMOMapActivity's static
 * field and called directly, as the map would call it on a tap. After each search a test waits
 * until isLoad turns false before reading markers, because the new results are not there before
 * then.
 */
package cn.com.dorrario.UMO.park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.dorrario.UMO.AppRun;
import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.map.MapRun;
import cn.com.dorrario.UMO.common.map.UMOMapActivity;
import cn.com.dorrario.UMO.common.map.UMOMapListener;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ParkTest {
	private ParkActivity park;
	private AMap map;

	private void openAt(double lat, double lng) {
		park = MapRun.open(R.id.newmenu_park, ParkActivity.class, lat, lng);
		map = MapRun.map(park, R.id.map);
	}

	@Test
	public void findsParkingNearMe() {
		openAt(30.28, 120.15);
		assertTrue(AppRun.screen(park).contains("[Found 3 car parks]"));
		assertEquals("[P001, P002, P003]", MapRun.titles(map).toString());
		// The first search draws its circle with a 500 m radius; the delta of 0 asks for an exact
		// match.
		assertEquals(500, map.getCircles().get(0).getRadius(), 0);
	}

	/** The pressed point and the dialog's radius pick the places; each distance is from the user. */
	@Test
	public void longPressAndRadiusSearchAgain() {
		openAt(30.28, 120.15);
		// The press is 0.005 degrees north of the start point, about 556 m, and the search runs
		// around the pressed point, which finds P001 and P004.
		UMOMapActivity.mapListener.onMapLongClick(new LatLng(30.285, 120.15));
		AppRun.waitFor(() -> !park.isLoad());
		assertEquals("[P001, P004]", MapRun.titles(map).toString());
		// P004 must be 667 m from the user's position at 30.28, 120.15, not from the pressed
		// point; a tolerance of 1 m allows for rounding.
		assertEquals(667, UMOMapActivity.mapListener.getObjMap().get("P004").getDistance(), 1);
		park.findViewById(R.id.radius).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.searchseekbar);
		bar.setProgress(1000);
		// Setting the progress in code does not end a touch, so the screen's own
		// onStopTrackingTouch is called with the bar to apply the 1000 m radius and search again.
		park.onStopTrackingTouch(bar);
		assertEquals("当前半径：1000米", ((TextView) dialog.findViewById(R.id.progress)).getText().toString());
		AppRun.waitFor(() -> !park.isLoad());
		// With the 1000 m radius all four car parks are found, and the circle is redrawn at the
		// new radius.
		assertEquals("[P001, P002, P003, P004]", MapRun.titles(map).toString());
		assertEquals(1000, map.getCircles().get(0).getRadius(), 0);
		assertTrue(AppRun.screen(park).contains("[Found 4 car parks]"));
	}

	@Test
	public void failedFixAsksForALongPress() {
		// The screen starts with progressRate at 0 and no start position. After ten seconds of
		// simulated time, no fix has been found, so the dialog asks for a long press on the map
		// and no search is loading.
		UMOApplication.progressRate = 0;
		park = AppRun.start(ParkActivity.class, null);
		AppRun.idle(10000);
		assertEquals("定位失败，请在地图上目标位置长按以搜索",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
		assertFalse(park.isLoad());
	}

	private String addresses(ParkListActivity list) {
		StringBuilder sb = new StringBuilder();
		// Only the first three rows are read, which is the number of car parks the search near
		// 30.28, 120.15 returns.
		for (int i = 0; i < 3; i++) {
			sb.append(MapRun.text(MapRun.row(list, R.id.park_list_view, i), R.id.park_address)).append('|');
		}
		return sb.toString();
	}

	/** Default, cheapest and nearest orders come from the reply; the chosen one goes back to the map. */
	@Test
	public void listOrdersShowsOnMapAndNavigates() {
		openAt(30.28, 120.15);
		park.findViewById(R.id.down).performClick();
		ParkListActivity list = AppRun.next(park, ParkListActivity.class);
		assertEquals("12 Lakeside Road car park|Market Street garage|West Lane yard|", addresses(list));
		// The price button reorders the same three rows, and the distance button then puts West
		// Lane yard first, so row 0 below is the nearest car park.
		list.findViewById(R.id.park_choose_price).performClick();
		assertEquals("Market Street garage|12 Lakeside Road car park|West Lane yard|", addresses(list));
		list.findViewById(R.id.park_choose_distance).performClick();
		assertEquals("West Lane yard|12 Lakeside Road car park|Market Street garage|", addresses(list));
		View nearest = MapRun.row(list, R.id.park_list_view, 0);
		// P003, the West Lane yard entry, has an unknown number of spaces, so its pin carries the
		// park_unknown icon.
		assertEquals(R.drawable.park_unknown, ((Park) UMOMapActivity.mapListener.getObjMap().get("P003")).getIconId());
		nearest.findViewById(R.id.park_navigation).performClick();
		Intent route = shadowOf(list).getNextStartedActivity();
		// The route intent ends at the nearest car park, latitude 30.2785, compared to within
		// 1e-9.
		assertEquals(30.2785, route.getDoubleExtra("end_lat", 0), 1e-9);
		MapRun.row(list, R.id.park_list_view, 1).findViewById(R.id.park_find_pos).performClick();
		// After the distance sort, row 1 is 12 Lakeside Road car park, P001, and its find-position
		// sets result code 0, the value of RESULT_CANCELED. The map screen still reacts to the
		// intent it is handed, showing P001's info window and moving the camera to 30.282, 120.15.
		assertEquals(0, shadowOf(list).getResultCode());
		shadowOf(park).receiveResult(list.getIntent(), 0, shadowOf(list).getResultIntent());
		assertTrue(MapRun.marker(map, "P001").isInfoWindowShown());
		assertEquals(new LatLng(30.282, 120.15), map.getCameraPosition().target);
	}

	@Test
	public void detailShowsChosenAndLuckyPlaces() {
		openAt(30.28, 120.15);
		UMOMapListener listener = UMOMapActivity.mapListener;
		assertTrue(listener.onMarkerClick(map.getMapScreenMarkers().get(0))); // the own-position pin: nothing to show
		Marker chosen = MapRun.marker(map, "P001");
		listener.onMarkerClick(chosen);
		assertTrue(chosen.isInfoWindowShown());
		listener.onInfoWindowClick(chosen);
		ParkDetailActivity detail = AppRun.next(park, ParkDetailActivity.class);
		// Row 0 of the detail list is headed as the currently chosen car park, and row 1 is
		// another one, here West Lane yard.
		assertEquals("当前选择的车位点", MapRun.text(MapRun.row(detail, R.id.park_detail_list_view, 0), R.id.park_detail_name));
		View lucky = MapRun.row(detail, R.id.park_detail_list_view, 1);
		assertEquals("West Lane yard", MapRun.text(lucky, R.id.park_address));
		detail.findViewById(R.id.park_detail_bottom).performClick();
		ParkListActivity list = AppRun.next(detail, ParkListActivity.class);
		// A cancelled result with no intent coming back from the list must leave the detail screen
		// open.
		shadowOf(detail).receiveResult(list.getIntent(), Activity.RESULT_CANCELED, null);
		assertFalse(detail.isFinishing());
		lucky.findViewById(R.id.park_find_pos).performClick();
		// Find-position on the second detail row returns P003 as the id extra of the detail
		// screen's result.
		assertEquals("P003", shadowOf(detail).getResultIntent().getStringExtra("id"));
	}

	/** The legend screen holds its back button for a second after resuming and gives it back on its own thread. */
	@Test
	public void legendDialogAndScreen() throws Exception {
		park = AppRun.start(ParkActivity.class, null);
		park.findViewById(R.id.example).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid_view);
		assertEquals(4, grid.getAdapter().getCount());
		// The legend dialog has four entries, each view read straight from the adapter. The full
		// legend screen lists sixteen rows, and row 14 is the unknown-spaces entry.
		assertEquals("Many spaces", MapRun.text(grid.getAdapter().getView(0, null, grid), R.id.example_text));
		ParkExampleActivity legend = AppRun.start(ParkExampleActivity.class, null);
		ListView rows = (ListView) legend.findViewById(R.id.listview);
		assertEquals(16, rows.getAdapter().getCount());
		assertEquals("Spaces unknown", MapRun.text(rows.getAdapter().getView(14, null, rows), R.id.empty_title));
		// The real sleep of 1.1 s gives the screen's own one-second thread time to finish, yet the
		// menu stays unclickable until AppRun.idle runs the main looper.
		Thread.sleep(1100);
		assertFalse(legend.findViewById(R.id.menu).isClickable());
		AppRun.idle(1000);
		assertTrue(legend.findViewById(R.id.menu).isClickable());
	}
}
