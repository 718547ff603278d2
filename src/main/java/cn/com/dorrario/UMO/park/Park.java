/*
 * Holds one parking lot shown on the map and passed between screens. The constructor turns the
 * remaining code into a status label and an icon name, then resolves the icon's drawable id by
 * that name. For example, remaining 3 gives the parking_few label and the icon "parking_few".
 */
package cn.com.dorrario.UMO.park;

import android.content.Context;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.map.MarkerObject;

/**
 * Park 停车场类 remaining 剩余车位: 1: fill 2: part 3: few 4: lot
 **/
public class Park extends MarkerObject {
	/**
	 * Park objects travel between activities as Serializable intent extras.
	 */
	private static final long serialVersionUID = 1L;
	private String type; // 类别
	private String price; // 价格
	private int remaining; // 剩余车位
	private String remainStatus;

	public Park(Context context, String id, String type, String address, double latitude, double longitude, String price, int remaining, double distance) {
		super();
		this.id = id;
		this.type = type;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
		this.price = price;
		this.remaining = remaining;
		this.distance = distance;
		String remain = null;
		// Any value outside 1 to 4 is an unknown state: the park_unknown icon of the legend.
		switch (remaining) {
		case 1:
			remain = "fill";
			remainStatus = context.getString(R.string.parking_fill);
			break;
		case 2:
			remain = "part";
			remainStatus = context.getString(R.string.parking_part);
			break;
		case 3:
			remain = "few";
			remainStatus = context.getString(R.string.parking_few);
			break;
		case 4:
			remain = "lot";
			remainStatus = context.getString(R.string.parking_lot);
			break;
		default:
			remainStatus = context.getString(R.string.park_unknown);
		}
		setIconName(remain == null ? "park_unknown" : "parking_" + remain);
		// The lookup reads the inherited iconName, so it must come after setIconName.
		setIconId(UMOUtil.getResID(context, "drawable", iconName, "cn.com.dorrario.UMO"));
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getRemaining() {
		return remaining;
	}

	/**
	 * Changing remaining afterwards leaves remainStatus and the icon as they were computed in the
	 * constructor.
	 */
	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}

	public String getRemainStatus() {
		return remainStatus;
	}

	public void setRemainStatus(String remainStatus) {
		this.remainStatus = remainStatus;
	}
}
