package cn.com.dorrario.UMO.login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The login screen's root; it tells its listener when its size changes, as it does when the soft
 * keyboard opens or closes.
 */
public class LoginRelativeLayout extends RelativeLayout {
	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	private OnResizeListener mListener;

	public LoginRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Every change is reported, including the first layout with oldw and oldh 0. The listener
		// must tell keyboard changes from others.
		if (mListener != null) {
			mListener.OnResize(w, h, oldw, oldh);
		}
	}
}
