/*
 * Fetches the net_game coverflow data in the background without the OAuth flag and hands the raw
 * response string to the caller's callback, if one is given.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;

@SuppressWarnings("unused")
public class AdModels {

	public static void madeAllAd(final Callback cb) {
		try {
			String url = DGCInternal.getInstance().getHiledouServer()
					+ "coverflows/net_game";
			RequestExecutor.makeRequestInBackgroundGet(url, null, RequestExecutor.FLAG_DEFAULT,
					new Callback() {

						@Override
						public void onSuccess(String object) {
							if (cb != null) {
								cb.onSuccess(object);
							}
						}

						@Override
						public void onFail(ErrorMsg errorMsg) {
							if (cb != null)
								cb.onFail(errorMsg);
						}
					});
 
		} catch (Exception e) {
			// Exceptions raised while starting the request reach the callback as onFail with a
			// fixed retry message instead of propagating.
			if (cb != null) {
				Callback.ErrorMsg errorMsg = new Callback.ErrorMsg();
				errorMsg.msg = "出错,请重试!";
				cb.onFail(errorMsg);
			}
		}
	}
}
