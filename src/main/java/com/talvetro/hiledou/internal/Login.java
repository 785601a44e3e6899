/*
 * Base class for the password and SNS logins. It picks one of two shared implementations from the
 * stored login type, and keeps login state both in fields and in the app's SharedPreferences
 * obtained from DGCInternal. Setters write to both places and commit at once; the token getters
 * use the field and fall back to preferences only when the field is null or empty. Subclasses
 * supply the login, background login, logout and registration flows.
 */
package com.talvetro.hiledou.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.StringUtil;

public abstract class Login {
	
	private static Login mLogin;
	/**
	 * One instance of each implementation is created when the class loads and is shared by every
	 * caller.
	 */
	private static Login mLedouLogin = new HiledouLogin();
	private static Login mSnsLogin = new SnsLogin();
	
	public static Login getInstance(){
		Login mLogin;
		// Stored type 0 selects mLedouLogin; any other stored value, such as 10, 11 or 12, selects
		// mSnsLogin.
		int type = getLoginType();
		if(type == 0){
			mLogin = mLedouLogin;
		}else{
			mLogin = mSnsLogin;
		}
		return mLogin;
	}
	
	public static Login getInstance(int type){
		Login mLogin;
		// Persists the type first, so a later getInstance() without arguments returns the same
		// implementation.
		setLoginType(type);
		if(type == 0){
			mLogin = mLedouLogin;
		}else{
			mLogin = mSnsLogin;
		}
		return mLogin;
	}

	public static final int LOGIN_TYPE_LEDOU = 0;
	public static final int LOGIN_TYPE_SINA = 10;
	public static final int LOGIN_TYPE_RENREN = 11;
	public static final int LOGIN_TYPE_TENCENT = 12;
	public static final String LOGIN_NAME="login_name";
	public static final String LOGIN_PASSWORD="login_password";
	public static final String LOGIN_TYPE="login_type";
	
	public static final String OAUTH_TOKEN = "oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String ACCESS_TOKEN_SECRET = "access_token_secret";
	public String access_token;
	public String access_token_secret;
	
	public String oauth_token;
	public String oauth_token_secret;
	
	public int retryCount;
	
	public boolean isBackgroundLogin = false;//是否是后台登陆
	
	/**
	 * Upper bound on retryCount for background logins.
	 */
	public final int RETRY_NUM = 3;
	
	public String loginName;
	public String loginPassword;
	public int loginType;
	/** 是否需要直接取得oauth_token */
	public boolean needRequestOauth;
	
	/**
	 * 登录
	 */
	public abstract void login(String username,String password,int loginType,boolean needRequestOauth,Callback cb);
	
	/**
	 * 后台登录
	 */
	public abstract void login(Context context);

	/**
	 * 获取用户名
	 */
	public String getName(){
		SharedPreferences sp = DGCInternal.getInstance().getSharedPreferences();
		// Returns an empty string when no name has been saved or after clearLoginNamePwd.
		return sp.getString(LOGIN_NAME, "");
	}
	
	/**
	 * 获取密码
	 */
	public String getPassword(){
		SharedPreferences sp = DGCInternal.getInstance().getSharedPreferences();
		return sp.getString(LOGIN_PASSWORD, "");
	}
	
	/**
	 * 获取登录类型
	 */
	public static int getLoginType(){
		SharedPreferences sp = DGCInternal.getInstance().getSharedPreferences();
		// Defaults to 0, so with nothing stored the password login is chosen.
		return sp.getInt(LOGIN_TYPE, 0);
	}
	
	/**
	 * 保存登录类型
	 */
	public static void setLoginType(int type){
		SharedPreferences.Editor et = DGCInternal.getInstance().getEditor();
		et.putInt(LOGIN_TYPE, type);
		// commit writes synchronously, so the value is stored when this returns.
		et.commit();
	}
	
	/**
	 * 设置oauth_token
	 */
	public void setOauth_token(String token,String token_secret){
		oauth_token = token;
		oauth_token_secret = token_secret;
		
		SharedPreferences.Editor et = DGCInternal.getInstance().getEditor();
		et.putString(OAUTH_TOKEN, token);
		et.putString(OAUTH_TOKEN_SECRET, token_secret);
		et.commit();
	}
	
	/**
	 * 获取access_token
	 */
	public String getOauth_token(){
		// The field acts as a cache; only a null or empty value triggers a read, and a missing key
		// gives null here while the secret getter gives an empty string.
		if(access_token == null || "".equals(access_token)){
			SharedPreferences sp = DGCInternal.getInstance().getSharedPreferences();
			access_token = sp.getString(ACCESS_TOKEN, null);
		}
		
		return access_token;
	}
	
	/**
	 * 获取access_token_secret
	 */
	public String getOauth_token_secret(){
		if(access_token_secret == null || "".equals(access_token_secret)){
			SharedPreferences sp = DGCInternal.getInstance().getSharedPreferences();
			access_token_secret = sp.getString(ACCESS_TOKEN_SECRET, "");
		}
		
		return access_token_secret;
	}
	
	/**
	 * 设置access_token
	 */
	public void setAccess_token(String token,String token_secret){
		access_token = token;
		access_token_secret = token_secret;
		
		SharedPreferences.Editor et = DGCInternal.getInstance().getEditor();
		et.putString(ACCESS_TOKEN, token);
		et.putString(ACCESS_TOKEN_SECRET, token_secret);
		et.commit();
	}
	
	/**
	 * 清空oauth
	 */
	public void clearOauth(){
		// Clearing stores empty strings rather than removing keys, so after clearing,
		// getOauth_token returns an empty string.
		setOauth_token("", "");
		setAccess_token("", "");
	}
	
	public void clearLoginNamePwd(){
		SharedPreferences.Editor et = DGCInternal.getInstance().getEditor();
		et.putString(LOGIN_NAME, "");
		et.putString(LOGIN_PASSWORD, "");
		et.commit();
	}
	
	public void saveLoginNamePwd(String name,String password,int loginType){
		loginName = name;
		loginPassword = password;
		// The fields are updated even when either value is empty, but the preferences are then
		// left unchanged.
		if(StringUtil.isEmpty(loginName) || StringUtil.isEmpty(loginPassword)){
			return;
		}
		
		SharedPreferences.Editor et = DGCInternal.getInstance().getEditor();
		et.putString(LOGIN_NAME, name);
		et.putString(LOGIN_PASSWORD, password);
		// The type is saved with the credentials, so the next getInstance() picks the matching
		// implementation; HiledouLogin passes 0.
		et.putInt(LOGIN_TYPE, loginType);
		et.commit();
	}
	
	/**
	 * 登出 
	 */
	public abstract void logout(final Context context,final Callback cb);
	
	public abstract void login(final Context context,final Callback cb);
	
	/**
	 * 自动注册
	 */
	public abstract void autoRegister(Context context,final Callback cb);
}
