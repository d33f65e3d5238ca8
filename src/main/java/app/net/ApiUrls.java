/*
 * Endpoint URLs built from two base addresses. Each is a compile-time constant, so Java inlines
 * its value into every class that uses it, and those classes must be recompiled after a change.
 * The host here is only a default: when the ServerAddress setting is set, ParamInterceptor swaps
 * in that server's scheme, host and port.
 */
package app.net;

public class ApiUrls {

    public static final String USER_API_BASE = "https://apis.example/antSport/user/api/";
    public static final String DATA_BASE = "https://apis.example/antSport/data/";

    /**
     * Ends with the parameter name, so the caller appends the account id value.
     */
    public static final String LOG_OFF_USER_URL = DATA_BASE + "logOffUser?accountId=";

    /**
     * URLs ending in "?" expect query text after them. When passed to getWithParams, the
     * parameters follow a leading "&".
     */
    public static final String PRODUCT_FIND_ALL_URL = USER_API_BASE + "product/findAll?";
    public static final String APK_UPDATE_URL = USER_API_BASE + "updateapk/findTop1ByApkNameOrderByCreateAtDesc?";
    public static final String MOTION_DATA_URL = USER_API_BASE + "once/motion/indOnceMotionDataCon";
    /**
     * The caller appends the token value, and any further parameters then need their own "&".
     */
    public static final String POSITION_URL = USER_API_BASE + "hotchpotch/position?access_token=";

    public static final String USER_DEVICE_URL = USER_API_BASE + "datacenter/user_device?access_token=";

    public static final String PLANK_URL = USER_API_BASE + "plank2";
    /**
     * Built on PLANK_URL, so it follows any change to that constant.
     */
    public static final String PLANK_INTRO_URL = PLANK_URL + "/intrduction.html";
    public static final String HEALTH_HELP_URL = USER_API_BASE + "health_analysis/help.html";
    /**
     * The trailing "/" means the caller appends a path segment. The account and user URLs below
     * work the same way.
     */
    public static final String DIAMOND_DESC_URL = USER_API_BASE + "diamond_description/";
    public static final String  BANNER_URL = USER_API_BASE + "news/showBanner";
    public static final String NEWS_BY_TYPE_URL = USER_API_BASE +"news/findByType";

    public static final String ALL_RANK_URL = DATA_BASE + "obtainAllRankByType";
    public static final String MY_RANK_URL = DATA_BASE + "obtainMyRankByType";

    public static final String ALL_RANK_CIRCLE_URL = DATA_BASE + "obtainAllRankByTypeAndSumCircle";
    public static final String MY_RANK_CIRCLE_URL = DATA_BASE + "obtainMyRankByTypeAndSumCircle";
    public static final String SAVE_SPORT_DATA_URL = DATA_BASE+ "saveSportData";

    public static final String  LIMIT_MOTION_URL =USER_API_BASE +"user/limit/motion/limitUserMotionDataCon";

    public static final String  EQUIP_COUNT_URL = USER_API_BASE+"motion/equip/select/selUserEquipDayAllCountCon";

    public static final String  GIVE_LIKE_URL = DATA_BASE+"giveLike";
    public static final String LIKE_FRIEND_URL = DATA_BASE+"obtainGiveLikeFriendByType";
    public static final String  MY_TOTAL_DATA_URL = DATA_BASE+"obtainMyTotalData";
    public static final String AVATAR_TOKEN_URL = DATA_BASE+"obtainAntSportAvatorQiniuToken";
    public static final String REGISTER_PRECHECK_URL = USER_API_BASE +"account/register/precheck?";
    public static final String REGISTER_URL = USER_API_BASE + "account/register/byphone";
    public static final String PASSWORD_URL = USER_API_BASE + "account/password/";
    public static final String LOGIN_PHONE_URL = USER_API_BASE + "account/login/byphone/";
    public static final String SAVE_USER_INFO_URL = USER_API_BASE + "user/saveUserInfo/";
    /**
     * The H5 music library that the 3D screens open in their music dialog.
     */
    public static final String MUSIC_PAGE_URL = USER_API_BASE + "music/index.html";
}
