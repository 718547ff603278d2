/*
 * Part of the stand-in server (see StubServer): /points/v1/, each user's points, the rewards they can
 * be redeemed for, their history and the rules.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PointsApi extends Api {
	PointsApi(Store store) {
		super(store);
	}

	/** Serves a reward's picture from the data file's images; the rest are JSON. */
	@Override
	public void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
		if (!name.startsWith("image/")) {
			super.handle(ex);
			return;
		}
		String png = store.data.optJSONObject("images").optString(name.substring(6), null);
		if (png == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = Base64.getDecoder().decode(png);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	@Override
	JSONObject handle(String path, Map<String, String> params, HttpExchange ex) throws Failure, JSONException {
		switch (path) {
		case "total":
			return totals(user(ex));
		case "rewards":
			user(ex);
			return new JSONObject().put("list", rewards(params, "http://" + ex.getRequestHeaders().getFirst("Host")));
		case "exchange":
			return exchange(user(ex), params.get("productId"));
		case "history":
			return new JSONObject().put("list", history(user(ex), params));
		case "rules":
			return new JSONObject().put("list", store.data.getJSONArray("rules"));
		default:
			return null;
		}
	}

	/** The user's points, rank among all users by points, and the points spent on rewards. */
	private JSONObject totals(Store.User user) throws JSONException {
		int rank = 1;
		for (Store.User other : store.users.values()) {
			if (other.points > user.points) {
				rank++;
			}
		}
		int spent = 0;
		for (JSONObject change : user.history) {
			spent -= Math.min(0, change.getInt("points"));
		}
		return new JSONObject().put("totalScore", user.points).put("currentUserRank", rank)
				.put("userExchangeScore", spent);
	}

	/**
	 * Rewards by points then id, within [scoreStart, scoreEnd] when scoreEnd is set, after the reward
	 * (lastRewardScore, lastRewardId) when an id is set, at most pageSize of them when it is set.
	 * A picture on this server gets the address the request came to.
	 */
	private JSONArray rewards(Map<String, String> params, String base) throws JSONException {
		int start = number(params, "scoreStart", 0);
		int end = number(params, "scoreEnd", 0);
		int lastId = number(params, "lastRewardId", 0);
		int lastScore = number(params, "lastRewardScore", 0);
		int size = number(params, "pageSize", 0);
		List<JSONObject> all = new ArrayList<JSONObject>();
		JSONArray data = store.data.getJSONArray("rewards");
		for (int i = 0; i < data.length(); i++) {
			all.add(data.getJSONObject(i));
		}
		Collections.sort(all, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c = Integer.compare(a.optInt("point"), b.optInt("point"));
				return c != 0 ? c : Integer.compare(a.optInt("id"), b.optInt("id"));
			}
		});
		JSONArray list = new JSONArray();
		for (JSONObject reward : all) {
			int point = reward.getInt("point");
			boolean inRange = end == 0 || (point >= start && point <= end);
			boolean after = lastId == 0 || point > lastScore || (point == lastScore && reward.getInt("id") > lastId);
			if (inRange && after && (size == 0 || list.length() < size)) {
				String img = reward.getString("imgSrc");
				list.put(new JSONObject(reward.toString()).put("imgSrc", img.startsWith("/") ? base + img : img));
			}
		}
		return list;
	}

	/** Spends the reward's points; refuses with 21104 for an unknown reward, 21103 when too few. */
	private JSONObject exchange(Store.User user, String productId) throws Failure, JSONException {
		JSONArray data = store.data.getJSONArray("rewards");
		for (int i = 0; i < data.length(); i++) {
			JSONObject reward = data.getJSONObject(i);
			if (reward.getString("id").equals(productId)) {
				synchronized (store) {
					if (user.points < reward.getInt("point")) {
						throw new Failure(400, "21103", "not enough points");
					}
					store.credit(user, -reward.getInt("point"), reward.getString("name"));
				}
				JSONObject reply = totals(user);
				return reply.put("msg", "SUCCESS");
			}
		}
		throw new Failure(400, "21104", "no such reward: " + productId);
	}

	/**
	 * The user's changes, newest first: those newer than fromHistoryId, or older than toHistoryId,
	 * at most pageSize (10 when not given). An id is the change's place in the history, from 1.
	 */
	private JSONArray history(Store.User user, Map<String, String> params) throws JSONException {
		int from = number(params, "fromHistoryId", 0);
		int to = number(params, "toHistoryId", Integer.MAX_VALUE);
		int size = number(params, "pageSize", 10);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray list = new JSONArray();
		synchronized (store) {
			for (int id = user.history.size(); id >= 1 && list.length() < size; id--) {
				JSONObject change = user.history.get(id - 1);
				if (id > from && id < to) {
					double points = change.getDouble("points");
					list.put(new JSONObject().put("rewardPointHistoryId", id)
							.put("rewardPointTypeId", points < 0 ? 2 : 1).put("value", points)
							.put("balance", change.getDouble("balance"))
							.put("time", format.format(new Date(change.getLong("time")))));
				}
			}
		}
		return list;
	}

	private static int number(Map<String, String> params, String name, int otherwise) {
		String value = params.get(name);
		return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
	}
}
