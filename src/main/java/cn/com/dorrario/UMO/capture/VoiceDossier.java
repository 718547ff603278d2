package cn.com.dorrario.UMO.capture;

/**
 * One voice note: when it began, its length and its file. The note made without arguments is the
 * "default" record tile.
 */
public class VoiceDossier {
	private String mTime;
	/**
	 * A new note reports "default" as its length until setRecordLength, which marks the record
	 * tile.
	 */
	private String mRecordLength = "default";
	private String mPath;

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	public String getRecordLength() {
		return mRecordLength;
	}

	public void setRecordLength(String recordLength) {
		mRecordLength = recordLength;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}
}
