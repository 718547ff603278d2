/*
 * A map marker for a repair or service point. Its numeric category code picks both its drawable
 * and its icon name from two parallel tables.
 */
package cn.com.dorrario.UMO.amenity;

import android.content.Context;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.map.MarkerObject;

public class Amenity extends MarkerObject {

	private static final long serialVersionUID = 1L;
	/**
	 * Parsed from the category code passed to the constructor, for example "1002".
	 */
	private int category;
	
	/**
	 * The index is the category code minus 1001 and must line up with iconNames entry by entry.
	 * For example, 1002 gives index 1, which is bicycle_repair in both tables.
	 */
	private int[] icons = { R.drawable.zip_repair,
			R.drawable.bicycle_repair, R.drawable.shoe_repair,
			R.drawable.car_repair, R.drawable.watch_repair,
			R.drawable.lock_repair, R.drawable.umbrella_repair,
			R.drawable.amenity_others, R.drawable.appliance_repair,
			R.drawable.haircut, R.drawable.cloth_repair};
	
	private String[] iconNames  = { "zip_repair",
			"bicycle_repair", "shoe_repair",
			"car_repair", "watch_repair",
			"lock_repair", "umbrella_repair",
			"amenity_others", "appliance_repair",
			"haircut", "cloth_repair"};

	private String title;	// 标题

	/**
	 * Fields inherited from MarkerObject are set directly, while the title goes through setTitle.
	 */
	public Amenity(Context context, String id, String categoryCode, String title, String address,
			double latitude, double longitude, double distance) {
		this.id = id;
		this.category = Integer.parseInt(categoryCode);
		setTitle(title);
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		// The category code must be in 1001..1011: 1001 gives index 0 (zip_repair), 1011 gives
		// index 10 (cloth_repair); any other value throws ArrayIndexOutOfBoundsException. A
		// non-numeric categoryCode throws NumberFormatException first.
		this.iconId = icons[category - 1001];
		this.iconName = iconNames[category - 1001];
	}

	public int getCategory() {
		return category;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
