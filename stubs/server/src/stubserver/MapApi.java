/*
 * Part of the stand-in server (see StubServer): the places the map screens list (/parking/v1/,
 * /toilet/v1/, ...), those of the data file's list within the sent radius of the sent centre, each
 * with its distance in metres from the sent user position.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MapApi extends Api {
	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");
	/** The data file's list this context serves: "parks", "toilets", ... */
	private final String mList;

	MapApi(Store store, String list) {
		super(store);
		mList = list;
	}

	@Override
	JSONObject handle(String path, Map<String, String> params, HttpExchange ex) throws Failure, JSONException {
		if (!path.equals("list")) {
			return null;
		}
		double userLat = number(params, "userLatitude", 90, "20301");
		double userLng = number(params, "userLongitude", 180, "20301");
		double lat = number(params, "latitude", 90, "20302");
		double lng = number(params, "longitude", 180, "20302");
		double radius = number(params, "radius", Double.MAX_VALUE, "20303");
		JSONArray all = store.data.getJSONArray(mList);
		final List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject place = all.getJSONObject(i);
			if (distance(lat, lng, place.getDouble("latitude"), place.getDouble("longitude")) <= radius) {
				JSONObject copy = new JSONObject(place.toString());
				double d = distance(userLat, userLng, place.getDouble("latitude"), place.getDouble("longitude"));
				found.add(copy.put("distance", Math.round(d * 10) / 10.0));
			}
		}
		JSONObject reply = new JSONObject().put("count", found.size()).put("list", new JSONArray(found));
		if (mList.equals("parks")) {
			reply.put("cheapestPKG", ids(found, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(price(a), price(b));
				}
			}));
			reply.put("nearestPKG", ids(found, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
				}
			}));
		}
		return reply;
	}

	/** The ids of the places in the comparator's order (a stable sort: ties keep the list's order). */
	private static JSONArray ids(List<JSONObject> places, Comparator<JSONObject> order) throws JSONException {
		List<JSONObject> sorted = new ArrayList<JSONObject>(places);
		Collections.sort(sorted, order);
		JSONArray ids = new JSONArray();
		for (JSONObject p : sorted) {
			ids.put(p.getString("id"));
		}
		return ids;
	}

	/** The first number in a price text such as "5元/小时"; none sorts last. */
	private static double price(JSONObject park) {
		Matcher m = NUMBER.matcher(park.optString("price"));
		return m.find() ? Double.parseDouble(m.group()) : Double.MAX_VALUE;
	}

	private static double number(Map<String, String> params, String name, double limit, String code) throws Failure {
		try {
			double v = Double.parseDouble(params.get(name));
			if (Math.abs(v) <= limit && !(code.equals("20303") && v < 0)) {
				return v;
			}
		} catch (RuntimeException e) {
			// not a number: refused below
		}
		throw new Failure(400, code, "invalid " + name);
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
