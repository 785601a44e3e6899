// Plain stand-in for the Sina Weibo Android SDK (not rebuilt): an exception from the SDK.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
