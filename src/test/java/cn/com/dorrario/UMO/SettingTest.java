/*
 * Exercises the settings hub end to end against the stub server, using AccountTest's helpers to
 * open the hub, type, click list rows and wait for toasts. Most tests first call signIn, which
 * opens a session on the stub server's store and saves the same login in the app's preferences, so
 * the hub starts as it would after a real sign-in. Each test moves between screens by taking the
 * next started activity with AppRun.next. Where a child screen returns a result, the test hands
 * that result back to the hub itself with receiveResult, pairing it with the request it peeked.
 * Tests that change the stub's shared data restore it in finally blocks, so later tests see the
 * defaults again.
 */
package cn.com.dorrario.UMO;

import static cn.com.dorrario.UMO.AccountTest.call;
import static cn.com.dorrario.UMO.AccountTest.clickRow;
import static cn.com.dorrario.UMO.AccountTest.hub;
import static cn.com.dorrario.UMO.AccountTest.type;
import static cn.com.dorrario.UMO.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.TextView;

import cn.com.dorrario.UMO.common.LoginInformation;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.UpdateService;
import cn.com.dorrario.UMO.login.CaptchaActivity;
import cn.com.dorrario.UMO.login.LoginActivity;
import cn.com.dorrario.UMO.setting.ChangeInfoActivity;
import cn.com.dorrario.UMO.setting.ChangePasswordActivity;
import cn.com.dorrario.UMO.setting.FeedbackActivity;
import cn.com.dorrario.UMO.setting.SelfInfoActivity;
import cn.com.dorrario.UMO.setting.SettingActivity;
import cn.com.dorrario.UMO.setting.UserInformation;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings hub and what it leads to: profile, password, feedback, update, cache, sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * The application and its own preference file, which tests read to check what sign-in,
	 * password change, cache clearing and sign-out leave behind.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(UMOApplication.SHAREDPREFERENCES_NAME,
			Context.MODE_PRIVATE);

	/** Signs the user in on the server and in the app, as a finished sign-in leaves it. */
	private String signIn(String userName, String password) {
		// The stub store issues the session token, so the server accepts requests carrying it.
		String token = AppRun.server().store.signIn(userName);
		// The password is saved SHA1-encoded, the same encoding the login calls in
		// changePasswordNeedsTheOldOneThenSignsOut send as passwd.
		UMOUtil.saveLoginInformation(app, token, userName, UMOUtil.encode("SHA1", password));
		return token;
	}

	@Test
	public void hubShowsProfileAndEditsNameAndPhone() {
		signIn("walker", "secret2");
		// Puts an id card on the stub user so that, after the name edit, the test can check the
		// update left that field unchanged.
		AppRun.server().store.users.get("walker").idCard = "110101199001011234";
		// Clearing the cached real name means the wait below can only pass once the profile has
		// been loaded from the server.
		UserInformation.getInstance().setRealName(null);
		// The first hub starts the profile load, and the second is opened once the shared
		// UserInformation holds the result, so its screen is built from the loaded profile.
		hub();
		AppRun.waitFor(() -> "Wang Fang".equals(UserInformation.getInstance().getRealName()));
		SelfInfoActivity hub = hub();
		String screen = AppRun.screen(hub);
		// AppRun.screen renders each text in brackets, so every expected value is matched with its
		// brackets.
		for (String shown : new String[] { "[walker]", "[Wang Fang]", "[13800000002]", "[2 Hill Street]", "[2.1.0]" }) {
			assertTrue(screen, screen.contains(shown));
		}

		// Row 1 of the bind list opens the editor for the real name.
		clickRow(hub, R.id.setting_selfinfo_bind_listview, 1);
		// Peeking leaves the intent queued for AppRun.next and keeps it as the request to pair
		// with the returned result.
		Intent request = shadowOf(hub).peekNextStartedActivity();
		ChangeInfoActivity name = AppRun.next(hub, ChangeInfoActivity.class);
		// A name containing a digit is refused on the device with the realname_invalid toast,
		// while "Wang.Li" below is accepted.
		type(name, R.id.change_short_text, "Wang 2");
		name.findViewById(R.id.change_button).performClick();
		assertEquals(app.getString(R.string.realname_invalid), ShadowToast.getTextOfLatestToast());
		type(name, R.id.change_short_text, "Wang.Li");
		name.findViewById(R.id.change_button).performClick();
		AppRun.waitFor(name::isFinishing);
		// The editor's result code and intent are handed back to the hub explicitly, and only then
		// does the hub show the new name.
		shadowOf(hub).receiveResult(request, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
		SelfInfoActivity shown = hub;
		AppRun.waitFor(() -> AppRun.screen(shown).contains("[Wang.Li]"));
		// The address is still shown, so the name update did not blank the other fields.
		assertTrue(AppRun.screen(hub).contains("[2 Hill Street]"));
		assertEquals("110101199001011234", AppRun.server().store.users.get("walker").idCard);

		// Row 2 opens the same editor for the phone number.
		clickRow(hub, R.id.setting_selfinfo_bind_listview, 2);
		request = shadowOf(hub).peekNextStartedActivity();
		ChangeInfoActivity phone = AppRun.next(hub, ChangeInfoActivity.class);
		// This number already belongs to another stub user, so the server answers with the
		// telephone_exist toast.
		type(phone, R.id.change_short_text, "13800000001");
		phone.findViewById(R.id.change_button).performClick();
		waitForToast(R.string.telephone_exist);
		type(phone, R.id.change_short_text, "13800000022");
		phone.findViewById(R.id.change_button).performClick();
		// A free number leads on to the captcha screen after the server check, so the test waits
		// for that start.
		AppRun.waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null);
		CaptchaActivity captcha = AppRun.next(phone, CaptchaActivity.class);
		// The code is read from the stub store, where the server recorded it under the new number.
		type(captcha, R.id.captcha_edittext, AppRun.server().store.captchas.get("13800000022"));
		// The captcha screen also asks for the account password, and a wrong one is toasted;
		// walker's password is secret2.
		type(captcha, R.id.captcha_pwd_edittext, "secret1");
		captcha.findViewById(R.id.captcha_ok_button).performClick();
		waitForToast(R.string.telephone_pwd_is_wrong);
		type(captcha, R.id.captcha_pwd_edittext, "secret2");
		captcha.findViewById(R.id.captcha_ok_button).performClick();
		AppRun.waitFor(captcha::isFinishing);
		// Confirming closes both the captcha screen and the phone editor behind it.
		assertTrue(phone.isFinishing());
		shadowOf(hub).receiveResult(request, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
		AppRun.waitFor(() -> AppRun.screen(shown).contains("[13800000022]"));
	}

	@Test
	public void changePasswordNeedsTheOldOneThenSignsOut() throws Exception {
		signIn("runner", "secret3");
		SelfInfoActivity hub = hub();
		// Row 4 opens the password change screen.
		clickRow(hub, R.id.setting_selfinfo_bind_listview, 4);
		ChangePasswordActivity change = AppRun.next(hub, ChangePasswordActivity.class);
		// Each case lists old password, new password, confirmation and the name of the expected
		// toast string: a mismatch, a too-short password and a wrong old password.
		String[][] cases = { { "secret3", "newpass3", "newpass4", "password_different" },
				{ "secret3", "short", "short", "password_invalid" }, { "wrong-old", "newpass3", "newpass3", "old_passwd_error" } };
		for (String[] c : cases) {
			type(change, R.id.setting_selfinfo_oldpassword_edittext, c[0]);
			type(change, R.id.setting_selfinfo_newpassword_edittext, c[1]);
			type(change, R.id.setting_selfinfo_confirmpassword_edittext, c[2]);
			change.findViewById(R.id.setting_selfinfo_changepassword).performClick();
			// The toast's string id is looked up by its resource name from the case.
			waitForToast(app.getResources().getIdentifier(c[3], "string", app.getPackageName()));
		}
		// Only the old field is retyped; new and confirm still hold "newpass3" from the last case,
		// so this submission is the valid one.
		type(change, R.id.setting_selfinfo_oldpassword_edittext, "secret3");
		change.findViewById(R.id.setting_selfinfo_changepassword).performClick();
		AppRun.waitFor(change::isFinishing);
		assertEquals(app.getString(R.string.setting_selfinfo_changepassword_success), ShadowToast.getTextOfLatestToast());
		// The saved password is cleared and the login screen follows, so the user must sign in
		// again with the new password.
		assertNull(prefs.getString("password", null));
		AppRun.next(change, LoginActivity.class);
		// The stub server now refuses the old hash with 400 and accepts the new one with 200.
		assertEquals(400, call("/setting/v1/login", "userName=runner&passwd=" + UMOUtil.encode("SHA1", "secret3"), null));
		assertEquals(200, call("/setting/v1/login", "userName=runner&passwd=" + UMOUtil.encode("SHA1", "newpass3"), null));
	}

	@Test
	public void feedbackIsStoredAndEmptyTextRefused() {
		signIn("citizen", "secret1");
		SelfInfoActivity hub = hub();
		clickRow(hub, R.id.setting_about_listview, 2);
		FeedbackActivity feedback = AppRun.next(hub, FeedbackActivity.class);
		// The count before submitting lets the test find the new entry at that index whatever
		// earlier tests stored.
		int before = AppRun.server().store.feedback.size();
		// An empty submission is refused on the device without showing the loading dialog or
		// contacting the server.
		feedback.findViewById(R.id.feedback_button).performClick();
		assertEquals(app.getString(R.string.feedback_no_content), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.getmLoadingDialog().isShowing());
		type(feedback, R.id.feedback_content, "The bus stop map is out of date.");
		feedback.findViewById(R.id.feedback_button).performClick();
		waitForToast(R.string.setting_feedback_submit_success);
		// After a successful submission the text field is emptied.
		assertEquals("", ((TextView) feedback.findViewById(R.id.feedback_content)).getText().toString());
		List<org.json.JSONObject> stored = AppRun.server().store.feedback;
		assertEquals(before + 1, stored.size());
		assertEquals("citizen", stored.get(before).optString("userName"));
		assertEquals("The bus stop map is out of date.", stored.get(before).optString("content"));
	}

	@Test
	public void checkForUpdateDownloadsThePackage() throws Exception {
		// No sign-in is needed for the update check.
		SelfInfoActivity hub = hub();
		org.json.JSONObject data = AppRun.server().store.data;
		// With no android_version in the stub data, the check reports that no update is available.
		data.remove("android_version");
		try {
			clickRow(hub, R.id.setting_about_listview, 1);
			waitForToast(R.string.setting_about_no_update);
			assertFalse(hub.getmLoadingDialog().isShowing());
		} finally {
			// Puts in a version newer than the app's, so the second check offers an update.
			data.put("android_version", "10.0.0");
		}
		try {
			clickRow(hub, R.id.setting_about_listview, 1);
			// The newer version brings up a confirmation dialog, and its positive button asks for
			// UpdateService to start.
			AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppRun.idle(10);
			// The started service is only recorded here, so the test takes its intent and runs the
			// service itself below.
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());

			// The package's host name has no port here: the download goes through a proxy, the stub server.
			CountDownLatch shown = new CountDownLatch(1);
			// The default selector is kept so it can be put back, letting other tests connect
			// directly again.
			ProxySelector system = ProxySelector.getDefault();
			ProxySelector.setDefault(new ProxySelector() {
				public List<Proxy> select(URI uri) {
					try {
						// Every connection blocks on the latch until the test has checked the
						// notification, so the download cannot finish before that check.
						shown.await();
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
					// Sends the request through an HTTP proxy at the stub server's port.
					return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress("127.0.0.1", AppRun.server().getPort())));
				}

				public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				}
			});
			try {
				// Creates the service with the recorded intent and delivers one start command with
				// start id 1.
				Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
				NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
				// Exactly one notification is posted while the download waits at the proxy.
				assertEquals(1, shadowOf(notifications).getAllNotifications().size());
				shown.countDown();
				// Once the download finishes, the service starts an install activity, and the test
				// waits for it.
				AppRun.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			} finally {
				// Counting down again in finally releases a blocked download if an assertion
				// failed; a second countDown on a released latch has no effect.
				shown.countDown();
				ProxySelector.setDefault(system);
			}
			Intent install = shadowOf(app).getNextStartedActivity();
			// The install intent carries the APK MIME type.
			assertEquals("application/vnd.android.package-archive", install.getType());
			byte[] apk = Files.readAllBytes(new File(app.getCacheDir(), "UMO.apk").toPath());
			// The file must be at least 64 KiB, 65536 bytes, and start with the version line
			// served for 10.0.0.
			assertTrue(apk.length >= 64 * 1024);
			assertTrue(new String(apk, "UTF-8").startsWith("UMO 10.0.0\n"));
		} finally {
			// Puts back 2.1.0, the version the other tests expect the server to report.
			data.put("android_version", "2.1.0");
		}
	}

	@Test
	public void clearCacheKeepsTheLogin() throws Exception {
		signIn("citizen", "secret1");
		// A file inside the capture cache on external storage, which clearing the cache must
		// remove.
		File photo = new File(Environment.getExternalStorageDirectory(), "UMO/Cache/Capture/PHOTOS/a.jpg");
		photo.getParentFile().mkdirs();
		assertTrue(photo.createNewFile());
		// Plate history kept in its own preference file, which clearing the cache also empties.
		SharedPreferences plates = app.getSharedPreferences("umo_preferences_arrears_plate", Context.MODE_PRIVATE);
		plates.edit().putString("plates", "浙A12345").commit();
		SelfInfoActivity hub = hub();
		// Row 3 of the about list clears the cache.
		clickRow(hub, R.id.setting_about_listview, 3);
		assertEquals(app.getString(R.string.setting_clearcache_success), ShadowToast.getTextOfLatestToast());
		// The whole Capture directory is removed, not just the photo inside it.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "UMO/Cache/Capture").exists());
		assertNull(plates.getString("plates", null));
		// The login token in the app's preferences survives.
		assertNotNull(prefs.getString("token", null));
	}

	@Test
	public void signOutForgetsLoginHereAndOnServer() throws Exception {
		String token = signIn("citizen", "secret1");
		SelfInfoActivity hub = hub();
		// The view with id setting_clearcache opens a confirmation dialog whose OK button signs
		// out.
		hub.findViewById(R.id.setting_clearcache).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.dialog_ok).performClick();
		// Token, saved password and in-memory token are cleared as soon as OK is clicked.
		assertNull(prefs.getString("token", null));
		assertNull(prefs.getString("password", null));
		assertNull(LoginInformation.getInstance().getmToken());
		LoginActivity login = AppRun.next(hub, LoginActivity.class);
		// The server session ends in the background, so the test polls until the old token gets
		// 401.
		AppRun.waitFor(() -> {
			try {
				return call("/setting/v1/getuserinfo", null, token) == 401;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertFalse(login.getmLoadingDialog().isShowing());

		// the old settings list leads to the hub and signs out the same way
		String other = signIn("citizen", "secret1");
		// SettingActivity is started directly; its row 0 leads to the hub.
		SettingActivity list = AppRun.start(SettingActivity.class, null);
		AccountTest.clickRow(list, R.id.setting_listview, 0);
		AppRun.next(list, SelfInfoActivity.class);
		list.findViewById(R.id.setting_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		assertNull(prefs.getString("token", null));
		// This second session must also end on the server, so its token is polled until it gets
		// 401.
		AppRun.waitFor(() -> {
			try {
				return call("/setting/v1/getuserinfo", null, other) == 401;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
