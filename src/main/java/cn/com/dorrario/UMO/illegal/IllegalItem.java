/*
 * Holds one illegal-parking record as six strings for the look-up results; all are set once in the
 * constructor and only read afterwards, as the class has no setters.
 */
package cn.com.dorrario.UMO.illegal;

/**
 * One illegal-parking ticket: plate, car type, time, place, handling status and the squad that
 * booked it.
 */
public class IllegalItem {
	private String mNumber;
	private String mType;
	private String mIllegalDate;
	private String mAddress;
	private String mStatus;
	private String mDowhere;

	/**
	 * Arguments are stored as given, nulls included, in the same order as the getters.
	 */
	public IllegalItem(String number, String type, String illegalDate, String address, String status,
			String dowhere) {
		mNumber = number;
		mType = type;
		mIllegalDate = illegalDate;
		mAddress = address;
		mStatus = status;
		mDowhere = dowhere;
	}

	public String getNumber() {
		return mNumber;
	}

	public String getType() {
		return mType;
	}

	public String getIllegalDate() {
		return mIllegalDate;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getStatus() {
		return mStatus;
	}

	public String getDowhere() {
		return mDowhere;
	}
}
