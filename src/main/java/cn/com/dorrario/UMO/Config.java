/*
 * Loads runtime settings from a config.xml file at the root of external storage. It does so only
 * when storage is mounted and the file exists. It copies the Config element's attributes into
 * static fields of UMOURL, UMOApplication and UMOHttpService. When the file is absent or cannot be
 * read, those fields keep the values they already held, and parse and I/O errors are only printed.
 */
package cn.com.dorrario.UMO;

import android.content.Context;
import android.os.Environment;

import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Config {

	/**
	 * UMOApplication calls this from onCreate, so code that reads the base URLs, login or demo
	 * flags afterwards sees the file's values.
	 */
	public static void readConfig(Context context) {
		String path;
		InputStream in = null;
		try {
			// 读SD卡上的config.xml
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
				File file = new File(path + "/config.xml");
				// With no file the method falls through and leaves every target field untouched.
				if (file.exists()) {
					in = new FileInputStream(file);
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = factory.newPullParser();
					parser.setInput(in, "utf-8");
					int eventType = parser.getEventType();
					// Walks every event, and each Config start tag overwrites the fields again, so
					// if the file has several Config elements the last one wins.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
							case XmlPullParser.START_TAG:
								if (parser.getName().equals("Config")) {
									String baseURL = parser.getAttributeValue(null, "BaseURL");
									String demoBaseURL = parser.getAttributeValue(null, "DemoBaseURL");
									String needLogin = parser.getAttributeValue(null, "NeedLogin");
									String isDemo = parser.getAttributeValue(null, "IsDemo");
									String userName = parser.getAttributeValue(null, "UserName");
									// Both URLs are assigned exactly as read from the attributes.
									UMOURL.kBaseURL = baseURL;
									UMOURL.kDemoBaseURL = demoBaseURL;
									// A missing attribute gives the built-in default.
									UMOApplication.needLogin = needLogin == null || needLogin.equals("true");
									// Only the exact string "true" turns demo mode on; "TRUE",
									// "yes" or a missing attribute all leave it false.
									UMOApplication.isDemo = "true".equals(isDemo);
									UMOHttpService.userName = userName != null ? userName : "";
								}
								break;
							case XmlPullParser.END_TAG:
								break;
						}
						eventType = parser.next();
					}
					// The finally block still closes the stream after this return.
					return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
