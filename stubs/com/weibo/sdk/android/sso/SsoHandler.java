// Plain stand-in for the Sina Weibo SSO handler (not rebuilt). No Weibo client or server is reached: authorize()
// reports onError, unless a test has set the system property "weibo.test.access_token", in which case the listener
// gets a Bundle with that access_token and expires_in (property "weibo.test.expires_in", default "3600").
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;

public class SsoHandler {

	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final String token = System.getProperty("weibo.test.access_token");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token == null) {
					listener.onError(new WeiboDialogError("新浪微博授权不可用"));
				} else {
					Bundle values = new Bundle();
					values.putString("access_token", token);
					values.putString("expires_in", System.getProperty("weibo.test.expires_in", "3600"));
					listener.onComplete(values);
				}
			}
		});
	}

	/** 没有 SSO 界面可返回结果, 不做任何事 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
