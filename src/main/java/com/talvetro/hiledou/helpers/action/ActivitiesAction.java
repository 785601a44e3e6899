/*
 * Turns the activities parameters into a launch. A lone subtab opens the activities tab of
 * HomeActivity, and a subtab plus a URL-encoded address opens PushWebViewActivity on that page.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.activity.PushWebViewActivity;

import java.net.URLDecoder;

public class ActivitiesAction extends Action
{
	public ActivitiesAction(Context context, String action, boolean bPush)
	{
		super(context, action, bPush);
	}


	@Override
	public boolean checkAction()
	{
		if (mParams == null)
			return false;
		String[] paar = mParams.split(":");
		// One part (subtab) or two parts (subtab and URL) are valid; anything else is rejected.
		if (paar.length == 1 || paar.length == 2)
			return true;
		return false;
	}

	@Override
	public Intent paraseAction()
	{
		if (mParams == null)
			return null;
		Intent intent = new Intent();
		String[] paar = mParams.split(":");
		if (paar.length == 1)
		{
			intent.setClass(mContext, HomeActivity.class);
			intent.putExtra("TAB", "ACTIVITIES");
			intent.putExtra("SUBTAB", paar[0]);
		}
		else if (paar.length == 2)
		{
			intent.setClass(mContext, PushWebViewActivity.class);
			intent.putExtra("TAB", "ACTIVITIES");
			intent.putExtra("SUBTAB", paar[0]);
			// Turns the %XX escapes and '+' back into the plain address.
			String url = URLDecoder.decode(paar[1]);			
			intent.putExtra("url",url);
		}
		else
		{
			// Three or more parts open the activities tab with no subtab.
			intent.setClass(mContext, HomeActivity.class);
			intent.putExtra("TAB", "ACTIVITIES");
		}
		return intent;
	}
}
