// Plain stand-in for the Tencent Open SDK (not rebuilt). No QQ client or server is reached: login() reports onError,
// unless a test has set the system property "tencent.test.access_token", in which case the listener gets a JSON
// object with that access_token and expires_in (property "tencent.test.expires_in", default "7776000").
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	/** 本地登录得到的 token; 为空即未登录 */
	private String mAccessToken;

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final String token = System.getProperty("tencent.test.access_token");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token == null) {
					listener.onError(new UiError("QQ登录不可用"));
					return;
				}
				JSONObject response = new JSONObject();
				try {
					response.put("access_token", token);
					response.put("expires_in", System.getProperty("tencent.test.expires_in", "7776000"));
				} catch (JSONException e) {
				}
				mAccessToken = token;
				listener.onComplete(response);
			}
		});
		return 0;
	}

	public void logout(Context context) {
		mAccessToken = null;
	}

	/** 没有登录界面可返回结果, 不做任何事 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
