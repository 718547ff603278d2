/*
 * Binds a list of Office objects to rows inflated from office_detail_item, caching each row's
 * views in a ViewHolder stored as the row's tag so recycled rows skip the lookups. Each row shows
 * name, address, hours, rest-time text and a blue phone number, and rows 0 and 1 get fixed
 * captions. Taps on the phone, position and navigation views are forwarded to the
 * OfficeDetailInterface given through setOfficeDetailInterface; until one is set, those taps do
 * nothing.
 */
package cn.com.dorrario.UMO.office;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.util.List;

public class OfficeDetailAdapter extends BaseAdapter
{
	private Context context = null;
	/**
	 * Holds the caller's list reference, so changes the caller makes to it appear after
	 * notifyDataSetChanged.
	 */
	private List<Office> list = null;
	private LayoutInflater inflater = null;
	
	private OfficeDetailInterface officeDetailInterface = null;

	public OfficeDetailAdapter(Context context, List<Office> list)
	{
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are simply the positions.
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		final Office office = list.get(pos);
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.office_detail_item, null);
			holder.icon = (ImageView)convertView.findViewById(R.id.office_detail_icon);
			holder.content = (TextView)convertView.findViewById(R.id.office_detail_name);
			holder.nameText = (TextView)convertView.findViewById(R.id.office_name);
			holder.addressText = (TextView)convertView.findViewById(R.id.office_address);
			holder.phoneText = (TextView)convertView.findViewById(R.id.office_phone);
			holder.openTimeText = (TextView)convertView.findViewById(R.id.office_openTime);
			holder.restTimeText = (TextView)convertView.findViewById(R.id.office_restTime);
			holder.showDetail = (TextView)convertView.findViewById(R.id.office_find_pos);
			holder.showNavi = (TextView)convertView.findViewById(R.id.office_navigation);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.nameText.setText(office.getOfficeName());
		holder.addressText.setText(office.getAddress());
		holder.openTimeText.setText("工作时间: "+office.getOpenTime());
		holder.restTimeText.setText(office.getRestTimeDesc());
		holder.phoneText.setText("电话: "+office.getPhone());
		holder.phoneText.setTextColor(Color.BLUE);
		
		holder.icon.setImageResource(office.getIconId());
		// Rows beyond index 1 leave the caption text as it was.
		if (pos == 0)
		{
			holder.content.setText("当前选择的机构");
		}
		else if (pos == 1)
		{
			holder.content.setText("查看其他业务机构");
		}
		
		// Listeners are attached again on every bind, so a recycled row reports its new position
		// and office, captured in the final pos and office variables.
		holder.phoneText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (officeDetailInterface != null)
				{
					officeDetailInterface.callPhone(office.getPhone());
				}
			}
		});
		holder.showDetail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (officeDetailInterface != null)
				{
					officeDetailInterface.showPos(pos);
				}
			}
		});
		holder.showNavi.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (officeDetailInterface != null)
				{
					officeDetailInterface.showNavi(pos);
				}
			}
		});
		return convertView;
	}
	
	public void setOfficeDetailInterface(OfficeDetailInterface officeDetailInterface)
	{
		this.officeDetailInterface = officeDetailInterface;
	}
	
	/**
	 * Implemented by the hosting activity; pos is the adapter position of the tapped row and
	 * phoneNumber the office's phone text.
	 */
	public interface OfficeDetailInterface
	{
		void showNavi(int pos);
		void showPos(int pos);
		void callPhone(String phoneNumber);
	}
	
	static class ViewHolder
	{
		ImageView icon;
		TextView content;
		
		TextView nameText;
		TextView addressText;
		TextView phoneText;
		TextView openTimeText;
		TextView restTimeText;
		TextView showDetail;
		TextView showNavi;
	}
}
