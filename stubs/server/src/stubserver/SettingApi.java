/*
 * Part of the stand-in server (see StubServer): /setting/v1/, the app's version and accounts.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SettingApi extends Api {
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
		default:
			return null;
		}
	}
}
