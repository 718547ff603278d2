/*
 * Holds one service location for the map: the MarkerObject position and distance fields, plus
 * name, opening hours, rest-time text, phone, department and a type code. The type decides the
 * marker icon: 2002, 2003 and 2004 map to officepin, cleanerpin and illegalpin, and every other
 * value, 2001 included, maps to stationpin. The icon name is turned into a drawable id of the app
 * package through UMOUtil.getResID. Only the twelve-argument constructor and setType choose an
 * icon.
 */
package cn.com.dorrario.UMO.office;

import android.content.Context;

import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.map.MarkerObject;

public class Office extends MarkerObject {
	/**
	 * The icon choice compares the type against these codes; the search grid in OfficeActivity
	 * produces the same values, 2001 to 2004.
	 */
	private static final int STATION = 2001; //维修站
	private static final int WINDOW = 2002; //业务窗口
	private static final int CLEAN = 2003; //清洁人员
	private static final int ILLEGAL = 2004; //违章停车
	
	private static final long serialVersionUID = 1L;
	
	private String officeName; //机构名称
	private String openTime;
	private String restTimeDesc;
	private String phone;
	private String department;
	private int type;
	
	/**
	 * Copies the given fields only: type stays 0 and no icon is chosen here, so a caller that
	 * needs a pin must call setType or use the constructor that takes a type.
	 */
	public Office(Context context, String id, String officeName, String address, double latitude, double longitude, double distance, 
			String openTime, String restTimeDesc, String phone, String department) {
		this.id = id;
		this.officeName = officeName;
		this.address = address;
		this.latitude = latitude; 
		this.longitude = longitude; 
		this.distance = distance;
		this.openTime = openTime;
		this.restTimeDesc = restTimeDesc;
		this.phone = phone;
		this.department = department;
	}
	
	public Office(Context context, String id, String officeName, String address, double latitude, double longitude, double distance, 
			String openTime, String restTimeDesc, String phone, String department, int type) {
		// Sets the shared fields through the other constructor first, then picks the icon from
		// type.
		this(context, id, officeName, address, latitude, longitude, distance, openTime, restTimeDesc, phone, department);
		this.type = type;
		// WINDOW, CLEAN and ILLEGAL get their own pin here, as in setType. Any other code uses
		// stationpin.
		if (type == WINDOW) {
			iconName = "officepin";
			setIconId(UMOUtil.getResID(UMOApplication.getInstance(), 
					"drawable", iconName, "cn.com.dorrario.UMO"));
		} else if (type == CLEAN) {
			iconName = "cleanerpin";
			setIconId(UMOUtil.getResID(UMOApplication.getInstance(), 
					"drawable", iconName, "cn.com.dorrario.UMO"));
		} else if (type == ILLEGAL) {
			iconName = "illegalpin";
			setIconId(UMOUtil.getResID(UMOApplication.getInstance(), 
					"drawable", iconName, "cn.com.dorrario.UMO"));
		} else {
			iconName = "stationpin";
			setIconId(UMOUtil.getResID(UMOApplication.getInstance(), 
					"drawable", iconName, "cn.com.dorrario.UMO"));
		}
	}
	
	/**
	 * Used when an Office is built through its setters; setType then gives it an icon.
	 */
	public Office() {
		
	}
	
	public void setOfficeName(String officeName) {
		this.officeName = officeName;
	}
	
	public String getOfficeName() {
		return officeName;
	}
	
	public String getOpenTime() {
		return openTime;
	}
	
	public void setOpenTime(String openTime) {
		this.openTime = openTime;
	}

	public String getRestTimeDesc() {
		return restTimeDesc;
	}
	
	public void setRestTimeDesc(String restTimeDesc) {
		this.restTimeDesc = restTimeDesc;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getDepartment() {
		return department;
	}
	
	public void setDepartment(String department) {
		this.department = department;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		// Stores the type and reselects the icon in the same call, which keeps iconName and the
		// icon id in step with the type. For example, setType(2003) gives cleanerpin, and
		// setType(0) falls through to stationpin.
		this.type = type;
		if (type == WINDOW) {
			iconName = "officepin";
			setIconId(UMOUtil.getResID(UMOApplication.getInstance(), 
					"drawable", iconName, "cn.com.dorrario.UMO"));
		} else if (type == CLEAN) {
			iconName = "cleanerpin";
			setIconId(UMOUtil.getResID(UMOApplication.getInstance(), 
					"drawable", iconName, "cn.com.dorrario.UMO"));
		} else if (type == ILLEGAL) {
			iconName = "illegalpin";
			setIconId(UMOUtil.getResID(UMOApplication.getInstance(), 
					"drawable", iconName, "cn.com.dorrario.UMO"));
		}  else {
			iconName = "stationpin";
			setIconId(UMOUtil.getResID(UMOApplication.getInstance(), 
					"drawable", iconName, "cn.com.dorrario.UMO"));
		}
	}

}
