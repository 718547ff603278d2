/*
 * Holds one news item's six values, set once by the constructor and read back through getters.
 * Nothing is checked or converted, so nulls and any id pass through exactly as given.
 */
package cn.com.dorrario.UMO.news;

/**
 * One news item, as the server sends it and the cache keeps it.
 */
public class NewsItem {
	private final int mId;
	private final String mNewsImage;
	private final String mTitle;
	private final String mSummary;
	private final String mDetail;
	private final String mCreateTime;

	public NewsItem(int id, String news_image, String title, String summary, String detail, String create_time) {
		mId = id;
		mNewsImage = news_image;
		mTitle = title;
		mSummary = summary;
		mDetail = detail;
		mCreateTime = create_time;
	}

	public int getId() {
		return mId;
	}

	public String getNews_image() {
		return mNewsImage;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSummary() {
		return mSummary;
	}

	public String getDetail() {
		return mDetail;
	}

	public String getCreate_time() {
		return mCreateTime;
	}
}
