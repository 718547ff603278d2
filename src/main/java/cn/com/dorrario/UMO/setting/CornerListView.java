package cn.com.dorrario.UMO.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import cn.com.dorrario.UMO.R;

/**
 * A list of settings rows in a rounded box. It is laid out inside a scroll view, so it shows all
 * its rows, and a pressed row gets the rounded corners of its place: first, last, single or middle.
 */
public class CornerListView extends ListView {
	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures with AT_MOST and the largest size a spec can hold. The list then measures every
		// row and takes its full height inside the scroll view.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && getAdapter() != null) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			int last = getAdapter().getCount() - 1;
			// A single row takes the drawable with all corners rounded, so this case is checked
			// before the first-row case.
			if (position == 0 && last == 0) {
				setSelector(R.drawable.corner_list_single_pressed);
			} else if (position == 0) {
				setSelector(R.drawable.corner_list_first_pressed);
			} else if (position == last) {
				setSelector(R.drawable.corner_list_last_pressed);
			} else if (position > 0) {
				setSelector(R.drawable.corner_list_pressed);
			}
		}
		// The selector is set on the down, before the list draws the press.
		return super.onInterceptTouchEvent(ev);
	}
}
