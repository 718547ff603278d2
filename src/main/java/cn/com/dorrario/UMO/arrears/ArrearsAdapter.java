/*
 * Turns each ArrearsItem into a list row and reuses row views through a ViewHolder kept in the
 * view tag. The two sentinel area values "#无数据#" and "#查询总数#" reduce a row to one title line and
 * hide the fee and time fields. The list reference from the constructor is stored as is, so the
 * activity's adds and clears show up once notifyDataSetChanged is called. Row clicks go to the
 * ArrearsInterface set through setArrearsInterface, if one is set.
 */
package cn.com.dorrario.UMO.arrears;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.util.List;

/**
 * 类描述：车辆欠费查询列表Adapter
 */
public class ArrearsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ArrearsItem> list;
	public static final String TAG = "cn.com.dorrario.UMO.arrears。ArrearsAdapter";
	private ArrearsInterface arrearsInterface;

	public ArrearsAdapter(Context context, List<ArrearsItem> list) {
		super();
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ArrearsItem arrearsItem = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.arrears_list_item, null);
			viewHolder.arrears_title = (TextView) convertView
					.findViewById(R.id.arrears_title);
			viewHolder.arrears_cons = (TextView) convertView
					.findViewById(R.id.arrears_cons);
			viewHolder.arrears_times_start = (TextView) convertView
					.findViewById(R.id.arrears_times_start);
			viewHolder.arrears_times_end = (TextView) convertView
					.findViewById(R.id.arrears_times_end);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String title = arrearsItem.getArea();
		// Every branch sets the visibility of all fields, because a recycled view may come from a
		// sentinel row that hid them.
		if ("#无数据#".equals(title)) {
			viewHolder.arrears_title.setText(R.string.arrears_error_20708);
			viewHolder.arrears_cons.setVisibility(View.GONE);
			viewHolder.arrears_times_start.setVisibility(View.GONE);
			viewHolder.arrears_times_end.setVisibility(View.GONE);
		} else if ("#查询总数#".equals(title)) {
			// The summary row stores the record count in fee, for example "共 【 3 】条未缴费记录".
			viewHolder.arrears_title.setText("共 【 " + arrearsItem.getFee()
					+ " 】条未缴费记录");
			viewHolder.arrears_cons.setVisibility(View.GONE);
			viewHolder.arrears_times_start.setVisibility(View.GONE);
			viewHolder.arrears_times_end.setVisibility(View.GONE);
		} else {
			viewHolder.arrears_title.setText(arrearsItem.getArea());
			viewHolder.arrears_cons.setVisibility(View.VISIBLE);
			viewHolder.arrears_times_start.setVisibility(View.VISIBLE);
			viewHolder.arrears_times_end.setVisibility(View.VISIBLE);
			viewHolder.arrears_cons.setText("欠费:" + arrearsItem.getFee() + " 元");
			viewHolder.arrears_times_start.setText("开始:"
					+ arrearsItem.getStartTime());
			viewHolder.arrears_times_end.setText("结束:"
					+ arrearsItem.getEndTime());
		}

		// The listener is set on each bind so that a recycled view reports the item it now shows,
		// not the one it first held.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (arrearsInterface != null) {
					arrearsInterface.showDetails(arrearsItem);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		public TextView arrears_title;
		public TextView arrears_cons;
		public TextView arrears_times_start;
		public TextView arrears_times_end;
	}

	public void setArrearsInterface(ArrearsInterface arrearsInterface) {
		this.arrearsInterface = arrearsInterface;
	}

	public interface ArrearsInterface {
		void showDetails(ArrearsItem arrearsItem);
	}
}
