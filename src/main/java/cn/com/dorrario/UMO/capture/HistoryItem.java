package cn.com.dorrario.UMO.capture;

import java.util.ArrayList;

/**
 * One step in a dossier's history: what was done, by whom, when, and the pictures it holds.
 */
public class HistoryItem {
	private String mDetails;
	private String mOperator;
	private String mTime;
	private ArrayList<String> mImages;

	public HistoryItem(String details, String operator, String time) {
		// Without images the list stays null: hasImages gives false, but getImages returns null.
		this(details, operator, time, null);
	}

	public HistoryItem(String details, String operator, String time, ArrayList<String> imageUrls) {
		mDetails = details;
		mOperator = operator;
		mTime = time;
		mImages = imageUrls;
	}

	public String getDetails() {
		return mDetails;
	}

	public String getOperator() {
		return mOperator;
	}

	public String getTime() {
		return mTime;
	}

	public ArrayList<String> getImages() {
		return mImages;
	}

	public boolean hasImages() {
		return mImages != null && mImages.size() > 0;
	}
}
