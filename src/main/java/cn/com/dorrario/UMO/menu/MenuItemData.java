/*
 * Holds one menu entry as MenuLoad reads it from XML: an icon drawable resource id, a label, an
 * availability flag, and the activity class name that MenuAdapter loads with Class.forName on tap.
 */
package cn.com.dorrario.UMO.menu;

public class MenuItemData {
	private int mAppIcon;
	private String mAppName;
	private boolean isAvaliable;
	private String mActivityName;

	public boolean isAvaliable() {
		return isAvaliable;
	}

	public void setAvaliable(boolean avaliable) {
		isAvaliable = avaliable;
	}

	public int getmAppIcon() {
		return mAppIcon;
	}

	public void setmAppIcon(int mAppIcon) {
		this.mAppIcon = mAppIcon;
	}

	public String getmAppName() {
		return mAppName;
	}

	public void setmAppName(String mAppName) {
		this.mAppName = mAppName;
	}

	public String getmActivityName() {
		return mActivityName;
	}

	public void setmActivityName(String mActivityName) {
		this.mActivityName = mActivityName;
	}
	
	/**
	 * Package-private, so entries can only be built from within the menu package.
	 */
	MenuItemData(int mAppIcon, String mAppName, boolean isAvaliable, String mActivityName) {
		super();
		this.mAppIcon = mAppIcon;
		this.mAppName = mAppName;
		this.isAvaliable = isAvaliable;
		this.mActivityName = mActivityName;
	}
}
