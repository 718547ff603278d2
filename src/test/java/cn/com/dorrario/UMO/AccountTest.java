/*
 * Drives the account screens under Robolectric. Each test starts an activity through AppRun,
 * follows the intents it fires, types into fields and clicks buttons. It then checks toasts, the
 * shared preferences and the LoginInformation and UserInformation singletons. Requests go to a
 * local test server, whose port and stored captchas come from AppRun.server(). The singletons
 * outlive a single test, so tests clear a field before waiting for a screen to fill it.
 */
package cn.com.dorrario.UMO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.com.dorrario.UMO.common.LoginInformation;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.login.CaptchaActivity;
import cn.com.dorrario.UMO.login.ForgetPasswordActivity;
import cn.com.dorrario.UMO.login.LoginActivity;
import cn.com.dorrario.UMO.login.RegisterActivity;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;
import cn.com.dorrario.UMO.newmenu.UMORectangleButton;
import cn.com.dorrario.UMO.setting.SelfInfoActivity;
import cn.com.dorrario.UMO.setting.UserInformation;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign in, register and recover, from the main menu's settings tile.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same preferences file the app writes, so the tests read the saved token and
	 * password directly.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(UMOApplication.SHAREDPREFERENCES_NAME,
			Context.MODE_PRIVATE);

	/** The settings hub as the main menu's tile opens it. */
	static SelfInfoActivity hub() {
		NewMenuActivity menu = AppRun.start(NewMenuActivity.class, null);
		UMORectangleButton tile = (UMORectangleButton) menu.findViewById(R.id.newmenu_setting);
		// Calls the tile's listener directly instead of sending a touch, then follows the intent
		// it started.
		tile.getmOnClickListener().onClick(tile);
		return AppRun.next(menu, SelfInfoActivity.class);
	}

	static void clickRow(android.app.Activity screen, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
		// Passes no row view and uses the position as the id.
		list.performItemClick(null, position, position);
	}

	static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void waitForToast(int resId) {
		// The text is resolved once, then the latest toast is polled until it matches.
		String text = RuntimeEnvironment.getApplication().getString(resId);
		AppRun.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Status of a form POST (or a GET when form is null) to the stub server, with the token if any. */
	static int call(String path, String form, String token) throws Exception {
		// Uses the loopback address with the test server's port.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRun.server().getPort() + path)
				.openConnection();
		if (token != null) {
			c.setRequestProperty("Authorization", token);
		}
		// Setting doOutput and writing the body makes HttpURLConnection send a POST; with form
		// null the request stays a GET.
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		// getResponseCode returns 4xx statuses without throwing, so refusals can be asserted as
		// numbers.
		return c.getResponseCode();
	}

	@Test
	public void signInFromHubStoresLoginAndSignsInAgainAtStart() {
		SelfInfoActivity hub = hub();
		assertTrue(AppRun.screen(hub).contains("[登录/注册]"));
		clickRow(hub, R.id.setting_selfinfo_bind_listview, 0);
		LoginActivity login = AppRun.next(hub, LoginActivity.class);
		type(login, R.id.login_username_edittext, "citizen");
		type(login, R.id.login_password_edittext, "wrong-one");
		login.findViewById(R.id.login_button).performClick();
		waitForToast(R.string.login_failed);
		// A wrong password leaves no token in the preferences.
		assertNull(prefs.getString("token", null));

		type(login, R.id.login_password_edittext, "secret1");
		login.findViewById(R.id.login_button).performClick();
		AppRun.waitFor(login::isFinishing);
		String token = prefs.getString("token", null);
		assertEquals(token, LoginInformation.getInstance().getmToken());
		// The preferences keep the SHA1 digest from UMOUtil.encode, not the typed password.
		assertEquals(UMOUtil.encode("SHA1", "secret1"), prefs.getString("password", null));
		assertEquals(app.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		// the client now carries the token: the new menu loads the profile
		UserInformation.getInstance().setRealName(null);
		AppRun.next(login, NewMenuActivity.class);
		AppRun.waitFor(() -> "Li Ming".equals(UserInformation.getInstance().getRealName()));

		// With the token cleared and the first-run flag false, the welcome screen is expected to
		// restore the token from the stored login once the clock idles 3100 ms.
		LoginInformation.getInstance().setmToken(null);
		prefs.edit().putBoolean("isFirstIn", false).commit();
		AppRun.start(UMOWelcomeActivity.class, null);
		AppRun.idle(3100);
		assertEquals(token, LoginInformation.getInstance().getmToken());
	}

	@Test
	public void loginChecksItsFieldsBeforeSending() {
		LoginActivity login = AppRun.start(LoginActivity.class, null);
		// Each row holds a username, a password and the name of the expected string resource. The
		// rows cover an empty field, a two-letter name, a name with '!' and a five-character
		// password.
		String[][] cases = { { "", "secret1", "username_empty" }, { "citizen", "", "password_empty" },
				{ "ci", "secret1", "username_invalid" }, { "citizen!", "secret1", "username_invalid" },
				{ "citizen", "12345", "password_invalid" } };
		for (String[] c : cases) {
			type(login, R.id.login_username_edittext, c[0]);
			type(login, R.id.login_password_edittext, c[1]);
			login.findViewById(R.id.login_button).performClick();
			// The three-argument assertEquals uses the resource name only as the failure message;
			// the resolved text is what gets compared with the latest toast.
			assertEquals(c[2], app.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName())),
					ShadowToast.getTextOfLatestToast());
			// No loading dialog means the check stopped before any request was sent.
			assertFalse(login.getmLoadingDialog().isShowing());
		}
	}

	@Test
	public void registerRefusesTakenNameThenSignsUpWithTextedCode() {
		LoginActivity login = AppRun.start(LoginActivity.class, null);
		login.findViewById(R.id.login_register).performClick();
		RegisterActivity register = AppRun.next(login, RegisterActivity.class);
		EditText name = (EditText) register.findViewById(R.id.register_username_edittext);
		name.setText("citizen");
		type(register, R.id.register_password_edittext, "newpass1");
		type(register, R.id.register_confirmpassword_edittext, "newpass1");
		type(register, R.id.register_telephone_edittext, "13900000011");
		// Calling the focus listener as if the name field lost focus starts the name check.
		name.getOnFocusChangeListener().onFocusChange(name, false);
		// tapped while the name check runs: its answer decides, no code is texted
		register.findViewById(R.id.register_register_button).performClick();
		waitForToast(R.string.register_userexit);
		// Waits a second of wall time, then checks that no screen was started, so no captcha step
		// followed.
		long end = System.currentTimeMillis() + 1000;
		AppRun.waitFor(() -> System.currentTimeMillis() > end);
		assertNull(shadowOf(register).peekNextStartedActivity());

		name.setText("newcomer");
		type(register, R.id.register_confirmpassword_edittext, "newpass2");
		register.findViewById(R.id.register_register_button).performClick();
		// A mismatched confirmation is refused with its own toast.
		waitForToast(R.string.confirmpassword_invalid);
		type(register, R.id.register_confirmpassword_edittext, "newpass1");
		register.findViewById(R.id.register_register_button).performClick();
		AppRun.waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
		CaptchaActivity captcha = AppRun.next(register, CaptchaActivity.class);

		// This is the code the test server stored for this phone.
		String code = AppRun.server().store.captchas.get("13900000011");
		type(captcha, R.id.captcha_edittext, "12345");
		captcha.findViewById(R.id.captcha_ok_button).performClick();
		// Asserted straight after the click, so a five-digit code is refused before any request.
		assertEquals(app.getString(R.string.captcha_invalid), ShadowToast.getTextOfLatestToast());
		// Picks a six-digit code sure to differ from the real one, so the server's refusal is
		// tested. It uses 000000, or 111111 when the real code is 000000.
		type(captcha, R.id.captcha_edittext, code.equals("000000") ? "111111" : "000000");
		captcha.findViewById(R.id.captcha_ok_button).performClick();
		waitForToast(R.string.captcha_is_error);
		type(captcha, R.id.captcha_edittext, code);
		captcha.findViewById(R.id.captcha_ok_button).performClick();
		AppRun.waitFor(captcha::isFinishing);
		// Success finishes the whole chain of login, register and captcha screens.
		assertTrue(login.isFinishing() && register.isFinishing());
		assertEquals("newcomer", LoginInformation.getInstance().getmUserName());
		assertEquals(UMOUtil.encode("SHA1", "newpass1"), prefs.getString("password", null));
		// Cleared so the wait shows the new account's profile, with its phone, was loaded.
		UserInformation.getInstance().setTelephone(null);
		AppRun.next(captcha, NewMenuActivity.class);
		AppRun.waitFor(() -> "13900000011".equals(UserInformation.getInstance().getTelephone()));
	}

	@Test
	public void recoverByPhoneTextsNewPassword() throws Exception {
		List<String> texts = new ArrayList<String>();
		// Records every message the test server logs; texts sent to a phone appear as entries
		// starting "SMS to" and the number.
		Handler sms = new Handler() {
			public void publish(LogRecord r) {
				texts.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("stubserver").addHandler(sms);
		try {
			LoginActivity login = AppRun.start(LoginActivity.class, null);
			login.findViewById(R.id.login_forgetpassword).performClick();
			// Kept so the forget screen's result can be delivered back to the login screen below.
			Intent request = shadowOf(login).peekNextStartedActivity();
			ForgetPasswordActivity forget = AppRun.next(login, ForgetPasswordActivity.class);
			// A seven-digit number is refused locally and asserted at once.
			type(forget, R.id.login_telephoneedittext, "1390000");
			forget.findViewById(R.id.find_ok_button).performClick();
			assertEquals(app.getString(R.string.telephone_invalid), ShadowToast.getTextOfLatestToast());
			type(forget, R.id.login_telephoneedittext, "13999999999");
			forget.findViewById(R.id.find_ok_button).performClick();
			waitForToast(R.string.telephone_is_not_register);

			type(forget, R.id.login_telephoneedittext, "13800000004");
			forget.findViewById(R.id.find_ok_button).performClick();
			AppRun.waitFor(forget::isFinishing);
			assertEquals(app.getString(R.string.login_findinformation_success), ShadowToast.getTextOfLatestToast());
			// Typed before the result arrives, to show that the result clears the password field.
			type(login, R.id.login_password_edittext, "typed");
			shadowOf(login).receiveResult(request, shadowOf(forget).getResultCode(), shadowOf(forget).getResultIntent());
			assertEquals("", ((EditText) login.findViewById(R.id.login_password_edittext)).getText().toString());

			String text = texts.stream().filter(t -> t.startsWith("SMS to 13800000004")).findFirst().get();
			// The new password is the last space-separated word of the text.
			String password = text.substring(text.lastIndexOf(' ') + 1);
			// After recovery the account's old password is refused with 400 and the texted one is
			// accepted with 200.
			assertEquals(400, call("/setting/v1/login", "userName=dreamer&passwd=" + UMOUtil.encode("SHA1", "secret4"), null));
			assertEquals(200, call("/setting/v1/login", "userName=dreamer&passwd=" + UMOUtil.encode("SHA1", password), null));
		} finally {
			// Removed in finally so the handler collects nothing in later tests.
			Logger.getLogger("stubserver").removeHandler(sms);
		}
	}

	@Test
	public void serverErrorCodesBecomeTheScreensMessages() {
		LoginActivity login = AppRun.start(LoginActivity.class, null);
		int[][] cases = { { 20107, R.string.username_is_illegal }, { 20108, R.string.passwd_is_illegal },
				{ 20111, R.string.login_failed }, { 20112, R.string.login_error }, { 20999, R.string.unknow_login_error } };
		for (int[] c : cases) {
			// doError is called directly with each server code; 20999 maps to the
			// unknown-login-error text.
			login.doError(String.valueOf(c[0]), "");
			assertEquals(app.getString(c[1]), ShadowToast.getTextOfLatestToast());
		}
		RegisterActivity register = AppRun.start(RegisterActivity.class, null);
		register.doError("20114", "");
		assertEquals(app.getString(R.string.telephone_exist), ShadowToast.getTextOfLatestToast());
	}
}
