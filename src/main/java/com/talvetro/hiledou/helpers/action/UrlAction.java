package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.WebViewActivity;

/**
 * http://... : opens the whole address in the in-app web page.
 */
public class UrlAction extends Action {

	public UrlAction(Context context, String action, boolean bPush) {
		super(context, action, bPush);
	}

	@Override
	public boolean checkAction() {
		return true;
	}

	@Override
	public Intent paraseAction() {
		Intent intent = new Intent();
		intent.setClass(mContext, WebViewActivity.class);
		intent.putExtra("WEB_TYPE", "OTHER");
		intent.putExtra("url", mAction);
		return intent;
	}
}
