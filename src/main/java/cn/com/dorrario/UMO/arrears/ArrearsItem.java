package cn.com.dorrario.UMO.arrears;

/**
 * One unpaid parking fee of a plate: the parking area, the fee and the parking's start and end.
 */
public class ArrearsItem {
	private String mArea;
	private String mFee;
	private String mStartTime;
	private String mEndTime;

	/**
	 * Fee and times stay as the server's text; nothing is parsed or checked.
	 */
	public ArrearsItem(String area, String fee, String startTime, String endTime) {
		mArea = area;
		mFee = fee;
		mStartTime = startTime;
		mEndTime = endTime;
	}

	public String getArea() {
		return mArea;
	}

	public String getFee() {
		return mFee;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public String getEndTime() {
		return mEndTime;
	}
}
