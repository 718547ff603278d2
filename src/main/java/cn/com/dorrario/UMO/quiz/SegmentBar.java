/*
 * setValue builds one fixed-width cell per label: a FrameLayout holding the label and a hidden red
 * "new" badge at its top right. It stores these in two parallel arrays. All other methods index or
 * loop over those arrays, so they act only on the cells from the latest setValue. An index outside
 * those cells throws ArrayIndexOutOfBoundsException. Selection changes only each label's selected
 * state and background.
 */
package cn.com.dorrario.UMO.quiz;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

/**
 * A row of equal segments, one a day of the week. Segments can be disabled, carry a badge, and the
 * selected one is marked; a tap on an enabled segment selects it and tells the listener.
 */
public class SegmentBar extends LinearLayout {
	public interface OnSegmentBarChangedListener {
		void onBarItemChanged(int segmentItemIndex);
	}

	private static final int SEGMENT_DP = 80;
	/**
	 * The arrays start empty, so the loops do nothing before setValue instead of meeting null.
	 */
	private TextView[] mItems = new TextView[0];
	private TextView[] mBadges = new TextView[0];
	private OnSegmentBarChangedListener mListener;

	public SegmentBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setValue(Context context, String[] values) {
		// A second call replaces the earlier cells, dropping their selection, enabled states and
		// badges.
		removeAllViews();
		mItems = new TextView[values.length];
		mBadges = new TextView[values.length];
		for (int i = 0; i < values.length; i++) {
			FrameLayout cell = new FrameLayout(context);
			mItems[i] = new TextView(context);
			mItems[i].setText(values[i]);
			mItems[i].setGravity(Gravity.CENTER);
			// Captured per cell so each click reports its own index.
			final int index = i;
			mItems[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selection is marked before the listener runs, so the listener already
					// sees it.
					setSelectBarItem(index);
					if (mListener != null) {
						mListener.onBarItemChanged(index);
					}
				}
			});
			cell.addView(mItems[i], new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mBadges[i] = new TextView(context);
			mBadges[i].setText("new");
			mBadges[i].setTextSize(9);
			mBadges[i].setTextColor(Color.WHITE);
			mBadges[i].setBackgroundColor(Color.RED);
			mBadges[i].setVisibility(View.GONE);
			cell.addView(mBadges[i], new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			// Each cell is SEGMENT_DP wide whatever the bar's width, so the row grows with the
			// number of values.
			addView(cell, new LayoutParams(getSegmentWidth(), LayoutParams.MATCH_PARENT));
		}
	}

	public int getSegmentWidth() {
		// Converts 80 dip to pixels, for example 120 at density 1.5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SEGMENT_DP,
				getResources().getDisplayMetrics());
	}

	public void DisableAllItems() {
		for (TextView item : mItems) {
			item.setEnabled(false);
		}
	}

	public void enableItem(int index) {
		mItems[index].setEnabled(true);
	}

	/**
	 * Applies only to labels that already exist, so it must follow setValue; setTextColor is the
	 * same.
	 */
	public void setTextSize(int size) {
		for (TextView item : mItems) {
			item.setTextSize(size);
		}
	}

	public void setTextColor(int color) {
		for (TextView item : mItems) {
			item.setTextColor(color);
		}
	}

	public void setBadges(Context context, int index) {
		mBadges[index].setVisibility(View.VISIBLE);
	}

	public void dismissBadge(Context context, int index) {
		mBadges[index].setVisibility(View.GONE);
	}

	/** Marks the segment shown first, without telling the listener. */
	public void setDefaultBarItem(int index) {
		setSelectBarItem(index);
	}

	/** Marks the segment as selected, without telling the listener. */
	public void setSelectBarItem(int index) {
		for (int i = 0; i < mItems.length; i++) {
			mItems[i].setSelected(i == index);
			// A background resource of 0 removes the mark from every unselected segment.
			mItems[i].setBackgroundResource(i == index ? R.drawable.segment_mark : 0);
		}
	}

	public void setOnSegmentBarChangedListener(OnSegmentBarChangedListener listener) {
		mListener = listener;
	}
}
