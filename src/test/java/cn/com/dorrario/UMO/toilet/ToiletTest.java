/*
 * Opens the toilet map at 30.28, 120.15 from the menu tile and checks the markers, the list screen
 * and the detail screen built from the canned reply. Results from the list and detail screens are
 * passed back by hand with receiveResult, because Robolectric does not return them to the map
 * screen itself.
 */
package cn.com.dorrario.UMO.toilet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cn.com.dorrario.UMO.AppRun;
import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.map.MapRun;
import cn.com.dorrario.UMO.common.map.UMOMapActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToiletTest {
	@Test
	public void findsToiletsAndListsThem() {
		ToiletActivity toilets = MapRun.open(R.id.newmenu_toilet, ToiletActivity.class, 30.28, 120.15);
		AMap map = MapRun.map(toilets, R.id.map);
		assertTrue(AppRun.screen(toilets).contains("[Found 2 public toilets]"));
		assertEquals("[T01, T02]", MapRun.titles(map).toString());
		toilets.findViewById(R.id.down).performClick();
		ToiletListActivity list = AppRun.next(toilets, ToiletListActivity.class);
		View row = MapRun.row(list, R.id.toilet_list_view, 1);
		assertEquals("District office toilet", MapRun.text(row, R.id.toilet_title));
		row.findViewById(R.id.toilet_navigation).performClick();
		// The route intent for a toilet carries mode 23, both from the list and from the detail
		// screen.
		assertEquals(23, shadowOf(list).getNextStartedActivity().getIntExtra("mode", 0));
		row.findViewById(R.id.toilet_find_pos).performClick();
		// Here the list's own result code is passed on. For row 1, T02, the map then shows that
		// marker's info window.
		shadowOf(toilets).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(MapRun.marker(map, "T02").isInfoWindowShown());
	}

	@Test
	public void detailShowsTheToiletAndANearbyOne() {
		ToiletActivity toilets = MapRun.open(R.id.newmenu_toilet, ToiletActivity.class, 30.28, 120.15);
		Marker chosen = MapRun.marker(MapRun.map(toilets, R.id.map), "T01");
		UMOMapActivity.mapListener.onMarkerClick(chosen);
		UMOMapActivity.mapListener.onInfoWindowClick(chosen);
		ToiletDetailActivity detail = AppRun.next(toilets, ToiletDetailActivity.class);
		// Row 1 of the detail list offers a nearby toilet, here District office toilet, and its
		// find-position returns T02.
		View nearby = MapRun.row(detail, R.id.toilet_detail_list_view, 1);
		assertEquals("查看附近的公厕", MapRun.text(nearby, R.id.toilet_detail_name));
		assertEquals("District office toilet", MapRun.text(nearby, R.id.toilet_title));
		MapRun.row(detail, R.id.toilet_detail_list_view, 0).findViewById(R.id.toilet_navigation).performClick();
		Intent route = shadowOf(detail).getNextStartedActivity();
		assertEquals(23, route.getIntExtra("mode", 0));
		// The route ends at row 0's toilet, latitude 30.281, compared to within 1e-9.
		assertEquals(30.281, route.getDoubleExtra("end_lat", 0), 1e-9);
		nearby.findViewById(R.id.toilet_find_pos).performClick();
		assertEquals("T02", shadowOf(detail).getResultIntent().getStringExtra("id"));
	}
}
