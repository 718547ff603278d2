package cn.com.dorrario.UMO.quiz;

import java.util.List;

/**
 * One day's quiz: the question, its picture ("noImage" when it has none), its points, whether the
 * user has answered it, the options, the right answer and its index in the week's list.
 */
public class Quiz {
	private String mId;
	private String mContent;
	private String mContentImage;
	private String mPoint;
	private boolean mStatus;
	private List<Option> mOptions;
	private Answer mAnswer;
	private String mSelected;
	private int mPosition;

	/**
	 * Stores everything as given. The options list is kept by reference, so later changes to it
	 * show here.
	 */
	public Quiz(String id, String content, String contentImage, String point, boolean status,
			List<Option> options, Answer answer, String selected, int position) {
		mId = id;
		mContent = content;
		mContentImage = contentImage;
		mPoint = point;
		mStatus = status;
		mOptions = options;
		mAnswer = answer;
		mSelected = selected;
		mPosition = position;
	}

	public String getId() {
		return mId;
	}

	public String getContent() {
		return mContent;
	}

	public String getContent_image() {
		return mContentImage;
	}

	public boolean getStatus() {
		return mStatus;
	}

	/**
	 * Status is the only value that can change after construction.
	 */
	public void setStatus(boolean status) {
		mStatus = status;
	}

	public List<Option> getOptions() {
		return mOptions;
	}

	public Answer getAnswer() {
		return mAnswer;
	}

	/**
	 * The index in the week's list, fixed at construction.
	 */
	public int getPosition() {
		return mPosition;
	}
}
