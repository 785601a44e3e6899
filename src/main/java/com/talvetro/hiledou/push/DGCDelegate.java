package com.talvetro.hiledou.push;

/**
 * 游戏中心的login等操作的回调
 * 
 */
public class DGCDelegate {

	/**
	 * called if login success.
	 */
	public void onUserLoggedIn() {
	}

	/**
	 * called if login failed.
	 */
	public void onUserLoginFailed() {
	}

	/**
	 * called if logout success.
	 */
	public void onUserLoggedOut() {
	}

}
