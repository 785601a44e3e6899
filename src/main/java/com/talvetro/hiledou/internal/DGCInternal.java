package com.talvetro.hiledou.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvetro.hiledou.beans.GamePartLink;
import com.talvetro.hiledou.beans.Player;

import java.util.HashMap;

/**
 * 应用内部单例: 服务器地址, 当前玩家, 设置项.
 * The SDK-side twin is com.talvetro.hiledou.push.DGCInternal.
 */
public final class DGCInternal {

	/** 服务器环境: 0/1 测试, 2 公司内网, 3 官方沙盒, 其他 正式 */
	public static int ENVIRONMENT = 2;

	// 公司内网环境 (push.DGCInternal reads these when ENVIRONMENT is 2)
	public static final String DGC_HILEDOU_SERVER_URL_OFFICE = onThisMachine("http://in1.feed.example/");
	public static final String DGC_SECURE_URL_OFFICE = onThisMachine("http://in1.secure.example/");

	/** 全局点击时间, 用于防止连击 */
	public static long gClickTime;

	private static final String CUSTOMER_KEY = "hiledou_key";
	private static final String CUSTOMER_SECRET = "hiledou_secret";
	private static final String ANALYSIS_KEY = "hiledou";
	private static final String ANALYSIS_CODE = "gc";
	private static final String CHANNEL_ID = "hiledou";
	private static final String PREFS_NAME = "hiledou";

	private static DGCInternal sInstance;

	public boolean isPrintLog = false;

	private Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Authentication mAuthentication = new Authentication();
	private Player mCurrentPlayer;
	private HashMap<String, GamePartLink> mGamePartLink;

	private DGCInternal() {
	}

	public static synchronized DGCInternal getInstance() {
		if (sInstance == null)
			sInstance = new DGCInternal();
		return sInstance;
	}

	public void initialize(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * 系统属性 hiledou.server (如 http://127.0.0.1:8080/) 存在时, 把 url 的 scheme://host[:port]/ 换成它.
	 */
	public static String onThisMachine(String url) {
		String base = System.getProperty("hiledou.server");
		if (base == null || base.length() == 0) {
			return url;
		}
		int start = url.indexOf("://");
		int slash = url.indexOf('/', start < 0 ? 0 : start + 3);
		return slash < 0 ? base : base + url.substring(slash + 1);
	}

	private static String host(String name) {
		switch (ENVIRONMENT) {
		// 测试环境
		case 0:
		case 1:
			return "http://test." + name + ".example/";
		// 公司内网环境
		case 2:
			return "http://in1." + name + ".example/";
		// 官方沙盒
		case 3:
			return "http://sb1." + name + ".example/";
		default:
			return "http://v1-" + name + ".example/";
		}
	}

	public String getHiledouServer() {
		return onThisMachine(host("api"));
	}

	/** 与 SDK 相同的安全服务器 (oauth/*) */
	public String getSecureServerUrl() {
		return onThisMachine(com.talvetro.hiledou.push.DGCInternal.getInstance().getSecureServerUrl());
	}

	/** 与 SDK 相同的服务器 */
	public String getSDKServerUrl() {
		return onThisMachine(com.talvetro.hiledou.push.DGCInternal.getInstance().getServerUrl());
	}

	public String getSessionLogServer() {
		return onThisMachine(host("log"));
	}

	public static String getPushServerUrl() {
		return onThisMachine(host("push"));
	}

	public static String getBBSUrl() {
		return onThisMachine(host("bbs"));
	}

	public static String getUUCCUrl() {
		return onThisMachine(host("uucc"));
	}

	public static String getCustomerKey() {
		return CUSTOMER_KEY;
	}

	public static String getCustomerSecret() {
		return CUSTOMER_SECRET;
	}

	public String getAnalysisKey() {
		return ANALYSIS_KEY;
	}

	public String getAnalysisCode() {
		return ANALYSIS_CODE;
	}

	public String getChannelId() {
		return CHANNEL_ID;
	}

	/** 本应用的版本类型为 0 */
	public int getCurrentVersionType() {
		return 0;
	}

	public Context getApplicationConext() {
		return mContext;
	}

	public Handler getMainHandler() {
		return mMainHandler;
	}

	/** Shows the toast on the main thread, from whichever thread calls it. */
	public void makeToast(final String text) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mMainHandler.post(new Runnable() {
				public void run() {
					makeToast(text);
				}
			});
			return;
		}
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	}

	public void makeToast(int resId) {
		makeToast(mContext.getString(resId));
	}

	public Authentication getAuthentication() {
		return mAuthentication;
	}

	public Player getCurrentPlayer() {
		return mCurrentPlayer;
	}

	public void setCurrentPlayer(Player player) {
		mCurrentPlayer = player;
	}

	public void setGamePartLink(HashMap<String, GamePartLink> links) {
		mGamePartLink = links;
	}

	public SharedPreferences getSharedPreferences() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor getEditor() {
		return getSharedPreferences().edit();
	}

	private boolean get(String key, boolean defValue) {
		return getSharedPreferences().getBoolean(key, defValue);
	}

	private void put(String key, boolean value) {
		getEditor().putBoolean(key, value).commit();
	}

	/** 上次在线时间 (BaseActivity 写入, 推送服务读取为离线时间); 未记录时为 -1 */
	public void updateOnlineTime(long time) {
		getEditor().putLong("online_time", time).commit();
	}

	public long getOfflineTime() {
		return getSharedPreferences().getLong("online_time", -1);
	}

	/** 上次下载时间; 未记录时为 -1 */
	public void updateDownloadTime(long time) {
		getEditor().putLong("download_time", time).commit();
	}

	public long getLastDownloadTime() {
		return getSharedPreferences().getLong("download_time", -1);
	}

	/** 非WIFI下载提示 */
	public boolean isNoWIFInotify() {
		return get("no_wifi_notify", true);
	}

	public void setNoWIFInotify(boolean value) {
		put("no_wifi_notify", value);
	}

	/** WIFI下自动下载 */
	public boolean isAutoDownloadAtWiFi() {
		return get("auto_download_at_wifi", false);
	}

	public void setAutoDownloadAtWiFi(boolean value) {
		put("auto_download_at_wifi", value);
	}

	/** 显示游戏图标和图片 */
	public boolean isShowIconAndCapture() {
		return get("show_icon_and_capture", true);
	}

	public void setShowIconAndCapture(boolean value) {
		put("show_icon_and_capture", value);
	}

	/** 游戏静音 */
	public boolean isStreamMute() {
		return get("stream_mute", false);
	}

	public void setStreamMute(boolean value) {
		put("stream_mute", value);
	}

	/** 是否已快速设置过昵称 */
	public boolean isQuickNickSetted() {
		return get("quick_nick_setted", false);
	}

	public void setQuickNickSetted(boolean value) {
		put("quick_nick_setted", value);
	}

	/** 自动(静默)安装 */
	public boolean isSilentInstall() {
		return get("silent_install", false);
	}

	public void setSilentInstall(boolean value) {
		put("silent_install", value);
	}

	/** 是否已询问过自动安装 */
	public boolean isSilentInstallSetted() {
		return get("silent_install_setted", false);
	}

	public void setSilentInstallSetted(boolean value) {
		put("silent_install_setted", value);
	}

	/** 安装后删除安装包 */
	public boolean isDeletePackage() {
		return get("delete_package", true);
	}

	public void setDeletePackage(boolean value) {
		put("delete_package", value);
	}

	/** 安装到SD卡 */
	public boolean isInstallToSdcard() {
		return get("install_to_sdcard", false);
	}

	public void setInstallToSdcard(boolean value) {
		put("install_to_sdcard", value);
	}

	/** 下载完成后直接安装 */
	public boolean isInstallDirectly() {
		return get("install_directly", true);
	}

	public void setInstallDirectly(boolean value) {
		put("install_directly", value);
	}

	/** 退出后继续后台下载 */
	public boolean isDownloadInBackground() {
		return get("download_in_background", true);
	}

	public void setDownloadInBackground(boolean value) {
		put("download_in_background", value);
	}

	/** 自动加速(内存清理提示) */
	public boolean isAutoSpeedUp() {
		return get("auto_speed_up", false);
	}

	public void setAutoSpeedUp(boolean value) {
		put("auto_speed_up", value);
	}

	/** 检查游戏更新 */
	public boolean isCheckGameUpdate() {
		return get("check_game_update", true);
	}

	public void setCheckGameUpdate(boolean value) {
		put("check_game_update", value);
	}

	/** WIFI下自动更新 */
	public boolean isAutoUpdateAtWiFi() {
		return get("auto_update_at_wifi", false);
	}

	public void setAutoUpdateAtWiFi(boolean value) {
		put("auto_update_at_wifi", value);
	}

	/** 同时下载个数 (1-3) */
	public int getDownloadCount() {
		return getSharedPreferences().getInt("download_count", 2);
	}

	public void setDownloadCount(int count) {
		getEditor().putInt("download_count", count).commit();
	}
}
