package com.talvetro.hiledou.utils;

/**
 * Shared key and value strings for bundle extras. Values are compared with case-sensitive equals,
 * so "photounion" and "PHOTOUNION" would not match.
 */
public final class PushUtil {

	public static final String FROM = "from";

	/**
	 * Only the string values travel in a bundle, so editing a value here changes what every sender
	 * and reader must agree on.
	 */
	public static final String PUSH_ID = "PUSHID";

	/**
	 * the push message type
	 */
	public static final String TAB = "TAB";

	/**
	 * tab game in home page
	 */
	public static final String TAB_GAME = "GAME";
	public static final String GAME_SUBTAB_HOT = "HOT";
	public static final String GAME_SUBTAB_NEWEST = "NEWEST";
	public static final String GAME_SUBTAB_CATEGORY = "CATEGORY";
	public static final String GAME_SUBTAB_COMPILATION = "COMPILATION";
	public static final String GAME_SUBTAB_DAILYRECOMMAND = "DAILYRECOMMAND";

	/**
	 * tab activities in home page
	 */
	public static final String TAB_ACTIVITIES = "ACTIVITIES";
	public static final String ACTIVITY_SUBTAB_PROMOTION = "PROMOTION";
	public static final String ACTIVITY_SUBTAB_GIFT = "GIFT";

	/**
	 * tab forum in home page
	 */
	public static final String TAB_BBS = "BBS";
	public static final String BBS_SUBTAB_GAMEBBS = "GAMEBBS";
	public static final String BBS_SUBTAB_GOSSIPBBS = "GOSSIPBBS";
	public static final String BBS_SUBTAB_USERCENTER = "USERCENTER";

	/**
	 * tab photo union in home page
	 */
	public static final String TAB_PHOTO_UNION = "photounion";
	/**
	 * tab webview in home page
	 */
	public static final String TAB_WEBVIEW = "webview";

	/**
	 * tab search in home page
	 */
	public static final String TAB_SEARCH = "SEARCH";

	/**
	 * tab game cnter update in home page
	 */
	public static final String GAME_CENTER_UPDATE = "gameCenterUpdate";

	/**
	 * tab gamebox in home page
	 */
	public static final String TAB_GAMEBOX = "GAMEBOX";

	/**
	 * tab home in home page
	 */
	public static final String TAB_HOME = "HOME";

	/**
	 * SUBTAB
	 */
	public static final String SUB_TAB = "SUBTAB";

	/**
	 * push activities detail
	 */
	public static final String ACTIVITY_DETAIL_URL = "url";
	public static final String PUSH_ACTIVITY_DETAIL = "GAME_DETAIL";

	/** Game information tab */
	public static final String GAMEINFOR_SUBTAB_INFORMATION = "INFORMATION";
	public static final String GAMEINFOR_SUBTAB_DESCPIPTION = "DESCPIPTION";
	public static final String GAMEINFOR_SUBTAB_COMMENT = "COMMENT";

	/** Online game tab */
	public static final String ONLINE_GAME_SUBTAB_NEWS = "NEWS";
	public static final String ONLINE_GAME_SUBTAB_ACTIVITY = "ACTIVITY";
	/**
	 * Same key string as ACTIVITY_DETAIL_URL, so one bundle holds only one of the two values under
	 * "url".
	 */
	public static final String TOPIC_INFOR_URL = "url";
	public static final String TOPIC_INFOR_SUBURL = "suburl";

	/** download */
	public static final String UPDATE = "update";
	/**
	 * Keys for the download and update extras that come with a push message.
	 */
	public static final String DOWNLOAD_APKURL = "apkurl";
	public static final String DOWNLOAD_ICON = "icon";
	public static final String DOWNLOAD_PKG = "pkg";
	public static final String DOWNLOAD_GAMEID = "gameID";
	public static final String DOWNLOAD_NAME = "name";
	public static final String DOWNLOAD_SHOW_CONFIRM = "showdialog";
	public static final String DETAIL_URL = "detailurl";

}
