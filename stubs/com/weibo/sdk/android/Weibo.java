// Plain stand-in for the Sina Weibo Android SDK (not rebuilt): the SDK entry point that SsoHandler is given.
package com.weibo.sdk.android;

public class Weibo {

	private Weibo() {
	}

	public static Weibo getInstance(String appKey, String redirectUrl) {
		return new Weibo();
	}
}
