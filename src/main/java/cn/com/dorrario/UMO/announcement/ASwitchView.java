/*
 * A pill-shaped on/off switch drawn by hand: a rounded track, green when on and light grey when
 * off, with the switch_btn drawable as a square thumb at one end. A tap goes through performClick,
 * which flips the state, redraws and tells the listener. setChecked changes the state and redraws
 * without calling the listener, so code can set the switch without its own listener firing.
 */
package cn.com.dorrario.UMO.announcement;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import cn.com.dorrario.UMO.R;

/**
 * An on/off switch: a tap flips it and tells the listener; setChecked sets it quietly.
 */
public class ASwitchView extends View {
	public interface OnChangedListener {
		void OnChanged(ASwitchView view, boolean checkState);
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mTrack = new RectF();
	private final Drawable mThumb;
	private OnChangedListener mListener;
	private boolean mChecked;

	public ASwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThumb = context.getResources().getDrawable(R.drawable.switch_btn);
		setClickable(true);
	}

	public void setOnChangedListener(OnChangedListener listener) {
		mListener = listener;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	public boolean isChecked() {
		return mChecked;
	}

	/**
	 * Flipping before the listener is called means the listener receives the new state.
	 * super.performClick then runs any ordinary click listener, and its result is returned.
	 */
	@Override
	public boolean performClick() {
		mChecked = !mChecked;
		invalidate();
		if (mListener != null) {
			mListener.OnChanged(this, mChecked);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 64 by 32 dp unless the parent fixes or caps the size. At density 2 that is 128
		// by 64 pixels.
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (64 * density), widthMeasureSpec),
				resolveSize((int) (32 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = getHeight();
		mTrack.set(0, 0, getWidth(), h);
		mPaint.setColor(mChecked ? Color.rgb(0x4c, 0xaf, 0x50) : Color.LTGRAY);
		canvas.drawRoundRect(mTrack, h / 2f, h / 2f, mPaint);
		// A corner radius of half the height gives the track round ends, and the thumb is a square
		// as tall as the view. With a width of 128 and a height of 64, the thumb sits at left 64
		// when on and at 0 when off.
		int left = mChecked ? getWidth() - h : 0;
		mThumb.setBounds(left, 0, left + h, h);
		mThumb.draw(canvas);
	}
}
