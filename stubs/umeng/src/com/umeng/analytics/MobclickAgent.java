/*
 * Stand-in for the Umeng analytics SDK, which is not served by any registry: it sends nothing and
 * does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
