package cn.com.dorrario.UMO.common.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dorrario.UMO.AppRun;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;
import cn.com.dorrario.UMO.newmenu.UMORectangleButton;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;

import java.util.Set;
import java.util.TreeSet;

import org.robolectric.RuntimeEnvironment;

/**
 * Drives the map screens: opens one from its menu tile, gives the device a position, reads the map.
 */
public class MapRun {
	/** Opens the map screen of the tile at the default radius and answers its location request. */
	public static <T extends UMOMapActivity> T open(int tileId, Class<T> type, double lat, double lng) {
		// A static value; resetting it keeps one left by an earlier test out of this one.
		UMOApplication.progressRate = 0;
		NewMenuActivity menu = AppRun.start(NewMenuActivity.class, null);
		UMORectangleButton tile = (UMORectangleButton) menu.findViewById(tileId);
		tile.getmOnClickListener().onClick(tile);
		T screen = AppRun.next(menu, type);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		// The screen loads once it has the position; callers get it after that first load.
		AppRun.waitFor(() -> !screen.isLoad());
		return screen;
	}

	public static AMap map(FragmentActivity screen, int fragmentId) {
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(fragmentId)).getMap();
	}

	/** The titles (place ids) of the markers on the map. */
	public static Set<String> titles(AMap map) {
		// A TreeSet sorts the titles, so their string form is stable. Markers without a title are
		// left out.
		Set<String> titles = new TreeSet<String>();
		for (Marker m : map.getMapScreenMarkers()) {
			if (m.getTitle() != null) {
				titles.add(m.getTitle());
			}
		}
		return titles;
	}

	public static Marker marker(AMap map, String title) {
		for (Marker m : map.getMapScreenMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		// Fails the test, naming the missing marker.
		throw new AssertionError("no marker " + title);
	}

	/** The view of the list's row, as the list would show it. */
	public static View row(FragmentActivity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		// Builds the row from the adapter, so it works without the list being laid out.
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
