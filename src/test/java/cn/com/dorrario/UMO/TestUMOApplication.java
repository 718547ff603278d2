package cn.com.dorrario.UMO;

import android.os.Environment;

import cn.com.dorrario.UMO.common.LoginInformation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app as a device with the stub server's config.xml on its external storage runs it.
 */
public class TestUMOApplication extends UMOApplication {
	@Override
	public void onCreate() {
		// Storage is marked mounted before the config file is written and before super.onCreate
		// runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "config.xml"))) {
			String url = "http://127.0.0.1:" + AppRun.server().getPort();
			out.write("<Config BaseURL=\"" + url + "\" DemoBaseURL=\"" + url
					+ "\" NeedLogin=\"true\" IsDemo=\"false\" UserName=\"\"/>");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// static state of the app outlives one test's application
		needUpdate = false;
		LoginInformation.getInstance().setmToken(null);
		// Runs last, so the app starts from the reset state and the new config file.
		super.onCreate();
	}
}
