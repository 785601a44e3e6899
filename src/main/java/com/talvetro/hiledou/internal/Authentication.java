package com.talvetro.hiledou.internal;

import android.app.Activity;
import android.content.Context;

import com.talvetro.hiledou.utils.Callback;

/**
 * 登录入口, 按登录类型转给 HiledouLogin / SnsLogin.
 */
public class Authentication {

	/**
	 * 登录 (帐号密码)
	 */
	public void login(String username, String password, int loginType, boolean needRequestOauth, Callback cb) {
		Login.getInstance(loginType).login(username, password, loginType, needRequestOauth, cb);
	}

	/**
	 * 以当前登录类型登录
	 */
	public void login(Activity activity, Callback cb) {
		Login.getInstance().login(activity, cb);
	}

	/**
	 * SNS (新浪, 人人) 帐号登录
	 */
	public void snsLogin(String username, String password, int loginType, boolean needRequestOauth, Callback cb) {
		SnsLogin login = (SnsLogin) Login.getInstance(loginType);
		login.loginName = username;
		login.loginPassword = password;
		login.snsLogin(username, password, loginType, cb);
	}

	/**
	 * 自动注册 (一键登录)
	 */
	public void autoResiter(Context context, Callback cb) {
		Login.getInstance(Login.LOGIN_TYPE_LEDOU).autoRegister(context, cb);
	}

	/**
	 * 登出
	 */
	public void logout(Context context, Callback cb) {
		Login.getInstance().logout(context, cb);
	}

	/** access_token */
	public String getOauth_token() {
		return Login.getInstance().getOauth_token();
	}

	/** access_token_secret */
	public String getOauth_token_secret() {
		return Login.getInstance().getOauth_token_secret();
	}
}
