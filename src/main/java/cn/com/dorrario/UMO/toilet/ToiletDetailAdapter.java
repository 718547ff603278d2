/*
 * Adapter for the detail screen's list. Each row shows a toilet's icon, title and address, the
 * first two rows get fixed captions, and two tap targets per row are forwarded to a
 * ToiletDetailInterface, which ToiletDetailActivity implements.
 */
package cn.com.dorrario.UMO.toilet;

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

/**
 * The adapter keeps the caller's list object rather than a copy of its contents.
 */
public class ToiletDetailAdapter extends BaseAdapter {
	private Context context = null;
	private List<Toilet> list = null;
	private LayoutInflater inflater = null;
	private ToiletDetailInterface toiletDetailInterface = null;
	private DecimalFormat df = new DecimalFormat("0.00");
		
	public ToiletDetailAdapter(Context context, List<Toilet> list){
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}
	public int getCount(){return list.size();}
	public Object getItem(int position){return list.get(position);}
	/**
	 * Row ids are simply the positions.
	 */
	public long getItemId(int position){return position;}
	/**
	 * Caches a row's child views in the view tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder{
		ImageView icon;
		TextView content;
		TextView titleText;
		TextView addressText;
		TextView showDetail;
		TextView showNavi;
	}
	public View getView(final int pos, View view, ViewGroup viewGroup){
		ViewHolder holder = null;
		Toilet toilet = list.get(pos);
		if(view == null){
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.toilet_detail_item, null);
			holder.icon = (ImageView) view.findViewById(R.id.toilet_detail_icon);
			holder.content = (TextView) view.findViewById(R.id.toilet_detail_name);
			holder.titleText = (TextView) view.findViewById(R.id.toilet_title);
			holder.addressText = (TextView) view.findViewById(R.id.toilet_address);
			holder.showDetail = (TextView) view.findViewById(R.id.toilet_find_pos);
			holder.showNavi = (TextView) view.findViewById(R.id.toilet_navigation);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		// Text and icon are rebound on every call, whether the view is new or recycled.
		holder.addressText.setText(toilet.getAddress());
		holder.titleText.setText(toilet.getTitle());
		holder.icon.setImageResource(toilet.getIconId());
		// Row 0 carries the caption for the current choice and row 1 the caption for the nearby
		// one, matching the order ToiletDetailActivity fills the list.
		if(pos == 0){
			holder.content.setText("当前选择的公厕");
		}
		else if(pos == 1){
			holder.content.setText("查看附近的公厕");
		}
		// New listeners are set on each bind, so a recycled view reports the position it now
		// shows. pos is final so the anonymous listeners can capture it.
		holder.showDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps made before setToiletDetailInterface is called are ignored.
				if(toiletDetailInterface != null){
					toiletDetailInterface.showPos(pos);
				}
			}
		});
		holder.showNavi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(toiletDetailInterface != null){
					toiletDetailInterface.showNavi(pos);
				}
			}
		});
		return view;
	}
	public void setToiletDetailInterface(ToiletDetailInterface toiletDetailInterface) {
		this.toiletDetailInterface = toiletDetailInterface;
	}
	/**
	 * showPos is called with a row position to choose that toilet, and showNavi with a row
	 * position to navigate to it.
	 */
	public interface ToiletDetailInterface{
		void showNavi(int pos);
		void showPos(int pos);
	}
}
