/*
 * Holds regular-expression strings for validating form input; the ID card, real name and address
 * patterns also accept an empty string through a leading ^$ branch.
 */
package cn.com.dorrario.UMO.common;

public class RegExString {
	public static final String PASSWORD = "^.{6,20}$";
	/**
	 * Matches eleven digits that start with 13, 15 or 18.
	 */
	public static final String TELEPHONE = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
	public static final String USER_NAME = "^[a-zA-Z_0-9]{3,32}$";
	public static final String ID_CARD = "^$|^(\\d{15}$|^\\d{17}(\\d|X|x))$";
	public static final String REAL_NAME = "^$|^([a-zA-Z]{0,20}|[\u4E00-\u9FA5]{0,10})[.]{0,1}([a-zA-Z]{0,20}|[\u4E00-\u9FA5]{0,10})$";
	public static final String ADDRESS = "^$|^[\\w\\d\\s\u4E00-\u9FA5,.:，&]{5,100}$";
}
