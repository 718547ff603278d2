/*
 * Adapter that binds each Amenity in the given list to a park_detail_item row and reports the
 * row's two buttons back through AmenityDetailInterface. Rows are reused through a ViewHolder.
 * Rows 0 and 1 get fixed headings for the current point and the suggested point.
 */
package cn.com.dorrario.UMO.amenity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.util.List;

/**
 *      路侧停车周边服务点弹出框适配器
 */
public class AmenityDetailAdapter extends BaseAdapter {

	private Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * The caller's list is used directly, so the count and the rows follow it.
	 */
	private List<Amenity> list = null;
	private AmenityDetailInterface detailInterface = null;
	
	public AmenityDetailAdapter(Context context, List<Amenity> list) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		Amenity singleObj = list.get(pos);
		// View lookups happen once per inflated row; a recycled row gets its holder back from the
		// tag.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.park_detail_item, null);
			holder.content = (TextView)view.findViewById(R.id.park_detail_name);
			holder.icon = (ImageView) view.findViewById(R.id.park_detail_icon);
			holder.addressText = (TextView) view.findViewById(R.id.park_price);
			holder.titleText = (TextView)view.findViewById(R.id.park_address);
			holder.distanceText = (TextView) view.findViewById(R.id.park_distance);
			holder.showDetail = (TextView) view.findViewById(R.id.park_find_pos);
			holder.showNavi = (TextView) view.findViewById(R.id.park_navigation);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();	
		}
		
		holder.icon.setImageResource(singleObj.getIconId());
		holder.addressText.setText(singleObj.getAddress());
		holder.titleText.setText(singleObj.getTitle());
		holder.distanceText.setText(context.getString(R.string.park_distance) 
								+ ":" + singleObj.getDistance() + "米");
		holder.icon.setImageResource(singleObj.getIconId());
		if (pos == 0) {
			holder.content.setText("当前选择的服务点");
		} else if (pos == 1) {
			holder.content.setText("您还可以试试运气");
		}
		// Listeners are set again on every bind, so a recycled row reports its current position,
		// captured in the final pos.
		holder.showDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks do nothing until setDetailInterface has been called.
				if (detailInterface != null) {
					detailInterface.showPos(pos);
				}
			}
		});
		
		holder.showNavi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (detailInterface != null) {
					detailInterface.showNavi(pos);
				}
			}
		});

		return view;
	}

	static class ViewHolder {
		public TextView content;
		public ImageView icon;
		public TextView addressText;
		public TextView titleText;
		public TextView distanceText;
		public TextView showDetail;
		public TextView showNavi;
		
	}

	public void setDetailInterface(AmenityDetailInterface detailInterface) {
		this.detailInterface = detailInterface;
	}

	/**
	 * Implemented by AmenityDetailActivity: showNavi opens a route to the row, and showPos picks
	 * the row and closes the screen.
	 */
	public interface AmenityDetailInterface {
		public void showNavi(int pos);
		public void showPos(int pos);
	}
}
