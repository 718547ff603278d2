package cn.com.dorrario.UMO.quiz;

/**
 * One option of a quiz; its content is the URL of the option's picture.
 */
public class Option {
	private String mId;
	private String mImage;

	/**
	 * Stores the values as given; neither is checked.
	 */
	public Option(String id, String image) {
		mId = id;
		mImage = image;
	}

	public String getId() {
		return mId;
	}

	public String getImage() {
		return mImage;
	}
}
