package com.talvetro.lib.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.talvetro.hiledou.http.ServerConfig;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.push.DGCDelegate;
import com.talvetro.lib.oauth.OAuthMachine;
import com.talvetro.lib.request.UserAgentProvider;
import com.talvetro.lib.utils.ContextUtil;
import com.talvetro.lib.utils.LogUtil;

/**
 * 库的宿主：给库的请求提供服务器地址、User-Agent和OAuth consumer，给授权机器提供设备信息。
 * 应用以子类实现服务器地址和token的本地存取。
 */
public abstract class LibraryImpl implements UserAgentProvider {

    /**
     * 最后创建的实例
     */
    public static LibraryImpl sInstance;

    private Context mContext;

    private LibrarySettings mSettings;

    protected LibraryImpl(Context context) {
        mContext = context;
        sInstance = this;
    }

    /**
     * @param context 应用context
     * @param delegate 应用传null
     * @param loginIfAvailable 应用传false
     */
    public void initialize(Context context, LibrarySettings settings, DGCDelegate delegate, boolean loginIfAvailable) {
        mContext = context;
        mSettings = settings;
    }

    public void setLogEnabled(boolean enabled) {
        LogUtil.sEnabled = enabled;
    }

    public Context getApplicationConext() {
        return mContext;
    }

    /**
     * 渠道号，与应用所报的相同
     */
    public String getChannelId() {
        return DGCInternal.getInstance().getChannelId();
    }

    /**
     * 与应用的请求相同的User-Agent（ServerConfig#getUseragent）
     */
    @Override
    public String generateUserAgent() {
        return ServerConfig.getUseragent();
    }

    /**
     * 宽x高（像素）
     */
    public String getResolutionAsString() {
        return com.talvetro.hiledou.utils.ContextUtil.getResolutionAsString(mContext);
    }

    /**
     * IMEI，读不到时为""
     */
    public String getDeviceId() {
        return ContextUtil.getIMEI(mContext);
    }

    /**
     * 设备上第一个Google帐号的名字，没有或无权读取时为""
     */
    public String getGInfo() {
        try {
            Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * 本机号码，没有或无权读取时为""
     */
    public String getPhoneNum() {
        try {
            String number = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return number != null ? number : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getUUID() {
        return ContextUtil.getUUID(mContext);
    }

    public String getConsumerKey() {
        return mSettings.key;
    }

    public String getConsumerSecret() {
        return mSettings.secret;
    }

    /**
     * 授权机器取得access token后调用，交给子类保存
     */
    public void saveAccessToken(String accessToken, String accessTokenSecret) {
        saveTokenToLocal(accessToken, accessTokenSecret);
    }

    /**
     * 库的请求的服务器地址，以/结尾
     */
    public abstract String getServerUrl();

    /**
     * 授权请求（oauth/*）的服务器地址，以/结尾
     */
    public abstract String getSecureServerUrl();

    /**
     * 库的版本
     */
    public abstract String getSDKVersion();

    /**
     * 资源版本
     */
    protected abstract String getResourceVersion();

    /**
     * 广告的默认key（本库没有广告模块）
     */
    protected abstract String getDefaultAdKey();

    /**
     * 上次取广告的时间（本库没有广告模块）
     */
    protected abstract long getLastAdTimestamp();

    /**
     * @return 本地存的access token，没有时为null
     */
    protected abstract OAuthMachine.AccessToken getAccessTokenFromLocal();

    protected abstract void saveTokenToLocal(String accessToken, String accessTokenSecret);
}
