/*
 * Checks the route screen: one test reaches it from a parking list row after a simulated position
 * and switches from the driving route to the walking one. The other starts it directly with an
 * invalid end point and expects the search error as a toast.
 */
package cn.com.dorrario.UMO.common.map;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import cn.com.dorrario.UMO.AppRun;
import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.park.ParkActivity;
import cn.com.dorrario.UMO.park.ParkListActivity;

import com.amap.api.maps.AMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	/** From a parking list row: the driving route, then the walking one in its place. */
	@Test
	public void drivesThenWalksToThePlace() {
		// Opens the parking map at 30.28, 120.15, then its list through the down button.
		ParkActivity park = MapRun.open(R.id.newmenu_park, ParkActivity.class, 30.28, 120.15);
		park.findViewById(R.id.down).performClick();
		ParkListActivity list = AppRun.next(park, ParkListActivity.class);
		// Row 1's navigation button starts the route screen for that place.
		MapRun.row(list, R.id.park_list_view, 1).findViewById(R.id.park_navigation).performClick();
		UMORouteActivity route = AppRun.next(list, UMORouteActivity.class);
		// The loading dialog closes when the route search ends.
		AppRun.waitFor(() -> !route.getmLoadingDialog().isShowing());
		assertEquals("Distance Market Street garage 384米", ((TextView) route.findViewById(R.id.route_distance)).getText().toString());
		route.findViewById(R.id.route_walk).performClick();
		AppRun.waitFor(() -> !route.getmLoadingDialog().isShowing());
		AMap map = MapRun.map(route, R.id.routemap);
		// After the walking search, the map holds one polyline and two markers, so the walking
		// route has taken the driving route's place.
		assertEquals(1, map.getPolylines().size());
		assertEquals(2, map.getMapScreenMarkers().size());
	}

	@Test
	public void routeSearchErrorIsToasted() {
		// An end latitude of 95 is outside the valid range of -90 to 90, so the route search
		// fails.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UMORouteActivity.class)
				.putExtra("start_lat", 30.28).putExtra("start_lon", 120.15).putExtra("end_lat", 95.0).putExtra("end_lon", 120.15);
		UMORouteActivity route = AppRun.start(UMORouteActivity.class, intent);
		AppRun.waitFor(() -> !route.getmLoadingDialog().isShowing());
		assertEquals("无效的参数 - IllegalArgumentException", ShadowToast.getTextOfLatestToast());
	}
}
