/*
 * Holds the current session's token, user name and password digest for the whole process;
 * UMOUtil's save and clear login methods set them alongside the stored preferences.
 */
package cn.com.dorrario.UMO.common;

/**
 * The signed-in session held in memory: token, user name and the password's digest.
 */
public class LoginInformation {
	/**
	 * Created when the class loads, so getInstance never returns null; the fields stay null until
	 * set.
	 */
	private static LoginInformation instance = new LoginInformation();
	private String mToken;
	private String mUserName;
	private String mPassword;

	public static LoginInformation getInstance() {
		return instance;
	}

	public String getmToken() {
		return mToken;
	}

	public void setmToken(String mToken) {
		this.mToken = mToken;
	}

	public String getmUserName() {
		return mUserName;
	}

	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getmPassword() {
		return mPassword;
	}

	public void setmPassword(String mPassword) {
		this.mPassword = mPassword;
	}
}
