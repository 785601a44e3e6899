package com.talvetro.lib.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.push.DGCDelegate;
import com.talvetro.lib.oauth.OAuthMachine;
import com.talvetro.lib.request.OAuthInterface;
import com.talvetro.lib.request.TokenStatusProvider;
import com.talvetro.lib.request.UserAgentProvider;
import com.talvetro.lib.utils.ContextUtil;
import com.talvetro.lib.utils.LogUtil;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * 库的宿主：给库的请求提供服务器地址、User-Agent、OAuth consumer和access token，给授权机器提供设备信息。
 * 应用以子类实现服务器地址和token的本地存取。
 */
public abstract class LibraryImpl implements UserAgentProvider, OAuthInterface, TokenStatusProvider {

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
     * @param delegate 可为null
     * @param loginIfAvailable 为true且本地存有access token时通知delegate已登录
     */
    public void initialize(Context context, LibrarySettings settings, DGCDelegate delegate, boolean loginIfAvailable) {
        mContext = context;
        mSettings = settings;
        if (loginIfAvailable && delegate != null && getAccessToken() != null) {
            delegate.onUserLoggedIn();
        }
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
     * Candlelight/2.0 &lt;资源版本&gt;(android:…;package:…;lang:…;app_version:…;channel:…;device_brand:…;
     * device_model:…;resolution:…;udid:…;cpu_freq:…;game_name:&lt;URL编码的应用名&gt;;sdk_version:…)
     */
    @Override
    public String generateUserAgent() {
        String packageName = mContext.getPackageName();
        String appVersion = "";
        String appName = "";
        try {
            PackageManager pm = mContext.getPackageManager();
            appVersion = pm.getPackageInfo(packageName, 0).versionName;
            appName = URLEncoder.encode(pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString(), "UTF-8");
        } catch (Exception e) {
        }
        return new StringBuilder("Candlelight/2.0 ").append(getResourceVersion()).append("(")
                .append("android:").append(Build.VERSION.RELEASE)
                .append(";package:").append(packageName)
                .append(";lang:").append(Locale.getDefault())
                .append(";app_version:").append(appVersion)
                .append(";channel:").append(getChannelId())
                .append(";device_brand:").append(Build.BRAND)
                .append(";device_model:").append(Build.MODEL)
                .append(";resolution:").append(getResolutionAsString())
                .append(";udid:").append(getUUID())
                .append(";cpu_freq:").append(ContextUtil.getCpuFre())
                .append(";game_name:").append(appName)
                .append(";sdk_version:").append(getSDKVersion()).append(")").toString();
    }

    /**
     * 宽x高（像素）
     */
    public String getResolutionAsString() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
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

    @Override
    public String getConsumerKey() {
        return mSettings.key;
    }

    @Override
    public String getConsumerSecret() {
        return mSettings.secret;
    }

    @Override
    public OAuthMachine.AccessToken getAccessToken() {
        return getAccessTokenFromLocal();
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
     * User-Agent中的sdk_version
     */
    public abstract String getSDKVersion();

    /**
     * User-Agent中的资源版本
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
