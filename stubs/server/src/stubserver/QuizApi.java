/*
 * Part of the stand-in server (see StubServer): /quiz/v1/, the week's quiz. Each user's answers are
 * kept in Store; a right first answer earns the question's points. The question and option
 * pictures are drawn here, one plain colour a name.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QuizApi extends Api {
	QuizApi(Store store) {
		super(store);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!path.startsWith("/quiz/v1/image/")) {
			super.handle(ex);
			return;
		}
		BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 60; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		StubServer.LOG.info("GET " + path + " -> 200");
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		OutputStream out = ex.getResponseBody();
		png.writeTo(out);
		out.close();
	}

	@Override
	JSONObject handle(String path, Map<String, String> params, HttpExchange ex) throws Failure, JSONException {
		if (path.equals("take")) {
			return take(user(ex), "http://" + ex.getRequestHeaders().getFirst("Host") + "/quiz/v1/image/");
		}
		String[] ids = path.split("/");
		if (ids.length == 3 && ids[0].equals("submit") && ex.getRequestMethod().equals("POST")) {
			return submit(user(ex), ids[1], ids[2]);
		}
		return null;
	}

	private JSONObject take(Store.User user, String images) throws JSONException {
		JSONArray quizzes = store.data.getJSONArray("quizzes");
		JSONArray list = new JSONArray();
		for (int i = 0; i < quizzes.length(); i++) {
			JSONObject q = quizzes.getJSONObject(i);
			JSONObject item = new JSONObject().put("id", q.getInt("id")).put("questionBody", q.getString("questionBody"))
					.put("points", q.opt("points")).put("finished", user.quizAnswers.containsKey(q.getString("id")));
			if (q.has("questionImg")) {
				item.put("questionImg", images + q.getString("questionImg"));
			}
			JSONArray options = new JSONArray();
			for (int j = 0; j < q.getJSONArray("options").length(); j++) {
				JSONObject o = q.getJSONArray("options").getJSONObject(j);
				options.put(new JSONObject().put("optionId", o.getInt("optionId"))
						.put("optionContent", images + o.getString("optionContent")));
			}
			JSONObject answer = q.getJSONObject("answer");
			item.put("options", options).put("answer", new JSONObject().put("answerId", answer.getInt("answerId"))
					.put("answerExposition", answer.getString("answerExposition"))
					.put("answerContent", images + answer.getString("answerContent")));
			list.put(item);
		}
		return new JSONObject().put("count", list.length()).put("list", list);
	}

	/** Records the user's first answer to the quiz and credits its points when it is right. */
	private JSONObject submit(Store.User user, String quizId, String optionId) throws Failure, JSONException {
		JSONObject quiz = quiz(quizId, optionId);
		boolean right = quiz.getJSONObject("answer").getString("answerId").equals(optionId);
		synchronized (user) {
			String first = user.quizAnswers.get(quizId);
			if (first != null) {
				boolean wasRight = quiz.getJSONObject("answer").getString("answerId").equals(first);
				return new JSONObject().put("message", "ANSWERED").put("right", wasRight).put("points", 0);
			}
			user.quizAnswers.put(quizId, optionId);
		}
		int points = right ? quiz.getInt("points") : 0;
		if (right) {
			store.credit(user, points, "quiz " + quizId);
		}
		return new JSONObject().put("message", right ? "RIGHT" : "WRONG").put("right", right).put("points", points);
	}

	/** The quiz of the id, when the option is one of its own; 21002 otherwise. */
	private JSONObject quiz(String quizId, String optionId) throws Failure, JSONException {
		JSONArray quizzes = store.data.getJSONArray("quizzes");
		for (int i = 0; i < quizzes.length(); i++) {
			JSONObject q = quizzes.getJSONObject(i);
			JSONArray options = q.getJSONArray("options");
			for (int j = 0; q.getString("id").equals(quizId) && j < options.length(); j++) {
				if (options.getJSONObject(j).getString("optionId").equals(optionId)) {
					return q;
				}
			}
		}
		throw new Failure(400, "21002", "no quiz " + quizId + " with option " + optionId);
	}
}
