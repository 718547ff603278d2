/*
 * Turns a list of label strings into grid cells, one TextView each, and passes taps back through
 * GridInterface. Cells are inflated once and then recycled by the grid. Each bind sets the text
 * and attaches a new click listener, so a reused cell reports its current position and label. The
 * listener may be set or changed at any time, because a tap reads it only when it happens.
 */
package cn.com.dorrario.UMO.amenity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.util.List;

/**
 * One text cell a label; a tap on a cell hands its label and position to the GridInterface.
 */
public class LineGridAdapter extends BaseAdapter {
	public interface GridInterface {
		void itemClick(String text, int position);
	}

	private final List<String> mLabels;
	private final LayoutInflater mInflater;
	private GridInterface mGridInterface;

	public LineGridAdapter(List<String> labels, Context context) {
		mLabels = labels;
		mInflater = LayoutInflater.from(context);
	}

	public void setGridInterface(GridInterface gridInterface) {
		mGridInterface = gridInterface;
	}

	@Override
	public int getCount() {
		return mLabels.size();
	}

	@Override
	public Object getItem(int position) {
		return mLabels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(R.layout.line_grid_item, parent, false);
		}
		TextView text = (TextView) view.findViewById(R.id.line_gird_item_txt);
		text.setText(mLabels.get(position));
		// The listener is replaced on every bind because a recycled cell would otherwise still
		// report the position it showed before.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no GridInterface set, a tap does nothing.
				if (mGridInterface != null) {
					mGridInterface.itemClick(mLabels.get(position), position);
				}
			}
		});
		return view;
	}
}
