/*
 * Part of the stand-in server (see StubServer): /news/v1/ and /announcement/v1/, the city's news and
 * announcements from the data file, newest first, filtered by the request's own parameters.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NewsApi extends Api {
	/** The types of announcement and the request flag that asks for each. */
	private static final String[][] TYPES = { { "1001", "waterInfo" }, { "1002", "gasInfo" },
			{ "1003", "parkingInfo" }, { "1004", "constructionInfo" } };

	private final String mList;

	/** list is "news" or "announcements", the array of the data file this context serves. */
	NewsApi(Store store, String list) {
		super(store);
		mList = list;
	}

	@Override
	JSONObject handle(String path, Map<String, String> params, HttpExchange ex) throws Failure, JSONException {
		if (!path.equals("list")) {
			return null;
		}
		boolean news = mList.equals("news");
		String since = params.get("lastRefreshTime");
		if (since != null && !since.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
			throw new Failure(400, news ? "20501" : "20202", "bad lastRefreshTime: " + since);
		}
		List<String> types = new ArrayList<String>();
		for (String[] type : TYPES) {
			String flag = params.get(type[1]);
			if (!news && !"0".equals(flag) && !"1".equals(flag)) {
				throw new Failure(400, "20201", "bad " + type[1] + ": " + flag);
			}
			if ("1".equals(flag)) {
				types.add(type[0]);
			}
		}
		// News: what came after the client's newest item. Announcements: what is no older than the date.
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = store.data.getJSONArray(mList);
		for (int i = 0; i < all.length(); i++) {
			JSONObject item = all.getJSONObject(i);
			int age = since == null ? 1 : item.getString("create_time").compareTo(since);
			if ((news ? age > 0 : age >= 0) && (news || types.contains(item.getString("type")))) {
				found.add(item);
			}
		}
		Collections.sort(found, (a, b) -> b.optString("create_time").compareTo(a.optString("create_time")));
		return new JSONObject().put("count", found.size()).put("list", new JSONArray(found));
	}
}
