/*
 * A Gallery that tilts each child about its vertical axis by an angle that grows with the child's
 * distance from the gallery's centre, capped at 60 degrees. Static transformations are switched on
 * in the constructor, so the framework asks getChildStaticTransformation for a matrix each time it
 * draws a child.
 */
package cn.com.dorrario.UMO.capture.ui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A gallery whose side pictures turn away from the viewer, the farther from the centre the more.
 */
@SuppressWarnings("deprecation")
public class COverFlow extends Gallery {
	private static final int MAX_ANGLE = 60;
	private final Camera mCamera = new Camera();

	public COverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int centre = getWidth() / 2;
		int childCentre = child.getLeft() + child.getWidth() / 2;
		int angle = 0;
		if (child.getWidth() > 0 && childCentre != centre) {
			// The angle is the centre offset measured in child widths, times 60. With a centre of
			// 300 and a 200-wide child centred at 200, the angle is 30. Children left of centre
			// get positive angles, and those a full width or more away get 60.
			angle = (int) ((float) (centre - childCentre) / child.getWidth() * MAX_ANGLE);
			angle = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, angle));
		}
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		// save and restore keep the rotation from piling up on the shared Camera from one child to
		// the next.
		mCamera.save();
		mCamera.rotateY(angle);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// The two translations move the pivot to the child's middle, so it turns about its centre
		// line instead of its left edge.
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
