package cn.com.dorrario.UMO.capture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

/**
 * 类别Adapter
 * 
 * 
 */
public class CategoryListAdapter extends BaseAdapter {
	public static final String TAG = "cn.com.dorrario.UMO.capture";
	/**
	 * LayoutInflater
	 */
	private LayoutInflater inflater;

	/**
	 * 索引
	 */
	private int selectedItem = -1;

	/**
	 * 类名String数组
	 */
	private String[] categoryArray;

	/**
	 * ImageView
	 */
	static ImageView defaultImageView;

	/**
	 * This constructor leaves categoryArray null, so getCount throws until an array is supplied.
	 */
	public CategoryListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	/**
	 * 构造方法
	 * @param context
	 * @param selectedItem
	 * @param array
	 */
	public CategoryListAdapter(Context context, int selectedItem,
			String[] array) {
		this.selectedItem = selectedItem;
		this.categoryArray = array;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return categoryArray.length;
	}

	@Override
	public Object getItem(int index) {
		return categoryArray[index];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.capture_category_list_item,
					null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView
					.findViewById(R.id.category_name);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.category_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView.setText(categoryArray[position]);
		// A reused row view may still show the icon of the row it held before, so every row starts
		// without it and only the selected row shows it.
		holder.imageView.setVisibility(View.GONE);
		
		if (selectedItem != -1 && selectedItem == position) {
			holder.imageView.setVisibility(View.VISIBLE);
			// The static field keeps the last selected icon so that dismissImageView can hide it
			// later, even from another adapter instance.
			defaultImageView = holder.imageView;
		}

		return convertView;
	}

	/**
	 * Marks the row the user tapped, so that rows bound later show its icon and no other.
	 */
	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
		notifyDataSetChanged();
	}

	/**
	 * 隐藏当前选中的图标
	 */
	public void dismissImageView() {
		if (defaultImageView != null) {
			defaultImageView.setVisibility(View.GONE);
			defaultImageView = null;
		}
	}

	static class ViewHolder {
		public ImageView imageView;
		public TextView textView;
	}

}
