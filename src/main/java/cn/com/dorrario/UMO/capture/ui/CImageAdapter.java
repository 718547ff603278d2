/*
 * Supplies photo views for the cover-flow gallery from a list of ImageItem objects, each shown as
 * its bitmap in a recycled capture_photo_item view. A null list counts as empty, which also keeps
 * getItem and getView from being asked for rows.
 */
package cn.com.dorrario.UMO.capture.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.capture.ImageItem;

import java.util.List;

/**
 * The photos of the cover-flow; a null list holds none.
 */
public class CImageAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<ImageItem> mList;

	public CImageAdapter(Context context, List<ImageItem> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	/**
	 * Only swaps the list, so the owner must tell the gallery the data changed before it redraws.
	 */
	public void setImageArray(List<ImageItem> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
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
		// An item with no bitmap, such as the default add-photo tile, leaves the image empty.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.capture_photo_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.capture_image_item)).setImageBitmap(mList.get(position).getSource());
		return convertView;
	}
}
