/*
 * Drives the amenity map screen through MapRun: opens it from its menu tile with a simulated
 * position, then checks markers, result text, the category dialog, the list screen with its type
 * and distance filters, the detail screen and reloading after a failed load. The list and detail
 * screens return their results to the map through receiveResult called by the test. open() sets
 * the amenities and map fields that the tests then share.
 */
package cn.com.dorrario.UMO.amenity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import cn.com.dorrario.UMO.AppRun;
import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.map.MapRun;
import cn.com.dorrario.UMO.common.map.UMOMapActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AmenityTest {
	/**
	 * The map screen and its map, set by open() for the current test.
	 */
	private AmenityActivity amenities;
	private AMap map;

	private void open() {
		// Opens the screen at a fix of 30.28, 120.15 and returns once its first load has finished.
		amenities = MapRun.open(R.id.newmenu_amenity, AmenityActivity.class, 30.28, 120.15);
		map = MapRun.map(amenities, R.id.map);
	}

	private AmenityListActivity openList() {
		return AppRun.next(amenities, AmenityListActivity.class);
	}

	/**
	 * Clicking a chooser shows a popup window, and the item is clicked in the latest popup's list.
	 */
	private void choose(View chooser, int index) {
		chooser.performClick();
		ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listView);
		items.performItemClick(null, index, index);
	}

	/** The radius applies on the device; a category from the dialog narrows the map and opens the list. */
	@Test
	public void findsServicesByCategory() {
		open();
		// All four places are found, and the marker titles come back sorted as A01 to A04.
		assertTrue(AppRun.screen(amenities).contains("[Found 4 service points]"));
		assertEquals("[A01, A02, A03, A04]", MapRun.titles(map).toString());
		amenities.findViewById(R.id.search).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid_view);
		// Category 1 of the dialog's grid leaves two places, A01 and A03, on the map.
		grid.getAdapter().getView(1, null, grid).performClick();
		assertEquals("[A01, A03]", MapRun.titles(map).toString());
		assertTrue(AppRun.screen(amenities).contains("[Found 2 Bike repairs]"));
		AmenityListActivity list = openList();
		assertEquals(2, ((ListView) list.findViewById(R.id.amenity_list_view)).getAdapter().getCount());
		// Row 1's find-position button returns place A03 to the map.
		MapRun.row(list, R.id.amenity_list_view, 1).findViewById(R.id.park_find_pos).performClick();
		shadowOf(amenities).receiveResult(list.getIntent(), 0, shadowOf(list).getResultIntent());
		// The markers stay narrowed, and A03's info window is open.
		assertEquals("[A01, A03]", MapRun.titles(map).toString());
		assertTrue(MapRun.marker(map, "A03").isInfoWindowShown());
	}

	/** Type and distance narrow the list together; an empty list is told once on the map. */
	@Test
	public void listFiltersNavigatesAndReportsAnEmptyResult() {
		open();
		// The down button opens the list screen.
		amenities.findViewById(R.id.down).performClick();
		AmenityListActivity list = openList();
		((ListView) list.findViewById(R.id.amenity_list_view)).performItemClick(null, 3, 3); // then filtered away
		// Type option 2 leaves one row.
		choose(list.findViewById(R.id.amenity_choose_type), 2);
		View row = MapRun.row(list, R.id.amenity_list_view, 0);
		assertEquals(1, ((ListView) list.findViewById(R.id.amenity_list_view)).getAdapter().getCount());
		assertEquals("Key and shoe stall", MapRun.text(row, R.id.park_address));
		row.findViewById(R.id.park_navigation).performClick();
		// Navigation starts the route screen with a mode and the place's address as destination.
		Intent route = shadowOf(list).getNextStartedActivity();
		assertEquals(23, route.getIntExtra("mode", 0));
		assertEquals("Key and shoe stall", route.getStringExtra("destination"));
		// Distance option 1 empties the list.
		choose(list.findViewById(R.id.amenity_choose_distance), 1);
		assertEquals(0, ((ListView) list.findViewById(R.id.amenity_list_view)).getAdapter().getCount());
		list.finish();
		shadowOf(amenities).receiveResult(list.getIntent(), 0, shadowOf(list).getResultIntent());
		// Returning to the map with an empty list shows the empty-result message there.
		assertTrue(AppRun.screen(amenities).contains("[未找到服务点，您可按类查询]"));
		// A long click 0.001 degrees north of the fix loads again at that point, finding all four
		// places.
		UMOMapActivity.mapListener.onMapLongClick(new LatLng(30.281, 120.15));
		AppRun.waitFor(() -> !amenities.isLoad());
		assertTrue(AppRun.screen(amenities).contains("[Found 4 service points]"));
	}

	/** A failed load is asked for again when the radius is set at the same place. */
	@Test
	public void failedLoadIsAskedAgainAtTheSamePlace() throws Exception {
		// The amenities data is saved, then removed so the load fails, and is restored before the
		// retry.
		JSONArray all = AppRun.server().store.data.getJSONArray("amenities");
		AppRun.server().store.data.remove("amenities");
		try {
			open();
			assertTrue(AppRun.screen(amenities).contains("[Could not load the results]"));
		} finally {
			AppRun.server().store.data.put("amenities", all);
		}
		// The radius dialog's seek bar release is called directly, which loads again at the same
		// place.
		amenities.findViewById(R.id.radius).performClick();
		amenities.onStopTrackingTouch((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.searchseekbar));
		AppRun.waitFor(() -> !amenities.isLoad());
		assertTrue(AppRun.screen(amenities).contains("[Found 4 service points]"));
	}

	@Test
	public void detailShowsTheChosenServiceAndAnother() {
		open();
		Marker chosen = MapRun.marker(map, "A01");
		// A marker click followed by an info window click opens the detail screen for that place.
		UMOMapActivity.mapListener.onMarkerClick(chosen);
		UMOMapActivity.mapListener.onInfoWindowClick(chosen);
		AmenityDetailActivity detail = AppRun.next(amenities, AmenityDetailActivity.class);
		// Row 0 is the chosen place and row 1 another suggestion.
		View first = MapRun.row(detail, R.id.amenity_detail_list_view, 0);
		assertEquals("当前选择的服务点", MapRun.text(first, R.id.park_detail_name));
		assertEquals("Li's bicycle repair", MapRun.text(first, R.id.park_address));
		View other = MapRun.row(detail, R.id.amenity_detail_list_view, 1);
		assertEquals("您还可以试试运气", MapRun.text(other, R.id.park_detail_name));
		// The suggestion's find-position button returns A04 as its result.
		other.findViewById(R.id.park_find_pos).performClick();
		assertEquals("A04", shadowOf(detail).getResultIntent().getStringExtra("id"));
	}
}
