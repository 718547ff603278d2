/*
 * Part of the stand-in server (see StubServer): what it keeps in memory, seeded from its data file.
 */
package stubserver;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
	public static class User {
		public final String userName;
		public String passwd;
		public String telephone;
		public String realName = "";
		public String idCard = "";
		public String address = "";
		public int points;
		/** One entry a change of points: {"points", "balance" after it, "note", "time"}. */
		public final List<JSONObject> history = new ArrayList<JSONObject>();
		/** Quiz answers: question id to the chosen option id. */
		public final Map<String, String> quizAnswers = new ConcurrentHashMap<String, String>();
		/** The user's reports, newest first (see CaptureApi). */
		final List<JSONObject> dossiers = new ArrayList<JSONObject>();

		User(String userName, String passwd, String telephone) {
			this.userName = userName;
			this.passwd = passwd;
			this.telephone = telephone;
		}
	}

	public final JSONObject data;
	public final Map<String, User> users = new ConcurrentHashMap<String, User>();
	/** Files uploaded with reports, by their name below /capture/v1/file/. */
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	int lastDossierNumber = 1000;
	private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
	/** The code last texted to each telephone number, until it is used. */
	public final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
	/** Feedback as sent: {"userName", "content", "time"}. */
	public final List<JSONObject> feedback = new ArrayList<JSONObject>();

	Store(JSONObject data) throws JSONException {
		this.data = data;
		JSONArray list = data.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			User user = new User(u.getString("userName"), sha1(u.getString("password")), u.getString("telephone"));
			user.realName = u.optString("realName");
			user.address = u.optString("address");
			user.points = u.optInt("points");
			users.put(user.userName, user);
		}
	}

	/** Opens a session for the user and returns its token. */
	public String signIn(String userName) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, users.get(userName));
		return token;
	}

	User session(String token) {
		return token == null ? null : sessions.get(token);
	}

	void signOut(String token) {
		sessions.remove(token);
	}

	/** The account that has this telephone number, or null. */
	User byTelephone(String telephone) {
		for (User user : users.values()) {
			if (user.telephone.equals(telephone)) {
				return user;
			}
		}
		return null;
	}

	/** Adds the points (negative to spend them) and records the change in the user's history. */
	public synchronized void credit(User user, int points, String note) throws JSONException {
		user.points += points;
		user.history.add(new JSONObject().put("points", points).put("balance", user.points).put("note", note).put("time", System.currentTimeMillis()));
	}

	static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA1").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
