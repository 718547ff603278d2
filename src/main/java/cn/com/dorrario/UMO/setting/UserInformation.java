/*
 * One shared object holds the signed-in user's name, id card, address, phone and three score
 * values as strings. Each value is null until a setter stores it and stays until overwritten.
 * NewMenuActivity's profile request writes four of them.
 */
package cn.com.dorrario.UMO.setting;

/**
 * The signed-in user's profile and points, as last loaded from the server.
 */
public class UserInformation {
	/**
	 * Created when the class loads, so getInstance always returns this one object and never null.
	 */
	private static UserInformation instance = new UserInformation();
	private String RealName;
	private String IdCard;
	private String Address;
	private String Telephone;
	private String TotalScore;
	private String CurrentUserRank;
	private String UserExchangeScore;

	public static UserInformation getInstance() {
		return instance;
	}

	public String getRealName() {
		return RealName;
	}

	public void setRealName(String realName) {
		RealName = realName;
	}

	public String getIdCard() {
		return IdCard;
	}

	public void setIdCard(String idCard) {
		IdCard = idCard;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getTelephone() {
		return Telephone;
	}

	public void setTelephone(String telephone) {
		Telephone = telephone;
	}

	public String getTotalScore() {
		return TotalScore;
	}

	public void setTotalScore(String totalScore) {
		TotalScore = totalScore;
	}

	public String getCurrentUserRank() {
		return CurrentUserRank;
	}

	public void setCurrentUserRank(String currentUserRank) {
		CurrentUserRank = currentUserRank;
	}

	public String getUserExchangeScore() {
		return UserExchangeScore;
	}

	public void setUserExchangeScore(String userExchangeScore) {
		UserExchangeScore = userExchangeScore;
	}
}
