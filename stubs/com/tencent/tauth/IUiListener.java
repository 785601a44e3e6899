// Plain stand-in for the Tencent Open SDK (not rebuilt): the result of a login.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	/** response 里有 access_token 和 expires_in */
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
