/*
 * Central table of server addresses and endpoint paths as static strings. The base host fields are
 * not final and can be reassigned at run time, while every endpoint constant is final. The paths
 * start with a slash and carry no host or port, so they only form a full URL once a base such as
 * kBaseURL is put in front.
 */
package cn.com.dorrario.UMO.common.http;

public class UMOURL {
    /**
     * Not final, so code can point the app at another server at run time. kBaseIp and kBasePort
     * repeat this URL's host and port as separate parts, so all three must be changed together to
     * stay consistent.
     */
    public static String kBaseURL = "http://203.0.113.10:8085";
    
    public static String kBaseIp = "203.0.113.10";
    
    public static String kBasePort = "8085";

    /**
     * The demo server follows the same pattern: a full URL plus its host and port split out, which
     * must agree with each other.
     */
    public static String kDemoBaseURL = "http://10.10.17.100:4567";
    public static String kDemoBaseIp = "10.10.17.100";
    public static String kDemoBasePort = "4567";

    /**
     * Unlike the other two servers, this one has only the combined URL and no separate host or
     * port fields.
     */
    public static String kLocalBaseURL = "http://203.0.113.20:4567";
    
    public static final String kDownloadURL = "http://www.umo-city.example/app/UMO.apk";
    
    /**
     * These four constants together describe one SOAP call: the endpoint, the XML namespace, the
     * operation name and the SOAP action header.
     */
    public static final String kIllegal_URL = "http://www.umo-city.example:8081/smhdpt/WebService/RemoteSvc";
    public static final String kIllegal_NAMESPACE = "http://zfj.enforcement.example/";
    public static final String kIllegal_METHOD_NAME = "doQueryCarparking";
    /**
     * The action is null, not an empty string, so any caller that passes it on must accept null.
     */
    public static final String kIllegal_SOAP_ACTION = null;
    
    public static final String kAnnouncementURL = "/announcement/v1/list";
    public static final String kNewsURL = "/news/v1/list";
    public static final String kCaptureSpotURL = "/capture/v1/spot";
    public static final String kCaptureHistoryURL = "/capture/v1/history";
    public static final String kCaptureHistoryDossiersURL = "/capture/v1/dossiers";
    /**
     * This path ends in a slash so an item identifier can be appended directly, unlike
     * kCaptureDossierURL.
     */
    public static final String kCaptureHistoryItemURL = "/capture/v1/dossier/";
    public static final String kCaptureDossierURL = "/capture/v1/dossier";
    public static final String kMissionDossierURL = "/mission/v1/dossier";
    public static final String kCaptureRefreshURL = "/capture/v1/refresh";
    public static final String kParkingURL = "/parking/v1/list";
    public static final String kIllegalParkingURL = "/parking/v1/illegalparking";
    public static final String kToiletURL = "/toilet/v1/list";
    public static final String kAmenityURL = "/amenity/v1/list";
    public static final String kBonusInfomationURL = "/bonus/v1/points";
    public static final String kOfficeURL = "/office/v1/list";
    public static final String kBonusGiftListURL = 	"/bonus/v1/list";
    /**
     * <ID> is a literal placeholder that must be replaced with a real identifier before the path
     * is requested.
     */
    public static final String kBonusRedeemURL = "/bonus/v1/<ID>/redeem";
    public static final String kArrearsURL = "/parking/v1/arrearage";
    public static final String kQuizURL = "/quiz/v1/take";
    /**
     * Both placeholders must be replaced, in this order, before the path is usable.
     */
    public static final String kQuizSubmitURL = "/quiz/v1/submit/<quizID>/<optionID>";
    public static final String kBonusRulesURL = "/points/v1/rules";
    public static final String kBonusHistoryURL = "/points/v1/history";
    public static final String kBonusExchange = "/points/v1/exchange";
    public static final String kBonusRewards = "/points/v1/rewards";
    public static final String kBonusTotal = "/points/v1/total";

    /**
     * The account and settings endpoints from here on share the /setting/v1 prefix.
     */
    public static final String kCheckUserExitURL = "/setting/v1/checkuser";
    public static final String kGetCaptchaURL = "/setting/v1/captcha";
    public static final String kLoginURL = "/setting/v1/login";
    public static final String kLogoutURL = "/setting/v1/logout";
    public static final String kRegisterURL = "/setting/v1/register";
    public static final String kBindInformationURL = "/setting/v1/linkuserinfo";
    public static final String kForgetPasswordURL = "/setting/v1/forgotpasswd";
    public static final String kChangeTelephoneURL = "/setting/v1/linkphone";
    public static final String kGetPhoneCaptchaURL = "/setting/v1/phonecaptcha";
    public static final String kFetchInformationURL = "/setting/v1/getuserinfo";
    public static final String kChangePasswordURL = "/setting/v1/changepasswd";
    public static final String kAppVersionURL = "/setting/v1/version";
    public static final String kCheckExistToken = "/setting/v1/token";
    public static final String kFeedbackURL = "/setting/v1/feedback";
    
}
