/*
 * Binds a list of CategoryItem entries to grid cells that show each name. Only the text view takes
 * taps. A tap hands the caller that same TextView, so it can restyle the chosen cell, along with
 * the item's category number. Cells are recycled, and each bind attaches a new listener holding
 * the current item, so a reused cell reports the entry it now shows.
 */
package cn.com.dorrario.UMO.capture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.util.List;

/**
 * One page of the category grid: a tap on a name reports its text view and category id.
 */
public class CategoryGridAdapter extends BaseAdapter {
	public interface CategoryGridInterface {
		void OnItemSelected(TextView v, String categoryId);
	}

	private final LayoutInflater mInflater;
	private final List<CategoryItem> mList;
	private CategoryGridInterface mInterface;

	public CategoryGridAdapter(Context context, List<CategoryItem> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	public void setCategoryGridInterface(CategoryGridInterface categoryGridInterface) {
		mInterface = categoryGridInterface;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.category_grid_item, parent, false);
		}
		// text and item are final because the listener reads them after getView has returned.
		final TextView text = (TextView) convertView.findViewById(R.id.category_txt);
		final CategoryItem item = mList.get(position);
		text.setText(item.getName());
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInterface != null) {
					// With no CategoryGridInterface set, a tap is ignored.
					mInterface.OnItemSelected(text, item.getCategoryNumber());
				}
			}
		});
		return convertView;
	}
}
