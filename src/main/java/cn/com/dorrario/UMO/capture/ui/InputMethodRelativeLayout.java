package cn.com.dorrario.UMO.capture.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Tells when the soft keyboard comes up or goes away: the layout shrinks or grows by more than a
 * quarter of its height.
 */
public class InputMethodRelativeLayout extends RelativeLayout {
	public interface OnSizeChangedListenner {
		void onSizeChange(boolean shown, int w, int h);
	}

	private OnSizeChangedListenner mListener;

	public InputMethodRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListenner(OnSizeChangedListenner listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh > 0 skips the first layout, when the view grows from nothing. With oldh 800, only a
		// change above 200 pixels is reported.
		if (mListener != null && oldh > 0 && Math.abs(oldh - h) > oldh / 4) {
			// True when the layout shrank, which is taken as the keyboard coming up.
			mListener.onSizeChange(h < oldh, w, h);
		}
	}
}
