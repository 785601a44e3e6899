// Plain stand-in for the Sina Weibo Android SDK (not rebuilt): the result of an authorisation.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	/** values 里有 access_token 和 expires_in */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(WeiboDialogError e);

	void onCancel();
}
