/*
 * Parses the menu XML resource into two static item lists plus the Up and Down counts, which
 * MenuActivity reads right after calling loadMenu. Each call clears both lists and refills them in
 * document order.
 */
package cn.com.dorrario.UMO.menu;

import android.content.Context;
import android.content.res.XmlResourceParser;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOUtil;

import java.util.ArrayList;

public class MenuLoad {
	public static ArrayList<MenuItemData> MenuItemsUp = new ArrayList<MenuItemData>();
	public static ArrayList<MenuItemData> MenuItemsDown = new ArrayList<MenuItemData>();
	public static int DownNum;
	public static int UpNum;
	public static void loadMenu(Context context) {
		MenuItemsUp.clear();
		MenuItemsDown.clear();
		XmlResourceParser xrp = context.getResources().getXml(R.xml.menu);
		try {
			int count = 0;
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlResourceParser.START_TAG) {
					String tagName = xrp.getName();
					if (tagName.equals("MenuItem")) {
						String appIcon = xrp.getAttributeValue(null, "appIcon");
						String appName = xrp.getAttributeValue(null, "appName");
						String available = xrp.getAttributeValue(null, "isAvailable");
						String activity = xrp.getAttributeValue(null, "activityName");
						boolean isAvaliable;
						// Only the exact text true makes an item available.
						if (available.equals("true")) {
							isAvaliable = true;
						} else {
							isAvaliable = false;
						}
						// Only the first DownNum items go to the lower list, so the Down tag must
						// come before them. DownNum is not reset here, so before that tag the
						// previous call's value (0 at first) applies. All later items go to the
						// upper list, which UpNum does not limit.
						if (count < DownNum) {
							MenuItemsDown.add(new MenuItemData(UMOUtil.getResID(context, "drawable", appIcon,
									"cn.com.dorrario.UMO"), appName, isAvaliable, activity));
							count++;
						} else {
							MenuItemsUp.add(new MenuItemData(UMOUtil.getResID(context, "drawable", appIcon,
									"cn.com.dorrario.UMO"), appName, isAvaliable, activity));
						}

					} else if (tagName.equals("Down")) {
						DownNum = Integer.parseInt(xrp.getAttributeValue(null, "num"));
					} else if (tagName.equals("Up")) {
						UpNum = Integer.parseInt(xrp.getAttributeValue(null, "num"));
					}
				}
				xrp.next();
			}
		} catch (Exception e) {
			// Any exception, such as a missing isAvailable or num attribute, stops parsing and
			// keeps whatever was read so far.
			e.printStackTrace();
		}

	}
}
