/*
 * Holds one toilet as a map marker: the constructor copies the id, address, position and distance
 * into the inherited MarkerObject fields, keeps the title and numeric type, and uses the type to
 * pick the marker icon.
 */
package cn.com.dorrario.UMO.toilet;

import android.content.Context;
import android.util.Log;

import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.map.MarkerObject;

public class Toilet extends MarkerObject {

	private static final long serialVersionUID = 1L;
	private String title;
	private int toiletType;
	public Toilet(Context context, String id, String address, double latitude, double longitude, double distance, String title, int type){
		super();
		this.id = id;
		this.title = title;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.toiletType = type;
		String mid = null;
		Log.e("UMOtest", "toiletType:"+type);
		// Type 3001 gives the suffix social and 3002 gives govern, so type 3001 becomes the icon
		// name toiletpin_social.
		switch(type){
		case 3001:
			mid = "social";
			break;
		case 3002:
			mid = "govern";
			break;
		default:break;
		}
		// The name is set before the drawable lookup below, which passes the iconName field and
		// resolves it by name in the app package.
		setIconName("toiletpin_"+mid);
		setIconId(UMOUtil.getResID(context, "drawable", iconName, "cn.com.dorrario.UMO"));
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

}
