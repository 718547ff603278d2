/*
 * Draws divider lines over a grid after its cells have been drawn, using the grid_line colour
 * resource and the paint's default hairline width.
 */
package cn.com.dorrario.UMO.amenity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import cn.com.dorrario.UMO.R;

/**
 * A grid that draws a thin line between its cells.
 */
public class LineGridView extends GridView {
	private final Paint mPaint = new Paint();

	public LineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(context.getResources().getColor(R.color.grid_line));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// getNumColumns can be below 1 before layout, for example when the column count is
		// automatic, and the floor keeps the modulo from using zero or a negative count.
		int columns = Math.max(getNumColumns(), 1);
		for (int i = 0; i < getChildCount(); i++) {
			View cell = getChildAt(i);
			// Counting from the first visible child, a cell gets a right-edge line unless it ends
			// its row, and a bottom line only if a cell sits below it. With 3 columns and 7
			// children, cells 2 and 5 get no right line, and only cells 0 to 3 get bottom lines.
			if ((i + 1) % columns != 0) {
				canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), mPaint);
			}
			if (i + columns < getChildCount()) {
				canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), mPaint);
			}
		}
	}
}
