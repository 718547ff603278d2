/*
 * Holds one redeemable reward as the server lists it. Every field is kept as the raw string
 * received and nothing is parsed or checked, so point and price stay text.
 */
package cn.com.dorrario.UMO.bonus;

/**
 * A reward that points can be redeemed for, as the server lists it.
 */
public class BonusExchangeGoodsItem {
	private String id;
	private String name;
	private String point;
	private String price;
	private String imgSrc;
	private String startTime;
	private String endTime;
	private String content;

	public BonusExchangeGoodsItem(String id, String name, String point, String price, String imgSrc,
			String startTime, String endTime, String content) {
		this.id = id;
		this.name = name;
		this.point = point;
		this.price = price;
		this.imgSrc = imgSrc;
		this.startTime = startTime;
		this.endTime = endTime;
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPoint() {
		return point;
	}

	public String getPrice() {
		return price;
	}

	public String getImgSrc() {
		return imgSrc;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getContent() {
		return content;
	}

	/** The validity period, e.g. "2026-01-01 至 2027-12-31". */
	public String getActiveDate() {
		// String concatenation turns a missing time into the word "null", so a null start time
		// shows as "null" before the separator.
		return startTime + " 至 " + endTime;
	}
}
