/*
 * Part of the stand-in server (see StubServer): /capture/v1/, incident reports. It files each
 * uploaded report (dossier: photos; spot: a video) with its files under a new number, lists the
 * signed-in user's reports by the request's filters and pages, gives one report's history with the
 * URLs of its pictures, and serves those pictures.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CaptureApi extends Api {
	private static final String FILES = "/capture/v1/file/";
	private static final String CENTRE = "City service centre";
	/** The type a video report is filed under: no category of either report screen. */
	private static final int VIDEO = 15;

	/** Seeds the reports of the data file; their times are counted back from now. */
	CaptureApi(Store store) throws JSONException, IOException {
		super(store);
		JSONArray seeds = store.data.optJSONArray("dossiers");
		for (int i = 0; seeds != null && i < seeds.length(); i++) {
			JSONObject seed = seeds.getJSONObject(i);
			long time = System.currentTimeMillis() - seed.getLong("daysAgo") * 24 * 3600 * 1000;
			JSONArray history = seed.optJSONArray("history");
			if (history == null) {
				history = new JSONArray().put(new JSONObject().put("details", "Reported").put("operator", seed.getString("userName")));
			}
			for (int j = 0; j < history.length(); j++) {
				history.getJSONObject(j).put("historyTime", format(time + j * 3600 * 1000));
				JSONArray images = history.getJSONObject(j).optJSONArray("images");
				for (int k = 0; images != null && k < images.length(); k++) {
					store.files.put(images.getString(k), readAll(StubServer.class.getResourceAsStream("/"
							+ images.getString(k))));
				}
			}
			file(store.users.get(seed.getString("userName")), nextNumber(), seed.getInt("type"), seed.getString("status"),
					time, history);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] file = store.files.get(ex.getRequestURI().getPath().replace(FILES, ""));
		if (!ex.getRequestURI().getPath().startsWith(FILES) || file == null) {
			super.handle(ex);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, file.length);
		OutputStream out = ex.getResponseBody();
		out.write(file);
		out.close();
	}

	@Override
	@SuppressWarnings("unchecked")
	JSONObject handle(String path, Map<String, String> params, HttpExchange ex) throws Failure, JSONException {
		if (path.equals("dossier")) {
			Map<String, byte[]> files = (Map<String, byte[]>) ex.getAttribute("files");
			return upload(user(ex), params, files != null ? files : Collections.<String, byte[]> emptyMap());
		} else if (path.equals("spot")) {
			Map<String, byte[]> files = (Map<String, byte[]>) ex.getAttribute("files");
			return spot(user(ex), params, files != null ? files : Collections.<String, byte[]> emptyMap());
		} else if (path.equals("dossiers")) {
			return list(user(ex), params);
		} else if (path.startsWith("dossier/")) {
			return detail(user(ex), path.substring("dossier/".length()), ex.getRequestHeaders().getFirst("Host"));
		}
		return null;
	}

	private JSONObject upload(Store.User user, Map<String, String> params, Map<String, byte[]> files)
			throws Failure, JSONException {
		if (!files.containsKey("image1")) {
			throw new Failure(400, "20607", "no picture");
		}
		for (int i = 1; i <= 3; i++) {
			if (files.containsKey("image" + i) && !params.containsKey("image" + i + "RecordTime")) {
				throw new Failure(400, "20608", "picture " + i + " has no time");
			}
		}
		String message = params.get("message");
		int category;
		double longitude, latitude;
		try {
			category = Integer.parseInt(params.get("category"));
		} catch (NumberFormatException e) {
			throw new Failure(400, "20610", "no category");
		}
		try {
			longitude = Double.parseDouble(params.get("longitude"));
			latitude = Double.parseDouble(params.get("latitude"));
		} catch (RuntimeException e) {
			throw new Failure(400, "20601", "no position");
		}
		return report(user, category, message != null && !message.isEmpty() ? message : "Photo report", files,
				latitude + "," + longitude);
	}

	/** A video report: the video with its time, voice notes and, when known, the position. */
	private JSONObject spot(Store.User user, Map<String, String> params, Map<String, byte[]> files)
			throws Failure, JSONException {
		if (!files.containsKey("video")) {
			throw new Failure(400, "20614", "no video");
		}
		if (params.get("videoRecordTime") == null) {
			throw new Failure(400, "20615", "no video time");
		}
		String position = params.containsKey("latitude") ? params.get("latitude") + "," + params.get("longitude") : null;
		return report(user, VIDEO, "Video report of " + params.get("videoRecordTime"), files, position);
	}

	/** Files a report and its uploads under a new number; the reply carries that number. */
	private JSONObject report(Store.User user, int type, String details, Map<String, byte[]> files, String position)
			throws JSONException {
		JSONArray images = new JSONArray();
		JSONArray others = new JSONArray();
		String number = nextNumber();
		for (Map.Entry<String, byte[]> part : files.entrySet()) {
			boolean image = part.getKey().startsWith("image");
			String name = number + "-" + part.getKey() + (image ? ".jpg" : part.getKey().equals("video") ? ".mp4" : ".3gp");
			store.files.put(name, part.getValue());
			(image ? images : others).put(name);
		}
		long now = System.currentTimeMillis();
		JSONObject report = new JSONObject().put("details", details).put("operator", user.userName)
				.put("historyTime", format(now)).put("images", images).put("files", others).put("position", position);
		JSONObject received = new JSONObject().put("details", "Received as dossier " + number).put("operator", CENTRE)
				.put("historyTime", format(now));
		file(user, number, type, "0", now, new JSONArray().put(report).put(received));
		return new JSONObject().put("eventCode", number);
	}

	private String nextNumber() {
		synchronized (store) {
			return String.valueOf(++store.lastDossierNumber);
		}
	}

	private void file(Store.User user, String number, int type, String status, long time, JSONArray history)
			throws JSONException {
		JSONObject dossier = new JSONObject().put("dossierNumber", number).put("dossierType", type)
				.put("dossierStatus", status).put("dossierUploadTime", format(time)).put("history", history);
		synchronized (user.dossiers) {
			user.dossiers.add(0, dossier);
		}
	}

	/**
	 * The user's reports, newest first: of the type and status asked (-1 or none: any), uploaded on
	 * or after startTimeCondition and on or before endTimeCondition (yyyyMMdd), numbered below
	 * earliestDossierNumber; at most pageSize (10).
	 */
	private JSONObject list(Store.User user, Map<String, String> params) throws JSONException {
		int type = number(params.get("typeCondition"), -1);
		int status = number(params.get("statusCondition"), -1);
		long earliest = number(params.get("earliestDossierNumber"), Integer.MAX_VALUE);
		int pageSize = number(params.get("pageSize"), 10);
		String start = params.get("startTimeCondition");
		String end = params.get("endTimeCondition");
		JSONArray list = new JSONArray();
		synchronized (user.dossiers) {
			for (JSONObject d : user.dossiers) {
				String day = d.getString("dossierUploadTime").substring(0, 10).replace("-", "");
				if (list.length() < pageSize && (type == -1 || d.getInt("dossierType") == type)
						&& (status == -1 || d.getString("dossierStatus").equals(String.valueOf(status)))
						&& (start == null || day.compareTo(start) >= 0) && (end == null || day.compareTo(end) <= 0)
						&& Long.parseLong(d.getString("dossierNumber")) < earliest) {
					list.put(new JSONObject().put("dossierNumber", d.getString("dossierNumber"))
							.put("dossierType", d.getInt("dossierType")).put("dossierStatus", d.getString("dossierStatus"))
							.put("dossierUploadTime", d.getString("dossierUploadTime")));
				}
			}
		}
		return new JSONObject().put("count", list.length()).put("list", list);
	}

	/** One report's history; pictures as URLs on the host the request came to. */
	private JSONObject detail(Store.User user, String number, String host) throws Failure, JSONException {
		synchronized (user.dossiers) {
			for (JSONObject d : user.dossiers) {
				if (d.getString("dossierNumber").equals(number)) {
					JSONArray history = d.getJSONArray("history");
					JSONArray list = new JSONArray();
					for (int i = 0; i < history.length(); i++) {
						JSONObject h = history.getJSONObject(i);
						JSONObject entry = new JSONObject().put("details", h.getString("details"))
								.put("historyTime", h.getString("historyTime")).put("operator", h.getString("operator"));
						JSONArray images = h.optJSONArray("images");
						if (images != null && images.length() > 0) {
							JSONArray urls = new JSONArray();
							for (int k = 0; k < images.length(); k++) {
								urls.put("http://" + host + FILES + images.getString(k));
							}
							entry.put("imgURLs", urls);
						}
						list.put(entry);
					}
					return new JSONObject().put("count", list.length()).put("list", list);
				}
			}
		}
		throw new Failure(400, "20601", "no dossier " + number);
	}

	private static int number(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
