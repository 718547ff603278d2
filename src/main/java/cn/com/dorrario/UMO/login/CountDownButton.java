/*
 * Drives a countdown on a button: init must supply the context and button before start, which
 * disables the button and relabels it each second until the minute ends.
 */
package cn.com.dorrario.UMO.login;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

import cn.com.dorrario.UMO.R;

/**
 * Keeps the "get the code again" button disabled for a minute, showing the seconds left.
 */
public class CountDownButton {
	private static final long COUNT_DOWN = 60 * 1000;
	private Context mContext;
	private Button mButton;
	private CountDownTimer mTimer;

	public void init(Context context, Button button) {
		mContext = context;
		mButton = button;
	}

	public void start() {
		// A restart cancels the running timer so two timers never write to the button, and the
		// full minute begins again.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mButton.setEnabled(false);
		mTimer = new CountDownTimer(COUNT_DOWN, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				mButton.setText(mContext.getString(R.string.reget_captcha) + " (" + millisUntilFinished / 1000 + ")");
			}

			@Override
			public void onFinish() {
				mButton.setText(R.string.reget_captcha);
				mButton.setEnabled(true);
			}
		}.start();
	}
}
