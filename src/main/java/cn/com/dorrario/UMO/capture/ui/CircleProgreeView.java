/*
 * Draws a white ring arc that starts at the top and sweeps clockwise in proportion to progress
 * over max, which defaults to 100. Either setter triggers a redraw.
 */
package cn.com.dorrario.UMO.capture.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress nears the max.
 */
public class CircleProgreeView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mMax = 100;
	private int mProgress;

	public CircleProgreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
	}

	public int getMax() {
		return mMax;
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a twelfth of the shorter side, and the oval is inset by that amount so the
		// thick stroke stays inside the view.
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		mPaint.setStrokeWidth(stroke);
		mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		// Progress above max is clamped to a full ring. Progress 25 of 100 sweeps 90 degrees, a
		// quarter ring ending at the right.
		canvas.drawArc(mOval, -90, 360f * Math.min(mProgress, mMax) / mMax, false, mPaint);
	}
}
