/*
 * Binds a list of BonusHistoryItem to rows inflated from bonus_history_list_item. Each row shows a
 * date, a balance, a fixed title and a signed, coloured amount. The list is kept by reference, so
 * changes made by the caller show when the list view next asks for rows. Row views are reused
 * through a ViewHolder stored as the view's tag.
 */
package cn.com.dorrario.UMO.bonus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 积分历史列表适配器
 */
@SuppressLint("ResourceAsColor")
public class BonusHistoryAdapter extends BaseAdapter {
	//调试标签
	public static final String TAG = "cn.com.dorrario.UMO.bonus";
	
	/**
	 * getItemViewType returns 0 for top items and 1 for all others.
	 */
	private interface ViewTypes {
		int TOP_VIEW = 0;
		int ITEM_VIEW = 1;
	}
	private LayoutInflater inflater;

	private List<BonusHistoryItem> list;
	private int positiveColor;
	/** Whole amounts without decimals, others with up to two: 12 and 12.5. */
	private final DecimalFormat amountFormat = new DecimalFormat("0.##");
	private int negativeColor;
	
	/**
	 * 构造方法
	 * 
	 * @param context 上下文
	 * @param list 数据列表
	 */
	public BonusHistoryAdapter(Context context, List<BonusHistoryItem> list) {
		// Both colours are resolved once here rather than on every getView call.
		positiveColor = context.getResources().getColor(R.color.positive_green);
		negativeColor = context.getResources().getColor(R.color.negative_red);
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		BonusHistoryItem bonushisitem = list.get(position);
		ViewHolder viewHolder;
		// A new row gets its holder once; a reused row fetches it from the tag instead of calling
		// findViewById again.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			if (bonushisitem.isTop()) {
				convertView = inflater.inflate(R.layout.bonus_history_list_item, null);
			} else if (!bonushisitem.isTop()) {
				convertView = inflater.inflate(R.layout.bonus_history_list_item, null);
			}
			viewHolder.bonusHisTitle = (TextView) convertView.findViewById(R.id.bonus_his_title);
			viewHolder.bonusHisBalance = (TextView) convertView.findViewById(R.id.bonus_his_balance);
			viewHolder.bonusHisTime = (TextView) convertView.findViewById(R.id.bonus_his_time);
			viewHolder.bonusHisValue = (TextView) convertView.findViewById(R.id.bonus_his_value);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// time must be at least 10 characters long; "yyyy-MM-dd HH:mm:ss" keeps only "yyyy-MM-dd".
		viewHolder.bonusHisTime.setText(bonushisitem.getTime().substring(0, 10));
		viewHolder.bonusHisBalance.setText("余额:" + amountFormat.format(bonushisitem.getBalance()));
		
		viewHolder.bonusHisTitle.setText("互动奖励");

		double value = bonushisitem.getValue();
		// Positive amounts get "+" and positiveColor, so 5 shows as "+5". Zero and negative
		// amounts use negativeColor, and the format supplies the minus sign: -2.5 shows as "-2.5"
		// and 0 as "0".
		if (value > 0) {
			viewHolder.bonusHisValue.setTextColor(positiveColor);
			viewHolder.bonusHisValue.setText("+" + amountFormat.format(value));
		} else {
			viewHolder.bonusHisValue.setTextColor(negativeColor);
			viewHolder.bonusHisValue.setText(amountFormat.format(value));
		}
		
		bonushisitem.getTypeid();

		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		return convertView;
	}
	
	static class ViewHolder {
		public TextView bonusHisBalance;
		public TextView bonusHisTitle;
		public TextView bonusHisTime;
		public TextView bonusHisValue;
	}
	
	public int getItemViewType(int position) {
		return list.get(position).isTop() ? ViewTypes.TOP_VIEW : ViewTypes.ITEM_VIEW;
	}
}
