package cn.com.dorrario.UMO.announcement;

/**
 * One announcement; type is 1001 water, 1002 gas, 1003 parking or 1004 construction.
 */
public class AnnouncementItem {
	private final String mId;
	private final String mTitle;
	private final String mAuthor;
	private final String mDetail;
	private final String mCreateTime;
	private final String mNewsImage;
	/**
	 * The type stays text, e.g. "1003" for parking, and is never parsed here.
	 */
	private final String mType;

	/**
	 * Every field is kept as the server's string, unchecked and unparsed.
	 */
	public AnnouncementItem(String id, String title, String author, String detail, String createTime,
			String newsImage, String type) {
		mId = id;
		mTitle = title;
		mAuthor = author;
		mDetail = detail;
		mCreateTime = createTime;
		mNewsImage = newsImage;
		mType = type;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getDetail() {
		return mDetail;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public String getNewsImage() {
		return mNewsImage;
	}

	public String getType() {
		return mType;
	}

	/** The server pins no announcement, so every row is a plain item. */
	public boolean isTop() {
		return false;
	}
}
