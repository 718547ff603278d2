package cn.com.dorrario.UMO.quiz;

/**
 * The right answer of a quiz: the option id, the explanation and the URL of the answer picture.
 */
public class Answer {
	private String mId;
	private String mContent;
	private String mImage;

	/**
	 * Stores the values as given; none is checked, so any may be null.
	 */
	public Answer(String id, String content, String image) {
		mId = id;
		mContent = content;
		mImage = image;
	}

	public String getId() {
		return mId;
	}

	public String getContent() {
		return mContent;
	}

	public String getImage() {
		return mImage;
	}
}
