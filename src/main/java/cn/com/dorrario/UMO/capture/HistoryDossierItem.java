package cn.com.dorrario.UMO.capture;

/**
 * One row of the dossier list: its number, status, category type and upload time.
 */
public class HistoryDossierItem {
	private String mId;
	private String mStatus;
	private int mType;
	private String mTime;

	/**
	 * The dossier number becomes the id; type indexes the category list, as CaptureAllAdapter
	 * reads it.
	 */
	public HistoryDossierItem(String dossierNumber, String status, int type, String uploadTime) {
		mId = dossierNumber;
		mStatus = status;
		mType = type;
		mTime = uploadTime;
	}

	public String getId() {
		return mId;
	}

	public String getStatus() {
		return mStatus;
	}

	public int getType() {
		return mType;
	}

	public String getTime() {
		return mTime;
	}
}
