/*
 * Binds a list of AnnouncementItem objects to list rows. getView inflates a row once and reuses it
 * through a ViewHolder stored in the view tag. It then fills in the title, a shortened author, the
 * date prefix and a type icon, and routes clicks to the AnnouncementInterface set through
 * setAnnouncementInterface.
 */
package cn.com.dorrario.UMO.announcement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.util.List;

public class AnnounceAdapter extends BaseAdapter {
		
	/**
	 * getItemViewType returns these values, and they must stay within 0 to getViewTypeCount() - 1.
	 */
	private static interface ViewTypes 
	{
		public static final int TOP_VIEW = 0;
		public static final int ITEM_VIEW = 1;
	}

	private List<AnnouncementItem> list;
	private LayoutInflater inflater;

	private AnnouncementInterface announcementInterface;

	public static final String TAG = "cn.com.dorrario.UMO.Announcement";

	static class ViewHolder 
	{
		public ImageView annImg;
		public TextView annTitle;
		public TextView annFrom;
		public TextView annTime;
	}

	public AnnounceAdapter(Context context, List<AnnouncementItem> list) {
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
		// The position doubles as the id, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (list.get(position).isTop()) {
			return ViewTypes.TOP_VIEW;
		} else {
			return ViewTypes.ITEM_VIEW;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AnnouncementItem annItem = list.get(position);

		ViewHolder viewHolder;
		
		// The ViewHolder caches the findViewById lookups, so recycled rows only rebind their data.
		if (convertView == null) 
		{
			viewHolder = new ViewHolder();

			if (annItem.isTop() == true) {
				convertView = inflater.inflate(R.layout.announcement_new_list_item, null);
			} else if (annItem.isTop() == false) {
				convertView = inflater.inflate(R.layout.announcement_new_list_item, null);
			}

			viewHolder.annImg = (ImageView) convertView.findViewById(R.id.ann_img);
			viewHolder.annTitle = (TextView) convertView.findViewById(R.id.ann_title);
			viewHolder.annFrom = (TextView) convertView.findViewById(R.id.ann_cons);
			viewHolder.annTime = (TextView) convertView.findViewById(R.id.ann_times);
			convertView.setTag(viewHolder);
		} 
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.annTitle.setText(annItem.getTitle());

		// An author of 10 or more characters loses its last 4, so a 12-character author shows 8.
		if (annItem.getAuthor().length() >= 10) 
		{
			viewHolder.annFrom.setText(annItem.getAuthor().substring(0,annItem.getAuthor().length() - 4));
		}
		else 
		{
			viewHolder.annFrom.setText(annItem.getAuthor());
		}

		// Requires a create time of at least 10 characters; shorter strings make substring throw.
		viewHolder.annTime.setText(annItem.getCreateTime().substring(0, 10));

		// Types 1001–1004 pick the water, gas, car and work icons, and any other number falls back
		// to the work icon.
		int type = Integer.parseInt(annItem.getType());
		switch (type) 
		{
		case 1001:
			viewHolder.annImg.setBackgroundResource(R.drawable.notice_water);
			break;
		case 1002:
			viewHolder.annImg.setBackgroundResource(R.drawable.notice_gas);
			break;
		case 1003:
			viewHolder.annImg.setBackgroundResource(R.drawable.notice_car);
			break;
		case 1004:
			viewHolder.annImg.setBackgroundResource(R.drawable.notice_work);
			break;
			default:
				viewHolder.annImg.setBackgroundResource(R.drawable.notice_work);
				break;
		}
		// The listener is set again on every bind, so a recycled row opens its current item; with
		// no interface set, clicks do nothing.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (announcementInterface != null) {
					announcementInterface.showDetails(annItem);
				}
			}
		});
		return convertView;
	}

	public void setAnnouncementInterface(
			AnnouncementInterface announcementInterface) {
		this.announcementInterface = announcementInterface;
	}

	public static interface AnnouncementInterface {
		public void showDetails(AnnouncementItem annItem);
	}
}
