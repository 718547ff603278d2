/*
 * Feeds a fixed 16-row legend to a list: rows 0, 2, 6, 10 and 14 are section titles, and the
 * others pair a parking icon with its label. The two arrays are parallel and indexed by position,
 * and the header slots of icons hold 0 and are never read.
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

public class ExampleListAdapter extends BaseAdapter {
	private Context mContext;
	
	/**
	 * Same length and order as texts; each position selects an entry from both arrays.
	 */
	private int[] icons = {
	0,
	R.drawable.me,
	0,
	R.drawable.private_nervous, // 个人紧张
	R.drawable.private_less, // 个人有富余
	R.drawable.private_filling, // 个人充足
	0, // 企业私家车(商业车)
	R.drawable.business_nervous, // 企业紧张
	R.drawable.business_less, // 企业有富余
	R.drawable.business_filling, // 企业充足
	0, // 公共停车场
	R.drawable.public_nervous, // 紧张
	R.drawable.public_less, // 有富余
	R.drawable.public_filling, // 充足
	0, // 未知的车位
	R.drawable.park_unknown};
	
	private int[] texts = {
	R.string.me_title,
	R.string.me,
	R.string.private_title,
	R.string.private_nervous,
	R.string.private_less,
	R.string.private_filling,
	R.string.business_title,
	R.string.business_nervous,
	R.string.business_less,
	R.string.business_filling,
	R.string.public_title,
	R.string.public_nervous,
	R.string.public_less,
	R.string.public_filling,
	R.string.park_unknown_title,
	R.string.park_unknown};

	public ExampleListAdapter(Context context) {
		super();
		mContext = context;
	}

	/**
	 * Hardcoded to the array length, so adding a row means changing both arrays, this count and
	 * the header positions in getView.
	 */
	public int getCount() {
		return 16;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new row is inflated on every call and any recycled view is discarded, so a header view is
	 * never reused as an item row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position == 0 || position == 2 || position == 6 || position == 10 || position == 14) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.park_empty_layout, null);
			TextView titleTextView = (TextView)convertView.findViewById(R.id.empty_title);
			titleTextView.setText(texts[position]);
		} else {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.park_exampleitem_layout, null);
			ImageView exampleIcon = (ImageView) convertView.findViewById(R.id.example_icon);
			TextView exampleText = (TextView) convertView.findViewById(R.id.example_text);
			exampleIcon.setImageResource(icons[position]);
			exampleText.setText(texts[position]);
		}
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
