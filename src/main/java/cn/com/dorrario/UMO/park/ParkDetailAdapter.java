/*
 * Binds a list of Park objects to list rows. Each reused row gets the park's icon, address,
 * remaining status, price and distance, and the first two rows also get a fixed heading. Taps on a
 * row's two action labels go, with the row position, to a ParkDetailInterface set through
 * setParkDetailInterface; until one is set the taps do nothing.
 */
package cn.com.dorrario.UMO.park;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.text.DecimalFormat;
import java.util.List;

public class ParkDetailAdapter extends BaseAdapter{
	private Context context = null;
	private List<Park> list = null;
	private LayoutInflater inflater = null;
	private ParkDetailInterface parkDetailInterface = null;
	/**
	 * Gives distances exactly two decimals, so 123.456 becomes "123.46" and 5 becomes "5.00".
	 */
	private DecimalFormat df = new DecimalFormat("0.00");

	public ParkDetailAdapter(Context context, List<Park> list) {
		super();
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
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
		// Ids are plain row positions, so they stay valid only while the list order does not
		// change.
		return position;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		Park park = list.get(pos);

		// A null view means there is no row to recycle. The child views are found once and kept in
		// the tag, so recycled rows reuse the holder and skip findViewById.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.park_detail_item, null);

			viewHolder.icon = (ImageView) view.findViewById(R.id.park_detail_icon);
			viewHolder.content = (TextView) view.findViewById(R.id.park_detail_name);
			viewHolder.addressText = (TextView) view.findViewById(R.id.park_address);
			viewHolder.remainText = (TextView) view.findViewById(R.id.park_remaining);
			viewHolder.priceText = (TextView) view.findViewById(R.id.park_price);
			viewHolder.distanceText = (TextView) view.findViewById(R.id.park_distance);
			viewHolder.showDetail = (TextView) view.findViewById(R.id.park_find_pos);
			viewHolder.showNavi = (TextView) view.findViewById(R.id.park_navigation);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.addressText.setText(park.getAddress());
		// Each label is a resource string, a colon and the park value, so the label follows the
		// app's locale while the value is shown as Park returns it.
		viewHolder.remainText.setText(context.getString(R.string.park_remaining_status) + ":" + park.getRemainStatus());
		viewHolder.priceText.setText(context.getString(R.string.park_price) + ":" + park.getPrice());
		viewHolder.distanceText.setText(context.getString(R.string.park_distance) + ":" + df.format(park.getDistance())+ "米");
		viewHolder.icon.setImageResource(park.getIconId());
		// Rows past 1 set no title, so a recycled view keeps whatever it showed before.
		if (pos == 0) {
			viewHolder.content.setText("当前选择的车位点");
		} else if (pos == 1) {
			viewHolder.content.setText("您还可以试试运气");
		}

		// Listeners are set again on every bind because pos is captured, so a recycled row reports
		// its current position and not the one it was built for.
		viewHolder.showDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parkDetailInterface != null) {
					parkDetailInterface.showPos(pos);
				}
			}
		});

		viewHolder.showNavi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parkDetailInterface != null) {
					parkDetailInterface.showNavi(pos);
				}
			}
		});

		return view;
	}

	static class ViewHolder {
		ImageView icon;
		TextView content;
		TextView addressText;
		TextView remainText;
		TextView priceText;
		TextView distanceText;
		TextView showDetail;
		TextView showNavi;
	}
	
	/**
	 * Callbacks a host implements for the two row actions. Both receive the adapter position,
	 * which indexes the list passed to the constructor.
	 */
	public interface ParkDetailInterface {
		public void showPos(int pos);
		public void showNavi(int pos);
	}
	
	public void setParkDetailInterface(ParkDetailInterface parkDetailInterface) {
		this.parkDetailInterface = parkDetailInterface;
	}
	
}
