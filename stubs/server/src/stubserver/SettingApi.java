/*
 * Part of the stand-in server (see StubServer): /setting/v1/, the app's version and accounts:
 * sign-in, registration with a texted code, recovery, profile, password, feedback and sign-out.
 * The SMS gateway's stand-in is the server's log, where each text it would send is written.
 * Download serves the app's package under /app/.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SettingApi extends Api {
	private static final String NAME = "^[a-zA-Z_0-9]{3,32}$";
	private static final String SHA1 = "^[0-9a-f]{40}$";
	private static final String TELEPHONE = "^1[0-9]{10}$";
	private static final String ID_CARD = "^$|^(\\d{15}|\\d{17}[\\dXx])$";
	private final SecureRandom random = new SecureRandom();

	SettingApi(Store store) {
		super(store);
	}

	@Override
	JSONObject handle(String path, Map<String, String> params, HttpExchange ex) throws Failure, JSONException {
		switch (path) {
		case "version":
			return new JSONObject().put("android_version", store.data.getString("android_version"));
		case "getuserinfo": {
			Store.User user = user(ex);
			return new JSONObject().put("realName", user.realName).put("idCard", user.idCard)
					.put("address", user.address).put("phoneNum", user.telephone);
		}
		case "login": {
			String name = check(params, "userName", NAME, "20107");
			String passwd = check(params, "passwd", SHA1, "20108");
			Store.User user = store.users.get(name);
			if (user == null || !user.passwd.equals(passwd)) {
				throw new Failure(400, "20111", "wrong user name or password");
			}
			return ok().put("token", store.signIn(name));
		}
		case "checkuser":
			return new JSONObject().put("msg",
					store.users.containsKey(check(params, "userName", NAME, "20107")) ? "YES" : "NO");
		case "captcha":
			return text(freeTelephone(params, null));
		case "register": {
			String name = check(params, "userName", NAME, "20107");
			String passwd = check(params, "passwd", SHA1, "20108");
			String telephone = check(params, "telephone", TELEPHONE, "20106");
			String captcha = check(params, "captcha", "^[0-9]{6}$", "20105");
			synchronized (store) {
				if (store.users.containsKey(name)) {
					throw new Failure(400, "20110", "user exists");
				}
				freeTelephone(params, null);
				useCaptcha(telephone, captcha);
				store.users.put(name, new Store.User(name, passwd, telephone));
			}
			JSONObject reply = ok();
			return "true".equals(params.get("isLogin")) ? reply.put("token", store.signIn(name)) : reply;
		}
		case "forgotpasswd": {
			Store.User user = store.byTelephone(check(params, "telephone", TELEPHONE, "20106"));
			if (user == null) {
				throw new Failure(400, "20116", "telephone not registered");
			}
			String passwd = String.format("%08d", random.nextInt(100000000));
			user.passwd = Store.sha1(passwd);
			sms(user.telephone, "user name " + user.userName + ", new password " + passwd);
			return ok();
		}
		case "phonecaptcha":
			user(ex);
			return text(freeTelephone(params, null));
		case "linkphone": {
			Store.User user = user(ex);
			String captcha = check(params, "captcha", "^[0-9]{6}$", "20105");
			if (!user.passwd.equals(params.get("passwd"))) {
				throw new Failure(400, "20121", "wrong password");
			}
			synchronized (store) {
				String telephone = freeTelephone(params, user);
				useCaptcha(telephone, captcha);
				user.telephone = telephone;
			}
			return ok();
		}
		case "linkuserinfo": {
			Store.User user = user(ex);
			String realName = check(params, "realName", "^.{0,41}$", "20102");
			String address = check(params, "address", "^.{0,100}$", "20104");
			String idCard = check(params, "idCard", ID_CARD, "20103");
			user.realName = params.containsKey("realName") ? realName : user.realName;
			user.address = params.containsKey("address") ? address : user.address;
			user.idCard = params.containsKey("idCard") ? idCard : user.idCard;
			return ok();
		}
		case "changepasswd": {
			Store.User user = user(ex);
			if (!user.passwd.equals(params.get("oldPasswd"))) {
				throw new Failure(400, "20115", "old password is wrong");
			}
			user.passwd = check(params, "newPasswd", SHA1, "20117");
			return ok();
		}
		case "feedback": {
			Store.User user = user(ex);
			String content = check(params, "content", "(?s)^.{1,500}$", "10099");
			synchronized (store.feedback) {
				store.feedback.add(new JSONObject().put("userName", user.userName).put("content", content)
						.put("time", System.currentTimeMillis()));
			}
			return ok();
		}
		case "logout":
			user(ex);
			store.signOut(ex.getRequestHeaders().getFirst("Authorization"));
			return ok();
		default:
			return null;
		}
	}

	/** The parameter when it matches the pattern (a missing one counts as empty); else 400 with the code. */
	private static String check(Map<String, String> params, String name, String pattern, String code) throws Failure {
		String value = params.containsKey(name) ? params.get(name) : "";
		if (!value.matches(pattern)) {
			throw new Failure(400, code, name + " is illegal");
		}
		return value;
	}

	/** The request's telephone number when it is well formed and no account but owner's has it. */
	private String freeTelephone(Map<String, String> params, Store.User owner) throws Failure {
		String telephone = check(params, "telephone", TELEPHONE, "20106");
		Store.User user = store.byTelephone(telephone);
		if (user != null && user != owner) {
			throw new Failure(400, "20114", "telephone exists");
		}
		return telephone;
	}

	/** Texts a new six-digit code to the number. */
	private JSONObject text(String telephone) throws JSONException {
		String code = String.format("%06d", random.nextInt(1000000));
		store.captchas.put(telephone, code);
		sms(telephone, "your code is " + code);
		return ok();
	}

	/** Takes the code texted to the number, once; 20109 when it is not that code. */
	private void useCaptcha(String telephone, String captcha) throws Failure {
		if (!captcha.equals(store.captchas.get(telephone))) {
			throw new Failure(400, "20109", "wrong code");
		}
		store.captchas.remove(telephone);
	}

	private static void sms(String telephone, String text) {
		StubServer.LOG.info("SMS to " + telephone + ": " + text);
	}

	/** The app's package of the current version, as the update download fetches it. */
	static class Download implements HttpHandler {
		private final Store store;

		Download(Store store) {
			this.store = store;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			ByteArrayOutputStream apk = new ByteArrayOutputStream();
			try {
				byte[] line = ("UMO " + store.data.getString("android_version") + "\n").getBytes("UTF-8");
				while (apk.size() < 64 * 1024) {
					apk.write(line);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			StubServer.LOG.info(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 200");
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			ex.sendResponseHeaders(200, apk.size());
			OutputStream out = ex.getResponseBody();
			apk.writeTo(out);
			out.close();
		}
	}
}
