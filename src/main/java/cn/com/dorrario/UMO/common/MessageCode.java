/*
 * Collects the app's shared constants: int codes that label messages by feature, grouped loosely
 * by hexadecimal range, plus a default plate prefix and marker strings bounded by '#'. Every int
 * code declared here is distinct, and a new one must stay so, because a receiver that tells
 * messages apart by value cannot separate two equal codes.
 */
package cn.com.dorrario.UMO.common;

public class MessageCode {

	
	/**
	 * The amenity pair lives in the 0x7xx range, and the return code is one above the search code.
	 */
	public static final int AMENITY_LIST_RETURN = 0x702;
	public static final int AMENITY_SEARCH = 0x701;

	/**
	 * Default leading characters for a plate number string.
	 */
	public static final String UMO_PLATE_DEFAULT_HEADER = "浙A";
	
	/**
	 * Both markers start and end with '#', the same character that bounds UMO_STRING_SPLIT.
	 */
	public static final String QEURY_DATA_COUNT = "#查询总数#";
	public static final String QUERY_HAS_NO_DATA = "#无数据#";
	
	/**
	 * A three-character separator, so a lone comma inside a field does not match it. Since it
	 * holds no regex metacharacters, it also works unescaped as a String.split pattern.
	 */
	public static final String UMO_STRING_SPLIT = "#,#";
	
	
	/**
	 * The park code 0x102 sits right after the route result and error codes at 0x100 and 0x101, so
	 * these three must stay apart when that range grows.
	 */
	public static final int PARK_SEARCH = 0x102;
	public static final int ROUTE_SEARCH_RESULT = 0x100;
	public static final int ROUTE_SEARCH_ERROR = 0x101;
	public static final int OFFICE_SEARCH = 0x1000;
	public static final int TOILET_SEARCH = 0x900;
	//===========广告
	
		public static final int ANN_INIT = 0x801;
		public static final int ANN_REFRESH = 0x802;
		public static final int ANN_OPTION = 0x803;
		public static final int ANN_OPTION_RETURN = 0x804;
		
	//===========

	
	//===========资讯
	
	public static final int NEWS_INIT = 0x1100;
	public static final int NEWS_REFRESH = 0x1101;
	public static final int NEWS_LOAD = 0x1102;
	
	//===========

	
	//===========答题
	public static final int QUIZ_LOAD = 0x300;
	public static final int QUIZ_SUBMIT= 0x301;
	//===========

	
	//===========奖金
	public static final int BONUS_GET_BONUS = 0x200;
	public static final int BONUS_HISTORY_INIT = 0x201;
	public static final int BONUS_HISTORY_REFRESH = 0x202;
	public static final int BONUS_HISTORY_LOAD = 0x203;
	//===========
	
	//===========系统相关码
	public static final int LOGIN = 0x500;
	public static final int CHECK_USER_EXIT = 0x501;
	public static final int GET_CAPTCHA = 0x502;
	public static final int REGISTER = 0x503;
	public static final int FIND_PASSWORD = 0x504;
	public static final int LOGOUT = 0x505;
	
	//photos
	public static final int INIT_CODE = 0x440;
	public static final int REFRESH_CODE = 0x441;
	public static final int LOAD_CODE = 0x442;
	public static final int ITEM_INIT_CODE = 0x443;
	
	
	//capture
	public static final int CAPTURE_CHOOSE = 0x445;
	public static final int OPTION_RETURN = 0x447;
	public static final int CHOOSE_RETURN = 0x446;
	public static final int CAPTURE_OPTION = 0x444;
	public static final int ARRIVE_MAX_TIME = 0x400;
	public static final int AUDIO_PLAY_DONE = 0x402;
	
	public static final int UPDATE_VIDEO_TIME = 0x436;
	
	public static final int CAPTURE_LOGIN = 0x403;
	
	//custom camera code
	public static final int CATEGORY_RETURN =  0x401;
	
	//custom video
	public static final int CUSTOM_VIDEO_RECORD = 0x434;
	
	//custom
	public static final int VIDEO_FLAG = 0x431;
	public static final int VOICE_FLAG = 0x413;
	public static final int VOICE_FLAG_VIDEO = 0x430;
	public static final int VIDEO_RETURN = 0x435;
	public static final int VIDEO_STOPED = 0x432;
	
	//submit
	public static final int VIDEO_SUMIT = 0x433;
	public static final int SUBMIT_CODE = 0x412;
	
	public static final int PROGRESS_UPDATE = 0x423;
	public static final int UPDATE_IMAGE = 0x424;
	public static final int VOICE_ERROR = 0x425;
	
	public static final int VOICE_RETURN = 0x420;
	
	public static final int NONE = 0x410;
	public static final int CATEGORY_FLAG = 0x414;
	public static final int CAMERA_FLAG = 0x411;
	
	//===========
	
	public static final int RESIZE = 0x506;

	
	//Geren

	public static final int GET_USER_INFORMATION = 0x600;
	public static final int BIND_USER_INFORMATION = 0x602;
	public static final int CHANGE_TELEPHONE = 0x601;
	public static final int GET_PHONE_CAPTCHA = 0x603;
	public static final int REFRESH_USER_INFORMATION = 0x604;
	public static final int CHANGE_PASSWORD = 0x605;
	public static final int GET_APP_VERSION = 0x606;

	//end Geren
	

}
