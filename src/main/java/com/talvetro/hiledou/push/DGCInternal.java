/*
 * Process-wide singleton that supplies the LibraryImpl base with its settings: server and secure
 * URLs, a user agent, and fixed empty or null answers for the ad key, ad timestamp, stored token
 * and resource version. initialize picks the URL pair from another class's ENVIRONMENT value, then
 * passes the key and secret to the base's own initialize. The URLs are static fields, so the
 * choice made there is what getServerUrl and getSecureServerUrl return from then on.
 */
package com.talvetro.hiledou.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talvetro.lib.internal.LibraryImpl;
import com.talvetro.lib.internal.LibrarySettings;
import com.talvetro.lib.oauth.OAuthMachine;
import com.talvetro.lib.utils.LogUtil;

public final class DGCInternal extends LibraryImpl {


	//正式服务器地址
	private static String DGC_SERVER_URL      = "http://v1-feed.example/";
	private static String DGC_SECURE_URL      = "http://v1-secure.example/";
	private static final String TAG = "DGCInternal";
	private static DGCInternal sInstance;
	private String mUserAgent = null;

	private DGCInternal() {
		this(null);
	}
	private DGCInternal(Context context){
		super(context);
	}

	/**
	 * Whichever getInstance call runs first decides the context passed to the base. A later call
	 * with a context gets the existing instance, and its context is ignored.
	 */
	public static DGCInternal getInstance() {
		if (sInstance == null)
			sInstance = new DGCInternal();
		return sInstance;
	}
	public static DGCInternal getInstance(Context context) {
		if (sInstance == null)
			sInstance = new DGCInternal(context);
		return sInstance;
	}

	public void initialize(Context context, DGCSettings settings,
			DGCDelegate callback, boolean loginIfAvaiable) {

		setLogEnabled(true);
		// Values 0 and 1 both select the test pair, 2 the office constants and 3 the sandbox pair;
		// any other value keeps the current URLs.
		switch (com.talvetro.hiledou.internal.DGCInternal.ENVIRONMENT) {
		// 测试环境
		case 0:
		case 1: {
			DGC_SERVER_URL = "http://test.feed.example:81/";
			DGC_SECURE_URL = "http://test.secure.example:80/";
			break;
		}
		// 公司内网环境
		case 2: {
			DGC_SERVER_URL = com.talvetro.hiledou.internal.DGCInternal.DGC_HILEDOU_SERVER_URL_OFFICE;
			DGC_SECURE_URL = com.talvetro.hiledou.internal.DGCInternal.DGC_SECURE_URL_OFFICE;
			break;
		}
		// 官方沙盒
		case 3: {
			DGC_SERVER_URL = "http://sb1.feed.example/";
			DGC_SECURE_URL = "http://sb1.secure.example/";
			break;
		}
		default: {
			break;
		}
		}
		initialize(context.getApplicationContext(), new LibrarySettings(
				settings.key, settings.secret), null, loginIfAvaiable);
	}

	@Override
	protected String getDefaultAdKey() {
		return "";
	}

	@Override
	protected long getLastAdTimestamp() {
		return -1;
	}

	@Override
	public String getSDKVersion() {
		return "1.5.1";
	}

	@Override
	protected OAuthMachine.AccessToken getAccessTokenFromLocal() {
		return null;
	}

	@Override
	public String getSecureServerUrl() {
		return DGC_SECURE_URL;
	}

	@Override
	public String getServerUrl() {
		return DGC_SERVER_URL;
	}

	@Override
	protected void saveTokenToLocal(String accessToken, String accessTokenSecret) {
	}
	


	/**
	 * Built once and cached in mUserAgent. replace swaps every closing parenthesis in the base
	 * agent for ";version_code:N)", so a base of "Lib (a; b)" with version code 42 becomes "Lib
	 * (a; b;version_code:42)". If the package lookup fails, the code stays 101.
	 */
	@Override
	public String generateUserAgent() {
		if (mUserAgent != null) {
			return mUserAgent;
		}
		int versionCode = 101;
		try {
			PackageInfo packageInfo = getApplicationConext()
					.getPackageManager().getPackageInfo(
							getApplicationConext().getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String base = super.generateUserAgent();
		StringBuffer builder = new StringBuffer();
		builder.append(";version_code").append(":").append(versionCode)
				.append(")");
		mUserAgent = base.replace(")", builder.toString());
		if (Configuration.DEBUG_VERSION) {
			LogUtil.d(TAG, "USER AGENT: " + mUserAgent);
		}
		return mUserAgent;
	}
	@Override
	protected String getResourceVersion() {
		return "";
	}
}
