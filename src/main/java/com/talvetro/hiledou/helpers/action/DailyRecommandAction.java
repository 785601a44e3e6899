/*
 * Always valid. Opens WebViewActivity: without parameters it uses the daily recommend type, and
 * with parameters it shows the decoded URL as an OTHER page.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.WebViewActivity;

import java.net.URLDecoder;

public class DailyRecommandAction extends Action {
	
	public DailyRecommandAction(Context context, String action, boolean bPush) {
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
		if(mParams == null) {
			intent.putExtra("WEB_TYPE", "DAILY_RECOMMAND");
		}else{
			intent.putExtra("WEB_TYPE", "OTHER");
			intent.putExtra("url", URLDecoder.decode(mParams));
		}
				
		return intent;
	}

}
