// Plain stand-in for the Sina Weibo Android SDK (not rebuilt): an error from the authorisation step.
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {

	public WeiboDialogError(String message) {
		super(message);
	}
}
