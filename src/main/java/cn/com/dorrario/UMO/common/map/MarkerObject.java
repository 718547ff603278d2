package cn.com.dorrario.UMO.common.map;

import java.io.Serializable;

/**
 * One place on a map screen: its id (the marker's title), address, position, distance from the
 * user and icon. It travels to the list and detail screens inside intents.
 */
public class MarkerObject implements Serializable {
	/**
	 * Fixed, so serialized objects read back while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Fields are protected, so subclasses fill them; only the icon has setters here.
	 */
	protected String id;
	protected String address;
	protected double latitude;
	protected double longitude;
	protected double distance;
	protected int iconId;
	protected String iconName;

	public String getId() {
		return id;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getDistance() {
		return distance;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
}
