/*
 * Binds a list of ImageItem to grid cells. An item named "default" with no bitmap shows the
 * add-photo background and calls takePhoto on a tap. An item with another name and a bitmap shows
 * that bitmap and calls removePhoto with its position on a long press. Both actions go to the
 * PhotoInterface given to setPhotoInterface; while none is set, taps do nothing. Recycled cells
 * keep their ImageView in a ViewHolder tag.
 */
package cn.com.dorrario.UMO.capture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.dorrario.UMO.R;

import java.util.List;

/**
 * 图片捕获的GridView的Adapter
 * 
 * 
 * 
 */
public class PhotoGridAdapter extends BaseAdapter {
	private Context context = null;
	private List<ImageItem> list = null;
	private LayoutInflater inflater = null;

	/**
	 * 捕获拍摄时需要的接口
	 */
	private PhotoInterface photoInterface = null;

	public PhotoGridAdapter(Context context, List<ImageItem> list) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageItem item = list.get(position);
		ViewHolder holder = null;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.photo_grid_item, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.photo_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 判断默认图片还是截取到的图片
		if (item.getImageName().equals("default") && item.getSource() == null) {
			// 显示默认添加的按钮
			holder.imageView
					.setImageResource(R.drawable.capture_photo_item_bg);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != photoInterface) {
						photoInterface.takePhoto();
					}
				}
			});
			// A recycled cell may carry a photo's long-press listener, so it is cleared to keep
			// the add cell from triggering removal.
			convertView.setOnLongClickListener(null);
		} else if (!item.getImageName().equals("default")
				&& item.getSource() != null) {
			// 显示截取到的图片
			holder.imageView.setImageBitmap(item.getSource());
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (null != photoInterface) {
						// position is the one captured when this cell was bound.
						photoInterface.removePhoto(position);
					}
					return true;
				}
			});
			// Clears a tap listener left from an add cell this view showed before, so tapping a
			// photo does not start a new capture.
			convertView.setOnClickListener(null);
		}
		return convertView;
	}

	/**
	 * 设置拍照的接口
	 * 
	 * @param photoInterface
	 */
	public void setPhotoInterface(PhotoInterface photoInterface) {
		this.photoInterface = photoInterface;
	}

	static class ViewHolder {
		ImageView imageView;
	}

	public interface PhotoInterface {

		/**
		 * 拍照方法
		 */
		void takePhoto();

		/**
		 * 删除照片
		 * 
		 * @param position
		 */
		void removePhoto(int position);
	}
}
