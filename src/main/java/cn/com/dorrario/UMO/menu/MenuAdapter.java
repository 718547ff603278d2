/*
 * Supplies one page of menu icons to a GridView. The constructor copies that page's slice out of
 * the full item list. getView inflates or reuses a cell, binds its icon and label, and makes a tap
 * on an available item open its activity by class name.
 */
package cn.com.dorrario.UMO.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.UMOImageButton;
import cn.com.dorrario.UMO.common.UMOUtil;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {
	private List<MenuItemData> mList;
	private Context mContext;
	/**
	 * Items per page: the application's upper size for type 0 and its lower size for type 1. Any
	 * other type leaves it 0, which gives an empty page.
	 */
	public int APP_PAGE_SIZE;
	private UMOApplication mUmoApplication;
	class MenuItem {
		public UMOImageButton mAppIcon;
		public TextView mAppName;
	}

	public MenuAdapter(Context context, ArrayList<MenuItemData> list, int page, int type) {
		mContext = context;
		mUmoApplication = (UMOApplication) mContext.getApplicationContext();
		if (type == 0) {
			APP_PAGE_SIZE = mUmoApplication.getAppSizeUp();
		} else if (type == 1) {
			APP_PAGE_SIZE = mUmoApplication.getAppSizeDown();
		}
		mList = new ArrayList<MenuItemData>();
		// The slice is [page * size, page * size + size), clipped to the list end. For example,
		// page 1 of a 10-item list with size 8 yields items 8 and 9.
		int i = page * APP_PAGE_SIZE;
		int iEnd = i + APP_PAGE_SIZE;
		for (; i < list.size() && i < iEnd; i++) {
			mList.add(list.get(i));
		}
	}

	@Override
	public int getCount() {
		return mList.size();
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
		final MenuItemData data = mList.get(position);
		MenuItem menuItem = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_item_layout, null);
			// Fixed row height of 95 multiplied by the application's density value, with the width
			// filling the parent.
			android.widget.AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					android.widget.AbsListView.LayoutParams.FILL_PARENT, (int) (95 * mUmoApplication.getDensity()));
			convertView.setLayoutParams(lp);
			menuItem = new MenuItem();
			menuItem.mAppIcon = (UMOImageButton) convertView.findViewById(R.id.appimg);
			menuItem.mAppName = (TextView) convertView.findViewById(R.id.apptitle);
			convertView.setTag(menuItem);
		} else {
			menuItem = (MenuItem) convertView.getTag();
		}
		// Bound on every call so a recycled view opens the item it currently shows
		menuItem.mAppIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isAvaliable = data.isAvaliable();
				if (isAvaliable) {
					Class<?> newActivity = null;
					try {
						// The stored name must be a fully qualified class name for Class.forName
						// to find it.
						newActivity = Class.forName(data.getmActivityName());
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(mContext, newActivity);
					mContext.startActivity(intent);
				} else {
					UMOUtil.showToast(mContext, "It is now developing!");
				}
			}
		});
		menuItem.mAppIcon.setBackgroundResource(data.getmAppIcon());
		menuItem.mAppName.setText(data.getmAppName());
		// Available items get a white label and unavailable ones grey, matching the toast shown
		// when an unavailable item is tapped.
		if (data.isAvaliable()) {
			menuItem.mAppName.setTextColor(Color.parseColor("#ffffff"));
		} else {
			menuItem.mAppName.setTextColor(Color.parseColor("#bbbbbb"));
		}
		return convertView;
	}

}
